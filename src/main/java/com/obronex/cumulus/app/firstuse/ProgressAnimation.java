/*
 * Pulsing circle view that animates itself: each onDraw draws a filled disc inside a stroked ring,
 * steps progress by 0.9 toward the next bound, and schedules another frame 20 ms later. Progress
 * moves between 65 and 100 percent, so the circle shrinks and grows in a loop for as long as
 * drawing continues. Its size comes from the screen width, not from the parent's constraints.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obronex.dna.icon.R;

public class ProgressAnimation extends View {
    private int strokeWidth = 15;
    private int radius;
    private int centerX;
    private int centerY;
    private int strokeOffset;
    /**
     * Read from resources while the view is constructed.
     */
    private int color = getResources().getColor(R.color.setup_secondary);
    private Paint strokePaint = new Paint();
    private Paint fillPaint = new Paint();

    private float animationStep = 0.9f;
    private int frameDelay = 20;

    private float progress = 100f;
    private int minProgress = 65;

    /**
     * While true, progress decreases and the circle shrinks; the flag flips at each bound.
     */
    private boolean growing = true;

    public ProgressAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // On a 750 px wide screen: 750 * 2 / 10 = 150, and clearing the low three bits gives 144.
        int width = getResources().getDisplayMetrics().widthPixels * 2 / 10;
        width &= 0xFFF8; // make it a multiple of 8
        int measureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        setMeasuredDimension(measureSpec, measureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int min = Math.min(w, h);
        // For 144 px: radius = 144 - 15 = 129 and strokeOffset = (int) 19.35 = 19.
        radius = min - strokeWidth;
        strokeOffset = (int) (radius * 0.15D);
        centerX = w / 2;
        centerY = h / 2;
        initPaints();
        invalidate();
    }

    private void initPaints() {
        strokePaint.setColor(color);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        fillPaint.setColor(color);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // radius / 2 is integer division: 129 / 2 = 64, so r is 64 at progress 100 and 41.6 at 65,
        // with the disc 19 px smaller.
        float r = radius / 2 * progress / 100f;
        float fillRadius = r - strokeOffset;

        canvas.drawCircle(centerX, centerY, fillRadius, fillPaint);
        canvas.drawCircle(centerX, centerY, r, strokePaint);

        advanceAnimation();
    }

    private void advanceAnimation() {
        if (growing) {
            progress -= animationStep;
        } else {
            progress += animationStep;
        }
        // Bounds are checked after stepping, so progress overshoots slightly, for example 65.8 to
        // about 64.9 before turning back.
        if (progress >= 100 || progress <= minProgress) {
            growing = !growing;
        }
        // Schedules the next onDraw, which continues the loop.
        postInvalidateDelayed(frameDelay);
    }
}
