/*
 * Widget container that keeps its own edges, raw and resolved sizes, a layout offset and one
 * reusable Measure object. Measurement goes through a Measurer taken from the parent, which is
 * cast to ConstraintContainer. buildMeasure measures one widget with the behaviours it is given.
 * measureChildren measures every non-null, non-Guideline child, turning MATCH_CONSTRAINT into
 * WRAP_CONTENT unless both axes match constraints with a default other than 1. Each measurement
 * copies the resulting x, y, width and height back onto the widget, and onLayout only flags the
 * children invalid.
 */
package app.download;

import java.util.HashSet;

public class ConstraintRoot extends WidgetContainer {
    public int left = 0;
    public int top = 0;
    public int right = 0;
    public int bottom = 0;

    public int horizontalSize = 0;
    public int verticalSize = 0;
    /**
     * Resolved sizes change only through resolveDimensions, setHorizontalDimension,
     * setRightAndResolvedHorizontal and setBottomAndResolvedVertical.
     */
    public int resolvedHorizontal = 0;
    public int resolvedVertical = 0;

    public boolean flag = false;

    //offset layout position
    public int offsetX = 0;
    public int offsetY = 0;

    //widget measurement
    public WidgetMeasure.Measure measure = new WidgetMeasure.Measure();
    /**
     * buildMeasure fills this lazily from the parent; measureChildren looks up its own local
     * measurer and leaves this field alone.
     */
    public WidgetMeasure.Measurer measurer = null;

    public int getResolvedHorizontal() {
        return resolvedHorizontal;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }


    @Override
    public void onLayout(ConstraintContainer parent) {
        // No positions are computed here; children are only marked invalid for a later pass.
        invalidateChildren();
    }

    public void invalidateChildren() {
        for (int i = 0; i < childCount; i++) {
            ConstraintWidget widget = children[i];
            if (widget != null) widget.setInvalid(true);
        }
    }

    public boolean containsAny(HashSet<ConstraintWidget> widgets) {
        for (int i = 0; i < childCount; i++) {
            ConstraintWidget widget = children[i];
            if (widgets.contains(widget)) {
                return true;
            }
        }
        return false;
    }

    public int getTop() {
        return top;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setTop(int value) {
        top = value;
    }

    public void setVerticalSize(int value) {
        verticalSize = value;
    }

    /**
     * Resolved sizes are left unchanged.
     */
    public void setAll(int value) {
        right = value;
        left = value;
        bottom = value;
        top = value;
        horizontalSize = value;
        verticalSize = value;
    }

    public void setBounds(int left, int top, int right, int bottom) {

    }

    /**
     * Raw and resolved width move together, while setVerticalSize changes only the raw height.
     */
    public void setHorizontalDimension(int value) {
        horizontalSize = value;
        resolvedHorizontal = value;
    }

    public void setLeft(int value) {
        left = value;
    }

    public int getLeft() {
        return left;
    }

    public int getResolvedVertical() {
        return resolvedVertical;

    }


    /**
     * This skips only when both raw sizes are zero or negative; if either is positive, both
     * resolved sizes are overwritten. Example: horizontalSize 100, verticalSize 0 and swap true
     * give resolvedHorizontal 0 and resolvedVertical 100.
     */
    public void resolveDimensions(boolean swap) {
        int i = horizontalSize;
        if (i <= 0 && verticalSize <= 0) return;
        if (swap) {
            resolvedHorizontal = verticalSize;
            resolvedVertical = i;
        } else {
            resolvedHorizontal = i;
            resolvedVertical = verticalSize;
        }
    }

    /**
     * The right edge value is used directly as the resolved width; left is not subtracted.
     */
    public void setRightAndResolvedHorizontal(int value) {
        right = value;
        resolvedHorizontal = value;
    }

    public void setBottomAndResolvedVertical(int value) {
        bottom = value;
        resolvedVertical = value;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean value) {
        flag = value;
    }

    public void buildMeasure(
            ConstraintWidget widget,
            ConstraintWidget.DimensionBehaviour horizontalBehavior,
            int horizontalDimension,
            ConstraintWidget.DimensionBehaviour verticalBehavior,
            int verticalDimension) {
        // The parent's measurer is fetched once and then cached, so a measurer set on the parent
        // later is not picked up.
        if (measurer == null && getParent() != null) {
            measurer = ((ConstraintContainer) getParent()).getMeasurer();
        }
        // Without a measurer the widget keeps its current position and size.
        if (measurer == null) return;
        measure.horizontalBehavior = horizontalBehavior;
        measure.verticalBehavior = verticalBehavior;
        measure.horizontalDimension = horizontalDimension;
        measure.verticalDimension = verticalDimension;
        measurer.measure(widget, measure);

        widget.setX(measure.x);
        widget.setY(measure.y);
        widget.setWidth(measure.width);
        widget.setHeight(measure.height);
    }

    public boolean measureChildren() {
        WidgetMeasure.Measurer measurer = null;
        if (parent != null) {
            measurer = ((ConstraintContainer) parent).getMeasurer();
        }
        // This returns false when there is no parent or no measurer. Otherwise it returns true,
        // even when every child was skipped.
        if (measurer == null) return false;
        for (int i = 0; i < childCount; i++) {
            ConstraintWidget widget = children[i];
            if (widget == null || widget instanceof Guideline) continue;
            ConstraintWidget.DimensionBehaviour horizontalBehaviour = widget.getDimensionBehaviour(0);
            ConstraintWidget.DimensionBehaviour verticalBehaviour = widget.getDimensionBehaviour(1);
            // widgets matching constraints in both directions (without wrap defaults) are not measured here
            boolean isCentered =
                    horizontalBehaviour == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && widget.matchConstraintDefaultWidth != 1 && verticalBehaviour == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && widget.matchConstraintDefaultHeight != 1;
            // Example: a horizontal MATCH_CONSTRAINT with default 0 and any other vertical
            // behaviour gives isCentered false, so the width becomes WRAP_CONTENT and the widget
            // is measured.
            if (!isCentered) {
                if (horizontalBehaviour == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    horizontalBehaviour = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
                }
                if (verticalBehaviour == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    verticalBehaviour = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
                }
                measure.horizontalBehavior = horizontalBehaviour;
                measure.verticalBehavior = verticalBehaviour;
                // The widget's current width and height are passed as the dimension hints.
                measure.horizontalDimension = widget.getWidth();
                measure.verticalDimension = widget.getHeight();
                measurer.measure(widget, measure);

                widget.setX(measure.x);
                widget.setY(measure.y);
                widget.setWidth(measure.width);
                widget.setHeight(measure.height);
            }
        }
        return true;
    }
}
