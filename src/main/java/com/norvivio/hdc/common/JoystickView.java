/*
 * Draws a round base with a smaller knob and turns touches into angle and strength reports.
 * onSizeChanged fixes the centre and radius. onTouchEvent moves the knob and starts or stops a
 * loop on the view's Handler. run, which the Handler calls, reports the current knob position and
 * posts itself again after the interval passed to setOnMoveListener. Release or cancel stops the
 * loop and re-centres the knob.
 */
package com.norvivio.hdc.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round base with a knob that follows the finger. While held it reports, every given interval,
 * the knob's angle in degrees (0 = right, 90 = up, counter-clockwise, 0-359) and its strength
 * (0-100, the knob's distance from the centre over the base radius). On release the knob returns
 * to the centre and (0, 0) is reported.
 */
public class JoystickView extends View implements Runnable {

    public interface OnMoveListener {
        void onMove(int angle, int strength);
    }

    private final Paint mBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler mHandler = new Handler();

    private OnMoveListener mListener;
    private long mInterval;

    private float mCenterX, mCenterY, mKnobX, mKnobY, mRadius;

    public JoystickView(Context context) {
        this(context, null);
    }

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBasePaint.setColor(Color.GRAY);
        mKnobPaint.setColor(Color.WHITE);
    }

    public void setOnMoveListener(OnMoveListener listener, int loopInterval) {
        mListener = listener;
        mInterval = loopInterval;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mKnobX = mCenterX = w / 2f;
        mKnobY = mCenterY = h / 2f;
        mRadius = Math.min(w, h) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mBasePaint);
        canvas.drawCircle(mKnobX, mKnobY, mRadius / 3f, mKnobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - mCenterX;
        float dy = event.getY() - mCenterY;
        float distance = (float) Math.hypot(dx, dy);
        // the knob stays on the base
        if (distance > mRadius) {
            // Scaling both offsets by mRadius/distance puts the knob on the rim in the finger's
            // direction; with radius 100, a touch offset of (300, 400) becomes (60, 80).
            dx = dx * mRadius / distance;
            dy = dy * mRadius / distance;
        }
        mKnobX = mCenterX + dx;
        mKnobY = mCenterY + dy;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A pending run is removed first, so a new press does not start a second report
                // loop beside the old one.
                mHandler.removeCallbacks(this);
                mHandler.post(this);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(this);
                mKnobX = mCenterX;
                mKnobY = mCenterY;
                if (mListener != null) mListener.onMove(0, 0);
                break;
        }
        invalidate();
        return true;
    }

    /** One report while the knob is held. */
    @Override
    public void run() {
        if (mListener != null) mListener.onMove(getAngle(), getStrength());
        // Reposting itself is what repeats the report; only removeCallbacks on release or cancel
        // ends the loop.
        mHandler.postDelayed(this, mInterval);
    }

    private int getAngle() {
        // Screen y grows downward, so centre minus knob y makes up positive. atan2 gives -180..180
        // degrees and negatives are shifted by 360, so a knob straight down gives -90, reported as
        // 270.
        int angle = (int) Math.toDegrees(Math.atan2(mCenterY - mKnobY, mKnobX - mCenterX));
        return angle < 0 ? angle + 360 : angle;
    }

    private int getStrength() {
        if (mRadius == 0) return 0;
        // A zero radius before layout returns 0 instead of dividing by it; a knob on the rim gives
        // 100.
        return (int) (100 * Math.hypot(mKnobX - mCenterX, mKnobY - mCenterY) / mRadius);
    }
}
