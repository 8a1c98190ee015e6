/*
 * Draws a circular dial and turns touches on it into a whole number of minutes. onDraw reads
 * mValue on each frame to size the arc and place the thumb. Touch handling derives a new value
 * from the finger's angle, stores it through setValue and reports it to the listener. The listener
 * hears start on the first touch, progress only when the minute changes, and stop on lift or
 * cancel, while setValue called on its own updates the drawing without telling anyone.
 */
package com.elberel.sleeptimer.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elberel.sleeptimer.utils.Helper;

/**
 * Circular minute dial. One turn is MAX_MINUTES; the chosen minutes are drawn as an arc from
 * twelve o'clock, clockwise, ending in a thumb. A value past one turn shows the dial full.
 */
public class MinutePicker extends View {
    /**
     * Minutes per full turn: a quarter turn is 60 minutes and half a turn is 120.
     */
    private static final int MAX_MINUTES = 240;

    public interface OnCircleSeekBarChangeListener {
        void onProgressChanged(MinutePicker seekBar, int minutes, boolean fromUser);

        void onStartTrackingTouch(MinutePicker seekBar);

        void onStopTrackingTouch(MinutePicker seekBar);
    }

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private OnCircleSeekBarChangeListener mListener;
    /**
     * Not clamped when set; onDraw caps only what is drawn, so a value above MAX_MINUTES keeps its
     * number but shows a full ring.
     */
    private int mValue;

    public MinutePicker(Context context) {
        this(context, null);
    }

    public MinutePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MinutePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The 8 dp stroke is also the thumb's radius in onDraw.
        float stroke = Helper.dpToPx(context, 8);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(0x55FFFFFF);
        // Copies the track's style and width so the arc lies exactly over the ring; only its color
        // differs.
        mArcPaint.set(mTrackPaint);
        mArcPaint.setColor(Color.WHITE);
        mThumbPaint.setColor(0xFFFFC107);
    }

    public void setOnSeekBarChangeListener(OnCircleSeekBarChangeListener listener) {
        mListener = listener;
    }

    /**
     * Moves the dial without calling the listener.
     */
    public void setValue(int minutes) {
        mValue = minutes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mTrackPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Subtracting the stroke keeps the thumb, whose radius is the stroke, inside the view: on
        // a 400 by 300 px view with a 16 px stroke the ring radius is 134, and the thumb reaches
        // out to 150, the edge.
        float radius = Math.min(cx, cy) - stroke;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, mTrackPaint);
        // For example 60 minutes sweeps 90 degrees, and 300 minutes is capped at 240 and sweeps
        // 360.
        float sweep = 360f * Math.min(mValue, MAX_MINUTES) / MAX_MINUTES;
        // Canvas angles start at three o'clock and turn clockwise, so -90 starts the arc at
        // twelve.
        canvas.drawArc(mOval, -90, sweep, false, mArcPaint);
        // Same frame as the arc: a 90 degree sweep gives angle 0, which puts the thumb at three
        // o'clock.
        double angle = Math.toRadians(sweep - 90);
        canvas.drawCircle(cx + radius * (float) Math.cos(angle), cy + radius * (float) Math.sin(angle), stroke, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag once it has started.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                setValueFromTouch(event.getX(), event.getY());
                // Consuming the down event is what lets the view receive the move and up events
                // that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                setValueFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The angle is measured clockwise from twelve o'clock: three o'clock is a quarter of
     * MAX_MINUTES. The dial never goes below one minute.
     */
    private void setValueFromTouch(float x, float y) {
        // With y growing downward, atan2(dx, -dy) measures clockwise from twelve: a touch to the
        // right gives 90, one below gives 180, and one to the left gives -90, which the next step
        // turns into 270.
        double degrees = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        if (degrees < 0) {
            degrees += 360;
        }
        // Example: 180 degrees gives 120 minutes; a touch straight up gives 0, which is raised to
        // 1; a touch just left of twelve rounds to 240.
        int minutes = Math.max(1, (int) Math.round(degrees * MAX_MINUTES / 360));
        // Moves that stay within the same minute neither redraw nor call the listener.
        if (minutes != mValue) {
            setValue(minutes);
            if (mListener != null) {
                mListener.onProgressChanged(this, minutes, true);
            }
        }
    }
}
