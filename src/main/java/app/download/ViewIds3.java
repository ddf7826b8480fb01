/*
 * Holds a single int constant, assigned once in a static initializer.
 */
package app.download;

public final class ViewIds3 {
    public static final int VIEW_ID;

    static {
        VIEW_ID = 2131297803;
    }
}
