package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.app.Activity;
import android.content.res.ColorStateList;

/**
 * Stand-in for carbon.widget.CheckBox of the Carbon library, which is not served here (or is called by names its served version lacks).
 * Only the members the code calls, with their real behaviour.
 */
public class CheckBox extends android.widget.CheckBox {

    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean programmatic;

    /** Sets the state with the programmatic flag up, so change listeners can tell it from a user's tap. */
    public void setCheckedProgrammatically(boolean checked) {
        programmatic = true;
        try {
            setChecked(checked);
        } finally {
            programmatic = false;
        }
    }

    /** True only inside setCheckedProgrammatically. */
    public boolean isCheckedProgrammatically() {
        return programmatic;
    }

    /** Checked and enabled: a disabled box does not count. */
    public boolean ۦۖۢ() {
        return isChecked() && isEnabled();
    }

    public boolean isOptionChecked() {
        return ۦۖۢ();
    }

    public boolean isEffectivelyChecked() {
        return ۦۖۢ();
    }

    public boolean isCheckedState() {
        return ۦۖۢ();
    }

    public boolean isCheckedValue() {
        return ۦۖۢ();
    }

    public boolean getValue() {
        return ۦۖۢ();
    }

    /** Tints the box. */
    public CheckBox tint(int color) {
        setButtonTintList(ColorStateList.valueOf(color));
        return this;
    }

    public CheckBox ۦۖ۠(int color) {
        return tint(color);
    }

    /** Enables or disables the box and tints it. */
    public void ۦۖۦ(boolean enabled, int color) {
        setEnabled(enabled);
        tint(color);
    }

    /** Enables or disables the box, fading it to half opacity when disabled. */
    public void setEnabledAnimated(Activity activity, boolean enabled) {
        setEnabled(enabled);
        animate().alpha(enabled ? 1f : 0.5f).setDuration(activity.getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
    }

    public void ۦۖۡ(Activity activity, boolean enabled) {
        setEnabledAnimated(activity, enabled);
    }
}
