/*
 * Holds a zero constant and a one-element static int array, with no behavior.
 */
package app.download;

public final class AttrIds2 {
    public static final int NONE = 0;
    public static final int[] ATTRS = new int[]{2130969844};
}
