/*
 * Callback for clicks and long clicks on items of a ShortcutMenuStripAdapter. A long click also
 * passes the view and returns a boolean.
 */
package acr.browser.lightning.utils;

import acr.browser.lightning.adapters.ShortcutMenuStripAdapter;

import android.view.View;

import com.aspsine.multithreaddownload.core.a;

public interface MenuStripCallback {
    void onClick(ShortcutMenuStripAdapter menuStrip, int id, a type);

    boolean onLongClick(ShortcutMenuStripAdapter menuStripAdapter, View view, int id, a type);
}
