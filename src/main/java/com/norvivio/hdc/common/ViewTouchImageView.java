package com.norvivio.hdc.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A MATRIX image that is fitted to the view at first; pinch zooms it (1x to 4x of the fit) and a
 * drag pans a zoomed image within its edges. A pinch is kept from the pager that holds the image.
 */
public class ViewTouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private float mFitScale = 1f;
    private float mLastX, mLastY;

    public ViewTouchImageView(Context context) {
        this(context, null);
    }

    public ViewTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = Math.max(mFitScale, Math.min(getScale() * detector.getScaleFactor(), mFitScale * MAX_ZOOM));
                float factor = target / getScale();
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /** The whole image, centred, as large as the view allows. */
    private void fit() {
        Drawable d = getDrawable();
        if (d == null || mMatrix == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        mFitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        mMatrix.reset();
        mMatrix.postScale(mFitScale, mFitScale);
        mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * mFitScale) / 2f,
                (getHeight() - d.getIntrinsicHeight() * mFitScale) / 2f);
        setImageMatrix(mMatrix);
    }

    public float getScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public boolean isZoomed() {
        return getScale() > mFitScale * 1.01f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // a second finger makes it a pinch: the pager leaves the rest of the gesture here
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress() && isZoomed()) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    applyMatrix();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
        }
        return true;
    }

    /** Lets the pager page unless this image is zoomed and not yet at that edge. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF r = getImageRect();
        if (!isZoomed() || r == null) return false;
        return direction < 0 ? r.left < -0.5f : r.right > getWidth() + 0.5f;
    }

    private RectF getImageRect() {
        Drawable d = getDrawable();
        if (d == null) return null;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        return r;
    }

    /** Keeps the image over the view (centred where it is smaller) and shows the matrix. */
    private void applyMatrix() {
        RectF r = getImageRect();
        if (r != null) {
            float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2f - r.left
                    : Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
            float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2f - r.top
                    : Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
            mMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mMatrix);
    }
}
