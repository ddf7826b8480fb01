package app.download;

import android.view.Gravity;

/** Where text and items sit along a line: at its start, its centre or its end. */
public enum TextDirection {
    START, CENTER, END;

    /** The horizontal Gravity of this direction. */
    public int getGravity() {
        switch (this) {
            case CENTER:
                return Gravity.CENTER_HORIZONTAL;
            case END:
                return Gravity.END;
            default:
                return Gravity.START;
        }
    }
}
