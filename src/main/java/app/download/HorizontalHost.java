package app.download;

/** The horizontal axis of a widget being laid out. */
public class HorizontalHost extends ConstraintHost {
    public HorizontalHost(ConstraintWidget widget) {
        super(widget);
    }
}
