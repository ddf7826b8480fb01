/*
 * Keeps the resource ids of the action bar's default height and the largest dialog width as
 * constants.
 */
package app.download;

import idm.clone.internet.download.manager.pro.R;

/** Dimension resources ScreenMetrics reads. */
public final class DimenIds4 {
    public static final int toolbarHeight = R.dimen.abc_action_bar_default_height_material;
    public static final int maxDialogWidth = R.dimen.dialog_max_width;

    private DimenIds4() {
    }
}
