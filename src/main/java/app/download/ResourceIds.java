package app.download;

import idm.clone.internet.download.manager.pro.R;

/**
 * Attribute arrays read by index by the project's preference and progress views. The digit in
 * each attribute's name keeps the ids in the order the code reads them.
 */
public final class ResourceIds {

    /** MyToolbar reads none of its own attributes. */
    public static final int[] toolbarStyleable = {};

    /** SeekPreference: customValue, max, min, startsAtZero, showPercent, kBPerSecond, unit, multiplier, rateFlag. */
    public static final int[] seekBarAttrs = {
            R.attr.seek0_customValue, R.attr.seek1_max, R.attr.seek2_min, R.attr.seek3_startsAtZero,
            R.attr.seek4_showPercent, R.attr.seek5_kBPerSecond, R.attr.seek6_unit,
            R.attr.seek7_multiplier, R.attr.seek8_rateFlag};

    /** ProgressView: the progress colour and the filled fraction. */
    public static final int[] progressViewAttrs = {R.attr.pv0_progressColor, R.attr.pv1_progressPercent};

    private ResourceIds() {
    }
}
