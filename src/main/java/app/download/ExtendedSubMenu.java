/*
 * Combines AppMenu with Android's SubMenu into one type, adding no members.
 */
package app.download;

import android.view.SubMenu;

public abstract interface ExtendedSubMenu extends AppMenu, SubMenu {
}
