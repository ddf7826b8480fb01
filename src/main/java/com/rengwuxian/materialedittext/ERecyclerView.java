/*
 * RecyclerView that adds a vertical divider between items at construction, but only when a
 * positive divider height is styled. The colour is the stored divider colour when one exists, else
 * the styled divider colour. The divider is a solid GradientDrawable of that height, handed to a
 * DividerItemDecoration.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.download.DbUtils2;
import app.download.StyleableAttrs;

public class ERecyclerView extends RecyclerView {

    public int dividerHeight = 0;
    public GradientDrawable dividerDrawable;

    public ERecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    public ERecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs, defStyleAttr);
    }

    public final void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, StyleableAttrs.RECYCLER_VIEW_ATTRS, defStyle, 0);

        try {
            // Defaults to the field's 0, so without the attribute no divider is added.
            dividerHeight = a.getDimensionPixelSize(StyleableAttrs.DIVIDER_HEIGHT, dividerHeight);
            if (dividerHeight > 0) {
                Integer accent = DbUtils2
                        .getInstance(context)
                        .getDividerColor();
                if (accent != null) {
                    // Two equal gradient stops give a flat, solid colour.
                    dividerDrawable = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{accent, accent}
                    );
                    // DividerItemDecoration in VERTICAL uses the drawable's intrinsic height as
                    // the line's thickness, so the styled height sets the divider size; the width
                    // of 0 is not used.
                    dividerDrawable.setSize(0, dividerHeight);
                } else {
                    // White acts as "no divider color set"
                    Integer dividerColor = a.getColor(
                            StyleableAttrs.DIVIDER_COLOR, Color.WHITE
                    );
                    // A styled white counts as unset, so white cannot be chosen through the
                    // attribute alone, though a stored white divider colour is still used in the
                    // branch above.
                    if (dividerColor != Color.WHITE) {
                        dividerDrawable = new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[]{dividerColor, dividerColor}
                        );
                        dividerDrawable.setSize(0, dividerHeight);
                    }
                }
                // Still null when neither the stored nor the styled colour gave one, and then no
                // decoration is added.
                if (dividerDrawable != null) {
                    DividerItemDecoration divider = new DividerItemDecoration(
                            context, DividerItemDecoration.VERTICAL
                    );
                    divider.setDrawable(
                            dividerDrawable
                    );
                    addItemDecoration(
                            divider
                    );
                }
            }
        } finally {
            // Recycled in finally, so the TypedArray is released even if reading or building the
            // divider throws.
            a.recycle();
        }
    }
}
