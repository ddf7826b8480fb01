package app.download;

import idm.clone.internet.download.manager.pro.R;

/** Resource ids used as view tag keys. */
public final class DimenId {
    /** The key a view's dimension tag is stored under. */
    public static final int tagKey = R.id.dimen_tag;

    private DimenId() {
    }
}
