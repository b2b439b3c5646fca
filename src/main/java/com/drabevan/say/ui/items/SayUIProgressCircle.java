package com.drabevan.say.ui.items;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A custom drawable class to draw an animatable progress circle
 */
public class SayUIProgressCircle extends Drawable {
    private Paint paint;
    private Paint backgroundPaint;
    private float stroke;
    private RectF circleBounds;
    private float currentProgress = 0f;
    private float requestedProgress = 0;

    /**
     * Constructor
     *
     * @param color  Color of the circle
     * @param stroke Stroke width
     */
    public SayUIProgressCircle(int color, float stroke) {
        circleBounds = new RectF();
        paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setAntiAlias(true);

        backgroundPaint = new Paint();
        // The track is white at alpha 64 of 255, about 25 percent, drawn beneath the progress arc.
        backgroundPaint.setColor(Color.argb(64, 0xFF, 0xFF, 0xFF));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(stroke);
        backgroundPaint.setAntiAlias(true);

        // The circle is inset by the full stroke on every side, so the stroke is never clipped at
        // the bounds.
        this.stroke = stroke;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        Rect bounds = getBounds();
        circleBounds.set(bounds.left + stroke, bounds.top + stroke,
                bounds.right - stroke, bounds.bottom - stroke);

        // Draw background
        canvas.drawArc(circleBounds, 0f, 360f, false, backgroundPaint);
        // Draw progress arc clockwise, starting from the left (180 degrees)
        canvas.drawArc(circleBounds, 180f, currentProgress * 3.6f, false, paint);

        // Animate to progress
        if (currentProgress < requestedProgress) {
            // Advances 2 percent per frame, which is 7.2 degrees, until the requested value is
            // reached. From 0 to 50 takes 25 frames.
            currentProgress += 2.0f;
            // Clamps to the target so the last step does not overshoot it.
            if (currentProgress > requestedProgress)
                currentProgress = requestedProgress;
            invalidateSelf();
        }
    }

    @Override
    public int getOpacity() {
        // 0xFF is not one of the PixelFormat constants that getOpacity is expected to return.
        return 0xFF;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    /**
     * Animate to the requested progress percent (0-100)
     * @param requested Requested progress in percent
     */
    public void setAnimatedProgress(float requested) {
        // Progress only animates upward. A lower request leaves the arc where it is until
        // setProgress is called.
        requestedProgress = requested;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Sets the current progress (in percent)
     * @param progress Current progress in percent (0-100)
     */
    public void setProgress(float progress) {
        // Jumps without animating. Invalidation is left to the caller.
        currentProgress = progress;
    }
}
