/*
 * A thin bar filled from the left edge, in the paint colour, to a width proportional to a progress
 * value clamped to 0–100. Each setter calls invalidate so that onDraw repaints with the new value.
 */
package com.melrolor.sdk.api.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * 细横条进度：按进度百分比画一段纯色矩形。
 */
public class ColorProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public ColorProgressBar(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * @param progress 0..100，超出范围会被截断
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Float division keeps the fraction; a width of 300 with progress 40 gives right = 120.
        float right = getWidth() * progress / 100f;
        canvas.drawRect(0, 0, right, getHeight(), paint);
    }
}
