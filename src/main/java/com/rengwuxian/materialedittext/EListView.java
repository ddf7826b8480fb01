/*
 * ListView that recolours its divider with the stored divider colour at construction; a list with
 * no divider or no stored colour keeps its styled look.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import app.download.DbUtils2;

public class EListView extends ListView {
    public EListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDividerColor(context);
    }

    public EListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyDividerColor(context);
    }

    public final void applyDividerColor(Context context) {
        try {
            Integer accent = DbUtils2
                    .getInstance(context)
                    .getDividerColor();
            if (accent != null && getDivider() != null) {
                // setDivider takes its height from the new drawable, and a ColorDrawable has no
                // intrinsic height, so the old height is read first and restored afterwards.
                int divHeight = getDividerHeight();
                setDivider(new ColorDrawable(accent));
                setDividerHeight(divHeight);
            }
        } catch (Throwable ignored) {
        }
    }
}
