package app.download;

/**
 * The attribute MaxHeightScrollView reads from its layout: android:maxHeight.
 */
public final class AttributeIds {

    public static final int[] STYLEABLE = {android.R.attr.maxHeight};

    public static final int MAX_HEIGHT = 0;

    private AttributeIds() {
    }
}
