package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.fragment.MyFragment;
import acr.browser.lightning.utils.ProxyUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.download.DbUtils2;
import app.DialogAction;
import app.download.DownloadComparator;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.util.Scheduler;
import com.rengwuxian.materialedittext.EButton;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;
import toan.android.floatingactionmenu.FloatingActionsMenu;

public class MainActivity extends MyAppCompatActivity implements NavigationController.OnDownloadActionListener, DialogCallbacks.OnMenuActionListener {

	public Toolbar toolbar;
	public MaterialEditText searchField;
	public FloatingActionsMenu fabMenu;
	public DrawerLayout drawerLayout;
	public MaterialProgressBar progressBar;
	public ETextView emptyText;

	/**
	 * Concurrent maps, because downloads are updated from worker threads as well as the UI thread.
	 */
	public final ConcurrentHashMap<String, DownloadInfo> activeDownloads = new ConcurrentHashMap<>();
	public final ConcurrentHashMap<Integer, IntegerPair> pendingPairs = new ConcurrentHashMap<>();

	public int pendingCount = 0;

	public DownloadPagerAdapter pagerAdapter;
	public ExecutorService executor;
	public DownloadServiceConnection serviceConnection;

	public volatile int sortId = R.id.date_desc;
	/**
	 * Atomic flags, so the check-and-set steps stay consistent across threads.
	 */
	public final AtomicBoolean loading = new AtomicBoolean(false);
	public final AtomicInteger requestCounter = new AtomicInteger(0);

	public String pendingTitle;
	public MaterialEditText urlField;
	public DialogState dialogState;

	@Inject
	public ProxyUtils proxyUtils;

	public final Timer refreshTimer = new Timer();
	public final AtomicBoolean resumed = new AtomicBoolean(false);
	public final Map<Integer, MenuItem> menuItems = new HashMap<>();
	public final AtomicBoolean finishing = new AtomicBoolean(false);

    /**
     * Fragment containing a list of downloads.
     */
    public static class DownloadListFragment extends MyFragment {

        public RecyclerView recyclerView;
        public SwipeRefreshLayout swipeRefresh;
        public DownloadAdapter adapter;
        public String sectionNumber;
        public int sortId = R.id.date_desc;
        public EButton primaryButton;
        public EButton secondaryButton;
        public EButton tertiaryButton;
        public LinearLayout vpnStatusRow;

		public final DownloadComparator comparator = new DownloadComparator(R.id.date_desc);

        private void applyAdapterFilter() {
            try {
                DownloadHelper.showCustomView(getActivity(), com.google.android.material.R.id.custom);
                // Any failure while filtering or storing the items is ignored.
                DownloadTaskManager.getInstance().getRepository().insertAll(DownloadAdapter.createItems(this.adapter));
            } catch (Exception e) {
            }
        }

        private void confirmDisableNotification(CheckBox checkBox, View v) {
            // Only a checked box triggers the warning. Cancelling unchecks it again.
            if (checkBox.isChecked()) {
                new MaterialDialog.MaterialDialogBuilder(getActivity())
                    .setTitle(getString(R.string.title_warning) + "!")
                    .setCancelable(false)
                    .setContent(getString(R.string.warn_disable_notification))
                    .setPositiveText(getString(R.string.disable))
                    .setNegativeText(getString(R.string.action_cancel))
                    .onPositive((dialog, which) -> onDisableNotificationConfirmed(checkBox, dialog, which))
                    .onNegative((dialog, which) -> clearCheckOnNegative(checkBox, dialog, which)).show();
            }
        }

        /**
         * Reverts the box so it does not stay checked after the user backs out.
         */
        public static void clearCheckOnNegative(CheckBox checkBox, MaterialDialog dialog, DialogAction which) {
            checkBox.setChecked(false);
        }

        private void confirmNotificationToggle(CheckBox checkBox, View v) {
            // An unchecked box becomes checked only after confirmation. A checked box is cleared
            // without asking.
            if (!checkBox.isChecked()) {
                // Not cancellable, so one of the two buttons always decides the final checkbox
                // state.
                new MaterialDialog.MaterialDialogBuilder(getActivity())
                    .setTitle(getString(R.string.title_warning) + "!")
                    .setCancelable(false)
                    .setContent(getString(R.string.warn_disable_notification))
                    .setPositiveText(getString(R.string.disable))
                    .setNegativeText(getString(R.string.action_cancel))
                    .onPositive((dialog, which) -> setCheckedOnPositive(checkBox, dialog, which))
                    .onNegative((dialog, which) -> setUncheckedOnNegative(checkBox, dialog, which)).show();
            } else {
                checkBox.setChecked(false);
            }
        }

