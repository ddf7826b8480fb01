/*
 * Places a guide line inside a constraint layout: a widget whose single anchor fills every anchor
 * slot, positioned by an offset from the parent's start, an offset from its end, a fraction of the
 * parent, or an explicit anchor margin. applyToSystem turns whichever is set into solver equations
 * against the parent's edges, and resolve reads the solved position back into a zero-thickness
 * frame spanning the parent. Orientation 0 uses the top anchor for a horizontal line, and 1 uses
 * the left anchor for a vertical line.
 */
package app.download;

import java.util.HashMap;

public class Guideline extends ConstraintWidget {
    public boolean active;
    public ConstraintAnchor anchor;
    /**
     * guideBegin, guideEnd and guidePercent use -1 as unset; each setter stores one of them and
     * resets the other two to -1.
     */
    public int guideBegin;
    public int guideEnd;
    public float guidePercent;
    /**
     * Set by setAnchorMargin and cleared once applyToSystem has used the margin.
     */
    public boolean dirty;
    public int orientation;
    public int state;

    public Guideline() {
        this.guidePercent = -1;
        this.guideBegin = -1;
        this.guideEnd = -1;
        this.active = true;
        this.anchor = this.top;
        this.orientation = 0;
        this.state = 0;
        this.anchorList.clear();
        this.anchorList.add(this.anchor);
        // Every slot of anchorArray refers to the same anchor, so a lookup by any index yields the
        // guideline's anchor.
        int count = this.anchorArray.length;
        for (int i = 0; i < count; i++) {
            this.anchorArray[i] = this.anchor;
        }
    }

    public void setGuidePercent(float ratio) {
        // Ratios at or below -1 are ignored; for example 0.5f stores 0.5 and clears both pixel
        // offsets.
        if (ratio > -1.0f) {
            this.guidePercent = ratio;
            this.guideBegin = -1;
            this.guideEnd = -1;
        }
    }

    @Override
    public ConstraintAnchor getAnchor(ConstraintAnchor.Type anchorType) {
        // Only the two sides matching the orientation answer, both with the same anchor; a
        // vertical guideline (1) returns it for LEFT or RIGHT and null for TOP or BOTTOM.
        switch (anchorType) {
            case LEFT:
            case RIGHT:
                if (this.orientation == 1) {
                    return this.anchor;
                }
                return null;
            case TOP:
            case BOTTOM:
                if (this.orientation == 0) {
                    return this.anchor;
                }
                return null;
            default:
                return null;
        }
    }

    @Override
    public void copy(ConstraintWidget src, HashMap<ConstraintWidget, ConstraintWidget> map) {
        super.copy(src, map);
        // src must be a Guideline or the cast throws; setOrientation is used so the anchor,
        // anchorList and anchorArray are rebuilt for the copied orientation.
        Guideline widget = (Guideline) src;
        this.guidePercent = widget.guidePercent;
        this.guideBegin = widget.guideBegin;
        this.guideEnd = widget.guideEnd;
        this.active = widget.active;
        setOrientation(widget.orientation);
    }

