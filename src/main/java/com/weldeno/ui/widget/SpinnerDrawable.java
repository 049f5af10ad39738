/*
 * Draws a progress arc over a rounded background and animates it by itself. setSizeParameters sets
 * the intrinsic size, corner radius and stroke, and the colour setters change the two paints.
 * start and stop drive a ValueAnimator whose updates store the angle and invalidate the parent
 * view, and that makes draw run again with the new rotation.
 */
package com.weldeno.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * An arc of strokeWidth on a rounded background of the given size, turning once a second while
 * started. With no scheme colour the arc is white.
 */
public class SpinnerDrawable extends Drawable implements Animatable {
    private static final int DEFAULT_COLOR = Color.WHITE;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Because the range runs from 0 to 360, each repeat starts where the last one ended, so the
     * turn never jumps.
     */
    private final ValueAnimator rotator = ValueAnimator.ofFloat(0f, 360f);
    private int width;
    private int height;
    private float cornerRadius;
    private float rotation;

    public SpinnerDrawable(Context context, final View parent) {
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(DEFAULT_COLOR);
        rotator.setDuration(1000);
        rotator.setRepeatCount(ValueAnimator.INFINITE);
        rotator.setInterpolator(new LinearInterpolator());
        rotator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotation = (float) animation.getAnimatedValue();
                // The drawable repaints only when this view redraws, so it has to be shown inside
                // the view passed to the constructor.
                parent.invalidate();
            }
        });
    }

    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
    }

    public void setColorSchemeColors(int... colors) {
        // Only colors[0] is used, and any further colours are ignored.
        arcPaint.setColor(colors.length > 0 ? colors[0] : DEFAULT_COLOR);
    }

    public void setSizeParameters(int width, int height, int cornerRadius, int strokeWidth) {
        this.width = width;
        this.height = height;
        this.cornerRadius = cornerRadius;
        arcPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        RectF bounds = new RectF(getBounds());
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint);
        // The stroke is centred on the arc path, so insetting by the full stroke width keeps it
        // inside the background. With bounds 0 to 100 and a stroke of 8, the path runs from 8 to
        // 92 and the paint covers 4 to 96.
        float inset = arcPaint.getStrokeWidth();
        bounds.inset(inset, inset);
        canvas.save();
        canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
        // Sweeping 270 degrees leaves a quarter of the circle open, which is what makes the
        // rotation visible.
        canvas.drawArc(bounds, 0, 270, false, arcPaint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the colour filter reach only the arc paint, so the background keeps its own
        // colour.
        arcPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        arcPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        rotator.start();
    }

    @Override
    public void stop() {
        // cancel leaves rotation at its last value, so a stopped spinner is drawn at that angle.
        rotator.cancel();
    }

    @Override
    public boolean isRunning() {
        return rotator.isRunning();
    }
}