        public static void setCheckedOnPositive(CheckBox checkBox, MaterialDialog dialog, DialogAction which) {
            checkBox.setChecked(true);
        }

        public static void setUncheckedOnNegative(CheckBox checkBox, MaterialDialog dialog, DialogAction which) {
            checkBox.setChecked(false);
        }

        public static void toggleFromRow(CheckBox checkBox, View v) {
            checkBox.setChecked(!checkBox.isChecked());
        }

        public static void toggleFromLabel(CheckBox checkBox, View v) {
            checkBox.setChecked(!checkBox.isChecked());
        }

        public static void toggleFromTitle(CheckBox checkBox, View v) {
            checkBox.setChecked(!checkBox.isChecked());
        }

        public static void toggleFromSummary(CheckBox checkBox, View v) {
            checkBox.setChecked(!checkBox.isChecked());
        }

        public static void toggleFromIcon(CheckBox checkBox, View v) {
            checkBox.setChecked(!checkBox.isChecked());
        }

        public static void toggleFromText(CheckBox checkBox, View v) {
            checkBox.setChecked(!checkBox.isChecked());
        }

        private void copyToClipboard(final DownloadInfo downloadInfo, final View anchorView) {
            final Map<CharSequence, CharSequence> headers = downloadInfo.ۦۖۜ();
            // Without headers no popup is shown at all.
            if (headers == null || headers.size() == 0) {
                return;
            }

            final SpannableStringBuilder builder = new SpannableStringBuilder();
            for (final Map.Entry<CharSequence, CharSequence> entry : headers.entrySet()) {
                // A separator goes only between entries. Two headers give "a: 1\nb: 2" with no
                // trailing newline.
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(entry.getKey())
                    .append(": ").append(entry.getValue());
            }

            final PopupMenu popup = new PopupMenu(getActivity(), anchorView);
            popup.getMenu()
                .add(1, 1, 1, DbUtils2.formatString(getActivity(), R.string.copy_x_clipboard, getString(R.string.additional_information)));
            popup.setOnMenuItemClickListener(item -> onAdditionalInfoMenuClick(builder, item));
            popup.show();
        }

        private boolean onAdditionalInfoMenuClick(SpannableStringBuilder builder, MenuItem item) {
            // Id 1 is the only item added in copyToClipboard.
            if (item.getItemId() == 1) {
                if (DbUtils2.copyToClipboard(getActivity(), builder)) {
                    DbUtils2.showMessage(getActivity(), DbUtils2.formatString(getActivity(),
                            R.string.x_copied_to_clipboard, getString(
                                R.string.additional_information)));
                } else {
                    DbUtils2.showError(getActivity(), DbUtils2.formatString(getActivity(), R.string.unable_to_copy_x, getString(
                            R.string.additional_information)));
                }
            }
            return true;
        }

        private void copyHash(final String hash, final View anchorView) {
            final PopupMenu popup = new PopupMenu(getActivity(), anchorView);
            popup.getMenu().add(1, 1, 1, getString(R.string.copy_x_clipboard, "SHA-256"));
            popup.getMenu().add(1, 2, 1,
                getString(R.string.compare_with_hash_in_clipboard));

            popup.setOnMenuItemClickListener(item -> onHashMenuClick(hash, item));

            popup.show();
        }

        private boolean onHashMenuClick(String hash, MenuItem item) {
            // Ids 1 and 2 match the items added in copyHash. Any other id is consumed without
            // action.
            if (item.getItemId() == 1) {
                if (DbUtils2.copyToClipboard(getActivity().getApplicationContext(), hash)) {
                    DbUtils2.showMessage(getActivity(), getString(R.string.x_copied_to_clipboard, "SHA-256"));
                } else {
                    DbUtils2.showError(getActivity(), getString(R.string.unable_to_copy_x, "SHA-256"));
                }
            } else if (item.getItemId() == 2) {
                // A hash containing "-" is always reported as not matching, whatever the clipboard
                // holds.
                if (!DbUtils2.containsText(hash, "-") && DbUtils2.hashMatches(hash, DbUtils2.getClipboardText(getActivity()))) {
                    DbUtils2.showMessage(getActivity(), getString(R.string.hash_matched));
                } else {
                    DbUtils2.showError(getActivity(), getString(R.string.hash_didnt_matched));
                }
            }
            return true;
        }

