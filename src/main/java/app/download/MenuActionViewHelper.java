package app.download;

import android.view.MenuItem;
import android.view.View;

/** The action view (e.g. the search field) of a menu item. */
public final class MenuActionViewHelper {
    private MenuActionViewHelper() {
    }

    public static View getActionView(MenuItem item) {
        return item.getActionView();
    }
}
