/*
 * Holds seven int resource-id constants. They are static final literals, so the compiler copies
 * their values into any code that reads them.
 */
package app.download;

/**
 * Holds generated resource ids.
 */
public final class ResourceIdHolderC {
    public static final int ID_1 = 2131297725;
    public static final int ID_2 = 2131297727;
    public static final int ID_3 = 2131297406;
    public static final int ID_4 = 2131297729;
    public static final int ID_5 = 2131296972;
    public static final int ID_6 = 2131296971;
    public static final int ID_7 = 2131297299;
}