        private void createHashDialog(final String hash) {
            // An invalid result is itself shown as the error text. The view is refreshed in both
            // cases.
            if (!DbUtils2.isValidResult(hash)) {
                DbUtils2.showError(getActivity(), hash);
            }
            refreshView(false, true);
        }

        private void applyScheduler(CheckBox enabledCheck, TextView startTimeLabel, TextView stopTimeLabel, CheckBox mondayCheck, CheckBox tuesdayCheck, CheckBox wednesdayCheck, CheckBox thursdayCheck, CheckBox fridayCheck, CheckBox saturdayCheck, CheckBox sundayCheck, TextView retryCountLabel, TextView durationText, CheckBox repeatCheck, SeekBar volumeSeek, View dialogView) {
            // Nothing is saved or scheduled until exact alarm access is available. The dialog's
            // dismiss callback handles the rest.
            if (DbUtils2.needsExactAlarmPermission(getActivity())) {
                new MaterialDialog.MaterialDialogBuilder(getActivity()).setCancelable(
                    false).setTitle(getString(R.string.information)).setContent(
                    getString(
                        R.string.desc_schedule_alarm_access)).setPositiveText(
                    getString(R.string.action_yes)).setNegativeText(
                    getString(R.string.action_no)).onDismiss(
                    new ExactAlarmPermissionCallback(this)).show();
                return;
            }
            // A tag or text that does not parse becomes -1, and an empty retry label becomes "".
            // The checks below catch a bad start, but not every bad stop.
            Scheduler scheduler = new Scheduler(enabledCheck.isChecked(), DbUtils2.parseIntOr(startTimeLabel.getTag(), -1), DbUtils2.parseIntOr(stopTimeLabel.getTag(), -1), mondayCheck.isChecked(), tuesdayCheck.isChecked
                    (), wednesdayCheck.isChecked(), thursdayCheck.isChecked(), fridayCheck.isChecked(), saturdayCheck.isChecked(), sundayCheck.isChecked(), DbUtils2.textOrDefault(retryCountLabel, ""), DbUtils2.parseIntOr(durationText.getText(), -1), repeatCheck.isChecked(), DbUtils2.clampProgress(volumeSeek.getProgress(), false));
            // Computed before saveScheduler below, so it compares the enabled flag as it stood
            // before this save with the new one.
            boolean schedulerChanged = DbUtils2.getSchedulerStatus(getActivity().getApplicationContext()).isEnabled() != scheduler.isEnabled();
            if (scheduler.isEnabled()) {
                // start and stop are minutes of the day
                if (scheduler.getStart() <= 0 || scheduler.getStart() >= 24 * 60) {
                    DbUtils2.showError(getActivity(), getString(R.string.err_start_scheduler));
                    return;
                }
                // Only a stop of exactly 24 * 60 is rejected here. A stop earlier than the start
                // passes these checks.
                if (scheduler.getStop() == 24 * 60) {
                    DbUtils2.showError(getActivity(), getString(R.string.err_stop_scheduler_1));
                    return;
                }
                // Equal start and stop would give an empty window, so it is refused before
                // anything is saved.
                if (scheduler.getStop() == scheduler.getStart()) {
                    DbUtils2.showError(getActivity(), getString(R.string.err_stop_scheduler_3));
                    return;
                }

                DbUtils2.saveScheduler(this.getActivity().getApplicationContext(), scheduler);
                try {
                    DbUtils2.scheduleAlarm(getActivity().getApplicationContext(), scheduler, MainActivity.class, DownloadService.class, false);
                    DbUtils2.showMessage(getActivity(), getString(R.string.downloads_scheduled));
                } catch (Exception e) {
                    DbUtils2.showError(getActivity(), e.getMessage());
                }
                // The VPN state is refreshed only when the enabled flag flipped. Re-saving with
                // the same flag returns here.
                if (!schedulerChanged) {
                    return;
                }
            } else {
                DbUtils2.saveScheduler(getActivity().getApplicationContext(), scheduler);
                try {
                    DbUtils2.scheduleAlarm(getActivity().getApplicationContext(), scheduler, MainActivity.class, DownloadService.class, false);
                    DbUtils2.showMessage(getActivity(), getString(R.string.download_scheduler_stopped));
                } catch (Exception e) {
                    DbUtils2.showError(getActivity(), e.getMessage());
                }
                // Same rule as the enabled branch: stopping an already stopped scheduler skips the
                // VPN refresh.
                if (!schedulerChanged) {
                    return;
                }
            }
            DownloadHelper.refreshVpnState(getActivity().getApplicationContext());
        }

