/*
 * Maps positions from 0 to 1 onto the bar, inset by half the view's height at each end, so the
 * thumb's circles never leave the view; onDraw and onTouchEvent use that same mapping. getColor
 * blends the two colour stops around the position. Each touch event moves the position, redraws
 * and reports the new colour to the listener.
 */
package com.zenreria.zdzq.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.ColorUtils;

/**
 * A bar of colours blended one into the next (a rainbow until setColors). A touch or drag picks
 * the colour under the finger; the picked point stays when the colours change.
 */
public class ColorPickerView extends View {
    public interface OnColorPickerChangeListener {
        void onColorChanged(ColorPickerView picker, int color);

        void onStartTrackingTouch(ColorPickerView picker);

        void onStopTrackingTouch(ColorPickerView picker);
    }

    private int[] colors = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    /** The picked point along the bar, 0..1. */
    private float position = .5f;
    private OnColorPickerChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int... colors) {
        this.colors = colors;
        invalidate();
    }

    public void setOnColorPickerChangeListener(OnColorPickerChangeListener listener) {
        this.listener = listener;
    }

    /** The colour at the picked point. */
    public int getColor() {
        float f = position * (colors.length - 1);
        // Scales the position onto the stops and blends the pair around it, so setColors needs at
        // least two colours; the min keeps position 1 on the last pair. With the seven rainbow
        // stops, .5 gives f 3, i 3 and fraction 0, which is exactly cyan.
        int i = Math.min((int) f, colors.length - 2);
        return ColorUtils.blendARGB(colors[i], colors[i + 1], f - i);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The gradient and the thumb share the range r to width minus r, so the thumb sits over
        // the colour getColor returns.
        float r = getHeight() / 2f, x = r + position * (getWidth() - 2 * r);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(r, 0, getWidth() - r, 0, colors, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(0, r / 2, getWidth(), r * 1.5f, r / 2, r / 2, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 4);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, r, r * .8f, paint);
        paint.setStrokeWidth(r / 12);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(x, r, r * .95f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float r = getHeight() / 2f;
        // Inverse of the mapping in onDraw, clamped so a drag past either end keeps the end
        // colour.
        position = Math.max(0, Math.min(1, (event.getX() - r) / (getWidth() - 2 * r)));
        invalidate();
        int action = event.getActionMasked();
        // Down reports start before the colour, up or cancel reports stop after it, and every
        // event in between reports the colour alone.
        if (action == MotionEvent.ACTION_DOWN) listener.onStartTrackingTouch(this);
        listener.onColorChanged(this, getColor());
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) listener.onStopTrackingTouch(this);
        return true;
    }
}
