/*
 * Text view on ETextView whose custom icon color and text color hooks return DbUtils2's icon color
 * and text color.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import app.download.DbUtils2;

public class PTextView extends ETextView {

    public PTextView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PTextView(Context context, AttributeSet attr, int defStyle){
        super(context, attr, defStyle);
    }

    @Override
    public Integer getCustomIconColor(Context context) {
        // Both hooks read from DbUtils2.getInstance on each call, so no value is stored in this
        // class.
        return DbUtils2.getInstance(context).getIconColor();
    }

    @Override
    public Integer getCustomTextColor(Context context) {
        return DbUtils2.getInstance(context).getTextColor();
    }

}
