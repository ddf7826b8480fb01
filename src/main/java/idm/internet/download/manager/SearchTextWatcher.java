package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters the ringtone picker's current list (internal or external) as the search text changes.
 */
public class SearchTextWatcher implements TextWatcher {

    public final LoadRingtonesTask task;

    public SearchTextWatcher(LoadRingtonesTask task) {
        this.task = task;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        task.picker.filterItems(task.internal.get(), s);
    }
}
