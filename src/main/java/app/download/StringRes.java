/*
 * Exposes the string resource ids of download texts as static int constants taken from the
 * generated R class, and cannot be instantiated.
 */
package app.download;

import idm.clone.internet.download.manager.pro.R;

/** String resource ids of the download texts. */
public final class StringRes {
    private StringRes() {
    }

    public static final int PROGRESS_FORMAT = R.string.progress_format;
    public static final int SPEED_UNIT = R.string.speed_unit;
    public static final int STRING_PROXY_AUTH = R.string.proxy_auth_failed;
    public static final int STRING_TOO_MANY_FOLLOW_UP = R.string.too_many_redirects;
    public static final int TIME_LEFT = R.string.time_left_x;
    public static final int UNKNOWN = R.string.unknown_value;
}
