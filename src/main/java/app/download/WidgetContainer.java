package app.download;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class WidgetContainer extends ConstraintWidget implements WidgetContainerApi {

    /**
     * Track the children widgets
     */
    public ConstraintWidget[] children = new ConstraintWidget[4];

    /**
     * Current number of children
     */
    public int childCount = 0;

    @Override
    public void copy(ConstraintWidget src, HashMap<ConstraintWidget, ConstraintWidget> srcToClone) {
        super.copy(src, srcToClone);
        WidgetContainer container = (WidgetContainer) src;
        // Old entries are overwritten by the adds that follow. A source child with no entry in
        // srcToClone maps to null, and add drops it.
        this.childCount = 0;
        int count = container.childCount;
        for(int i = 0; i < count; i++) {
            add(srcToClone.get(container.children[i]));
        }
    }

    @Override
    /**
     * Add a widget to this container
     * @param widget the widget to add
     */
    public void add(ConstraintWidget widget) {
        // A container never holds itself or null. Both are ignored silently.
        if (widget == this || widget == null) {
            return;
        }

        // Capacity doubles when full, for example 4 slots grow to 8 on the fifth add.
        if (childCount + 1 > children.length) {
            children = Arrays.copyOf(children, children.length * 2);
        }
        children[childCount] = widget;
        childCount = childCount + 1;
    }

    @Override
    /**
     * Remove all children
     */
    public void removeAllChildren() {
        childCount = 0;
        // References are cleared as well, not just the count.
        Arrays.fill(children, null);
    }

    /**
     * Defines what the container should do when it is laid out
     * @param parent the parent container
     */
    @Override
    public void onLayout(ConstraintContainer parent) {

    }

    /**
     * Every child joins the container group before any is optimized, so the optimizer always sees
     * the complete group.
     */
    public void addToGroups(ArrayList<WidgetGroup> groups, int orientation, WidgetGroup container) {
        for (int i = 0; i < childCount; i++) {
            container.add(children[i]);
        }
        for (int i = 0; i < childCount; i++) {
            LayoutOptimizer.optimize(children[i], orientation, groups, container);
        }
    }

    /**
     * Determines the first anchor set among the children
     * @param anchorType the anchor type queried (0 horizontal, 1 vertical)
     * @return the first anchor found, or -1 if none
     */
    public int getFirstAnchor(int anchorType) {
        // Children are scanned in insertion order. An anchorType other than 0 or 1 always yields
        // -1.
        for (int i = 0; i < childCount; i++) {
            ConstraintWidget widget = children[i];
            if (anchorType == 0) {
                if (widget.horizontalAnchor != -1) return widget.horizontalAnchor;
            }
            if (anchorType == 1) {
                if (widget.verticalAnchor != -1) return widget.verticalAnchor;
            }
        }
        return -1;
    }

}
