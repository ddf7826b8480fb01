/*
 * Applies the user's saved text color from the app settings when the view initialises. If no color
 * is stored or reading the settings throws, it keeps the color it already has.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.util.AttributeSet;

import app.download.DbUtils2;

public class ATextView extends MyTextView {

    public ATextView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public ATextView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    public void init(Context context, AttributeSet attr) {
        try {
            Integer textColor = DbUtils2.getSettings(context).getTextColor();
            // A null color means none was chosen, so setTextColor is skipped.
            if (textColor != null) {
                setTextColor(textColor);
            }
        } catch(Throwable e) {
        }
    }
}
