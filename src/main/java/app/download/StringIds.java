/*
 * Gives the string resource ids of download error messages readable names, as static int constants
 * copied from the generated R class; nothing is computed here.
 */
package app.download;

import idm.clone.internet.download.manager.pro.R;

/** String resource ids of the download error messages. */
public final class StringIds {
    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private StringIds() {
    }

    public static final int invalidKeyError = R.string.err_key_165;
    public static final int megaBlockedError = R.string.err_mega_blocked;
    public static final int missingKeyError = R.string.err_key_164;
    public static final int quotaExceededError = R.string.err_key_168;
    public static final int requestFailedError = R.string.err_key_121;
    public static final int serverError = R.string.err_key_169;
    public static final int sessionExpiredError = R.string.err_key_166;
}
