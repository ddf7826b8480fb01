/*
 * A plain View whose background is recolored at construction with the background color from
 * DbUtils2, if one is returned. Both constructors run the same init.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.download.DbUtils2;

public class HView extends View {

    public HView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        try {
            Integer color = DbUtils2.getInstance(context)
                    .getBackgroundColor();
            if (color != null) {
                Drawable background = getBackground();
                // SRC_IN replaces the drawable's colors and keeps its alpha. If the view has no
                // background, this line throws and the catch leaves the view unchanged.
                background.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                setBackgroundDrawable(background);
            }
        } catch (Throwable unused_ex) {
        }

    }

}
