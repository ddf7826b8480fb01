/*
 * Dimension resource ids as compile-time int constants; javac copies each value into the classes
 * that read it, so a changed value only takes effect once those classes are recompiled.
 */
package app.download;

public final class DimenIds {
    public static final int dimen_7f0701d1 = 2131165393;
    public static final int dimen_7f0701cf = 2131165391;
    public static final int dimen_7f0701c5 = 2131165381;
    public static final int dimen_7f0701c4 = 2131165380;
    public static final int dimen_7f0701c6 = 2131165382;
    public static final int dimen_7f0701d0 = 2131165392;
    public static final int dimen_7f0701c9 = 2131165385;
    public static final int dimen_7f0701ca = 2131165386;
    public static final int dimen_7f0701c7 = 2131165383;
    public static final int dimen_7f0701cd = 2131165389;
    public static final int dimen_7f0701ce = 2131165390;
    public static final int dimen_7f0701cb = 2131165387;
    public static final int dimen_7f0701cc = 2131165388;
}
