/*
 * Reacts to its dialog being dismissed. If any custom agent text has been collected in the shared
 * StringBuilder, it marks the shared agent index as custom (3). It then dismisses the dialog it
 * holds. Both the builder and the index are passed in, so the caller that owns them sees the
 * change.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;

import app.download.AppDialog;

import java.util.concurrent.atomic.AtomicInteger;

public class CustomAgentDismissListener extends DismissListener {
    public final IDMSettingsActivity.AdvancePreferenceFragment fragment;
    public final StringBuilder customAgent;
    public final AtomicInteger agentIndex;
    public final AppDialog dialog;

    public CustomAgentDismissListener(IDMSettingsActivity.AdvancePreferenceFragment advancePreferenceFragment, StringBuilder customAgent, AtomicInteger agentIndex, AppDialog materialDialog) {
        this.fragment = advancePreferenceFragment;
        this.customAgent = customAgent;
        this.agentIndex = agentIndex;
        this.dialog = materialDialog;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        // An empty builder leaves the index as it was. Index 3 is the value
        // UserAgentDismissListener needs before it will keep a custom selection.
        if (this.customAgent.length() > 0) {
            this.agentIndex.set(3);
        }
        // This closes the stored dialog, which need not be the one passed to this callback.
        this.dialog.dismiss();
    }
}