        private void applyInputAndRestart(DownloadInfo info, MaterialDialog dialog, DialogAction which) {
            // Blank input leaves the download untouched. The dialog is closed either way.
            if (dialog.getInputEditText().getText().toString().trim().length() > 0) {
                // The same trimmed value goes to both setters before the download is refreshed,
                // stored and restarted.
                String value = MainActivity.getInputText(dialog.getInputEditText());
                info.ۦۨۗ(value);
                info.ۦۤ۬(value);
                DbUtils2.refreshDownloadInfo(info);
                DownloadTaskManager.getInstance().getRepository().updateDownload(info);
                DownloadService.startDownload(getActivity().getApplicationContext(), info, false);
            }
            dialog.dismiss();
        }

        private void applyInput(DownloadInfo info, MaterialDialog dialog, DialogAction which) {
            try {
                if (dialog.getInputEditText().getText().toString().trim().length() > 0) {
                    // Only non-blank input is stored, trimmed, together with ۦۦۦ(0). Any exception
                    // is shown to the user and the dialog still closes.
                    info.ۦۨۗ(dialog.getInputEditText().getText().toString().trim()).ۦۦۦ(0);
                    DownloadTaskManager.getInstance().getRepository().updateDownload(info);
                }
            } catch (Exception e) {
                DbUtils2.showError(getActivity(), e.getMessage());
            }
            dialog.dismiss();
        }

        public static void onLinkInputChanged(MaterialDialog dialog, CharSequence input) {
        }

        public static void dismissDialog(MaterialDialog dialog, DialogAction which) {
            dialog.dismiss();
        }

        private void applyReferrer(DownloadInfo info, MaterialDialog dialog, DialogAction which) {
            String referrer = dialog.getInputEditText().getText().toString().trim();
            // Only a non-blank, valid URL is accepted. Anything else keeps the dialog open with an
            // error on the field.
            if (referrer.length() > 0 && DbUtils2.isValidUrl(referrer)) {
                // ۦۧ۬ is set to 1 unless ۦۛۢ() is positive and the new referrer is the same link
                // as ۦۙ۠().
                if (info.ۦۛۢ() <= 0 || !DbUtils2.isSameLink(referrer, info.ۦۙ۠())) {
                    info.ۦۧ۬(1);
                }
                info.ۦۧۜ(referrer).ۦۧۙ("");
                DownloadTaskManager.getInstance().getRepository().updateDownload(info);
                dialog.dismiss();
            } else {
                dialog.getInputEditText()
                        .setError(getString(R.string.please_enter_valid_x,
                        getString(R.string.referrer_page_link).toLowerCase()));
            }
        }

        private void onDialogNeutralClick(DownloadInfo info, MaterialDialog dialog, View v) {
            showDownloadOptions(info, true);
        }

        public static void onReferrerInputChanged(MaterialDialog dialog, CharSequence input) {
        }

        private void openDownloadPath(View v) {
            DbUtils2.openDownloadFolder(getActivity().getApplicationContext(), DbUtils2.getDownloadPath(getActivity()), true, false);
        }

        private void openFaq(View v) {
            DbUtils2.openUrl(getActivity().getApplicationContext(), "https://www.app-site.example/help/faq");
        }

        private void openVpnFaq(View v) {
            DbUtils2.openUrl(getActivity().getApplicationContext(), "https://www.app-site.example/help/faq?id=28");
        }

        private void refreshList() {
            try {
                // The refresh spinner is shown before the reload starts. Errors from the reload
                // are ignored.
                this.swipeRefresh.setRefreshing(true);
                reloadList((MainActivity) getActivity());
            } catch (Throwable th) {
            }
        }

