/*
 * Holds one widget's five anchors, its position, size, padding and minimums, and how its size is
 * decided on each axis. A solve goes through addToSolver, which writes equalities for both axes
 * into the system, and then resolve, which reads the solved edges back into x, y, width and
 * height. measure works apart from the solver, folding padding and minimums into a measured size.
 * copy clones a widget, re-pointing its parent and anchor targets through a map from originals to
 * clones.
 */
package app.download;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A rectangle laid out by constraints: four edges and a baseline as anchors, a size and how the
 * size is decided per axis.
 */
public class ConstraintWidget {
    public enum DimensionBehaviour {
        FIXED, WRAP_CONTENT, MATCH_CONSTRAINT, MATCH_PARENT
    }

    /**
     * Each anchor keeps this widget as its owner, so a target anchor leads back to the widget it
     * belongs to.
     */
    public ConstraintAnchor left = new ConstraintAnchor(this, ConstraintAnchor.Type.LEFT);
    public ConstraintAnchor top = new ConstraintAnchor(this, ConstraintAnchor.Type.TOP);
    public ConstraintAnchor right = new ConstraintAnchor(this, ConstraintAnchor.Type.RIGHT);
    public ConstraintAnchor bottom = new ConstraintAnchor(this, ConstraintAnchor.Type.BOTTOM);
    public ConstraintAnchor baseline = new ConstraintAnchor(this, ConstraintAnchor.Type.BASELINE);
    /**
     * The order here is left, right, top, bottom, baseline, unlike anchorList. copy pairs anchors
     * by index in this array, which works because every widget builds it in the same order.
     */
    public ConstraintAnchor[] anchorArray = {left, right, top, bottom, baseline};
    public ArrayList<ConstraintAnchor> anchorList = new ArrayList<>();
    /**
     * Index 0 is the horizontal axis and index 1 the vertical, as applyToSystem and
     * getDimensionBehaviour read them.
     */
    public DimensionBehaviour[] dimensionBehaviors = {DimensionBehaviour.FIXED, DimensionBehaviour.FIXED};
    public ConstraintWidget parent;

    /** Widgets a helper (a barrier) works on. */
    public ConstraintWidget[] widgets = new ConstraintWidget[4];
    public int widgetCount;

    public int x;
    public int y;
    public int width;
    public int height;
    public int minWidth;
    public int minHeight;
    public int measuredWidth;
    public int measuredHeight;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int baselineDistance;
    public int visibility = 0;
    public boolean invalid;
    public boolean barrierVisible = true;
    public int horizontalResolution = -1;
    public int verticalResolution = -1;
    public int horizontalAnchor = -1;
    public int verticalAnchor = -1;
    public int matchConstraintDefaultWidth;
    public int matchConstraintDefaultHeight;

    public ConstraintWidget() {
        anchorList.add(left);
        anchorList.add(top);
        anchorList.add(right);
        anchorList.add(bottom);
        anchorList.add(baseline);
    }

    public ConstraintWidget getParent() {
        return parent;
    }

    public void setParent(ConstraintWidget parent) {
        this.parent = parent;
    }

    /**
     * Only anchors, parent, position, size, measured size, baseline, visibility, the two
     * resolutions and the behaviours are cleared. Minimums, padding, match-constraint defaults,
     * the invalid flag and the helper widgets survive.
     */
    public void reset() {
        resetAnchors();
        parent = null;
        x = y = width = height = 0;
        measuredWidth = measuredHeight = 0;
        baselineDistance = 0;
        visibility = 0;
        horizontalResolution = verticalResolution = -1;
        dimensionBehaviors[0] = DimensionBehaviour.FIXED;
        dimensionBehaviors[1] = DimensionBehaviour.FIXED;
    }

    public void resetAnchors() {
        for (ConstraintAnchor anchor : anchorList) {
            anchor.reset();
        }
    }

