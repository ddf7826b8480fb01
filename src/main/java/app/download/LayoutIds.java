/*
 * Holds a single int constant that is inlined into callers at compile time.
 */
package app.download;

public final class LayoutIds {
    public static final int layout = 2130968775;
}
