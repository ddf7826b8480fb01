package app.download;

import java.util.ArrayList;

/** Widgets that depend on each other along one orientation. */
public class WidgetGroup {
    public final ArrayList<ConstraintWidget> widgets = new ArrayList<>();
    public final int orientation;

    public WidgetGroup(int orientation) {
        this.orientation = orientation;
    }

    /** Adds a widget once; returns false when it is already in the group. */
    public boolean add(ConstraintWidget widget) {
        if (widget == null || widgets.contains(widget)) {
            return false;
        }
        widgets.add(widget);
        return true;
    }
}
