/*
 * Displays a drawable scaled so that its intrinsic width fills the view, multiplied by a zoom
 * factor, and lets touch gestures change the zoom and the pan. All drawing goes through one
 * Matrix, built in applyMatrix from baseScale times zoom plus the pan offsets. Pinch handling,
 * drag handling and setScrollPosition each update the zoom or the pans and then call applyMatrix.
 * The requested centre fractions are kept so that onSizeChanged can centre the image again once
 * the view has a size.
 */
package com.almelio.saxophonesongmaster;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that shows its image at the view's width, zooms with a pinch between the minimum
 * and maximum zoom, and pans with a drag.
 */
public class TouchImageView extends AppCompatImageView {
    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float minZoom = 1f, maxZoom = 3f;
    private float zoom = 1f;
    /**
     * Screen position in pixels of the scaled image's top-left corner; applyMatrix adds it after
     * scaling.
     */
    private float panX, panY;
    /**
     * Last requested centre, given as fractions of the image size, defaulting to the middle;
     * onSizeChanged applies it again on every resize.
     */
    private float centreX = 0.5f, centreY = 0.5f;
    private float lastX, lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom is clamped first, so at the limit factor is 1 and the pan is left as it
                // was.
                float newZoom = Math.max(minZoom, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                // Keeps the image point under the pinch focus fixed on screen: zoom 1 to 1.5 with
                // focus 100 and panX 0 gives panX = 100 - 100 * 1.5 = -50, and the point formerly
                // at 100 still lands at -50 + 150 = 100.
                panX = detector.getFocusX() - (detector.getFocusX() - panX) * factor;
                panY = detector.getFocusY() - (detector.getFocusY() - panY) * factor;
                zoom = newZoom;
                applyMatrix();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    /**
     * Centres the view on the image point at the given fractions of its width and height.
     */
    public void setScrollPosition(float fractionX, float fractionY) {
        centreX = fractionX;
        centreY = fractionY;
        Drawable d = getDrawable();
        // With no drawable, or before layout while the width is 0, only the fractions are stored;
        // onSizeChanged applies them later.
        if (d == null || getWidth() == 0)
            return;
        float scale = baseScale() * zoom;
        // For example, a 1000 px view and a 500 px wide image at zoom 1 give scale 2, and fraction
        // 0.5 gives panX = 500 - 0.5 * 500 * 2 = 0, so the image is centred.
        panX = getWidth() / 2f - fractionX * d.getIntrinsicWidth() * scale;
        panY = getHeight() / 2f - fractionY * d.getIntrinsicHeight() * scale;
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setScrollPosition(centreX, centreY);
    }

    private float baseScale() {
        Drawable d = getDrawable();
        // This scale maps the intrinsic width onto the view width; it falls back to 1 when there
        // is no drawable or its width is not positive.
        return d == null || d.getIntrinsicWidth() <= 0 ? 1f : (float) getWidth() / d.getIntrinsicWidth();
    }

    private void applyMatrix() {
        float scale = baseScale() * zoom;
        imageMatrix.setScale(scale, scale);
        // The scale is set first and the translation posted after it, so the pan stays in screen
        // pixels and is not multiplied by the scale.
        imageMatrix.postTranslate(panX, panY);
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below reflects the current gesture.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastX = event.getX();
            lastY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Only single-finger moves outside a pinch pan the image; lastX and lastY are still
            // updated so that the next drag step does not jump.
            if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                panX += event.getX() - lastX;
                panY += event.getY() - lastY;
                applyMatrix();
            }
            lastX = event.getX();
            lastY = event.getY();
            break;
        default:
            break;
        }
        // Every event is consumed, so move events keep arriving for the gesture.
        return true;
    }
}
