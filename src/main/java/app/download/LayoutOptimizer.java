/*
 * Groups widgets that are linked through their constraint anchors along one axis. It walks the
 * links depth-first from a start widget.
 */
package app.download;

import java.util.ArrayList;

/** Collects into one group a widget and every widget it is connected to along an orientation. */
public final class LayoutOptimizer {
    /**
     * Orientation 0 follows left and right anchors; any other value follows top and bottom.
     */
    public static void optimize(ConstraintWidget widget, int orientation, ArrayList<WidgetGroup> groups, WidgetGroup group) {
        if (widget == null) {
            return;
        }
        if (!groups.contains(group)) {
            groups.add(group);
        }
        // The widget joins the group before any recursion, so the contains check below stops loops
        // between widgets that point at each other.
        group.add(widget);
        ConstraintAnchor start = orientation == 0 ? widget.left : widget.top;
        ConstraintAnchor end = orientation == 0 ? widget.right : widget.bottom;
        for (ConstraintAnchor anchor : new ConstraintAnchor[]{start, end}) {
            if (anchor.target != null) {
                ConstraintWidget other = anchor.target.owner;
                // The parent is not followed, so links to the container do not pull its other
                // children into the group.
                if (other != widget.getParent() && !group.widgets.contains(other)) {
                    optimize(other, orientation, groups, group);
                }
            }
        }
    }
}