    /**
     * Only the four edges and the baseline have anchors here; NONE and the CENTER types give null.
     */
    public ConstraintAnchor getAnchor(ConstraintAnchor.Type anchorType) {
        switch (anchorType) {
            case LEFT:
                return left;
            case TOP:
                return top;
            case RIGHT:
                return right;
            case BOTTOM:
                return bottom;
            case BASELINE:
                return baseline;
            default:
                return null;
        }
    }

    /** Connects one of this widget's anchors to an anchor of another widget, with no margin. */
    public void connect(ConstraintAnchor.Type constraintFrom, ConstraintWidget target, ConstraintAnchor.Type constraintTo) {
        ConstraintAnchor from = getAnchor(constraintFrom);
        ConstraintAnchor to = target.getAnchor(constraintTo);
        // An anchor type with no anchor, such as CENTER, makes the call do nothing rather than
        // fail.
        if (from != null && to != null) {
            from.connect(to, 0);
        }
    }

    /** Copies position, size and behaviours; anchors are re-pointed to the clones in the map. */
    public void copy(ConstraintWidget src, HashMap<ConstraintWidget, ConstraintWidget> map) {
        // Padding and measured sizes are not copied; this widget keeps its own.
        x = src.x;
        y = src.y;
        width = src.width;
        height = src.height;
        minWidth = src.minWidth;
        minHeight = src.minHeight;
        baselineDistance = src.baselineDistance;
        visibility = src.visibility;
        dimensionBehaviors[0] = src.dimensionBehaviors[0];
        dimensionBehaviors[1] = src.dimensionBehaviors[1];
        matchConstraintDefaultWidth = src.matchConstraintDefaultWidth;
        matchConstraintDefaultHeight = src.matchConstraintDefaultHeight;
        // A parent absent from the map leaves the clone with no parent.
        parent = src.parent == null ? null : map.get(src.parent);
        for (int i = 0; i < anchorArray.length && i < src.anchorArray.length; i++) {
            ConstraintAnchor from = src.anchorArray[i];
            ConstraintAnchor to = anchorArray[i];
            to.margin = from.margin;
            // Cleared first, so a target whose widget has no clone leaves the anchor unconnected
            // instead of pointing into the source layout.
            to.target = null;
            if (from.target != null) {
                ConstraintWidget owner = map.get(from.target.owner);
                if (owner != null) {
                    to.target = owner.getAnchor(from.target.type);
                }
            }
        }
    }

    public void addToSolver(ConstraintWidget2 system) {
        addToSolver(system, false);
    }

    public void addToSolver(ConstraintWidget2 system, boolean optimize) {
        applyToSystem(system, optimize);
    }

    /**
     * Puts this widget's constraints in the system: a connected edge sits its margin past its
     * target, a fixed or wrap-content size ties the opposite edge, a free widget keeps its x, y.
     */
    public void applyToSystem(ConstraintWidget2 system, boolean optimize) {
        // Both axes follow the same rule: horizontal uses x and width, vertical uses y and height,
        // each with its own behaviour.
        applyAxis(system, left, right, x, width, dimensionBehaviors[0]);
        applyAxis(system, top, bottom, y, height, dimensionBehaviors[1]);
        // A positive baseline distance pins the baseline that far from the top; zero or less adds
        // nothing.
        if (baselineDistance > 0) {
            system.addEquality(system.createObjectVariable(baseline), system.createObjectVariable(top), baselineDistance, 8);
        }
    }

