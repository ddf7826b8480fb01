package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.fragment.MyFragment;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.AppDialog;
import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.Sentiment;
import app.download.TaskExecutor;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.util.Scheduler;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.EButton;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hosts the download tabs and keeps shared download state that the list pages read while building
 * their rows.
 */
public class MainActivity extends MyAppCompatActivity implements NavigationAdapter.NavigationListener, MegaFolderDialog.FilesLoadedListener {
    public final DownloadReceiver2 downloadReceiver = new DownloadReceiver2();

    public final ConcurrentHashMap<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, IntegerPair> pairsByKey = new ConcurrentHashMap<>();
    public int pendingCount = 0;
    public int selectedIndex = -1;

    /**
     * Volatile so that a sort order written on one thread is seen by list building on another
     * thread; it starts as newest first.
     */
    public volatile int sortId = R.id.date_desc;

    public Toolbar toolbar;

    public DrawerLayout drawerLayout;
    public TabLayout tabLayout;
    public ViewPager viewPager;

    public MaterialEditText searchInput, linkInput;
    public String searchText;

    public DownloadPagerAdapter pagerAdapter;

    public NavigationAdapter navigationAdapter;

    public TextView bannerView;
    public boolean importing = false;

    /**
     * One page of the pager. Section "10" shows the scheduler settings, and every other section
     * shows the downloads filtered by its section number.
     */
    public static class DownloadListFragment extends MyFragment {
        public DownloadAdapter adapter;
        public SwipeRefreshLayout swipeLayout;
        public RecyclerView listView;
        public EButton watchTutorialButton;
        public EButton shoppersSearchButton;
        public EButton faqsButton;
        public EButton tipsButton;
        public TextView noRecordView;
        public LinearLayout vpnLayout;
        public MyTextView vpnOfferText;
        public String sectionNumber;
        public int sortId = R.id.date_desc;

        public String pendingHash;

