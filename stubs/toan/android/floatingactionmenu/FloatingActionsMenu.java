// Stand-in for toan.android.floatingactionmenu.FloatingActionsMenu (a floating action menu library that
// is not served): a column of FloatingActionButtons; the last child is the main button, the others show
// only while the menu is expanded. Only the members the project calls.
package toan.android.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class FloatingActionsMenu extends LinearLayout {

    public interface OnFloatingActionsMenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }

    private boolean expanded;
    private boolean labelsOnLeft;
    private OnFloatingActionsMenuUpdateListener listener;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The last child is the main button; the ones before it are the menu's actions.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(i == getChildCount() - 1 ? v -> ۦۖ۟() : null);
        }
        applyState();
    }

    private void applyState() {
        for (int i = 0; i < getChildCount() - 1; i++) {
            getChildAt(i).setVisibility(expanded ? VISIBLE : GONE);
        }
        setGravity((labelsOnLeft ? Gravity.START : Gravity.END) | Gravity.BOTTOM);
    }

    public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        if (!expanded) {
            expanded = true;
            applyState();
            if (listener != null) listener.onMenuExpanded();
        }
    }

    public void collapse() {
        if (expanded) {
            expanded = false;
            applyState();
            if (listener != null) listener.onMenuCollapsed();
        }
    }

    /** Collapses the menu. */
    public void ۦۖۘ() {
        collapse();
    }

    /** Toggles the menu between expanded and collapsed. */
    public void ۦۖ۟() {
        if (expanded) collapse(); else expand();
    }

    /** Puts the buttons (and their labels) on the left side when true, else on the right. */
    public void ۦۗۥ(boolean left) {
        labelsOnLeft = left;
        applyState();
    }
}
