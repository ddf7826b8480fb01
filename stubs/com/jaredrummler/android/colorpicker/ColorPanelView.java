/*
 * A plain rectangle of one colour. Unlike the library's panel, it ignores the XML attributes and
 * draws neither a circle shape nor a checkerboard behind translucent colours.
 */
package com.jaredrummler.android.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for ColorPanelView of com.jaredrummler:colorpicker (not on this build's class path):
 * a panel filled with one colour and a thin border.
 */
public class ColorPanelView extends View {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = 0xFF000000;

    public ColorPanelView(Context context) {
        this(context, null);
    }

    public ColorPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(0xFF6E6E6E);
        border.setStrokeWidth(2);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        fill.setColor(color);
        canvas.drawRect(0, 0, getWidth(), getHeight(), fill);
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, border);
    }
}
