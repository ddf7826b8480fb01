package app.download;

import idm.clone.internet.download.manager.pro.R;

/** Theme attributes read by id. */
public final class AttrIds {
    /** The theme's style for alert dialogs. */
    public static final int dialogStyle = R.attr.alertDialogStyle;

    /**
     * The colour preference's attributes, in the order EColorPreference reads them by index (the
     * digit in each name keeps the ids in that order).
     */
    public static final int[] colorPickerAttrs = {
            R.attr.cpv0_showAlphaSlider, R.attr.cpv1_showColorShades, R.attr.cpv2_colorPresets,
            R.attr.cpv3_colorShape, R.attr.cpv4_dialogTitle, R.attr.cpv5_dialogType,
            R.attr.cpv6_previewSize, R.attr.cpv7_allowCustom, R.attr.cpv8_allowPresets,
            R.attr.cpv9_showDialog};

    private AttrIds() {
    }
}
