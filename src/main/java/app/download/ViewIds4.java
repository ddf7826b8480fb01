/*
 * Holds one fixed int constant, ID_1, and has no behavior.
 */
package app.download;

public final class ViewIds4 {
    public static final int ID_1 = 2131297055;
}
