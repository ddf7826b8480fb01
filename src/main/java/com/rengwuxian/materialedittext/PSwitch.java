/*
 * Switch on ESwitch whose custom text color and custom icon color come from DbUtils2's text color
 * and switch color.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import app.download.DbUtils2;

public class PSwitch extends ESwitch {

    public PSwitch(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PSwitch(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    public Integer getCustomTextColor(Context context){
        // Fetched from DbUtils2.getInstance on every call, so the value is not cached in this
        // class.
        return DbUtils2.getInstance(context).getTextColor();
    }

    @Override
    public Integer getCustomIconColor(Context context) {
        return DbUtils2.getInstance(context).getSwitchColor();
    }
}
