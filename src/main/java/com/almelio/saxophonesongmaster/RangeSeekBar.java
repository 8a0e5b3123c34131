/*
 * Draws a horizontal bar with a highlighted segment between a min and a max handle, plus a
 * current-position handle, and lets touch drag whichever handle determinePressedThumb picks. Every
 * position is kept as a fraction from 0 to 1. normalize and denormalize map fractions to and from
 * the absolute range, boxing results in the Number class of the absolute minimum. normalizedToX
 * and normalizeX map fractions to and from pixels using the padding that onDraw sets. In
 * single-thumb mode only the max handle is drawn and moved. Listeners can hear of min and max
 * changes during moves, and always hear of each touch release.
 */
package com.almelio.saxophonesongmaster;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

import java.math.BigDecimal;

/**
 * Widget that lets users select a minimum and maximum value on a given range,
 * with an optional current-position thumb between them.
 */

public class RangeSeekBar<T extends Number> extends ImageView {

    public static final Integer DEFAULT_MIN = 0;
    public static final Integer DEFAULT_MAX = 100;
    public static final int DEFAULT_BAR_COLOR = Color.argb(0xFF, 51, 181, 229);
    private final int thumbCount = 3;

    private enum ThumbType {MIN, CRT, MAX}


    /**
     * One paint is shared by every draw call, so onDraw sets its colour again before each
     * rectangle.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Field initializers run after the ImageView constructor, so getResources is usable here and
     * each instance decodes its own copies of these images.
     */
    private final Bitmap thumbDefault = BitmapFactory.decodeResource(getResources(),
            R.drawable.seekbar_default);
    private final Bitmap thumbPressed = BitmapFactory.decodeResource(getResources(),
            R.drawable.seekbar_pressed);
    private final Bitmap thumbDisabled = BitmapFactory.decodeResource(getResources(),
            R.drawable.seekbar_disabled);
    private final Bitmap rangeThumbFocused = BitmapFactory.decodeResource(getResources(),
            R.drawable.seekbar_range_focused);

    /**
     * Images for the min and max handles, each with a focused variant that drawMinMaxThumb picks
     * while that handle is pressed.
     */
    private final Bitmap minThumbDefault = BitmapFactory.decodeResource(getResources(),
            R.drawable.a_default);
    private final Bitmap minThumbFocused = BitmapFactory.decodeResource(getResources(),
            R.drawable.a_focused);
    private final Bitmap maxThumbDefault = BitmapFactory.decodeResource(getResources(),
            R.drawable.b_default);
    private final Bitmap maxThumbFocused = BitmapFactory.decodeResource(getResources(),
            R.drawable.b_focused);

    /**
     * Handle geometry comes only from thumbDefault, and every other image is drawn at these same
     * offsets, so an image of a different size would sit off-centre.
     */
    private final float thumbWidth = thumbDefault.getWidth();
    private final float halfThumbWidth = 0.5f * thumbWidth;
    private final float halfThumbHeight = 0.5f * thumbDefault.getHeight();

    /**
     * Positions as fractions of the bar. The setNormalized* methods keep each one in [0, 1] and
     * keep min no greater than max.
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    private double normalizedCurrent = 0.5;

    /**
     * When false, touches move the current handle and onDraw draws it. When true, touches pick the
     * min or max handle instead, and the pressed one is drawn with its focused image.
     */
    private boolean crtEnabled = false;
    private boolean singleThumb;

    /**
     * The double copies and numberType are refreshed together by updateAbsoluteValues and feed
     * normalize and denormalize.
     */
    private T absoluteMinValue, absoluteMaxValue;
    private NumberType numberType;
    private double absoluteMinDouble, absoluteMaxDouble;

    /**
     * Reused for both the background and the selected segment; onDraw rewrites its left and right
     * edges on every pass.
     */
    private RectF barRect;
    /**
     * Stays 0 until the first onDraw sets it to thumbPadding + halfThumbWidth, so that handle
     * centres at fractions 0 and 1 stay inside the view.
     */
    private float padding;

    private int thumbTop;
    private int textSize;