        private void restartVpnCheck(View v) {
            stopVpnService();
        }

        private boolean canListScrollUp(SwipeRefreshLayout layout, View v) {
            // Defaults to true, so any failure below also reports the list as scrollable. That
            // keeps the pull gesture from starting a refresh.
            boolean canScroll = true;
            try {
                // keeps pull-to-refresh off while the VPN is busy
                if (DbUtils2.getVpnManager(getActivity()).isConnecting()) {
                    return true;
                }
                // -1 asks whether the list can still scroll toward the top.
                canScroll = recyclerView.canScrollVertically(-1);
            } catch (Throwable th) {
            }
            return canScroll;
        }

        private void onVpnRowActionClick(View v) {
            // Only the tag strings "2" and "1" pick the first two branches. Any other tag, null
            // included, opens the web page.
            if ("2".equals(this.vpnStatusRow.getTag())) {
                stopVpnService();
                DownloadHelper.vpnRestartPending = true;
            } else if ("1".equals(this.vpnStatusRow.getTag())) {
                DbUtils2.launchVpnApp(getActivity());
                DownloadHelper.vpnPageOpened = false;
            } else {
                DbUtils2.openInBrowser(getActivity(), "https://www.app-site.example/vpn?version=30234");
                DownloadHelper.vpnPageOpened = true;
            }
            try {
                // Hides the progress after the action. A missing navigator or activity is ignored.
                MainActivity.getNavigator((MainActivity) getActivity()).setProgressVisible(false);
            } catch (Throwable th) {
            }
        }

        private void onVpnToggleClick(View v) {
            try {
                // Uses the same tag values as the row action. On any failure the progress is not
                // shown, and onVpnActionFailed(true) runs instead.
                if ("2".equals(this.vpnStatusRow.getTag())) {
                    DbUtils2.getVpnManager(getActivity()).disconnect(true, true);
                } else if ("1".equals(this.vpnStatusRow.getTag())) {
                    DbUtils2.getVpnManager(getActivity()).reconnect(true, true);
                } else {
                    DbUtils2.requestVpnPermission(getActivity());
                }
                MainActivity.getNavigator((MainActivity) getActivity()).setProgressVisible(true);
            } catch (Throwable th) {
                onVpnActionFailed(true);
            }
        }

        private void schedulerTime(TextView scheduleTimeLabel, View colorButton) {
            // Minutes of the day, defaulting to 1. A missing or negative tag opens the picker at
            // hour 0, minute 1.
            int time = DbUtils2.parseIntOr(scheduleTimeLabel.getTag(), 1);
            if (time < 0) {
                time = 1;
            }
            com.codetroopers.betterpickers.radialtimepicker.a timePicker = new com.codetroopers.betterpickers.radialtimepicker.a()
                    .ۦۗ۠(true)
                    .ۦۗ۟(getString(R.string.reset))
                    .ۦۗۜ(getString(R.string.action_ok))
                    .ۦۗۦ(getString(R.string.action_cancel))
                    .ۦۗۚ(new ReminderTimeListener(this, scheduleTimeLabel))
                    .ۦۗۗ(time / 60, time % 60);

            if (DbUtils2.isTablet(getActivity())) {
                timePicker.ۦۗۘ();
            }

            timePicker.setCancelable(true);
            // The fragment tags keep the start and stop pickers apart in the fragment manager.
            timePicker.show(getFragmentManager(), "start_time_picker_frag");
        }

        private void promptSchedulerTime(TextView scheduleTimeLabel, View colorPickerButton) {
            // Default of 478 minutes, so a missing or negative tag opens the picker at 478 / 60 =
            // 7 and 478 % 60 = 58.
            int time = DbUtils2.parseIntOr(scheduleTimeLabel.getTag(), 478);
            if (time < 0) {
                time = 478;
            }
            com.codetroopers.betterpickers.radialtimepicker.a timePicker = new com.codetroopers.betterpickers.radialtimepicker.a()
                    .ۦۗ۠(true)
                    .ۦۗ۟(getString(R.string.reset))
                    .ۦۗۜ(getString(R.string.action_ok))
                    .ۦۗۦ(getString(R.string.action_cancel))
                    .ۦۗۚ(new ScheduleTimeListener(this, scheduleTimeLabel))
                    .ۦۗۗ(time / 60, time % 60);

            if (DbUtils2.isTablet(getActivity())) {
                timePicker.ۦۗۘ();
            }

            timePicker.setCancelable(true);
            timePicker.show(getFragmentManager(), "stop_time_picker_frag");
        }

