/*
 * Widget that owns an ordered list of child widgets, moves a child out of its previous group when
 * adopting it, resets children when they are removed, and feeds itself and then each child into
 * the solver in list order.
 */
package app.download;

import java.util.ArrayList;

public class ConstraintWidgetGroup extends ConstraintWidget {
    public ArrayList<ConstraintWidget> children = new ArrayList<>();

    public void add(ConstraintWidget widget) {
        this.children.add(widget);
        // The previous parent must be a ConstraintWidgetGroup or the cast throws; its remove
        // resets the widget before setParent points it here.
        if (widget.getParent() != null) {
            ((ConstraintWidgetGroup) widget.getParent()).remove(widget);
        }
        widget.setParent(this);
    }

    @Override
    public void reset() {
        // Children are dropped before the widget's own reset runs.
        this.children.clear();
        super.reset();
    }

    @Override
    public void addToSolver(ConstraintWidget2 linearSystem) {
        super.addToSolver(linearSystem);
        int count = this.children.size();
        for (int i = 0; i < count; i++) {
            this.children.get(i).addToSolver(linearSystem);
        }
    }

    public ArrayList<ConstraintWidget> getChildren() {
        return this.children;
    }

    public void clearChildren() {
        this.children.clear();
    }

    public void clearAll() {
        if (this.children == null) {
            return;
        }
        int count = this.children.size();
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = this.children.get(i);
            if (widget instanceof ConstraintWidgetGroup) {
                ((ConstraintWidgetGroup) widget).clearAll();
            }
        }
    }

    public void remove(ConstraintWidget widget) {
        this.children.remove(widget);
        widget.reset();
    }
}
