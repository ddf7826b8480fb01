package app.download;

/** Drawables read by id: the nine-patch frame that DrawableUtils2 tints. */
public final class DrawableIds {
    public static final int NINE_PATCH = android.R.drawable.toast_frame;

    private DrawableIds() {
    }
}