        private void applyRetryCount(TextView retryCountLabel, MaterialDialog dialog, DialogAction which) {
            // Blank or non-numeric input parses to -1, and the label shows the default text. Zero
            // is kept as a real count.
            int retryCount = DbUtils2.parseIntOr(dialog.getInputEditText().getText(), -1);
            retryCountLabel.setText(retryCount >= 0 ? String.valueOf(retryCount) : getString(R.string.agent_default));
        }

        private void promptRetryCount(TextView retryCountLabel, View v) {
            int retryCount = DbUtils2.parseIntOr(retryCountLabel.getText(), -1);
            MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(getActivity())
                    .setTitleRes(R.string.custom_retry_count).setAutoDismiss(false).setInputType(2);
            // With no custom count the field starts empty instead of showing -1.
            String prefill = retryCount >= 0 ? String.valueOf(retryCount) : null;
            builder.setInput(null, prefill, true, (dialog, input) -> onRetryCountInput(dialog, input)).setPositiveTextRes(R.string.action_ok)
                    .setNegativeTextRes(R.string.action_cancel).onPositive((dialog, which) -> applyRetryCount(retryCountLabel, dialog, which)).show();
        }

        private void registerDayToggle(View v, CheckBox checkBox, CompoundButton buttonView, boolean allDays) {
            // The time rows are enabled only while both the flag and the box are set.
            setTimeRowsEnabled(v, allDays && checkBox.isChecked());
        }

        private void registerTimeRangeToggle(View v, CheckBox checkBox, CompoundButton buttonView, boolean scheduleEnabled) {
            setTimeRowsEnabled(v, checkBox.isChecked() && scheduleEnabled);
        }

        /**
         * The values travel in the arguments bundle under "sort_id" and "section_number", so they
         * survive the fragment being recreated.
         */
        public static DownloadListFragment newInstance(String sectionNumber, final int sortId) {
            DownloadListFragment fragment = new DownloadListFragment();
            Bundle args = new Bundle();
            args.putInt("sort_id", sortId);
            args.putString("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        private void computeAndShowHash(final DownloadInfo info, final AtomicBoolean isHashing, final MaterialDialog dialog, final TextView hashValueText) {
            try {
                String hash = DbUtils2.computeFileHash(info, isHashing);
                // The flag is passed into the hash computation. If it is set when hashing returns,
                // the result is dropped and nothing reaches the UI.
                if (isHashing.get()) return;
                // Hashing runs on the handler thread, so the view update has to be posted to the
                // UI thread.
                getActivity().runOnUiThread(() -> showHashResult(dialog, hashValueText, hash));
            } catch (Throwable t) {
            }
        }

        private void showHashResult(final MaterialDialog dialog, final TextView hashValueText, final String hash) {
            try {
                // The dialog may have been closed while hashing ran. In that case the result is
                // discarded instead of touching a detached view.
                if (!dialog.isShowing() || dialog.getCustomView() == null || hashValueText == null) return;
                hashValueText.setText(hash);
                hashValueText.setOnClickListener(v -> copyHash(hash, v));
            } catch (Throwable t) {
            }
        }

        private void startHashThread(final Button hashButton, final TextView hashValueText, final HandlerThread hThread, final DownloadInfo downloadInfo, final AtomicBoolean isHashing, final MaterialDialog dialog, final View v) {
            hashButton.setVisibility(View.GONE);
            hashValueText.setVisibility(View.VISIBLE);
            // Without a thread only the visibility swap happens, and no hash is computed.
            if (hThread == null) return;
            try {
                // The thread must be started before getLooper, which has no looper to return for a
                // thread that is not running. Starting the same thread twice throws, and that is
                // swallowed here.
                hThread.start();
                Handler h = new Handler(hThread.getLooper());
                h.post(() -> computeAndShowHash(downloadInfo, isHashing, dialog, hashValueText));
            } catch (Throwable th) {
            }
        }
    }

}
