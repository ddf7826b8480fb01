package acr.browser.lightning.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SearchView;

/**
 * The search box of the list screens' toolbars. It carries a flag that the screen sets around a
 * collapse or expand it makes itself, so that its search listeners can tell those apart from the
 * user's.
 */
public class ESearchView extends SearchView {
    private boolean programmaticCollapse;

    public ESearchView(Context context) {
        super(context);
    }

    public ESearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ESearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isProgrammaticCollapse() {
        return programmaticCollapse;
    }

    public void setProgrammaticCollapse(boolean programmaticCollapse) {
        this.programmaticCollapse = programmaticCollapse;
    }
}
