/*
 * Marker interface that extends Android's Menu without adding members.
 */
package app.download;

import android.view.Menu;

public interface AppMenu extends Menu {
}