    private int bottomPadding;
    private float thumbPadding;

    /**
     * Set by ACTION_DOWN or by crossing the touch slop, and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private boolean dragging;

    private int touchSlop;

    /**
     * Chosen on each ACTION_DOWN and not cleared on release, so onDraw and getActiveThumb keep
     * reporting the last handle touched.
     */
    private ThumbType pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> rangeChangeListener;


    /*
     * MotionEvent tools
     */
    /**
     * ID of the active pointer. This is used to retain consistency during
     * drags/flings if multiple pointers are used.
     */
    private int activePointerId = INVALID_POINTER_ID;
    /**
     * Initial value of {@link #activePointerId}.
     */
    private static final int INVALID_POINTER_ID = 255;
    /**
     * Real X touch event position
     */
    private float lastTouchX;

    /**
     * Callback for changes of the selected range and for the end of a touch gesture.
     *
     * @param <T> type of seek bar. instance of {@link Number}
     */
    public interface OnRangeSeekBarChangeListener<T> {
        /**
         * Called on ACTION_MOVE while a handle is pressed, but only when notifyWhileDragging is
         * set. The current handle's value is not passed.
         */
        void onRangeChanged(RangeSeekBar<?> bar, T minValue, T maxValue);

        /**
         * Called on every ACTION_UP, whether or not any handle moved.
         */
        void onTrackingStopped(RangeSeekBar<?> bar);
    }

    /**
     * The int cast truncates; for example, 3 dp at density 2.0 gives 6 px.
     */
    private static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Image for the single-thumb mode. A true last flag selects the disabled image over any
     * pressed state; onDraw always passes false.
     */
    private void drawThumb(float x, boolean pressed, Canvas canvas, boolean maxThumb) {
        canvas.drawBitmap(maxThumb ? thumbDisabled : pressed ? thumbPressed : thumbDefault, x - halfThumbWidth, thumbTop, paint);
    }

    //: set picture of min and max thumbs
    private void drawMinMaxThumb(float x, boolean pressed, boolean min, Canvas canvas) {
        // Read as: min ? (pressed ? minFocused : minDefault) : (pressed ? maxFocused :
        // maxDefault). The image is centred horizontally on x.
        canvas.drawBitmap(min ? pressed ? minThumbFocused : minThumbDefault : pressed ? maxThumbFocused : maxThumbDefault,
                x - halfThumbWidth, thumbTop, paint);
    }

    private void drawCrtThumb(float x, Canvas canvas) {
        canvas.drawBitmap(rangeThumbFocused, x - halfThumbWidth, thumbTop, paint);
    }


    /**
     * With the current handle hidden, every touch picks CRT wherever it lands. Otherwise the
     * nearer of min and max wins, and a tie goes to MAX only when the touch is right of min. For
     * example, with min at 50 px, max at 150 px and a touch at 100, the distances tie and 100 > 50
     * gives MAX.
     */
    private ThumbType determinePressedThumb(float touchX) {
        if (singleThumb) return ThumbType.MAX;
        if (isCrtEnabled()) {
            if (Math.abs(touchX - normalizedToX(normalizedMin)) > Math.abs(touchX - normalizedToX(normalizedMax)))
                return ThumbType.MAX;
            else if (Math.abs(touchX - normalizedToX(normalizedMin)) < Math.abs(touchX - normalizedToX(normalizedMax)))
                return ThumbType.MIN;
            else
                return touchX > normalizedToX(normalizedMin) ? ThumbType.MAX : ThumbType.MIN;
        } else {
            return ThumbType.CRT;
        }
    }

    /**
     * Maps a fraction onto the padded bar. With padding 20 and width 220, the value 0.5 gives 20 +
     * 0.5 * 180 = 110.
     */
    private float normalizedToX(double value) {
        return (float) (padding + value * (getWidth() - 2 * padding));
    }

