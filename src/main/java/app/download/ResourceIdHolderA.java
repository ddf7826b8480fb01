package app.download;

/**
 * Holds a generated resource id.
 */
public final class ResourceIdHolderA {
    /**
     * Compile-time constant, so callers inline it; changing it requires recompiling them.
     */
    public static final int ID = 2131034112;
}
