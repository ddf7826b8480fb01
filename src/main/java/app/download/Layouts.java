package app.download;

import idm.clone.internet.download.manager.pro.R;

/**
 * Layout ids the app's adapters inflate.
 */
public final class Layouts {
    private Layouts() {
    }

    /** A one-line text row of a drop-down list (ColorArrayAdapter). */
    public static final int textListItem = R.layout.text_list_item;
}