    public void applyAxis(ConstraintWidget2 system, ConstraintAnchor begin, ConstraintAnchor end, int position, int size, DimensionBehaviour behaviour) {
        SolverVariable beginVariable = system.createObjectVariable(begin);
        SolverVariable endVariable = system.createObjectVariable(end);
        // FIXED and WRAP_CONTENT count as sized. MATCH_CONSTRAINT and MATCH_PARENT let the edges
        // decide the size.
        boolean sized = behaviour != DimensionBehaviour.MATCH_CONSTRAINT && behaviour != DimensionBehaviour.MATCH_PARENT;
        // A connected start edge sits its margin past its target, whatever the behaviour.
        if (begin.target != null) {
            system.addEquality(beginVariable, system.createObjectVariable(begin.target), begin.margin, 8);
        } else if (end.target == null || !sized) {
            // The stored position is used only when the start edge is free and the end edge cannot
            // place the widget, either because it is free too or because the size is not fixed.
            system.addEquality(beginVariable, position);
        }
        // The end target is honoured unless a sized axis already has its start connected. With
        // both edges connected, a sized widget follows its start edge and its end target is
        // dropped.
        if (end.target != null && (!sized || begin.target == null)) {
            system.addEquality(endVariable, system.createObjectVariable(end.target), -end.margin, 8);
        }
        // Reading addEquality(a, b, k) as a = b + k: take an end connected to an anchor solved at
        // 300, with margin 10 and a sized width of 100. That gives end 290, then begin 190 through
        // the second branch.
        if (sized) {
            if (begin.target != null || end.target == null) {
                system.addEquality(endVariable, beginVariable, size, 8);
            } else {
                system.addEquality(beginVariable, endVariable, -size, 8);
            }
        } else if (end.target == null) {
            // An unsized axis with a free end still takes its stored size; only a connected end
            // leaves the size to the edges.
            system.addEquality(endVariable, beginVariable, size, 8);
        }
    }

    /** Reads the solved edges back into position and size. */
    public void resolve(ConstraintWidget2 system, boolean optimize) {
        int l = system.getAnchorValue(left);
        int t = system.getAnchorValue(top);
        setX(l);
        setY(t);
        // Width is right minus left, so left 190 and right 290 give width 100.
        setWidth(system.getAnchorValue(right) - l);
        setHeight(system.getAnchorValue(bottom) - t);
    }

    public boolean isGuideline() {
        return false;
    }

    /**
     * Both report the flag set through setInvalid; nothing else here sets it.
     */
    public boolean isDirty() {
        return invalid;
    }

    public boolean isDirtyFlag() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /**
     * Measures the widget from its size and the measure specs: EXACTLY takes the size, AT_MOST
     * caps the content size, UNSPECIFIED takes the content size.
     */
    public void measure(int widthMode, int widthSize, int heightMode, int heightSize) {
        // Take width 50 with padding 4 and 4 and minWidth 40, which gives content 58. AT_MOST 56
        // yields 56, EXACTLY 80 yields 80 and UNSPECIFIED yields 58.
        int w = Math.max(minWidth, paddingLeft + paddingRight + width);
        int h = Math.max(minHeight, paddingTop + paddingBottom + height);
        setMeasuredDimension(resolveSize(widthMode, widthSize, w), resolveSize(heightMode, heightSize, h));
    }

    public static int resolveSize(int mode, int size, int content) {
        switch (mode) {
            case android.view.View.MeasureSpec.EXACTLY:
                return size;
            case android.view.View.MeasureSpec.AT_MOST:
                return Math.min(content, size);
            default:
                return content;
        }
    }

    public void setMeasuredDimension(int measuredWidth, int measuredHeight) {
        this.measuredWidth = measuredWidth;
        this.measuredHeight = measuredHeight;
    }

    public void setBarrierVisible(boolean visible) {
        this.barrierVisible = visible;
    }

    public DimensionBehaviour getDimensionBehaviour(int orientation) {
        return dimensionBehaviors[orientation];
    }

    public void setHorizontalDimension(int left, int right) {
        this.x = left;
        this.width = right - left;
    }

    public void setVerticalDimension(int top, int bottom) {
        this.y = top;
        this.height = bottom - top;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        // Only the reported value changes at visibility 8. The stored width is kept, so setting
        // visibility back brings it back.
        return visibility == 8 ? 0 : width;
    }

    public int getHeight() {
        return visibility == 8 ? 0 : height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }
}
