/*
 * Floating action button that tints its background with a color resolved from the DbUtils2 theme's
 * FAB color key, and holds an int in data for callers. For a partly transparent color, the
 * transparency moves onto the whole view and the tint itself is made opaque. Any failure leaves
 * the default tint.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.download.DbUtils2;

public class EFloatingActionButton extends FloatingActionButton {
    public EFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint( context);
    }

    public EFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint( context);
    }

    public final void applyTint(Context context) {
   try {
   Integer c = DbUtils2.theme(context).resolveColor(DbUtils2.theme(context).getFabColorKey());
        if (c != null) {
        float alpha = Color.alpha(c);
        // Example: 0x80FF0000 has alpha 128, so the view alpha becomes 128/255, about 0.50, and
        // the tint becomes 0xFFFF0000. Alpha 0 or 255 uses the color unchanged.
        if (alpha > 0f && alpha < 255f) {
        setAlpha(alpha / 255f);
        ColorStateList opaque = ColorStateList.valueOf(c | 0xFF000000);
        setBackgroundTintList(opaque);
       } else {
        ColorStateList tint = ColorStateList.valueOf(c);
        setBackgroundTintList(tint);
       }
      }  }
   catch (Throwable ignored) {

      }
        }

public int data;

public int getData() {
 return data;
}

public void setData(int data) {
this .data = data;
}

}
