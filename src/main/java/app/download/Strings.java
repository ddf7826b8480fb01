package app.download;

import idm.clone.internet.download.manager.pro.R;

/** String resource ids of the download error messages. */
public final class Strings {
    private Strings() {
    }

    public static final int emptyUrlMessage = R.string.err_empty_url;
}
