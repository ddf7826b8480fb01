package app.download;

/**
 * One side of a widget. It may be connected to an anchor of another widget, at a margin; the
 * solver gives it a variable.
 */
public class ConstraintAnchor {
    public enum Type {
        NONE, LEFT, TOP, RIGHT, BOTTOM, BASELINE, CENTER, CENTER_X, CENTER_Y
    }

    public final ConstraintWidget owner;
    public final Type type;
    public ConstraintAnchor target;
    public int margin;
    public SolverVariable solverVariable;

    public ConstraintAnchor(ConstraintWidget owner, Type type) {
        this.owner = owner;
        this.type = type;
    }

    public boolean isConnected() {
        return target != null;
    }

    /** An anchor is usable when its widget is in a layout or it is connected to another anchor. */
    public boolean isValidAnchor() {
        return target != null || owner.getParent() != null;
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void connect(ConstraintAnchor toAnchor, int margin) {
        this.target = toAnchor;
        this.margin = margin;
    }

    public void reset() {
        target = null;
        margin = 0;
    }
}
