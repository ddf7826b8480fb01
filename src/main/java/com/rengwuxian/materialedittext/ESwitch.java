/*
 * SwitchCompat whose thumb, track and text are coloured from stored settings at construction,
 * using two-state tint lists whose first entry applies when unchecked and second when checked.
 * init builds those lists from the icon colour and a base colour resolved against the parent, and
 * keeps them and the text colour in fields. setEnabledColors later reapplies them when enabled, or
 * paints thumb, track and text in one given tint when disabled. Drawables are unwrapped through
 * TintUtils before tinting.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import app.download.DbUtils2;
import app.TintUtils;

public class ESwitch extends SwitchCompat {
    /**
     * The negative attribute matches when not checked, so index 0 of every colour array is the
     * unchecked colour and index 1 the checked one.
     */
    public final int[][] states = new int[][]{
            new int[]{-android.R.attr.state_checked},
            new int[]{android.R.attr.state_checked}
    };
    public int[] thumbColors, trackColors;
    public Integer textColor;

    public ESwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ESwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public void setEnabledColors(boolean enabled, int secondary, int tint) {
        super.setEnabled(enabled);
        try {
            Drawable thumb = TintUtils.unwrap(getThumbDrawable());
            Drawable track = TintUtils.unwrap(getTrackDrawable());
            ColorStateList btnStates;
            // Both states get the same tint, so a disabled switch looks the same checked or
            // unchecked.
            if (!enabled) {
                btnStates = new ColorStateList(
                        states,
                        new int[]{tint, tint}
                );
                TintUtils.setTintList(thumb, btnStates);

                btnStates = new ColorStateList(
                        states,
                        new int[]{tint, tint}
                );
                TintUtils.setTintList(track, btnStates);
            } else if (thumbColors != null && trackColors != null) {
                btnStates = new ColorStateList(
                        states,
                        thumbColors
                );
                TintUtils.setTintList(thumb, btnStates);

                btnStates = new ColorStateList(
                        states,
                        trackColors
                );
                TintUtils.setTintList(track, btnStates);
            }
            // Text follows the same rule: the tint when disabled, otherwise the colour saved by
            // init.
            if (!enabled) {
                setTextColor(tint);
            } else if (textColor != null) {
                setTextColor(textColor);
            }
        } catch (Exception ignored) {
        }
    }

    public final void init(Context context) {
        try {
            Integer accent = getCustomIconColor(context);
            if (accent != null) {
                Integer baseColor = resolveBaseColor(context);
                // Unchecked colors are shifted when they would blend into the background
                int thumbOffColor = Color.argb(255, 236, 236, 236);
                if (baseColor != null && baseColor == thumbOffColor) {
                    thumbOffColor = DbUtils2.lighten(thumbOffColor, 1.2f, 0.2f);
                }
                // Dark or light is judged from the base colour when one was resolved, otherwise
                // from the theme.
                boolean darkTheme = baseColor != null ? DbUtils2.isDark(baseColor) : DbUtils2.isDarkTheme(context);
                // Translucent grey on dark backgrounds, opaque grey on light ones.
                int trackOffColor = darkTheme ? Color.argb(80, 211, 211, 211) : Color.argb(255, 200, 200, 200);
                // Example: on a light theme with a base colour of exactly argb(255, 200, 200,
                // 200), the unchecked track is lightened so it differs from that base colour.
                if (baseColor != null && baseColor == trackOffColor) {
                    trackOffColor = darkTheme ? DbUtils2.darken(trackOffColor, 0.8f, 0.2f) : DbUtils2.lighten(trackOffColor, 1.2f, 0.2f);
                }
                thumbColors = new int[]{thumbOffColor, accent};
                // The checked track uses a darker shade of the icon colour, so the checked thumb
                // stands out against it.
                trackColors = new int[]{trackOffColor, DbUtils2.darken(accent, 0.7f, 0.2f)};
                Drawable mDrawable = TintUtils.unwrap(getThumbDrawable());
                ColorStateList btnStates = new ColorStateList(
                        states,
                        thumbColors);
                TintUtils.setTintList(mDrawable, btnStates);

                mDrawable = TintUtils.unwrap(getTrackDrawable());
                btnStates = new ColorStateList(
                        states,
                        trackColors
                );
                TintUtils.setTintList(mDrawable, btnStates);
            }
        } catch (Throwable ignored) {
        }
        try {
            // With no stored text colour, the current default is saved instead, so
            // setEnabledColors can restore it after the switch was disabled.
            textColor = getCustomTextColor(context);
            if (textColor != null) setTextColor(textColor);
            else textColor = getTextColors().getDefaultColor();
        } catch (Throwable ignored) {
        }
    }

    /** The colour of the switch itself: the primary colour, unless a subclass gives another. */
    public Integer getCustomIconColor(Context context) {
        return DbUtils2.getInstance(context).getPrimaryColor();
    }

    public Integer getCustomTextColor(Context context) {
        return DbUtils2.getInstance(context).getTextColor();
    }

    /**
     * Called from init during construction, usually before inflation has added the view to a
     * parent, so getParent() is then often null.
     */
    public Integer resolveBaseColor(Context context) {
        return DbUtils2
                .getInstance(context)
                .resolveSwitchColor(
                        getContext(),
                        getParent()
                );
    }

    /** setEnabledColors under the name its callers use. */
    public void ۦۖۢ(boolean enabled, int secondary, int tint) {
        setEnabledColors(enabled, secondary, tint);
    }
}
