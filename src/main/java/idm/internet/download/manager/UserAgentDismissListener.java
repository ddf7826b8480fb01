/*
 * Applies the choice from the user agent dialog when it is dismissed. The selected index (0
 * default, 1 desktop, 2 mobile, 3 custom) is written to the shared index and stored under
 * "idm_pref_user_agent_index", and the preference summary is updated to match. A custom choice is
 * kept only when CustomAgentDismissListener has already set the index to 3.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;
import android.preference.Preference;

import app.download.MaterialDialog;
import app.download.PreferenceStore2;

import idm.clone.internet.download.manager.pro.R;

import java.util.concurrent.atomic.AtomicInteger;

public class UserAgentDismissListener extends DismissListener {
    public final IDMSettingsActivity.AdvancePreferenceFragment fragment;
    public final AtomicInteger agentIndex;
    public final Preference agentPreference;
    public final PreferenceStore2 settings;

    public UserAgentDismissListener(IDMSettingsActivity.AdvancePreferenceFragment advancePreferenceFragment, AtomicInteger agentIndex, Preference agentPreference, PreferenceStore2 settings) {
        this.fragment = advancePreferenceFragment;
        this.agentIndex = agentIndex;
        this.agentPreference = agentPreference;
        this.settings = settings;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        // The cast assumes the dismissed dialog is a MaterialDialog. Any other type throws
        // ClassCastException.
        final MaterialDialog materialDialog = (MaterialDialog) dialog;
        final int sel = materialDialog.getSelectedIndex();
        int value;
        if (sel == 0) {
            value = 0;
            this.agentIndex.set(value);
            this.agentPreference.setSummary(fragment.getString(R.string.agent_default));
        } else if (sel == 1) {
            value = 1;
            this.agentIndex.set(value);
            this.agentPreference.setSummary(fragment.getString(R.string.agent_desktop));
        } else if (sel == 2) {
            value = 2;
            this.agentIndex.set(value);
            this.agentPreference.setSummary(fragment.getString(R.string.agent_mobile));
        } else if (sel != 3 || this.agentIndex.get() != 3) {
            // the custom agent is only kept when it was already marked as set
            return;
        } else {
            value = 3;
            this.agentIndex.set(value);
            this.agentPreference.setSummary(fragment.getString(R.string.agent_custom));
        }
        // This is reached only for values 0 to 3, after the shared index and the summary have been
        // updated.
        this.settings.putInt("idm_pref_user_agent_index", value);
    }
}
