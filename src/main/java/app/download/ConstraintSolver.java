/*
 * Pins a widget's edges to fixed positions on each axis where the widget matches its parent and
 * the container does not wrap its content. For such an axis it creates solver variables for both
 * edges and adds equalities fixing them at the start margin and at the container size minus the
 * end margin. It then marks the axis resolved with 2 and stores the dimension on the widget. An
 * axis that does not qualify keeps -1.
 */
package app.download;

public class ConstraintSolver {
    public static boolean[] flags = new boolean[3];

    public static final boolean hasFlag(int value, int flag) {
        // True only when every bit of flag is set in value: value 6 with flag 4 gives true, but
        // flag 5 gives false because 6 & 5 is 4.
        return (value & flag) == flag;
    }

    public static void applyMatchParent(ConstraintContainer container, ConstraintWidget2 system, ConstraintWidget widget) {
        // Both resolutions are reset first, so an axis that fails its condition reads -1 rather
        // than a value from an earlier pass.
        widget.horizontalResolution = -1;
        widget.verticalResolution = -1;
        if (container.dimensionBehaviors[0] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && widget.dimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            int margin = widget.left.margin;
            // For example, container width 500, left margin 8 and right margin 12 pin the left
            // edge at 8 and the right edge at 488.
            int totalSize = container.getWidth() - widget.right.margin;
            widget.left.solverVariable = system.createObjectVariable(widget.left);
            widget.right.solverVariable = system.createObjectVariable(widget.right);
            system.addEquality(widget.left.solverVariable, margin);
            system.addEquality(widget.right.solverVariable, totalSize);
            widget.horizontalResolution = 2;
            widget.setHorizontalDimension(margin, totalSize);
        }
        if (container.dimensionBehaviors[1] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && widget.dimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            int margin2 = widget.top.margin;
            int totalSize2 = container.getHeight() - widget.bottom.margin;
            widget.top.solverVariable = system.createObjectVariable(widget.top);
            widget.bottom.solverVariable = system.createObjectVariable(widget.bottom);
            system.addEquality(widget.top.solverVariable, margin2);
            system.addEquality(widget.bottom.solverVariable, totalSize2);
            // The baseline is pinned only for a positive baseline distance or visibility 8, at the
            // top edge plus that distance.
            if (widget.baselineDistance > 0 || widget.getVisibility() == 8) {
                widget.baseline.solverVariable = system.createObjectVariable(widget.baseline);
                system.addEquality(widget.baseline.solverVariable, margin2 + widget.baselineDistance);
            }
            widget.verticalResolution = 2;
            widget.setVerticalDimension(margin2, totalSize2);
        }
    }
}
