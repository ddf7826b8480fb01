package idm.internet.download.manager;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The "advanced options" box of the add-download dialog: shows its section while ticked and
 * records in shown (when given) whether the section is open.
 */
public class AdvanceToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final Activity activity;
    public final View section;
    public final AtomicBoolean shown;

    public AdvanceToggleListener(Activity activity, View section) {
        this(activity, section, null);
    }

    public AdvanceToggleListener(Activity activity, View section, AtomicBoolean shown) {
        this.activity = activity;
        this.section = section;
        this.shown = shown;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        section.setVisibility(checked ? View.VISIBLE : View.GONE);
        if (shown != null) shown.set(checked);
    }
}
