package app.download;

/** A widget that holds other widgets. */
public interface WidgetContainerApi {
    void add(ConstraintWidget widget);

    void removeAllChildren();

    void onLayout(ConstraintContainer parent);
}