        /**
         * Any error from saving state is dropped, so the fragment never throws from here, but the
         * bundle may be left partly filled.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            try {
                super.onSaveInstanceState(outState);
            } catch (Throwable e) {}
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Arguments must be set before the view is created. A missing section becomes "" so
            // the equals checks below never see null.
            sectionNumber = getArguments().getString("section_number");

            if (sectionNumber == null) {
                sectionNumber = "";
            }

            // getInt returns 0 when the key is absent, and 0 is treated as "no sort given".
            sortId = getArguments().getInt("sort_id");

            if (sortId == 0) {
                sortId = R.id.date_desc;
            }

            // Section "10" shows the scheduler settings instead of a download list
            if (sectionNumber.equals("10")) {
                final View view = inflater.inflate(R.layout.scheduler, container, false);

                // Pads the bottom by the banner height so the last rows are not covered by it. A
                // banner that is not yet measured reports 0 and adds nothing, and a missing banner
                // or a host of another type is ignored.
                try {
                    View v = ((MainActivity) getActivity()).bannerView;

                    if (v.getVisibility() == View.VISIBLE) {
                        int h = v.getMeasuredHeight();

                        if (h > 0) {
                            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                                    view.getPaddingBottom() + h);
                        }
                    }
                } catch (Throwable e) {}

                final Scheduler scheduler = DbUtils2.getScheduler(getActivity(), false);

                // API 29 is Android 10, where both wifi switch labels get a "not supported on 10+"
                // note appended.
                if (Build.VERSION.SDK_INT >= 29) {
                    final TextView startWifi = view.findViewById(R.id.switch_on_wifi_label);
                    final TextView stopWifi = view.findViewById(R.id.switch_off_wifi_label);
                    startWifi.setText(TextUtils.concat(getString(R.string.switch_on_wifi), " (", DbUtils2.formatNote(getString(R.string.feature_not_supported_android_x, "10+")), ")"));
                    stopWifi.setText(TextUtils.concat(getString(R.string.switch_off_wifi), " (", DbUtils2.formatNote(getString(R.string.feature_not_supported_android_x, "10+")), ")"));
                }

                final CheckBox enabled = view.findViewById(R.id.scheduler);
                final CheckBox alarm = view.findViewById(R.id.alarm_clock);
                final CheckBox wifi = view.findViewById(R.id.wifi);
                final CheckBox wifiOn = view.findViewById(R.id.wifiOn);
                final CheckBox wifiOff = view.findViewById(R.id.wifiOff);
                final CheckBox notification = view.findViewById(R.id.notification);
                final CheckBox vibration = view.findViewById(R.id.vibrate);
                final CheckBox sound = view.findViewById(R.id.sound);
                final TextView start = view.findViewById(com.google.firebase.R.id.start);
                final TextView stop = view.findViewById(com.google.android.material.R.id.stop);
                final View allViews = view.findViewById(com.google.android.material.R.id.content);
                View schedulerLayout = view.findViewById(R.id.schedulerLL);
                final View startLL = view.findViewById(R.id.startLL);
                final View stopLL = view.findViewById(R.id.stopLL);
                View alarmLayout = view.findViewById(R.id.alarmClockLL);
                View wifiLayout = view.findViewById(R.id.wifiLL);
                View wifiOnLayout = view.findViewById(R.id.wifiOnLL);
                View wifiOffLayout = view.findViewById(R.id.wifiOffLL);
                final View speedLimitLayout = view.findViewById(R.id.speedLimitSLL);
                final TextView speedLimitTitle = view.findViewById(R.id.speedLimitTitle);
                final SeekBar speedLimit = view.findViewById(R.id.speedLimit);
                final CheckBox speedLimitEnabled = view.findViewById(R.id.speedLimitCB);
                View notificationLayout = view.findViewById(R.id.notificationLL);
                View vibrationLayout = view.findViewById(R.id.vibrateLL);
                View soundLayout = view.findViewById(R.id.soundLL);
                View ringtoneLayout = view.findViewById(R.id.ringtoneLL);
                final TextView ringtone = view.findViewById(R.id.ringtone);
                final TextView retryCount = view.findViewById(R.id.custom_retry_count);
                final TextView header = view.findViewById(R.id.header);
                header.setTextColor(DbUtils2.getHeaderColor(getActivity().getApplicationContext()));

                // This is the starting title. It is replaced once setProgress below moves the bar,
                // because the listener is attached first.
                speedLimitTitle.setText(Html.fromHtml(getString(R.string.download_speed_limit, "<b>" + getString(R.string.max) + "</b>")));

                speedLimit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        String title;

                        // The top of the bar means no limit, so it is labelled "max" instead of a
                        // formatted speed.
                        if (progress == seekBar.getMax()) {
                            title = getString(R.string.download_speed_limit, "<b>" + getString(R.string.max) + "</b>");
                        } else {
                            String size = DbUtils2.formatSpeedLimit(getActivity(), progress, false);
                            title = getString(R.string.download_speed_limit, "<b>" + size + "</b>");
                        }

                        speedLimitTitle.setText(Html.fromHtml(title));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                start.setText(DbUtils2.formatTime(scheduler.getStart()));
                stop.setText(DbUtils2.formatTime(scheduler.getStop()));
                // The text holds the formatted time, and the tag keeps the raw value next to it.
                start.setTag(scheduler.getStart());
                stop.setTag(scheduler.getStop());

                setViewEnabled(allViews, scheduler.isEnabled());
                // The ringtone row is usable only when the scheduler and sound are both on, and
                // the speed row only when the scheduler and the limit are both on.
                setViewEnabled(ringtoneLayout, scheduler.isEnabled() && scheduler.isSound());
                setViewEnabled(speedLimitLayout, scheduler.isEnabled() && scheduler.isSpeedLimitEnabled());

                // Handlers are registered before the initial setChecked calls below. A call that
                // changes a box's state goes through the same handler that keeps the dependent
                // rows enabled.
                enabled.setOnCheckedChangeListener((compoundButton, isChecked) -> onSchedulerChanged(allViews,
                        ringtoneLayout, sound, speedLimitLayout, speedLimitEnabled, compoundButton, isChecked));

                schedulerLayout.setOnClickListener(view1 -> onSchedulerClick(enabled, view1));
                alarmLayout.setOnClickListener(view12 -> onAlarmClockClick(alarm, view12));
                wifiLayout.setOnClickListener(view13 -> onWifiClick(wifi, view13));
                wifiOnLayout.setOnClickListener(view14 -> onWifiOnClick(wifiOn, view14));
                wifiOffLayout.setOnClickListener(view15 -> onWifiOffClick(wifiOff, view15));
                speedLimitEnabled.setOnCheckedChangeListener((buttonView, isChecked) ->
                        onSpeedLimitChanged(speedLimitLayout, enabled, buttonView, isChecked));
                notificationLayout.setOnClickListener(view119 -> onNotificationClick(notification, view119));
                vibrationLayout.setOnClickListener(view131 -> onVibrateClick(vibration, view131));
                sound.setOnCheckedChangeListener((buttonView, isChecked) ->
                        onSoundChanged(ringtoneLayout, enabled, buttonView, isChecked));
                soundLayout.setOnClickListener(view141 -> onSoundClick(sound, view141));
                ringtoneLayout.setOnClickListener(view151 -> onRingtoneClick(ringtone, view151));
                view.findViewById(R.id.retryLL).setOnClickListener(view151 -> onRetryClick(retryCount, view151));
                startLL.setOnClickListener(view151 -> onStartClick(start, view151));
                stopLL.setOnClickListener(view151 -> onStopClick(stop, view151));

                enabled.setChecked(scheduler.isEnabled());
                alarm.setChecked(scheduler.isAlarmClock());
                speedLimitEnabled.setChecked(scheduler.isSpeedLimitEnabled());
                speedLimit.setProgress(DbUtils2.toProgress(scheduler.getDownLimit(false), false));
                wifi.setChecked(scheduler.isWifi());
                wifiOn.setChecked(scheduler.isWifiOn());
                wifiOff.setChecked(scheduler.isWifiOff());
                // A checked box means notifications are disabled. Its handler is a click listener
                // attached after this call, so setting the initial state does not fire it.
                notification.setChecked(scheduler.isNotificationDisabled());
                notification.setOnClickListener(view16 -> onNotificationChanged(notification, view16));
                vibration.setChecked(scheduler.isVibration());
                sound.setChecked(scheduler.isSound());

                // The ringtone label is resolved off the UI thread. The stored ringtone is used
                // unless it is silent and the scheduler is not valid. Only then does the system
                // default apply.
                try {
                    new BackgroundTask<StringPair>() {
                        @Override
                        public StringPair doInBackground() {
                            try {
                                if (!DbUtils2.isSilentRingtone(scheduler.getRingtone()) || scheduler.isValid()) {
                                    return new StringPair(PreferenceKeys.buildRingtoneItem(getActivity(),
                                            scheduler.getRingtone(), DbUtils2.isSilentRingtone(scheduler.getRingtone()) ?
                                            getString(R.string.pref_ringtone_silent) : DbUtils2.getRingtoneName(scheduler.getRingtone())),
                                            scheduler.getRingtone());
                                }

                                Uri uri = DbUtils2.getDefaultRingtone();

                                if (uri != null) {
                                    String uri2 = uri.toString();
                                    return new StringPair(PreferenceKeys.buildRingtoneItem(getActivity(),
                                            uri2, DbUtils2.getRingtoneName(uri2)), uri2);
                                }
                            } catch (Throwable e) {}
                            // Reached when there is no default ringtone or a lookup failed. The
                            // label is then left as inflated.
                            return null;
                        }

                        @Override
                        public void onPostExecute(StringPair item) {
                            if (item != null) {
                                ringtone.setText(item.ۦۖۨ());
                                ringtone.setTag(item.ۦۖ۬());
                            }
                        }
                    }.execute();
                } catch (Throwable e) {}

                // A negative retry count means no custom value and shows the "default" text.
                retryCount.setText(scheduler.getRetryCount() >= 0 ? String.valueOf(scheduler.getRetryCount()) : getString(R.string.agent_default));

                view.findViewById(R.id.fab).setOnClickListener(view161 -> onFabClick(enabled, start, stop, alarm, wifi, wifiOn, wifiOff,
                        notification, vibration, sound, ringtone, retryCount, speedLimitEnabled, speedLimit, view161));

                return view;
            }

            final View view = inflater.inflate(R.layout.download_list, container, false);

            swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
            Integer accent = DbUtils2.getPrefs(getActivity()).getAccentColor();

            // A saved accent colour wins, and otherwise the refresh colours follow the theme.
            if (accent != null) {
                swipeLayout.setColorSchemeColors(accent);
            } else if (DbUtils2.isDarkTheme(getActivity())) {
                swipeLayout.setColorSchemeResources(R.color.ff80cbc4);
            } else {
                swipeLayout.setColorSchemeResources(R.color.accent);
            }

            vpnLayout = (LinearLayout) view.findViewById(R.id.offer_vpnLL);
            vpnOfferText = (MyTextView) view.findViewById(R.id.offer_vpn);

            view.findViewById(R.id.hide_vpn_message).setOnClickListener(this::onHideVpnClick);

            // A saved VPN colour overrides the resource colour.
            Integer vpnColor = DbUtils2.getPrefs(getActivity()).getVpnColor();
            if (vpnColor != null) {
                vpnOfferText.setTextColor(vpnColor);
            } else {
                vpnOfferText.setTextColor(getResources().getColor(R.color.vpnHeader));
            }

            updateVpnVisibility(false);

            vpnLayout.setOnClickListener(this::onVpnClick);

            listView = (RecyclerView) view.findViewById(R.id.listView);

            try {
                View v = ((MainActivity) getActivity()).bannerView;

                if (v.getVisibility() == View.VISIBLE) {
                    int h = v.getMeasuredHeight();

                    if (h > 0) {
                        // Unlike the scheduler page, the list gets 5 dp more than the banner
                        // height below its last row.
                        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(),
                                listView.getPaddingBottom() + h + DbUtils2.dp(getActivity().getApplicationContext(), 5));
                    }
                }
            } catch (Throwable e) {}

            noRecordView = (TextView) view.findViewById(R.id.noRecord);
            noRecordView.setTextColor(DbUtils2.getHeaderColor(getActivity().getApplicationContext()));
            watchTutorialButton = (EButton) view.findViewById(R.id.watch_tutorial);
            shoppersSearchButton = (EButton) view.findViewById(R.id.install_shoppers_search);
            faqsButton = (EButton) view.findViewById(R.id.read_faqs);
            tipsButton = (EButton) view.findViewById(R.id.tips);
            watchTutorialButton.setOnClickListener(this::onWatchTutorialClick);
            shoppersSearchButton.setOnClickListener(this::onShoppersSearchClick);
            faqsButton.setOnClickListener(this::onReadFaqsClick);
            tipsButton.setOnClickListener(this::onTipsClick);
            swipeLayout.setOnChildScrollUpCallback((SwipeRefreshLayout parent, View child) -> canChildScrollUp(parent, child));
            swipeLayout.setOnRefreshListener(() -> onRefresh());

            // The cast requires the host to be MainActivity. Rows are the host's downloads
            // filtered to this section.
            adapter = new DownloadAdapter(DownloadPagerAdapter.createItems(MainActivity.getDownloads((MainActivity) getActivity()),
                    sectionNumber, true), DbUtils2.isDarkTheme(getActivity()));
            listView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // With no animator, row changes are drawn directly and never animated.
            listView.setItemAnimator(null);
            listView.setAdapter(adapter);

            // An empty list hides the list itself. In section "1" with the VPN message not hidden,
            // the tutorial, FAQ and tips buttons replace the "no record" text. The search button
            // also needs a non-empty search URL. Every other section shows only the text.
            if (adapter.getItemCount() == 0) {
                noRecordView.setVisibility(sectionNumber.equals("1") && !DbUtils2.getPrefs(getActivity()).isVpnHidden() ? View.GONE : View.VISIBLE);
                watchTutorialButton.setVisibility(sectionNumber.equals("1") && !DbUtils2.getPrefs(getActivity()).isVpnHidden() ? View.VISIBLE : View.GONE);
                shoppersSearchButton.setVisibility(sectionNumber.equals("1") && !DbUtils2.getPrefs(getActivity()).isVpnHidden()
                        && !TextUtils.isEmpty(DbUtils2.getPrefs(getActivity()).getSearchUrl()) ? View.VISIBLE : View.GONE);
                faqsButton.setVisibility(sectionNumber.equals("1") && !DbUtils2.getPrefs(getActivity()).isVpnHidden() ? View.VISIBLE : View.GONE);
                tipsButton.setVisibility(sectionNumber.equals("1") && !DbUtils2.getPrefs(getActivity()).isVpnHidden() ? View.VISIBLE : View.GONE);
                listView.setVisibility(View.GONE);
            } else {
                noRecordView.setVisibility(View.GONE);
                watchTutorialButton.setVisibility(View.GONE);
                shoppersSearchButton.setVisibility(View.GONE);
                faqsButton.setVisibility(View.GONE);
                tipsButton.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }

            return view;
        }

        /**
         * The hash is written only while the dialog is still showing with a view. A result that
         * arrives after it closes is dropped.
         */
        private void showHashText(final AppDialog dialog,
                                  final TextView hashText, final String hash) {
            try {
                if (dialog.isShowing() && dialog.getView() != null) {
                    if (hashText != null) {
                        hashText.setText(hash);
                        hashText.setOnClickListener(v -> showHashMenu(hash, v));
                    }
                }
            } catch (Throwable e) {}
        }

