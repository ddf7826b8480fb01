package app.download;

import idm.clone.internet.download.manager.pro.R;

/** Boolean resources. */
public final class BoolIds {
    /** True on screens at least 600dp wide (values-sw600dp). */
    public static final int tabletMode = R.bool.is_tablet;

    private BoolIds() {
    }
}
