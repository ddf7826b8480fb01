/*
 * A text view for preference summaries whose normal colour is derived from the theme text colour,
 * or from the view's default colour when the theme gives none. setEnabled(boolean, int) swaps
 * between that remembered colour and a colour the caller supplies for the disabled state.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.util.AttributeSet;

import app.download.DbUtils2;

public class SummaryTextView extends MyTextView {
    public Integer enabledColor;

    public SummaryTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SummaryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        try {
            Integer textColor = DbUtils2.getThemePrefs(context).getTextColor();
            if (textColor != null) {
                // Both branches pass the chosen base colour through DbUtils2.adjustColor with the
                // same factors, so only the source colour differs.
                enabledColor = DbUtils2.adjustColor(textColor, 0.7f, 0.2f);
            } else {
                enabledColor = DbUtils2.adjustColor(getTextColors().getDefaultColor(), 0.7f, 0.2f);
            }
            setTextColor(enabledColor);
        } catch (Throwable e) {
        }
    }

    /**
     * If init failed, enabledColor stays null and enabling leaves the current colour untouched.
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
