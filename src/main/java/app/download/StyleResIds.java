/*
 * Holds one style resource id as a compile-time int constant.
 */
package app.download;

public final class StyleResIds {
    public static final int style_7f130129 = 2131951913;
}