        /**
         * Runs on a worker thread. The hash is computed blocking and discarded if the token was
         * set meanwhile. Only the text update is posted to the UI thread, and any failure leaves
         * the dialog without a hash.
         */
        private void computeHash(DownloadInfo downloadInfo,
                                 final AtomicBoolean cancellationToken, final AppDialog dialog, final TextView hashText) {
            try {
                final String hash = DbUtils2.hashFile(downloadInfo, cancellationToken);

                if (cancellationToken.get()) {
                    return;
                }

                getActivity().runOnUiThread(() -> showHashText(dialog, hashText, hash));
            } catch (Throwable e) {}
        }

        /**
         * Ids 1 and 2 match the items added in showHashMenu. Returning true marks every click as
         * handled.
         */
        private boolean onHashMenuItem(final String hash, final MenuItem item) {
            if (item.getItemId() == 1) {
                if (DbUtils2.copyMd5ToClipboard(getActivity(), hash)) {
                    DbUtils2.showToast(getActivity(), getString(R.string.copy_md5_clipboard_success));
                } else {
                    DbUtils2.showError(getActivity(), getString(R.string.copy_md5_clipboard_failure));
                }
            } else if (item.getItemId() == 2) {
                // A hash containing "-" is reported as not matching without reading the clipboard.
                if (DbUtils2.containsDash(hash, "-")) {
                    DbUtils2.showError(getActivity(), getString(R.string.hash_didnt_matched));
                } else if (DbUtils2.hashMatches(hash, DbUtils2.getClipboardText(getActivity()))) {
                    DbUtils2.showToast(getActivity(), getString(R.string.hash_matched));
                } else {
                    DbUtils2.showError(getActivity(), getString(R.string.hash_didnt_matched));
                }
            }
            return true;
        }

