/*
 * Draws its bitmap stretched over the bounds and rotated about their centre by the level, with
 * 0..10000 mapped to 0..360 degrees. onLevelChange redraws, so each new level shows.
 */
package com.norvivio.hdc.common.rotatesprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A bitmap drawn turned by its level (0..10000 is one full turn). As a ProgressBar's indeterminate
 * drawable it spins, because the bar animates the level.
 */
public class RotatingBitmap extends Drawable {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Bitmap mBitmap;

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap == null) return;
        Rect bounds = getBounds();
        canvas.save();
        // Level 2500 turns the bitmap 90 degrees; save and restore keep the rotation from reaching
        // later drawing on the same canvas.
        canvas.rotate(getLevel() * 360f / 10000f, bounds.exactCenterX(), bounds.exactCenterY());
        canvas.drawBitmap(mBitmap, null, bounds, mPaint);
        canvas.restore();
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        // Returning true reports that the drawable's look changed with the level.
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
