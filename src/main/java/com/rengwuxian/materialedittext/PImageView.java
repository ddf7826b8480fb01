/*
 * Image view on EImageView whose custom icon color is the icon color from DbUtils2.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import app.download.DbUtils2;

public class PImageView extends EImageView {
    public PImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PImageView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    public Integer getCustomIconColor(Context context) {
        // Looked up through DbUtils2.getInstance on every call, so the value is not held here.
        return DbUtils2.getInstance(context).getIconColor();
    }
}
