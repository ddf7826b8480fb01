/*
 * Holds four fixed int constants and has no behavior.
 */
package app.download;

public final class DimenIds3 {
    public static final int DIMEN_1 = 2131165407;
    public static final int DIMEN_2 = 2131165274;
    public static final int DIMEN_3 = 2131165273;
    public static final int DIMEN_4 = 2131165397;
}
