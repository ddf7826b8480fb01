/*
 * Dialog callback for the exact-alarm permission prompt. The positive button asks the fragment's
 * activity to open the system screen for the exact-alarm permission. The result comes back to that
 * activity under request code 154. The negative button shows a permission-denied error.
 */
package idm.internet.download.manager;

import android.content.Intent;

import app.download.DbUtils2;
import app.download.MaterialDialog;
import idm.internet.download.manager.MainActivity.DownloadListFragment;

import idm.clone.internet.download.manager.pro.R;

public class ExactAlarmPermissionCallback extends MaterialDialog.Callback {
    private final DownloadListFragment fragment;

    public ExactAlarmPermissionCallback(DownloadListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPositive(MaterialDialog dialog) {
        super.onPositive(dialog);
        try {
            // If no activity handles this intent, startActivityForResult throws, and the catch
            // shows the exception message instead.
            fragment.getActivity().startActivityForResult(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM"), 154);
        } catch (Throwable e) {
            DbUtils2.showError(fragment.getActivity(), e.getMessage());
        }
    }

    @Override
    public void onNegative(MaterialDialog dialog) {
        super.onNegative(dialog);
        DbUtils2.showError(fragment.getActivity(), fragment.getString(R.string.permission_denied));
    }
}
