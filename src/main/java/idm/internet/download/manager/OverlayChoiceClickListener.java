/*
 * Saves a multi-choice dialog selection into the preference. The selected indices are sorted
 * ascending and stored comma-joined, and the summary lists their option labels. For example,
 * picking 2 and 0 with options {A, B, C} stores "0,2" and shows "A, C".
 */
package idm.internet.download.manager;

import app.download.MaterialDialog;
import app.download.Sentiment;

import java.util.Arrays;

public class OverlayChoiceClickListener implements MaterialDialog.ButtonClickListener {
    public final EPreference preference;
    public final IDMSettingsActivity.OverlayPreferenceFragment fragment;
    public final String[] options;

    public OverlayChoiceClickListener(IDMSettingsActivity.OverlayPreferenceFragment preferenceFragment, EPreference preference, String[] options) {
        this.fragment = preferenceFragment;
        this.preference = preference;
        this.options = options;
    }

    @Override
    public void onClick(MaterialDialog dialog, Sentiment which) {
        Integer[] sel = dialog.getSelectedIndices();
        // With no selection, both the summary and the stored value are set to an empty string
        // rather than the key being removed.
        if (sel == null || sel.length == 0) {
            this.preference.setSummary("");
            this.preference.persistString("");
            return;
        }
        Arrays.sort(sel);
        StringBuilder save = new StringBuilder();
        StringBuilder summary = new StringBuilder();
        for (int one : sel) {
            if (save.length() > 0) save.append(",");
            save.append(one);
            if (summary.length() > 0) summary.append(", ");
            // Every selected index must lie within options, or the lookup throws
            // ArrayIndexOutOfBoundsException.
            summary.append(this.options[one]);
        }
        this.preference.setSummary(summary.toString());
        this.preference.persistString(save.toString());
    }
}
