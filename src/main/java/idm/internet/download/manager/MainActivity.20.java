package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.fragment.MyFragment;
import acr.browser.lightning.utils.ProxyUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import carbon.widget.CheckBox;
import carbon.widget.RadioButton;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import app.download.DialogAsyncTask;
import app.download.PromptDialog;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.BackgroundTask3;

import idm.clone.internet.download.manager.pro.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class MainActivity extends MyAppCompatActivity implements NavigationController.OnDownloadActionListener, DialogCallbacks.OnMenuActionListener {

    @Inject public ProxyUtils proxyUtils;

    public TabLayout tabLayout;
    public NavigationController navigationController;

    public MaterialEditText searchEditText;
    public ETextView infoText;
    public TextView statusText;
    public ExecutorService executor;
    public int sortIndex = 0;
    public volatile int sortId = R.id.date_desc;
    public final AtomicBoolean isLoading = new AtomicBoolean(false);

    public final AtomicBoolean isRefreshing = new AtomicBoolean(false);

    public static class DownloadListFragment extends MyFragment {

        public String title;
        public LinearLayout container;

        public DownloadAdapter adapter;

        public TextView emptyText;

        public final void startAll(final boolean start) {

            // Lets the anonymous task reach this fragment rather than its own this.
            final DownloadListFragment f = this;

            new DialogAsyncTask(getActivity()) {

                @Override
                public Void doInBackground() {

                    try {

                        List<DownloadInfo> items = new ArrayList<>();

                        for (DownloadInfo info : getAdapter(f).getItems()) {

                            // An item is passed over if any of these four checks holds; only the
                            // rest go to the service.
                            if (info.ۦۜۛ()) continue;

                            if (info.ۦۜۧ()) continue;

                            if (info.ۦ۟ۧ(true, true)) continue;

                            if (info.ۦۜ۟()) continue;

                            items.add(info);

                        }

                        // Nothing is sent when the adapter is empty or every item was filtered
                        // out.
                        if (items.size() > 0) {

                            // true starts the kept items now, false only queues them; both pass
                            // the same listener.
                            if (start) {

                                DownloadService.startDownloads(f.getActivity().getApplicationContext(), items, false, getListener(f));

                            } else {

                                DownloadService.queueDownloads(f.getActivity().getApplicationContext(), items, false, getListener(f));

                            }

                            items.clear();

                        }

                    } catch (Throwable e) {

                    }

                    return null;
                }

                @Override
                public void onPostExecute(Void aVoid) {

                    // The list is reloaded after the background work whether or not any item was
                    // sent.
                    reload(f, false, true);

                    super.onPostExecute(aVoid);
                }

            }.execute();

        }

        public final void setEnabledRecursive(View v, boolean enabled) {

            // Each call catches its own failures, so a child that throws does not stop its
            // siblings; a failure before the enabled step skips that view and its whole subtree.
            try {

                // Colours are read again on every call, including each recursive call for a child
                // view.
                Integer textColor = DbUtils2.getPrefs(getActivity()).getTextColor();

                Integer backColor = DbUtils2.getPrefs(getActivity()).getBackgroundColor();

                int alpha = DbUtils2.getPrefs(getActivity()).getAlpha();

                int color = DbUtils2.mixColor(backColor, textColor, alpha);

                // Two tints from the same inputs: color goes to titles, check boxes and radio
                // buttons; color2 only to summary text.
                int color2 = DbUtils2.mixAlpha(backColor, textColor, alpha);

                // Custom widgets take the tint with the enabled flag; any other view only gets
                // setEnabled.
                if (v instanceof TitleTextView) {

                    ((TitleTextView) v).setEnabled(enabled, color);

                } else if (v instanceof SummaryTextView) {

                    ((SummaryTextView) v).setEnabled(enabled, color2);

                } else if (v instanceof CheckBox) {

                    ((CheckBox) v).ۦۖۦ(enabled, color);

                } else if (v instanceof RadioButton) {

                    ((RadioButton) v).ۦۖۨ(enabled, color);

                } else {

                    v.setEnabled(enabled);

                }

                // Parent first, then children depth first, so the whole subtree ends up with the
                // same flag.
                if (v instanceof ViewGroup) {

                    ViewGroup vg = (ViewGroup) v;

                    for (int i = 0; i < vg.getChildCount(); i++) {

                        setEnabledRecursive(vg.getChildAt(i), enabled);

                    }

                }

            } catch (Throwable e) {

            }

        }

        public final void startDownload(final DownloadInfo info, final boolean resume) {

            final DownloadListFragment fragment = this;

            // Wi-Fi-only download while Wi-Fi is not connected: ask the user first
            if (info.ۦۡ۫() && !DbUtils2.isWifiConnected(getActivity())) {

                new PromptDialog.Builder(getActivity())
                        .title(getString(R.string.wifi_not_connected) + "!")
                        .content(getString(R.string.wifi_only_warning))
                        .neutralText(getString(R.string.action_cancel))
                        .positiveText(getString(R.string.action_yes))
                        .negativeText(getString(R.string.action_no))
                        .onPositive((dialog1, which) -> fragment.onWifiConfirmed(resume, info, dialog1, which))
                        .onNegative((dialog12, which) -> fragment.onWifiDeclined(resume, info, dialog12, which)).show();

            } else {

                // The cast requires the host activity to be a MainActivity.
                new BackgroundTask3<Void>((MainActivity) getActivity()) {

                    @Override
                    public Void doInBackground() {

                        // Resuming first updates and saves the item, then drops its entry from the
                        // task manager before the service starts it again.
                        if (resume) {

                            info.ۦۡۧ(true, resume);

                            DbUtils2.updateInfo(fragment.getActivity(), info, true);

                            try {

                                // A failed removal is ignored so the start still goes ahead.
                                DownloadTaskManager.getInstance().removeTask(info.ۦۛ۟());

                            } catch (Throwable e) {

                            }

                        }

                        fragment.getActivity();

                        DownloadService.startDownload(fragment.getActivity(), info, false);

                        return null;
                    }

                    @Override
                    public void onSuccess2(Void rez) {

                    }

                }.execute();

            }

        }

    }


}
