package app.download;

import idm.clone.internet.download.manager.pro.R;

public final class ViewIds {
    /**
     * Literal ids rather than references to R, so they won't follow resource changes.
     */
    public static final int viewId3 = 2131231341;
    public static final int viewId4 = 2131231257;
    public static final int viewId1 = 2131230853;
    public static final int viewId2 = 2131231264;

    /** The text view of a one-line list row (ColorArrayAdapter). */
    public static final int itemText = R.id.item_text;
}
