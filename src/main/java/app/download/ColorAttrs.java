package app.download;

/** Theme attributes of colours. */
public final class ColorAttrs {
    /** The colour of controls in their normal state. */
    public static final int CONTROL_COLOR = androidx.appcompat.R.attr.colorControlNormal;

    private ColorAttrs() {
    }
}
