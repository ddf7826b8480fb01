package app.download;

import idm.clone.internet.download.manager.pro.R;

/** The views of an IconPopupMenu row. */
public final class ViewIds2 {
    public static final int TEXT = R.id.popup_item_text;
    public static final int ICON = R.id.popup_item_icon;

    private ViewIds2() {
    }
}
