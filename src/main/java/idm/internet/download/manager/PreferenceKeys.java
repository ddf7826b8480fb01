package idm.internet.download.manager;

import android.content.Context;
import android.text.TextUtils;

/** Texts of preference rows. */
public final class PreferenceKeys {
    private PreferenceKeys() {
    }

    /** The label of a ringtone choice: its name, or its uri when it has none. */
    public static String buildRingtoneItem(Context context, String uri, String name) {
        return TextUtils.isEmpty(name) ? (uri == null ? "" : uri) : name;
    }
}
