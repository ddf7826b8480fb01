package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.fragment.MyFragment;
import acr.browser.lightning.utils.ProxyUtils;
import acr.browser.lightning.view.DismissListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import app.download.AppDialog;
import app.download.DbUtils;
import app.download.RowUpdateRunnable;
import app.download.StorageFile;

import idm.clone.internet.download.manager.pro.R;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import toan.android.floatingactionmenu.FloatingActionButton;

/**
 * Activity that lists downloads and hosts their property dialogs. The single-thread executor runs
 * submitted tasks one at a time in submission order, and sortOrder is volatile so a change made on
 * one thread is seen by readers on others.
 */
public class MainActivity extends MyAppCompatActivity implements NavigationController.OnDownloadActionListener, DialogCallbacks.OnMenuActionListener {
    @Inject public HistoryDatabase historyDatabase;
    @Inject public ProxyUtils proxyUtils;
    public FloatingActionButton fab;
    public TextView emptyView;
    public ViewGroup rootView;
    public String pendingText;
    public DownloadServiceConnection serviceConnection;
    public ExecutorService backgroundExecutor;
    public int pageIndex = 0;
    public int pendingId = -1;
    public volatile int sortOrder = R.id.date_desc;
    public boolean serviceBound = false;
    public boolean refreshing = false;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public ETextView searchView;
    public MaterialEditText urlInput;
    public boolean searchActive = false;
    public final AtomicBoolean refreshingEnabled = new AtomicBoolean(false);
    public final AtomicBoolean scanningEnabled = new AtomicBoolean(false);
    public final Map<Integer, MenuItem> menuItemMap = new HashMap<>();
    public final AtomicBoolean processing = new AtomicBoolean(false);

