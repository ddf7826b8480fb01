package app.download;

import java.util.Arrays;

import idm.clone.internet.download.manager.pro.R;

/**
 * The attributes the project's own views read from their layouts, as one sorted array, with the
 * index of each attribute in it. Every view reads through the same array, so each index holds
 * for all of them: android:foreground, android:minWidth, android:divider, android:dividerHeight,
 * app:listDividerColor, app:widthPercent, app:heightPercent, app:maxHeightRatio,
 * app:maxWidthRatio, app:contentMarginTop.
 */
public final class StyleableAttrs {

    public static final int[] ATTRS = sorted(
            android.R.attr.foreground,
            android.R.attr.minWidth,
            android.R.attr.divider,
            android.R.attr.dividerHeight,
            R.attr.listDividerColor,
            R.attr.widthPercent,
            R.attr.heightPercent,
            R.attr.maxHeightRatio,
            R.attr.maxWidthRatio,
            R.attr.contentMarginTop);

    public static final int[] FOREGROUND_ATTRS = ATTRS;
    public static final int[] IMAGE_VIEW_ATTRS = ATTRS;
    public static final int[] LINEAR_LAYOUT_ATTRS = ATTRS;
    public static final int[] MARGIN_LINEAR_LAYOUT_ATTRS = ATTRS;
    public static final int[] MARGIN_RELATIVE_LAYOUT_ATTRS = ATTRS;
    public static final int[] MAX_SCREEN_WIDTH_LAYOUT_ATTRS = ATTRS;
    public static final int[] RECYCLER_VIEW_ATTRS = ATTRS;

    public static final int FOREGROUND = indexOf(android.R.attr.foreground);
    public static final int MIN_WIDTH = indexOf(android.R.attr.minWidth);
    public static final int DIVIDER = indexOf(android.R.attr.divider);
    public static final int DIVIDER_HEIGHT = indexOf(android.R.attr.dividerHeight);
    public static final int DIVIDER_COLOR = indexOf(R.attr.listDividerColor);
    public static final int WIDTH_PERCENT = indexOf(R.attr.widthPercent);
    public static final int HEIGHT_PERCENT = indexOf(R.attr.heightPercent);
    public static final int MAX_HEIGHT_RATIO = indexOf(R.attr.maxHeightRatio);
    public static final int MAX_WIDTH_RATIO = indexOf(R.attr.maxWidthRatio);
    public static final int MARGIN_TOP = indexOf(R.attr.contentMarginTop);
    public static final int MARGIN_TOP_RELATIVE = MARGIN_TOP;

    private StyleableAttrs() {
    }

    private static int[] sorted(int... attrs) {
        int[] out = attrs.clone();
        Arrays.sort(out);
        return out;
    }

    private static int indexOf(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }
}