    @Override
    public void applyToSystem(ConstraintWidget2 linearSystem, boolean optimizeBarrier) {
        // The parent must be a ConstraintContainer; without a parent no equations are added.
        ConstraintWidget parent = (ConstraintContainer) getParent();
        if (parent == null) {
            return;
        }
        ConstraintAnchor left = parent.getAnchor(ConstraintAnchor.Type.LEFT);
        ConstraintAnchor right = parent.getAnchor(ConstraintAnchor.Type.RIGHT);
        ConstraintWidget previousWidget = this.parent;
        // True when the parent's width (index 0) is WRAP_CONTENT, or its height (index 1) for
        // orientation 0; it adds inequalities keeping the guideline within the parent's edges.
        boolean guidelineUseRtl = true && previousWidget != null && previousWidget.dimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
        if (this.orientation == 0) {
            left = parent.getAnchor(ConstraintAnchor.Type.TOP);
            right = parent.getAnchor(ConstraintAnchor.Type.BOTTOM);
            ConstraintWidget parentWidget = this.parent;
            guidelineUseRtl = (parentWidget == null || parentWidget.dimensionBehaviors[1] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) ? false : true;
        }
        // A margin set through setAnchorMargin wins: the guideline variable is pinned to that
        // margin for one pass, then dirty is cleared so later passes use the offset rules below.
        if (this.dirty && this.anchor.isValidAnchor()) {
            SolverVariable guidelineVariable = linearSystem.createObjectVariable(this.anchor);
            linearSystem.addEquality(guidelineVariable, this.anchor.getMargin());
            if (this.guideBegin != -1) {
                if (guidelineUseRtl) {
                    linearSystem.addGreaterThan(linearSystem.createObjectVariable(right), guidelineVariable, 0, 5);
                }
            } else if (this.guideEnd != -1) {
                if (guidelineUseRtl) {
                    SolverVariable rightVariable = linearSystem.createObjectVariable(right);
                    linearSystem.addGreaterThan(guidelineVariable, linearSystem.createObjectVariable(left), 0, 5);
                    linearSystem.addGreaterThan(rightVariable, guidelineVariable, 0, 5);
                }
            }
            this.dirty = false;
            return;
        }
        if (this.guideBegin != -1) {
            SolverVariable guidelineVariable = linearSystem.createObjectVariable(this.anchor);
            SolverVariable parentVariable = linearSystem.createObjectVariable(left);
            // For example, guideBegin 40 with the parent's near edge solved at 0 places the
            // guideline at 40.
            linearSystem.addEquality(guidelineVariable, parentVariable, this.guideBegin, 8);
            if (guidelineUseRtl) {
                linearSystem.addGreaterThan(linearSystem.createObjectVariable(right), guidelineVariable, 0, 5);
            }
        } else if (this.guideEnd != -1) {
            SolverVariable guidelineVariable = linearSystem.createObjectVariable(this.anchor);
            SolverVariable parentVariable = linearSystem.createObjectVariable(right);
            // The offset is negated to measure back from the far edge: guideEnd 20 with that edge
            // at 300 gives 280.
            linearSystem.addEquality(guidelineVariable, parentVariable, -this.guideEnd, 8);
            if (guidelineUseRtl) {
                linearSystem.addGreaterThan(guidelineVariable, linearSystem.createObjectVariable(left), 0, 5);
                linearSystem.addGreaterThan(parentVariable, guidelineVariable, 0, 5);
            }
        } else if (this.guidePercent != -1.0f) {
            linearSystem.addConstraint(ConstraintWidget2.createRow(linearSystem, linearSystem.createObjectVariable(this.anchor), linearSystem.createObjectVariable(right), this.guidePercent));
        }
    }

    @Override
    public boolean isGuideline() {
        return true;
    }

    @Override
    public boolean isDirty() {
        return this.dirty;
    }

    @Override
    public boolean isDirtyFlag() {
        return this.dirty;
    }

    @Override
    public void resolve(ConstraintWidget2 linearSystem, boolean optimizeBarrier) {
        if (getParent() == null) {
            return;
        }
        // The solved value becomes x for a vertical guideline and y otherwise; 120 with
        // orientation 1 yields a frame at x 120, width 0, with the parent's full height.
        int x = linearSystem.getAnchorValue(this.anchor);
        if (this.orientation == 1) {
            setX(x);
            setY(0);
            setWidth(0);
            setHeight(getParent().getHeight());
            return;
        }
        setX(0);
        setY(x);
        setWidth(getParent().getWidth());
        setHeight(0);
    }

    public ConstraintAnchor getAnchor() {
        return this.anchor;
    }

    public int getGuideEnd() {
        return this.guideEnd;
    }

    public float getGuidePercent() {
        return this.guidePercent;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public void setGuideEnd(int value) {
        if (value > -1) {
            this.guidePercent = -1.0f;
            this.guideBegin = -1;
            this.guideEnd = value;
        }
    }

    public void setAnchorMargin(int value) {
        this.anchor.setMargin(value);
        // Marks the guideline so the next applyToSystem takes the margin branch.
        this.dirty = true;
    }

    public void setGuideBegin(int value) {
        if (value > -1) {
            this.guidePercent = -1.0f;
            this.guideBegin = value;
            this.guideEnd = -1;
        }
    }

    public void setOrientation(int newOrientation) {
        // Only a real change rebuilds the anchors; the new one replaces every entry in anchorList
        // and anchorArray, as in the constructor.
        if (this.orientation != newOrientation) {
            this.orientation = newOrientation;
            this.anchorList.clear();
            if (this.orientation == 1) {
                this.anchor = this.left;
            } else {
                this.anchor = this.top;
            }
            this.anchorList.add(this.anchor);
            int count = this.anchorArray.length;
            for (int i = 0; i < count; i++) {
                this.anchorArray[i] = this.anchor;
            }
        }
    }

    public int getGuideBegin() {
        return this.guideBegin;
    }
}
