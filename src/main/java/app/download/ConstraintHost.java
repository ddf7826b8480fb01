package app.download;

/** What a dimension constraint belongs to: one axis of a widget being laid out. */
public class ConstraintHost {
    public final ConstraintWidget widget;

    public ConstraintHost(ConstraintWidget widget) {
        this.widget = widget;
    }
}
