package app.download;

import idm.clone.internet.download.manager.pro.R;

/** The row layouts of IconPopupMenu: icon after or before the text. */
public final class LayoutIds2 {
    public static final int ITEM_RIGHT_ICON = R.layout.popup_item_icon_right;
    public static final int ITEM_LEFT_ICON = R.layout.popup_item_icon_left;

    private LayoutIds2() {
    }
}