    /**
     * Fragment showing the download list; it also builds the properties dialog and the hint bar
     * for one entry.
     */
    public static class DownloadListFragment extends MyFragment {
        public int sortOrder = R.id.date_desc;
        public LinearLayout hintLayout;
        public MyTextView hintText;
        public String currentPath;
        public SwipeRefreshLayout swipeRefreshLayout;
        public final AtomicBoolean showUnwantedPromptIfNeeded = new AtomicBoolean(false);
        /**
         * Builds and shows the properties dialog for one download. Rows are filled from
         * downloadInfo, copy menus are attached only where a value can be shown, and three
         * HandlerThreads are prepared. All three threads are quit when the dialog is dismissed.
         */
        public final void showProperties(DownloadInfo downloadInfo, final boolean shouldShowInPieces) {
            View promptsView = getActivity().getLayoutInflater().inflate(R.layout.download_property, null, false);
            final ETextView name = promptsView.findViewById(R.id.name);
            final ETextView page = promptsView.findViewById(R.id.page);
            final ETextView url = promptsView.findViewById(R.id.url);
            final ETextView path = promptsView.findViewById(com.google.android.material.R.id.path);
            final ETextView size = promptsView.findViewById(R.id.size);
            final ETextView downloaded = promptsView.findViewById(R.id.finished);
            final ETextView speedText = promptsView.findViewById(R.id.speed);
            final ETextView speedLabel = promptsView.findViewById(R.id.speed_label);
            final ETextView dateAdded = promptsView.findViewById(R.id.date_added);
            final ETextView activeTime = promptsView.findViewById(R.id.active_time);
            final ETextView wifiOn = promptsView.findViewById(R.id.wifi_only);
            final ETextView resumable = promptsView.findViewById(R.id.resume);
            final ETextView hash = promptsView.findViewById(R.id.hash);
            final ETextView dateCompletedLabel = promptsView.findViewById(R.id.date_completed_label);
            final ETextView dateCompleted = promptsView.findViewById(R.id.date_completed);
            final ETextView additionalInformation = promptsView.findViewById(R.id.additional_information);
            final View additionalMore = promptsView.findViewById(R.id.additional_information_tl);
            // The dialog state is registered only when the host is MainActivity, and any failure
            // is swallowed so the dialog still opens. The dismiss listener clears it again with
            // null.
            try
            {
                if(getActivity() instanceof MainActivity)
                    MainActivity.setDialogState((MainActivity) getActivity(), new DialogState(downloadInfo.ۦۛ۟(), name, page, url, path, size, downloaded, speedText, speedLabel, dateCompleted, dateCompletedLabel, dateAdded, activeTime, wifiOn, resumable, hash));
            } catch (Throwable e){}
            resumable.setText(downloadInfo.ۦۙۚ().ۦۖۨ(getActivity()));
            // The hash row replaces the resume row only when both checks pass. Otherwise the
            // resume row keeps the text set just above.
            if(downloadInfo.ۦۢۗ() && DbUtils.hashEnabled())
            {
                // An empty hash shows "-" and gets no copy menu, so nothing empty reaches the
                // clipboard.
                if(DbUtils.isEmpty(downloadInfo.ۦۘۤ()))
                    hash.setText("-");
                else
                {
                    hash.setText(downloadInfo.ۦۘۤ());
                    hash.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            final PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                            Menu menu = popupMenu.getMenu();
                            menu.add(1, 1, 1, getString(R.string.copy_hash_clipboard));
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item)
                                {
                                    // Item 1 is the only one added. Returning true for every item
                                    // marks the click as handled.
                                    switch (item.getItemId())
                                    {
                                        case 1 : {
                                            if(DbUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.ۦۘۤ()))
                                                DbUtils.showToast(getActivity(), getString(R.string.copy_hash_clipboard_success));
                                            else
                                                DbUtils.showError(getActivity(), getString(R.string.copy_hash_clipboard_failure));
                                        }
                                        break;
                                    }
                                    return true;
                                }
                            });
                            popupMenu.show();
                        }
                    });
                }
                promptsView.findViewById(R.id.hashLL).setVisibility(View.VISIBLE);
                promptsView.findViewById(R.id.resumeLL).setVisibility(View.GONE);
            }
            if(downloadInfo.ۦۛۜ())
            {
                // The same ۦ۠ۡ() flag hides the page row, replaces the URL text with a fixed
                // message, and keeps the URL copy menu off.
                if(!downloadInfo.ۦ۠ۡ())
                {
                    page.setText(downloadInfo.ۦۙۖ());
                    promptsView.findViewById(R.id.pageLL).setVisibility(View.VISIBLE);
                    page.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            final PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                            Menu menu = popupMenu.getMenu();
                            menu.add(1, 1, 1, getString(R.string.open_link_browser));
                            menu.add(1, 2, 1, getString(R.string.copy_page_url_clipboard));
                            popupMenu.setOnMenuItemClickListener(item -> {
                                switch (item.getItemId())
                                {
                                    case 1 : {
                                        // FLAG_ACTIVITY_REORDER_TO_FRONT brings a running instance
                                        // of the main class forward rather than stacking a new
                                        // one. The extras tell it the request came from inside the
                                        // app.
                                        startActivity(new Intent(getActivity(), DownloadHelper.getMainClass(getActivity(), false)).putExtra("reordered", true).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_called_from_within_app", true).setData(Uri.parse(downloadInfo.ۦۙۖ())));
                                    }
                                    break;
                                    case 2 : {
                                        if(DbUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.ۦۙۖ()))
                                            DbUtils.showToast(getActivity(), getString(R.string.copy_page_url_clipboard_success));
                                        else
                                            DbUtils.showError(getActivity(), getString(R.string.copy_page_url_clipboard_failure));
                                    }
                                    break;
                                }
                                return true;
                            });
                            popupMenu.show();
                        }
                    });
                }
            }
            // The file name gets a copy menu only when it is non-empty.
            if(!DbUtils.isEmpty(downloadInfo.ۦۘۖ()))
            {
                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        final PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                        Menu menu = popupMenu.getMenu();
                        menu.add(1, 1, 1, getString(R.string.copy_filename_clipboard));
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                switch (item.getItemId())
                                {
                                    case 1 : {
                                        if(DbUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.ۦۘۖ()))
                                            DbUtils.showToast(getActivity(), getString(R.string.copy_filename_clipboard_success));
                                        else
                                            DbUtils.showError(getActivity(), getString(R.string.copy_filename_clipboard_failure));
                                    }
                                    break;
                                }
                                return true;
                            }
                        });
                        popupMenu.show();
                    }
                });
            }
            if(!downloadInfo.ۦ۠ۡ())
            {
                url.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        final PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                        Menu menu = popupMenu.getMenu();
                        menu.add(1, 1, 1, getString(R.string.copy_link_clipboard));
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                switch (item.getItemId())
                                {
                                    case 1 : {
                                        if(DbUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.ۦۛۡ()))
                                            DbUtils.showToast(getActivity(), getString(R.string.download_link_copied));
                                        else
                                            DbUtils.showError(getActivity(), getString(R.string.download_link_not_copied));
                                    }
                                    break;
                                }
                                return true;
                            }
                        });
                        popupMenu.show();
                    }
                });
            }
            path.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    final PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                    Menu menu = popupMenu.getMenu();
                    menu.add(1, 1, 1, getString(R.string.copy_path_clipboard));
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            switch (item.getItemId())
                            {
                                case 1 : {
                                    if(DbUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.ۦۗۦ()))
                                        DbUtils.showToast(getActivity(), getString(R.string.copy_path_clipboard_success));
                                    else
                                        DbUtils.showError(getActivity(), getString(R.string.copy_path_clipboard_failure));
                                }
                                break;
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
            // The extra file-information row opens its own menu through showFileMenu.
            additionalMore.setOnClickListener(view -> showFileMenu(downloadInfo, view));
            name.setText(downloadInfo.ۦۘۖ());
            url.setText(downloadInfo.ۦ۠ۡ() ? getString(R.string.this_is_secure_url) : downloadInfo.ۦۛۡ());
            path.setText(downloadInfo.ۦۗۦ());
            long contentLength = downloadInfo.ۦۘۛ();
            // A positive length shows the formatted size plus the exact byte count, e.g. 1048576
            // is passed to n_bytes as "1048576". A length of zero or less falls back to "part x of
            // y", but only when ۦ۟۬() holds and ۦۛۨ() is above zero. Otherwise it shows unknown.
            size.setText(contentLength > 0 ? (DbUtils.formatSize(false, downloadInfo.ۦۘۛ()) + " (" + getString(R.string.n_bytes, "" + downloadInfo.ۦۘۛ()) + ")") : ((downloadInfo.ۦ۟۬() && downloadInfo.ۦۛۨ() > 0) ? getString(R.string.part_x_of_y, downloadInfo.ۦۛ۫(), downloadInfo.ۦۛۨ()) :  getString(R.string.unknown)));
            downloaded.setText(DbUtils.formatSize(false, downloadInfo.ۦۘ۫()) + " (" + getString(R.string.n_bytes, "" + downloadInfo.ۦۘ۫()) + ")");
            // Live speed is shown while ۦۥۖۗ() holds. Otherwise the average is shown, with "-" as
            // its fallback text.
            if(downloadInfo.ۦۥۖۗ())
            {
                speedLabel.setText(getString(R.string.speed));
                speedText.setText(downloadInfo.ۦۚ۫());
            }
            else
            {
                speedLabel.setText(getString(R.string.average_speed));
                speedText.setText(downloadInfo.ۦۗۤ("-"));
            }
            // The completed date is used when either flag is set. Otherwise the label becomes
            // "date modified" and DownloadHelper fills the value.
            if(downloadInfo.ۦۜۛ() || downloadInfo.ۦ۠۟())
            {
                dateCompletedLabel.setText(getString(R.string.date_completed));
                dateCompleted.setText(DbUtils.formatDate(downloadInfo.ۦۗۢ(), false));
            }
            else
            {
                dateCompletedLabel.setText(getString(R.string.date_modified));
                DownloadHelper.bindDate(downloadInfo, dateCompleted);
            }
            final Button buttonMD5 = promptsView.findViewById(R.id.calculateMd5), buttonSha256 = promptsView.findViewById(R.id.calculateSha256);
            final TextView md5 = promptsView.findViewById(R.id.md5), sha256 = promptsView.findViewById(R.id.sha256);
            ((TextView)promptsView.findViewById(R.id.sha256_label)).setText(getString(R.string.x_checksum, "SHA-256"));
            dateAdded.setText(DbUtils.formatDate(downloadInfo.ۦۖۘ(), false));
            // The stored value is divided by 1000.0 before formatting, so fractions survive. For
            // example, 90500 becomes 90.5.
            activeTime.setText(DbUtils.formatDuration(downloadInfo.ۦۖۥ() / 1000.0, true));
            wifiOn.setText(downloadInfo.ۦۡ۫() ? R.string.yes : R.string.no);
            StorageFile downloadFile = new StorageFile(downloadInfo.ۦۗۖ());
            // When both checks pass, no checksum can be calculated and no hashing threads are created
            final boolean checksumUnavailable = downloadFile.canRead() && downloadFile.canWrite();
            // Both checksum buttons are hidden and "-" is shown, which matches the null threads
            // passed to their listeners below.
            if(checksumUnavailable)
            {
                buttonMD5.setVisibility(View.GONE);
                md5.setText("-");
                md5.setVisibility(View.VISIBLE);
                buttonSha256.setVisibility(View.GONE);
                sha256.setText("-");
                sha256.setVisibility(View.VISIBLE);
            }
            // Each checksum has its own cancel flag, so dismissing the dialog can stop both
            // independently.
            AtomicBoolean cancelled = new AtomicBoolean(false);
            // These two threads are not started here. They are handed to calculateMd5 and
            // calculateSha256 as they are.
            final HandlerThread thread = checksumUnavailable ? null : new HandlerThread("MD5Thread");
            AtomicBoolean cancelled1 = new AtomicBoolean(false);
            final HandlerThread thread2 = checksumUnavailable ? null : new HandlerThread("SHA256Thread");
            // This thread is always started and its looper taken right away, so the post below has
            // somewhere to run off the UI thread.
            HandlerThread thread0 = new HandlerThread("FileInfoThread");
            thread0.start();
            Looper backgroundLooper = thread0.getLooper();
            // Additional file information is loaded on the background thread
            Handler threadHandler = new Handler(backgroundLooper);
            threadHandler.post(new RowUpdateRunnable(this, downloadInfo, additionalInformation, promptsView, additionalMore));
            // Open and Close appear when ۦۜۛ() holds, or when bytes were downloaded and ۦ۟۬() is
            // false. Otherwise Close is the positive button and the negative text is null. Share
            // is offered only when ۦۜۛ() holds and ۦۜۙ() does not.
            final AppDialog dialog = new AppDialog.Builder(getActivity()).title(getString(R.string.properties) + "!").customView(promptsView, false).
                    positiveText((downloadInfo.ۦۜۛ() || (downloadInfo.ۦۘ۫() > 0 && !downloadInfo.ۦ۟۬())) ? getString(R.string.action_open) : getString(R.string.close)).negativeText((downloadInfo.ۦۜۛ() || (downloadInfo.ۦۘ۫() > 0 && !downloadInfo.ۦ۟۬())) ? getString(R.string.close) : null).neutralText(downloadInfo.ۦۜۛ() && !downloadInfo.ۦۜۙ() ? getString(R.string.action_share) : null)
                    .onPositive((dialog1, which) -> onPropertiesPositive(downloadInfo, dialog1, which))
                    .onNegative((dialog1, which) -> onPropertiesNegative(downloadInfo, dialog1, which))
                    .onDismiss(new DismissListener() {
                        @Override
                        public void onDialogDismiss(DialogInterface dialog1)
                        {
                            // Each cleanup step has its own try, so a failure in one still lets
                            // the later threads be quit.
                            try
                            {
                                if(getActivity() instanceof MainActivity)
                                    MainActivity.setDialogState((MainActivity) getActivity(), null);
                            } catch (Throwable e){}
                            try
                            {
                                // The cancel flag is set before quitSafely, so checksum work
                                // sharing that flag can stop even if it is mid-run.
                                cancelled.set(true);
                                if(thread != null)
                                    thread.quitSafely();
                            } catch (Throwable e){}
                            try
                            {
                                cancelled1.set(true);
                                if(thread2 != null)
                                    thread2.quitSafely();
                            } catch (Throwable e){}
                            try
                            {
                                thread0.quitSafely();
                            } catch (Throwable e){}
                            // The list's properties state is refreshed only when the dialog was
                            // opened with shouldShowInPieces.
                            if(shouldShowInPieces)
                                DownloadListFragment.refreshPropertiesState(DownloadListFragment.this, false, true);
                        }
                    }).show();
            // The listeners are attached after show() because the handlers need the built dialog.
            buttonMD5.setOnClickListener(view -> {
                calculateMd5(buttonMD5, md5, thread, downloadInfo, cancelled, dialog, view);
            });
            buttonSha256.setOnClickListener(view -> {
                calculateSha256(buttonSha256, sha256, thread2, downloadInfo, cancelled1, dialog, view);
            });
        }
        /**
         * Picks at most one hint for the bar, in a fixed order: shopper, Telegram (while
         * telegramEnabled), VPN offer, then Telegram again without that flag. The tag records
         * which hint is showing: "2" shopper, "1" Telegram, "0" VPN or none. A null hintLayout
         * does nothing, and any exception is swallowed.
         */
        public void updateHint(boolean isDownloading) {
            try
            {
                if (hintLayout != null)
                {
                    // While downloading, the tag is reset and control falls through to hide the
                    // bar.
                    if(isDownloading)
                        hintLayout.setTag("0");
                    else
                    {
                        // The shopper hint needs DownloadHelper.shopperEnabled to be false, the
                        // package not installed, and a non-empty package name.
                        if(!DownloadHelper.shopperEnabled && !DbUtils.getSettings(getActivity()).hasShopperInstalled() && !TextUtils.isEmpty(DbUtils.getSettings(getActivity()).getShopperPackage()))
                        {
                            hintLayout.setTag("2");
                            hintText.setText(R.string.install_shoppers_search_desc);
                            hintLayout.setVisibility(View.VISIBLE);
                            // Each shown hint returns early. Only the paths that show nothing
                            // reach the GONE below.
                            return;
                        }
                        else if(DownloadHelper.telegramEnabled && !DbUtils.getSettings(getActivity()).hasTelegramJoined() && !TextUtils.isEmpty(DbUtils.getTelegramLink(getActivity())))
                        {
                            hintLayout.setTag("1");
                            hintText.setText(R.string.info_help_telegram);
                            hintLayout.setVisibility(View.VISIBLE);
                            return;
                        }
                        else if(!DbUtils.getSettings(getActivity()).hasVpnInstalled() && !TextUtils.isEmpty(DbUtils.getSettings(getActivity()).getVpnOffer()) && !DbUtils.isVpnActive())
                        {
                            hintLayout.setTag("0");
                            // Html.fromHtml renders any markup in the offer text inside the hint.
                            hintText.setText(Html.fromHtml(getString(R.string.vpn_offer_x, DbUtils.getSettings(getActivity()).getVpnOffer())));
                            hintLayout.setVisibility(View.VISIBLE);
                            return;
                        }
                        else if(!DbUtils.getSettings(getActivity()).hasTelegramJoined() && !TextUtils.isEmpty(DbUtils.getTelegramLink(getActivity())))
                        {
                            hintLayout.setTag("1");
                            hintText.setText(R.string.info_help_telegram);
                            hintLayout.setVisibility(View.VISIBLE);
                            return;
                        }
                        else
                        {
                            hintLayout.setTag("0");
                        }
                    }
                    hintLayout.setVisibility(View.GONE);
                }
            }
            catch (Throwable e){}
        }
    }
}