    /**
     * A missing attribute yields the fallback as an Integer. A float-typed value yields a Float,
     * and any other type is read as an Integer. The cast to T is unchecked.
     */
    private T readNumberAttribute(TypedArray typedArray, int attr, int fallback) {
        TypedValue typedValue = typedArray.peekValue(attr);
        if (typedValue == null) {
            return (T) Integer.valueOf(fallback);
        }
        return typedValue.type == TypedValue.TYPE_FLOAT
                ? (T) Float.valueOf(typedArray.getFloat(attr, fallback))
                : (T) Integer.valueOf(typedArray.getInteger(attr, fallback));
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            setDefaultValues();
        } else {
            // Indices are positions in StyleableIds.rangeSeekBarAttrs: 1 is read as the range minimum, 0
            // as the maximum and 2 as single-thumb mode.
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.rangeSeekBarAttrs, 0, 0);
            setAbsoluteRange(readNumberAttribute(a, 1, DEFAULT_MIN),
                    readNumberAttribute(a, 0, DEFAULT_MAX));
            singleThumb = a.getBoolean(2, false);
            a.recycle();
        }
        // Needed on the attrs branch, where setAbsoluteRange ran; on the null branch,
        // setDefaultValues has already done the same work.
        updateAbsoluteValues();

        //: calculating padding params
        thumbPadding = dpToPx(context, 0);
        textSize = dpToPx(context, 0);
        bottomPadding = dpToPx(context, 0);
        // Every term is dpToPx of 0, so thumbTop is 0 and the handles are drawn from the top edge
        // of the view.
        thumbTop = textSize + dpToPx(context, 0) + bottomPadding;
        float seekBarHeight = dpToPx(context, 3);

        // The bar is 3 dp tall and centred on the handle's vertical midpoint. Its left and right
        // edges use a padding of 0 and the width at construction time, and both are replaced in
        // onDraw.
        barRect = new RectF(padding, thumbTop + halfThumbHeight - seekBarHeight / 2, getWidth() - padding
                , thumbTop + halfThumbHeight + seekBarHeight / 2);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The distance a finger must move, in pixels, before a move that has not yet started
        // dragging begins one.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * The Integer defaults are cast to T unchecked, so the range is 0 to 100 and results are boxed
     * as Integer.
     */
    private void setDefaultValues() {
        absoluteMinValue = (T) DEFAULT_MIN;
        absoluteMaxValue = (T) DEFAULT_MAX;
        updateAbsoluteValues();
    }

    /**
     * Must run after any change to the absolute values. numberType follows the minimum only, so an
     * Integer minimum with a Float maximum still yields Integer results.
     */
    private void updateAbsoluteValues() {
        absoluteMinDouble = absoluteMinValue.doubleValue();
        absoluteMaxDouble = absoluteMaxValue.doubleValue();
        numberType = NumberType.fromNumber(absoluteMinValue);
    }

    /**
     * Clamped to [0, 1] and to at most normalizedMax. With max 0.6, an input of 0.8 becomes 0.6
     * and an input of -0.2 becomes 0.
     */
    private void setNormalizedMinValue(double value) {
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        invalidate();
    }

    /**
     * Only the lower bound is tied to normalizedMin here. moveThumb limits the upper side to
     * normalizedMax, but setSelectedCrtValue can push the value up to 1.
     */
    private void setNormalizedCrtValue(double value) {
        normalizedCurrent = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }

    private void setNormalizedMaxValue(double value) {
        // Clamped to [0, 1] and to at least normalizedMin, mirroring setNormalizedMinValue.
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }

    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        /**
         * Checks run in the order shown. A null value fails every instanceof test and then throws
         * NullPointerException while the message is being built.
         */
        public static <E extends Number> NumberType fromNumber(E value) throws IllegalArgumentException {
            if (value instanceof Long) {
                return LONG;
            }
            if (value instanceof Double) {
                return DOUBLE;
            }
            if (value instanceof Integer) {
                return INTEGER;
            }
            if (value instanceof Float) {
                return FLOAT;
            }
            if (value instanceof Short) {
                return SHORT;
            }
            if (value instanceof Byte) {
                return BYTE;
            }
            if (value instanceof BigDecimal) {
                return BIG_DECIMAL;
            }
            throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
        }

        /**
         * Narrowing casts truncate toward zero, so 33.3 becomes 33 for INTEGER and -0.5 becomes 0.
         */
        public Number toNumber(double value) {
            switch (this) {
                case LONG:
                    return (long) value;
                case DOUBLE:
                    return value;
                case INTEGER:
                    return (int) value;
                case FLOAT:
                    return (float) value;
                case SHORT:
                    return (short) value;
                case BYTE:
                    return (byte) value;
                case BIG_DECIMAL:
                    return BigDecimal.valueOf(value);
            }
            // Reached only if a constant has no case above; the switch currently covers all seven.
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }


    /**
     * Rounds to two decimals before boxing. With a range of 0 to 100, the fraction 0.3333 gives
     * 33.33, which is 3333 / 100 = 33.33, and INTEGER then truncates it to 33.
     */
    private T denormalize(double value) {
        double denom = absoluteMaxDouble - absoluteMinDouble;
        double valueDouble = absoluteMinDouble + value * denom;
        // round fix
        valueDouble = Math.round(valueDouble * 100);
        valueDouble = valueDouble / 100;
        return (T) numberType.toNumber(valueDouble);
    }

    /**
     * The result is not clamped; callers pass it through the setNormalized* clamps. With a range
     * of 0 to 200, the value 50 gives 0.25.
     */
    private double normalize(T value) {
        if (0 == absoluteMaxDouble - absoluteMinDouble) {
            return 0d; // prevent division by zero, simply return 0.
        }
        return (value.doubleValue() - absoluteMinDouble) / (absoluteMaxDouble - absoluteMinDouble);
    }

    /**
     * Set listener to watch changes in thumb selection.
     *
     * @param listener
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.rangeChangeListener = listener;
    }

    /**
     * Sets whether the listener is notified while dragging.
     *
     * @param notifyWhileDragging True if the listener should be notified
     *                            while the user is still dragging a thumb. This should
     *                            be used sparingly due to the high number of calls
     *                            that will be made.
     */
    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }


    /*****************************************************************************************************************************
     * Getters/setters
     *****************************************************************************************************************************/

    /**
     * @return The minimum value currently selected.
     */
    public T getSelectedMinValue() {
        return denormalize(normalizedMin);
    }

    /**
     * @return The maximum value currently selected.
     */
    public T getSelectedMaxValue() {
        return denormalize(normalizedMax);
    }

    /**
     * Sets the minimum selected value. Will be clamped to given absolute
     * minimum/maximum range.
     *
     * @param value the new minimum value to be set.
     */
    public void setSelectedMinValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by
        // zero when normalizing.
        if (0 == absoluteMaxDouble - absoluteMinDouble) {
            // An empty range pins min to 0; the crt setter below also uses 0, and the max setter
            // uses 1, so the whole bar shows as selected.
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(normalize(value));
        }
    }

    public void setSelectedCrtValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by
        // zero when normalizing.
        if (0 == absoluteMaxDouble - absoluteMinDouble) {
            setNormalizedCrtValue(0d);
        } else {
            setNormalizedCrtValue(normalize(value));
        }
    }

    /**
     * Sets the maximum selected value. Will be clamped to given absolute
     * minimum/maximum range.
     *
     * @param value the new max value to be set.
     */
    public void setSelectedMaxValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by
        // zero when normalizing.
        if (0 == absoluteMaxDouble - absoluteMinDouble) {
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(normalize(value));
        }
    }

    /**
     * Lowers the minimum to the new value when the minimum lies above it. The selected fractions
     * do not change, so selected values rescale: a max handle at 0.5 reads 50 for a range of 0 to
     * 100, and 100 after setMax(200).
     */
    public void setMax(T value) {
        if (absoluteMinValue.floatValue() > value.floatValue())
            absoluteMinValue = value;
        absoluteMaxValue = value;
        updateAbsoluteValues();
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public T getSelectedCrtValue() {
        return denormalize(normalizedCurrent);
    }

    /**
     * Sets the absolute minimum and maximum value range that the normalized thumb positions map to.
     *
     * @param minValue the new minimum value to be used.
     * @param maxValue the new maximum value to be used.
     */
    public void setAbsoluteRange(T minValue, T maxValue) {
        // There is no check that min is below max, and the handle fractions are left as they are,
        // so the selected values move with the new range.
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        updateAbsoluteValues();
    }

    private boolean isCrtEnabled() {
        return crtEnabled;
    }


    public void selectMinThumb() {
        // Marks MIN as pressed without a touch. This changes onDraw's highlighting and order when
        // the current handle is enabled, and makes getActiveThumb return 0.
        pressedThumb = ThumbType.MIN;
        invalidate();
    }

    public void setProgress(T progress) {
        // In single-thumb mode the only visible handle is MAX, so progress is written there;
        // otherwise it moves the current handle.
        if (singleThumb) setSelectedMaxValue(progress);
        else setSelectedCrtValue(progress);
    }

    public void setSingleThumb(boolean single) {
        singleThumb = single;
        invalidate();
    }

    public void hideCrtThumb() {
        crtEnabled = false;
        invalidate();
    }

    public void showCrtThumb() {
        crtEnabled = true;
        invalidate();
    }

    public int getActiveThumb() {
        // Returns 0 for MIN, 1 for MAX, 2 for CRT, and -1 before any handle has been chosen.
        int res = -1;
        if (pressedThumb == ThumbType.MIN) res = 0;
        else if (pressedThumb == ThumbType.MAX) res = 1;
        else if (pressedThumb == ThumbType.CRT) res = 2;
        return res;
    }

    /*****************************************************************************************************************************
     * Callbacks
     *****************************************************************************************************************************/

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw seek bar background line
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.seekbar_prog_bg));
        paint.setAntiAlias(true);
        // Recomputed on every draw, before any normalizedToX call, because init built barRect
        // while padding was still 0.
        padding = thumbPadding + halfThumbWidth;
        barRect.left = padding;
        barRect.right = getWidth() - padding;
        // The background spans the full padded width, and the selected segment is painted over it
        // from min to max.
        canvas.drawRect(barRect, paint);
        barRect.left = normalizedToX(normalizedMin);
        barRect.right = normalizedToX(normalizedMax);
        paint.setColor(getResources().getColor(R.color.seekbar_prog));
        canvas.drawRect(barRect, paint);
        if (!singleThumb) {
            // When MIN is pressed with the current handle enabled, max is drawn first so the min
            // image lands on top where they overlap. Focused images appear only when the current
            // handle is enabled.
            if (!this.isCrtEnabled() || !ThumbType.MIN.equals(pressedThumb)) {
                drawMinMaxThumb(normalizedToX(normalizedMin), this.isCrtEnabled() && ThumbType.MIN.equals(pressedThumb), true, canvas);
                drawMinMaxThumb(normalizedToX(normalizedMax), this.isCrtEnabled() && ThumbType.MAX.equals(pressedThumb), false, canvas);
            } else {
                drawMinMaxThumb(normalizedToX(normalizedMax), this.isCrtEnabled() && ThumbType.MAX.equals(pressedThumb), false, canvas);
                drawMinMaxThumb(normalizedToX(normalizedMin), this.isCrtEnabled() && ThumbType.MIN.equals(pressedThumb), true, canvas);
            }
            // Drawn last, so when enabled it lies above both range handles.
            if (!this.isCrtEnabled()) {
                drawCrtThumb(normalizedToX(normalizedCurrent), canvas);
            }
        } else {
            drawThumb(normalizedToX(normalizedMax), ThumbType.MAX.equals(pressedThumb), canvas, false);
        }
    }

    /**
     * Ensures correct size of the widget.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width falls back to 200 px only when unspecified. Height is the handle image height,
        // capped by any given size.
        int width = 200;
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = thumbDefault.getHeight() + dpToPx(getContext(), 0);
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(heightMeasureSpec)) {
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            height = Math.min(height, maxHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle written by onSaveInstanceState. Only the three fractions come back;
        // the absolute range and pressedThumb do not.
        final Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
        normalizedCurrent = bundle.getDouble("CRT");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        bundle.putDouble("CRT", normalizedCurrent);
        return bundle;
    }

    private void disallowParentIntercept() {
        final ViewParent parent = getParent();
        if (parent != null) {
            // Stops a scrolling parent from taking over the gesture once a handle is being
            // dragged.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Handles thumb selection and movement. Notifies listener callback on
     * certain events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        // The mask drops the pointer index bits, so secondary-pointer actions match the POINTER_*
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The last pointer in the event becomes the one tracked for this gesture.
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                lastTouchX = event.getX(event.findPointerIndex(activePointerId));
                pressedThumb = determinePressedThumb(lastTouchX);
                // Only handle thumb presses.
                if (pressedThumb == null) return true;
                setPressed(true);
                invalidate();

                startDragging();
                // Dragging starts on touch-down and the handle jumps to the finger at once, so a
                // tap anywhere on the bar moves the chosen handle there.
                moveThumb(event);

                disallowParentIntercept();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    // Because ACTION_DOWN already set dragging, the slop branch below runs only if
                    // dragging is false while pressedThumb is still set.
                    if (dragging) {
                        moveThumb(event);
                    } else {
                        // Scroll to follow the motion event
                        final float x = event.getX(event.findPointerIndex(activePointerId));
                        final float dx = x - lastTouchX;
                        if (Math.abs(dx) > touchSlop) {
                            setPressed(true);
                            invalidate();

                            startDragging();
                            moveThumb(event);

                            disallowParentIntercept();
                        }
                    }
                    // Runs on every move event while a handle is pressed, even before the slop is
                    // crossed.
                    if (notifyWhileDragging && rangeChangeListener != null) {
                        rangeChangeListener.onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    moveThumb(event);
                    stopDragging();
                    setPressed(false);
                } else { // Touch up when we never crossed the touch slop threshold should be interpreted as a tap-seek to that location.
                    // Going through startDragging and stopDragging keeps the dragging flag false
                    // once the gesture ends.
                    startDragging();
                    moveThumb(event);
                    stopDragging();
                }
                invalidate();
                if (rangeChangeListener != null) {
                    rangeChangeListener.onTrackingStopped(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A newly added finger takes over tracking from the previous one.
                final int index = event.getPointerCount() - 1;
                lastTouchX = event.getX(index);
                activePointerId = event.getPointerId(index);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                this.onPointerUp(event);
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopDragging();
                    setPressed(false);
                }
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Inverse of normalizedToX, clamped to [0, 1]. With padding 20 and width 220, x = 65 gives 45
     * / 180 = 0.25. A view no wider than both paddings maps every x to 0.
     */
    private double normalizeX(float screenCoord) {
        if (getWidth() <= 2 * padding) {
            return 0d;
        }
        return Math.min(1, Math.max(0, ((screenCoord - padding) / (getWidth() - 2 * padding))));
    }

    private final void onPointerUp(MotionEvent ev) {
        // The index of the lifted pointer is packed into the action bits and extracted by mask and
        // shift.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // When the tracked pointer lifts, tracking moves to whichever of the first two indices
            // is not the lifted one.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    private final void moveThumb(MotionEvent ev) {
        final int pointerIndex = ev.findPointerIndex(activePointerId);
        final float x = ev.getX(pointerIndex);
        // MIN is ignored in single-thumb mode. CRT is held between the current min and max, so it
        // cannot leave the selected segment by dragging.
        if (ThumbType.MIN.equals(pressedThumb) && !singleThumb) {
            setNormalizedMinValue(normalizeX(x));
        } else if (ThumbType.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(normalizeX(x));
        } else if (ThumbType.CRT.equals(pressedThumb)) {
            if (normalizeX(x) < normalizedMin)
                setNormalizedCrtValue(normalizedMin);
            else if (normalizeX(x) > normalizedMax)
                setNormalizedCrtValue(normalizedMax);
            else
                setNormalizedCrtValue(normalizeX(x));
        }

    }

    void startDragging() {
        dragging = true;
    }

    void stopDragging() {
        dragging = false;
    }
}
