/*
 * Holds two int constants, assigned once in a static initializer.
 */
package app.download;

public final class DimenIds2 {
    public static final int DIMEN_ONE;
    public static final int DIMEN_TWO;

    static {
        DIMEN_ONE = 2131165301;
        DIMEN_TWO = 2131165299;
    }
}