        private void showHashMenu(final String hash, final View v) {
            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
            // Item ids here must stay in step with onHashMenuItem.
            popupMenu.getMenu().add(1, 1, 1, getString(R.string.copy_md5_clipboard));
            popupMenu.getMenu().add(1, 2, 1, getString(R.string.compare_with_hash_in_clipboard));
            popupMenu.setOnMenuItemClickListener((item) -> onHashMenuItem(hash, item));
            popupMenu.show();
        }

        private void openFile(DownloadInfo downloadInfo,
                              AppDialog materialDialog, Sentiment sentiment) {
            try {
                // Failures to open are shown as an error message and never propagate.
                DbUtils2.openDownloadedFile(getActivity(), downloadInfo);
            } catch (Exception e) {
                DbUtils2.showError(getActivity(), e.getMessage());
            }
        }

        private void removeOrRetry(DownloadInfo downloadInfo, AppDialog materialDialog, Sentiment sentiment) {
            // Either branch may throw, and the message is shown instead.
            try {
                if (!downloadInfo.ۦۜۛ() &&
                        (downloadInfo.ۦۘ۫() <= 0L || downloadInfo.ۦ۟۬())) {
                    materialDialog.dismiss();
                } else {
                    DbUtils2.retryDownload(getActivity(), downloadInfo);
                }
            } catch (Exception e) {
                DbUtils2.showError(getActivity(), e.getMessage());
            }
        }

        private void prepareDownload(DownloadInfo downloadInfo, final ETextView textView, final View v, final View speed) {
            // This runs on the calling thread before the refresh is queued, so the refresh sees
            // its effect.
            downloadInfo.ۦۤ۬ۗ(getActivity());
            TaskExecutor.getInstance().execute(() -> refreshDownloadInfo(textView, downloadInfo, v, speed));
        }

        public static void dismissDialog(AppDialog materialDialog, Sentiment sentiment) {
            materialDialog.dismiss();
        }

        public static void checkBox(CheckBox checkBox, AppDialog materialDialog, Sentiment sentiment) {
            checkBox.setChecked(true);
        }

        /**
         * Returns false before the view exists or if the check fails.
         */
        public boolean isRefreshing() {
            try {
                SwipeRefreshLayout layout = swipeLayout;
                if (layout != null) {
                    return layout.ۦۖۤ();
                }
            } catch (Throwable e) {}
            return false;
        }
    }
}
