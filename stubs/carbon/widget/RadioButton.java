package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.content.res.ColorStateList;

/**
 * Stand-in for carbon.widget.RadioButton of the Carbon library, which is not served here (or is called by names its served version lacks).
 * Only the members the code calls, with their real behaviour.
 */
public class RadioButton extends android.widget.RadioButton {

    public RadioButton(Context context) {
        super(context);
    }

    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Enables or disables the button and tints it. */
    public void ۦۖۨ(boolean enabled, int color) {
        setEnabled(enabled);
        setButtonTintList(ColorStateList.valueOf(color));
    }
}
