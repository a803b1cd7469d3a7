/*
 * Draws a progress ring. onDraw strokes a full circle and then an arc whose sweep follows the
 * value given to setProgress, which redraws the view at once. Both strokes share one square
 * bounding box, centred in the view and sized to its shorter side.
 */
package com.dornezo.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dornezo.app.R;

/**
 * A ring with an arc over it for the progress (0 to 100), drawn clockwise from the top; the ring
 * turns darker while the view is disabled.
 */
public class CircularProgressBar extends View {

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress = 0;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 dp converted to pixels, for example 24 px at density 2.
        float thickness = 12 * getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(thickness);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(thickness);
        mArcPaint.setColor(getResources().getColor(R.color.green));
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by one stroke width so the half of the stroke outside the path stays inside the
        // view. Example: a 200 by 300 view with a 24 px stroke gives a 176 px square at left 12,
        // top 62.
        float size = Math.min(getWidth(), getHeight()) - mRingPaint.getStrokeWidth();
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        mBounds.set(left, top, left + size, top + size);
        mRingPaint.setColor(getResources().getColor(isEnabled() ? R.color.light_gray : R.color.dark_gray));
        canvas.drawOval(mBounds, mRingPaint);
        // Starts at -90 degrees, which is the top. Dividing by 100f keeps the fraction: progress
        // 25 sweeps 90 degrees, and progress 33 sweeps 118.8.
        canvas.drawArc(mBounds, -90, 360 * mProgress / 100f, false, mArcPaint);
    }
}
