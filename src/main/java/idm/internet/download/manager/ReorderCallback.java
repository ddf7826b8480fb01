/*
 * Callback for the reorderable selectable dialog. Saving reapplies the app settings through
 * DownloadHelper with the application context and does not read the list it is given. Cancelling
 * does nothing.
 */
package idm.internet.download.manager;

import acr.browser.lightning.dialog.ReorderableSelectableDialog;

import app.download.SelectableItem2;

import java.util.List;

public class ReorderCallback implements ReorderableSelectableDialog.Callback<SelectableItem2> {
    public final IDMSettingsActivity.AdvancePreferenceFragment fragment;

    public ReorderCallback(IDMSettingsActivity.AdvancePreferenceFragment advancePreferenceFragment) {
        this.fragment = advancePreferenceFragment;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onSave(List<SelectableItem2> list) {
        DownloadHelper.applySettings(fragment.getActivity().getApplicationContext());
    }
}
