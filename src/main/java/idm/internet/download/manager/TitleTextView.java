/*
 * A text view for preference titles that applies the theme text colour when one is set, and
 * otherwise remembers its existing default colour. setEnabled(boolean, int) then switches between
 * that remembered colour and a caller-supplied disabled colour.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.util.AttributeSet;

import app.download.DbUtils2;

public class TitleTextView extends MyTextView {
    public Integer enabledColor;

    public TitleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        try {
            enabledColor = DbUtils2.getThemePrefs(context).getTextColor();
            if (enabledColor != null) {
                setTextColor(enabledColor);
            } else {
                // The current colour is kept unchanged and only recorded, so enabling again
                // restores it.
                enabledColor = getTextColors().getDefaultColor();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * A null enabledColor, after a failed init, leaves the colour as it is on enable.
     */
    public void setEnabled(boolean enabled, int disabledColor) {
        super.setEnabled(enabled);
        try {
            if (!enabled) {
                setTextColor(disabledColor);
            } else if (enabledColor != null) {
                setTextColor(enabledColor);
            }
        } catch (Exception e) {
        }
    }
}
