package app.download;

public final class ViewIds {
    /**
     * Literal ids rather than references to R, so they won't follow resource changes.
     */
    public static final int viewId3 = 2131231341;
    public static final int viewId4 = 2131231257;
    public static final int viewId1 = 2131230853;
    public static final int viewId2 = 2131231264;
}
