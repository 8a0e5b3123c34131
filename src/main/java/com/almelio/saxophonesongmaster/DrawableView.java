/*
 * Shows an image loaded from a file, scaled and panned, with overlays on top: a translucent
 * highlight rectangle, an opaque range bar directly beneath it, and two filled marker paths.
 * Overlay positions are given in a source coordinate space (sourceWidth × sourceHeight, default
 * 100 × 100) and mapped to the drawable's intrinsic pixel size. onMeasure copies that intrinsic
 * size into imageWidth/imageHeight, which onDraw, updateRects and the marker setters all read. A
 * drawable should therefore be set and measured before setStartOfAB/setEndOfAB are called; before
 * measurement the scale factor is 0 and the paths collapse to the origin.
 */
package com.almelio.saxophonesongmaster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class DrawableView extends View {



    /**
     * Delegates with defStyle 0 so the paints and shapes are always created by the three-argument
     * constructor.
     */
    public DrawableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates the paints, rects and paths once so onDraw allocates nothing per frame. The
     * highlight is black at alpha 25 of 255 (about 10%), the markers red at half alpha, and the
     * range bar opaque grey.
     */
    private void initPaints() {
        highlightRect = new Rect(0,0, 0,0);
        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(0xff000000);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setAlpha(25);

        startPath = new Path();
        endPath = new Path();

        abPaint = new Paint();
        abPaint.setAntiAlias(true);
        abPaint.setColor(0xffff0000);
        abPaint.setStyle(Paint.Style.FILL);
        abPaint.setAlpha(128);

        rangeRect = new Rect(0,0, 0,0);
        rangePaint = new Paint();
        rangePaint.setAntiAlias(true);
        rangePaint.setColor(0xff999999);
        rangePaint.setStyle(Paint.Style.FILL);
        rangePaint.setAlpha(255);
    }

    public DrawableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public Drawable getDrawable() {
        return this.drawable;
    }

    public int getDrawableIntrinsicHeight() {
        // Returns 0 rather than failing when no drawable is loaded.
        if(this.drawable == null) return 0;
        else return this.drawable.getIntrinsicHeight();
    }

    public int getDrawableIntrinsicWidth() {
        if(this.drawable == null) return 0;
        else return this.drawable.getIntrinsicWidth();
    }


    public int getViewHeight() {
        // Set only by onMeasure when a drawable exists; stays 0 until then.
        return this.viewHeight;
    }

    public int getViewWidth() {
        return this.viewWidth;
    }

    ///////////////////////////////////////////////////
    // state data
    private Matrix matrix = new Matrix();
    /**
     * Pan values are fractions of the scaled image size: panX 0.5 with imageWidth 800 and scale 2
     * shifts the image 800 pixels left.
     */
    private float panX = 0;
    private float panY = 0;
    private float scale = 1.0f;
    private float offsetX = 0;
    private float offsetY = 0;
    private int imageWidth, imageHeight;
    /**
     * Source units that overlay coordinates are expressed in; the nonzero defaults keep the
     * source-to-image ratio finite before setSourceSize is called.
     */
    private int sourceWidth = 100, sourceHeight = 100;
    private int viewWidth, viewHeight;

    private Path startPath, endPath;
    private Paint abPaint;

    /**
     * Highlight and range are stored in source units and converted to image pixels on every draw.
     */
    private int hlLeft = 0, hlTop = 0, hlWidth = 0, hlHeight = 0;
    private Rect highlightRect;
    private Paint highlightPaint;

    private int rangeLeft = 0, rangeTop = 0, rangeWidth = 0, rangeHeight = 0;
    private Rect rangeRect;
    private Paint rangePaint;

    private Drawable drawable = null;

    ////////////////////////////////////////////////

    void setScaleOffset(float scale, float offsetX, float offsetY) {
        // Unlike setPan this does not invalidate, so the new values only appear at the next draw
        // triggered elsewhere.
        this.scale=scale; this.offsetX=offsetX; this.offsetY=offsetY;
    }

    public void setPan(float x, float y) {
        this.panX=x;
        this.panY=y;

        invalidate();
    }

    private void updateRects() {
        float sx, sy;
        // Ratio of image pixels per source unit, e.g. imageWidth 800 over sourceWidth 100 gives 8.
        sx = ((float) imageWidth) / sourceWidth;
        sy = ((float) imageHeight) / sourceHeight;

        // highlight rect
        highlightRect.left = (int)(hlLeft * sx + 0.5f);
        highlightRect.top = (int)(hlTop * sy + 0.5f);
        highlightRect.right = highlightRect.left + (int)(hlWidth * sx + 0.5f);
        highlightRect.bottom = highlightRect.top + (int)(hlHeight * sy + 0.5f);

        // select range rect
        rangeRect.left = (int)(rangeLeft * sx + 0.5f);
        // The range bar is pinned directly under the highlight, so rangeTop is never used for
        // drawing.
        rangeRect.top = highlightRect.bottom;
        rangeRect.right = rangeRect.left + (int)(rangeWidth * sx + 0.5f);
        rangeRect.bottom = rangeRect.top + (int)(rangeHeight * sy + 0.5f);
    }

    private void updatePaths() {
        // paths are set directly by setStartOfAB / setEndOfAB
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a drawable has been loaded.
        if(drawable == null) return;

        // Saving and restoring the canvas keeps this view's matrix from affecting anything drawn
        // after it.
        int savedTo = canvas.save();

        float tx = offsetX;
        // Offset is in screen pixels and pan is removed after scaling, e.g. offsetX 20, panX 0.25,
        // imageWidth 400, scale 2 gives tx = 20 − 200 = −180.
        tx -= panX * imageWidth *scale;
        float ty = offsetY;
        ty -= panY * imageHeight*scale;

        // Scale is applied first and translation after, so tx and ty stay in screen pixels
        // regardless of scale.
        matrix.setScale(scale, scale);
        matrix.postTranslate(tx, ty);
        canvas.concat(matrix);

        // Bounds use the intrinsic size; all scaling comes from the canvas matrix.
        drawable.setBounds(0,0, imageWidth,imageHeight);
        drawable.draw(canvas);

        updateRects();

        canvas.drawRect(highlightRect, highlightPaint);
        canvas.drawRect(rangeRect, rangePaint);

        updatePaths();
        canvas.drawPath(startPath, abPaint);
        canvas.drawPath(endPath, abPaint);


        canvas.restoreToCount(savedTo);
    }


    /////////////////////////////////////////////////////
    // public methods

    public void setDrawable(String path) {
        // Only absolute paths are loaded; any other string keeps the current drawable.
        // Drawable.createFromPath returns null for an unreadable file, which makes onDraw draw
        // nothing.
        if(path.startsWith("/")) {
            drawable = Drawable.createFromPath(path);
        }

        // Requests a new measure pass so onMeasure picks up the new intrinsic size.
        requestLayout();
    }

    public void setHighlight(Rect rect) {
        // Stored as origin plus size in source units. Nothing is invalidated here, so the change
        // shows at the next draw.
        hlLeft = rect.left;
        hlTop = rect.top;
        hlWidth = rect.right - hlLeft;
        hlHeight = rect.bottom - hlTop;
    }

    public void setHighlightAndRange(Rect rect, Rect r) {
        setHighlight(rect);
        // A null range becomes zero size, so the range bar draws nothing.
        if(r == null) {
            rangeLeft = rangeTop = 0;
            rangeWidth = rangeHeight = 0;
        } else {
            rangeLeft = r.left;
            rangeTop = r.top;
            rangeWidth = r.right - rangeLeft;
            rangeHeight = r.bottom - rangeTop;
        }
    }

    public void setStartOfAB(Path path) {
        // Maps the caller's path from source units into image pixels using the image size measured
        // so far.
        Matrix transform = new Matrix();
        transform.setScale((float)(imageWidth)/sourceWidth,
                (float)(imageHeight)/sourceHeight);

        // Writes the scaled copy into startPath, replacing its previous contents and leaving the
        // argument unchanged.
        path.transform(transform, startPath);
    }

    public void setEndOfAB(Path path) {
        Matrix transform = new Matrix();
        transform.setScale((float)(imageWidth)/sourceWidth,
                (float)(imageHeight)/sourceHeight);

        path.transform(transform, endPath);
    }

    public void setSourceSize(int srcWidth, int srcHeight) {
        // Affects only later conversions; marker paths already scaled keep their old ratio until
        // they are set again.
        this.sourceWidth = srcWidth;
        this.sourceHeight = srcHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a drawable the view takes only its suggested minimum size, and
        // viewWidth/viewHeight are left unchanged.
        if(drawable == null) {
            setMeasuredDimension(
                    getSuggestedMinimumWidth(),
                    getSuggestedMinimumHeight()
            );
            return;
        }

        imageWidth = drawable.getIntrinsicWidth();
        imageHeight = drawable.getIntrinsicHeight();

        int w = Math.max(imageWidth, getSuggestedMinimumWidth());
        int h = Math.max(imageHeight, getSuggestedMinimumHeight());

        // resolveSize honours the parent's constraints, e.g. an EXACTLY spec overrides the image
        // size.
        this.viewWidth = resolveSize(w, widthMeasureSpec);
        this.viewHeight = resolveSize(h, heightMeasureSpec);
        setMeasuredDimension(
                viewWidth,
                viewHeight);
    }
}
