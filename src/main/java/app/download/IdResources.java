/*
 * View id resource values held as compile-time int constants.
 */
package app.download;

public final class IdResources {
    public static final int id_7f0905a8 = 2131297704;
    public static final int id_7f0905a7 = 2131297703;
    public static final int id_7f0905a9 = 2131297705;
}
