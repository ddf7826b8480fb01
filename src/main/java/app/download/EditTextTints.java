/*
 * Tints an EditText's background and text cursor with one color, keeping the themed control color
 * for disabled and idle states.
 */
package app.download;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.EditText;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatEditText;

public class EditTextTints {
    public static void applyCursorTint(EditText editText, @ColorInt int i) {
        DbUtils2.setCursorTint(editText, i);
    }

    // Disabled and idle states use the themed control color, every other state uses the given color.
    public static ColorStateList createTintList(Context context, @ColorInt int i) {
        // A ColorStateList takes the first state set that matches, and the empty set matches every
        // state, so it must stay last or it would hide the two entries before it.
        return new ColorStateList(new int[][]{new int[]{-16842910}, new int[]{-16842919, -16842908}, new int[0]}, new int[]{ContextColors.resolveColor(context, ColorAttrs.CONTROL_COLOR), ContextColors.resolveColor(context, ColorAttrs.CONTROL_COLOR), i});
    }

    public static void applyTint(EditText editText, @ColorInt int i) {
        ColorStateList createTintList = createTintList(editText.getContext(), i);
        // AppCompatEditText takes the tint through its support setter; any other EditText gets the
        // platform background tint.
        if (editText instanceof AppCompatEditText) {
            ((AppCompatEditText) editText).setSupportBackgroundTintList(createTintList);
        } else {
            editText.setBackgroundTintList(createTintList);
        }
        // The cursor gets the raw color, not the state list.
        applyCursorTint(editText, i);
    }
}
