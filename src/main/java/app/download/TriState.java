package app.download;

import android.content.Context;

import idm.clone.internet.download.manager.pro.R;

/**
 * A yes/no answer that can also be not known yet (for example whether a server supports resume).
 * Its code is what the downloads table stores in the resume column.
 */
public enum TriState {
    YES(1),
    NO(2),
    UNKNOWN(0);

    private final int code;

    TriState(int code) {
        this.code = code;
    }

    /** The stored code: 1 yes, 2 no, 0 unknown. */
    public int getCode() {
        return code;
    }

    /** The answer as the properties dialog shows it. */
    public CharSequence getLabel(Context context) {
        return context.getString(this == YES ? R.string.action_yes : this == NO ? R.string.action_no : R.string.unknown);
    }
}
