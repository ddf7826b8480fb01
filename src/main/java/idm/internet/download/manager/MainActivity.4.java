package idm.internet.download.manager;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.utils.ProxyUtils;
import acr.browser.lightning.view.FileNameView;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;
import download.FetchTask;
import app.download.CategorySelectListener;
import app.download.DialogShowListener;
import app.download.ColorArrayAdapter;
import download.DownloadDialog;
import app.download.TorrentResolveTask;
import app.download.LinkSource;
import app.download.DbUtils2;
import app.download.ServerAccount;
import app.download.DownloadService2;

import idm.clone.internet.download.manager.pro.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import toan.android.floatingactionmenu.FloatingActionButton;

public class MainActivity extends MyAppCompatActivity implements NavigationAdapter.NavigationListener, FileLoader.FilesLoadedListener {
    public final DownloadReceiver2 receiver;
    public final ConcurrentHashMap<String, DownloadInfo> downloadInfos;
    public final ConcurrentHashMap<Integer, IntegerPair> pairs;
    public final AtomicBoolean started;
    public final ExecutorService singleExecutor;
    public final Timer timer;
    public final AtomicBoolean busy;
    public final CleanupHelper cleanupHelper;
    public final Map<Integer, MenuItem> menuItems;
    public MaterialEditText locationEditText;
    public Toolbar toolbar;
    public DownloadService2 downloadService;
    public TabLayout tabLayout;
    public FloatingActionButton fab;
    public DownloadPagerAdapter pagerAdapter;
    public ETextView etextView;
    public EFloatingActionButton efab;
    public ExecutorService executorService;
    public MaterialProgressBar progressBar;
    public ViewGroup container;
    public NavigationAdapter navigationAdapter;
    public boolean isRefreshing;
    public boolean isLoading;
    @Inject public ProxyUtils proxyUtils;
    @Inject public HistoryDatabase historyDatabase;
    public boolean dialogShown;

    public MainActivity() {
        this.receiver = new DownloadReceiver2();
        this.downloadInfos = new ConcurrentHashMap();
        this.pairs = new ConcurrentHashMap();
        this.started = new AtomicBoolean(false);
        this.isRefreshing = false;
        this.isLoading = false;
        this.singleExecutor = Executors.newSingleThreadExecutor();
        this.busy = new AtomicBoolean(false);
        this.cleanupHelper = new CleanupHelper(null);
        this.timer = new Timer();
        this.dialogShown = false;
        this.menuItems = new HashMap<Integer, MenuItem>();
    }


    /**
     * Builds and shows the add-download dialog for downloadInfo and wires every view to the
     * listeners that later read or change it. When create is set, it also starts resolving the
     * link straight away. Otherwise it shows the status of the existing parts. threadInfos may be
     * null and is then treated as an empty list.
     */
    private void showDownloadDialog(
            final DownloadInfo downloadInfo, List<ThreadInfo> threadInfos, String errorMessage, boolean readOnly,
            final boolean retry, final String secondaryName, final AtomicBoolean ready, final boolean silent, final boolean resolve, final AtomicBoolean create) {
        // The name is rebuilt from the URL unless both ۦۢۗ() and torrent support hold. That is the
        // same condition that later switches the dialog to the upload-limit and sequential layout.
        if (!downloadInfo.ۦۢۗ() || !DbUtils2.isTorrentSupported()) {
            downloadInfo.ۦۨۗ(DbUtils2.getFileNameFromUrl(downloadInfo.ۦۛۡ()));
        }
        // These are kept as StringBuilders rather than Strings so the toggle and category
        // listeners, which hold these same objects, can rewrite the path and folder after this
        // method returns.
        final StringBuilder downloadPath = new StringBuilder(DbUtils2.getSettings(this.getApplicationContext()).getDownloadPath());
        // A null list becomes an empty one, so the size() checks and get(0) below, and every
        // listener given this list, never see null.
        threadInfos = (List<ThreadInfo>) ((threadInfos != null) ? threadInfos : new ArrayList());
        final String folderName = DbUtils2.getFolderName(this.getApplicationContext(), downloadInfo.ۦۗۦ());
        final StringBuilder folderNameBuilder = new StringBuilder((folderName == null) ? "" : folderName);
        // Each dialog gets its own pool. It is handed to the dismiss listener along with the three
        // task references.
        final ExecutorService executorService = Executors.newCachedThreadPool();
        // Both flags are cleared first, so that the readOnly branch below is the only place that
        // can set ۦۢۥ to true.
        downloadInfo.ۦۢۥ(false);
        downloadInfo.ۦۢ۫(false);
        final View inflate = this.getLayoutInflater().inflate(R.layout.new_download, null, false);
        final TextView downloadLocation = (TextView) inflate.findViewById(R.id.download_location);
        final MaterialEditText locationField = (MaterialEditText) inflate.findViewById(R.id.link);
        final View decryptionKeyLayout = inflate.findViewById(R.id.decryption_key_layout);
        final MaterialEditText decryptionKey = (MaterialEditText) inflate.findViewById(R.id.decryption_key);
        final MaterialEditText decryptionIv = (MaterialEditText) inflate.findViewById(R.id.decryption_iv);
        final MaterialEditText referrer = (MaterialEditText) inflate.findViewById(R.id.referrer);
        final FileNameView fileNameView = (FileNameView) inflate.findViewById(R.id.file_name_layout);
        final MaterialEditText locationEdit = (MaterialEditText) inflate.findViewById(R.id.location);
        final SeekBar threadSeekBar = (SeekBar) inflate.findViewById(R.id.sliderThreadNum);
        final SeekBar speedSeekBar = (SeekBar) inflate.findViewById(R.id.sliderSpeed);
        final TextView speedText = (TextView) inflate.findViewById(R.id.speedText);
        final SeekBar upSpeedSeekBar = (SeekBar) inflate.findViewById(R.id.sliderUpSpeed);
        final TextView upSpeedText = (TextView) inflate.findViewById(R.id.upSpeedText);
        final TextView linkText = (TextView) inflate.findViewById(R.id.linkText);
        final ImageView browseButton = (ImageView) inflate.findViewById(R.id.fmDestBrowse);
        final ImageView recentButton = (ImageView) inflate.findViewById(R.id.fmDestRecent);
        // The activity keeps a reference to the location field of the most recently opened dialog.
        // Each call overwrites it.
        this.locationEditText = locationEdit;
        final MaterialBetterSpinner category = (MaterialBetterSpinner) inflate.findViewById(R.id.category);
        final MaterialBetterSpinner userAgentSpinner = (MaterialBetterSpinner) inflate.findViewById(R.id.userAgent);
        final TextView threadText = (TextView) inflate.findViewById(R.id.threadText);
        final TextView sizeText = (TextView) inflate.findViewById(R.id.size);
        final AppCompatButton selectTorrentFiles = (AppCompatButton) inflate.findViewById(R.id.select_torrent_files);
        AppCompatButton editTrackers = (AppCompatButton) inflate.findViewById(R.id.edit_trackers);
        final View openBrowser = inflate.findViewById(R.id.open_browser);
        final MaterialEditText user = (MaterialEditText) inflate.findViewById(R.id.user);
        final MaterialEditText pass = (MaterialEditText) inflate.findViewById(R.id.pass);
        final CheckBox password = (CheckBox) inflate.findViewById(R.id.savepassword);
        final CheckBox use4Subdomain = (CheckBox) inflate.findViewById(R.id.use4Subdomain);
        final LinearLayout upLimitLayout = (LinearLayout) inflate.findViewById(R.id.upLimitLL);
        final LinearLayout threadLayout = (LinearLayout) inflate.findViewById(R.id.threadLL);
        final TextView categoryHead = (TextView) inflate.findViewById(R.id.categoryHead);
        final LinearLayout userAgentLayout = (LinearLayout) inflate.findViewById(R.id.auth_body_user_agent);
        final CheckBox cbSequential = (CheckBox) inflate.findViewById(R.id.cbSequential);
        final LinearLayout advanceSection = (LinearLayout) inflate.findViewById(R.id.advanceSection);
        final TextView errorView = (TextView) inflate.findViewById(R.id.errorMessage);
        // 0x8 is Paint.UNDERLINE_TEXT_FLAG, so the error text is drawn underlined, hinting that it
        // can be tapped for details.
        errorView.setPaintFlags(errorView.getPaintFlags() | 0x8);
        errorView.setTextColor(DbUtils2.getErrorColor(this.getApplicationContext()));
        // ۦ۠ۡ() picks which of the two progress wheels is used. The same flag also decides below
        // whether the link row is hidden.
        final MaterialProgressBar progressWheel = (MaterialProgressBar) inflate.findViewById(downloadInfo.ۦ۠ۡ() ? R.id.progressWheel2 : R.id.progressWheel);
        final CheckBox cbAdvanceOption = (CheckBox) inflate.findViewById(R.id.cbAdvanceOption);
        final CheckBox cbWifi = (CheckBox) inflate.findViewById(R.id.cbWifi);
        final CheckBox cbRetry = (CheckBox) inflate.findViewById(R.id.cbRetry);
        final CheckBox cbAdvanceDownload = (CheckBox) inflate.findViewById(R.id.cbAdvanceDownload);
        final CheckBox cbProxy = (CheckBox) inflate.findViewById(R.id.cbProxy);
        final CheckBox cbHidden = (CheckBox) inflate.findViewById(R.id.cbHidden);
        final CheckBox cbSdcard = (CheckBox) inflate.findViewById(R.id.cbSdcard);
        final CheckBox disableFileMove = (CheckBox)inflate.findViewById(R.id.cbDisableFileMove);
        // The move option only appears when a custom path is set. When ticked, it means
        // shouldMoveFiles returned false.
        if (!TextUtils.isEmpty(DbUtils2.getSettings(getApplicationContext()).getCustomPath())) {
            disableFileMove.setVisibility(View.VISIBLE);
            disableFileMove.setChecked(!DbUtils2.getSettings(getApplicationContext()).shouldMoveFiles(downloadInfo.ۦۢۗ()));
        }
        ((TextView) inflate.findViewById(R.id.userAgentHead)).setText(this.getString(R.string.title_user_agent) + ":");
        // The tag starts as an empty string. It is reset the same way when a fetch starts.
        errorView.setTag("");
        if (!DbUtils2.isBlankString(errorMessage)) {
            errorView.setText(errorMessage);
            errorView.setVisibility(View.VISIBLE);
        }
        if (downloadInfo.ۥۡۧۗ()) {
            decryptionKeyLayout.setVisibility(View.VISIBLE);
        }
        if (downloadInfo.ۦۤۧۗ()) {
            ((TextView) inflate.findViewById(R.id.save_as_label)).setText(DbUtils2.formatSaveAs(this.getString(R.string.save_as), " " + this.getString(R.string.video_with_no_audio), DbUtils2.getSaveSuffix(this.getApplicationContext())));
        }
        // This must run after the flag reset above, or the reset would undo it.
        if (readOnly) {
            downloadInfo.ۦۢۥ(true);
            downloadInfo.ۦۢ۫(false);
            locationField.setEnabled(false);
        }
        if (downloadInfo.ۦ۠ۡ()) {
            inflate.findViewById(R.id.linkLL).setVisibility(View.GONE);
            inflate.findViewById(R.id.linkCopy).setVisibility(View.GONE);
            inflate.findViewById(R.id.linkShare).setVisibility(View.GONE);
            ((TextView) inflate.findViewById(R.id.secureUri)).setText(Html.fromHtml("<u>" + this.getString(R.string.this_is_secure_url) + "</u>"));
            inflate.findViewById(R.id.secureUriLL).setVisibility(View.VISIBLE);
        } else {
            openBrowser.setVisibility(View.VISIBLE);
            if (!readOnly) {
                referrer.setVisibility(View.VISIBLE);
                inflate.findViewById(R.id.referrer_label).setVisibility(View.VISIBLE);
            }
        }
        locationEdit.addTextChangedListener(new LocationTextWatcher(this, downloadLocation, locationEdit, downloadInfo));
        final int errorColor = DbUtils2.getErrorColor(this.getApplicationContext());
        cbWifi.ۦۖ۠(errorColor).setTextColor(errorColor);
        locationEdit.setTextProgrammatically(downloadInfo.ۦۗۦ());
        // When the hidden setting is on, the checkbox is removed and downloadInfo is forced to
        // false, so the user cannot change it.
        if (DbUtils2.getSettings(this.getApplicationContext()).isHiddenEnabled()) {
            downloadInfo.ۦۤۨ(false);
            cbHidden.setChecked(false);
            cbHidden.setVisibility(View.GONE);
        } else {
            cbHidden.setChecked(downloadInfo.ۦ۠ۘ());
            cbHidden.setOnCheckedChangeListener(new ModeToggleListener(this, downloadInfo, folderNameBuilder, downloadPath, category, locationEdit, browseButton, recentButton));
        }
        // The SD-card box only appears when SD cards are enabled and either SD is the default or
        // this folder is already on SD. Its ticked state follows isSdcardFor alone.
        if (DbUtils2.getSettings(this.getApplicationContext()).isSdcardEnabled() && (DbUtils2.getSettings(this.getApplicationContext()).isSdcardDefault() || DbUtils2.getSettings(this.getApplicationContext()).isSdcardFor(downloadInfo.ۦۗۦ()))) {
            cbSdcard.setVisibility(View.VISIBLE);
            cbSdcard.setChecked(DbUtils2.getSettings(this.getApplicationContext()).isSdcardFor(downloadInfo.ۦۗۦ()));
            cbSdcard.setOnCheckedChangeListener(new SourceToggleListener(this, category, downloadInfo, downloadPath, folderNameBuilder, locationEdit));
        }
        fileNameView.setFileName(downloadInfo.ۦۘۖ());
        recentButton.setOnClickListener(v -> onRecentClick(locationEdit, v));
        browseButton.setOnClickListener(v -> onBrowseClick(locationEdit, downloadInfo, v));
        final Integer itemLayout = DbUtils2.getSettings(this.getApplicationContext()).getItemLayout();
        // The spinner positions are 0 default, 1 desktop and 2 mobile, plus 3 custom only when a
        // custom agent is set. The saved agentIndex is a position in this list.
        final ArrayAdapter agentAdapter = new ColorArrayAdapter(this, itemLayout, new ArrayList());
        agentAdapter.add(this.getString(R.string.agent_default));
        agentAdapter.add(this.getString(R.string.agent_desktop));
        agentAdapter.add(this.getString(R.string.agent_mobile));
        if (!DbUtils2.isBlankString(DbUtils2.getSettings(this.getApplicationContext()).getCustomAgent())) {
            agentAdapter.add(this.getString(R.string.agent_custom));
        }
        userAgentSpinner.setAdapter(agentAdapter);
        // Only a blank ۦۛۘ() lets the user pick an agent. A non-blank value also hides the agent
        // row in the non-torrent layout further down.
        if (DbUtils2.isBlankString(downloadInfo.ۦۛۘ())) {
            userAgentSpinner.setOnItemClickListener((parent2, view, position, id) -> onFolderSelected(downloadInfo, parent2, view, position, id));
            final int agentIndex = DbUtils2.getSettings(this.getApplicationContext()).getAgentIndex();
            // A saved index past the end falls back to position 0 with an empty agent. For
            // example, index 3 after the custom agent has been cleared leaves only 3 entries, so
            // position 0 is used.
            if (agentIndex < agentAdapter.getCount()) {
                userAgentSpinner.setText((CharSequence) agentAdapter.getItem(agentIndex));
                downloadInfo.ۦۧۡ(DbUtils2.getSettings(this.getApplicationContext()).getAgentName(getApplicationContext(), agentIndex));
            } else {
                userAgentSpinner.setText((CharSequence) agentAdapter.getItem(0));
                downloadInfo.ۦۧۡ("");
            }
        }
        Integer[] categoryIds;
        String[] categoryNames;

        // categoryIds and categoryNames must stay the same length and aligned by index, because
        // the listener maps a picked position back through categoryIds. The order is not numeric:
        // 9 comes between 4 and 5.
        if (DbUtils2.isTorrentSupported()) {
            categoryIds = new Integer[]{
                    1,
                    2,
                    3,
                    4,
                    9,
                    5,
                    6,
                    8,
                    7
            };
            categoryNames = new String[]{
                this.getString(R.string.compressed),
                this.getString(R.string.document),
                this.getString(R.string.music),
                this.getString(R.string.video),
                this.getString(R.string.subtitle),
                this.getString(R.string.photo),
                this.getString(R.string.program),
                this.getString(R.string.torrent),
                this.getString(R.string.other)
            };
        } else {
            categoryIds = new Integer[]{
                    1,
                    2,
                    3,
                    4,
                    9,
                    5,
                    6,
                    7
            };
            categoryNames = new String[]{
                this.getString(R.string.compressed),
                this.getString(R.string.document),
                this.getString(R.string.music),
                this.getString(R.string.video),
                this.getString(R.string.subtitle),
                this.getString(R.string.photo),
                this.getString(R.string.program),
                this.getString(R.string.other)
            };
        }

        // Names are shown in array order. The listener gets the id array to translate a position
        // into an id.
        category.setAdapter(new ColorArrayAdapter(this, itemLayout, categoryNames));
        final CategorySelectListener onItemClickListener3 = new CategorySelectListener(this, categoryIds, category, folderNameBuilder, downloadPath, downloadInfo, locationEdit);
        category.setOnItemClickListener(onItemClickListener3);
        // The tag holds the current numeric category id, not its label.
        category.setTag(downloadInfo.ۦۛ۬());
        String text;
        // This switch must give the same id-to-name pairs as the arrays above.
        switch (downloadInfo.ۦۛ۬()) {
            case 1: {
                text = this.getString(R.string.compressed);
                break;
            }
            case 2: {
                text = this.getString(R.string.document);
                break;
            }
            case 3: {
                text = this.getString(R.string.music);
                break;
            }
            case 4: {
                text = this.getString(R.string.video);
                break;
            }
            case 9: {
                text = this.getString(R.string.subtitle);
                break;
            }
            case 5: {
                text = this.getString(R.string.photo);
                break;
            }
            case 6: {
                text = this.getString(R.string.program);
                break;
            }
            // Without torrent support, case 8 falls through to default and shows "other", because
            // the torrent entry is not in the list.
            case 8: {
                if (DbUtils2.isTorrentSupported()) {
                    text = this.getString(R.string.torrent);
                    break;
                }
            }
            default: {
                text = this.getString(R.string.other);
                break;
            }
        }
        category.setText(text);
        fileNameView.setListener(fileName -> onFileNameSelected(downloadInfo, category, folderNameBuilder, downloadPath, locationEdit, fileName));
        final AtomicBoolean advanceShown = new AtomicBoolean(false);
        cbAdvanceOption.setOnCheckedChangeListener(new AdvanceToggleListener(this, advanceSection, advanceShown));
        // The part count is wrapped in bold HTML inside the localized string.
        threadText.setText(Html.fromHtml(this.getString(R.string.no_of_parts, new Object[]{"<b>" + downloadInfo.ۦۚۛ() + "</b>"})));
        // If attaching a listener throws, that bar is left without one, and the dialog still
        // opens.
        try {
            threadSeekBar.setOnSeekBarChangeListener(new PartsSeekListener(this, threadText));
        } catch (final Throwable ignored) {
        }
        try {
            speedSeekBar.setOnSeekBarChangeListener(new DownloadSpeedListener(this, speedText));
        } catch (final Throwable ignored) {
        }
        try {
            upSpeedSeekBar.setOnSeekBarChangeListener(new UploadSpeedListener(this, upSpeedText));
        } catch (final Throwable ignored) {
        }
        cbWifi.setChecked(downloadInfo.ۦۡ۫());
        cbRetry.setChecked(downloadInfo.ۦ۠ۚ());
        cbAdvanceDownload.setChecked(downloadInfo.ۦۜۦ());
        cbProxy.setChecked(downloadInfo.ۦ۠ۦ());
        // Credentials already stored on downloadInfo win. The saved account for the URL is used
        // only when both user and password on downloadInfo are empty.
        if (TextUtils.isEmpty(downloadInfo.ۦۛۗ()) && TextUtils.isEmpty(downloadInfo.ۦۙۧ())) {
            final ServerAccount account = DbUtils2.getAccount(downloadInfo.ۦۛۡ());
            if (account != null) {
                user.setTextProgrammatically(account.getUser());
                pass.setTextProgrammatically(account.getPass());
                use4Subdomain.setChecked(account.isSavePassword());
            }
        } else {
            user.setTextProgrammatically(downloadInfo.ۦۛۗ());
            pass.setTextProgrammatically(downloadInfo.ۦۙۧ());
            use4Subdomain.setChecked(DbUtils2.isUse4Subdomain(downloadInfo.ۦۛۡ()));
        }
        // The part count must lie between 1 and max + 1, because progress holds count - 1. For
        // example, with a max of 15 the bar covers 1 to 16 parts. Anything outside that range is
        // replaced by the bar's current progress + 1.
        if (downloadInfo.ۦۚۛ() > threadSeekBar.getMax() + 1 || downloadInfo.ۦۚۛ() < 1) {
            downloadInfo.ۦۨ۠(threadSeekBar.getProgress() + 1, true);
        }
        speedSeekBar.setProgress(DbUtils2.progressFromSpeed(downloadInfo.ۦۗۛ(), false));
        // This must come after the clamp above, so progress is never negative or past max.
        threadSeekBar.setProgress(downloadInfo.ۦۚۛ() - 1);
        final String url = downloadInfo.ۦۛۡ();
        locationField.setText(url);
        referrer.setText(downloadInfo.ۦۙ۠());
        inflate.findViewById(R.id.linkCopy).setOnClickListener(v -> onCopyLink(locationField, v));
        inflate.findViewById(R.id.linkShare).setOnClickListener(v -> onShareLink(locationField, v));
        final View linkStream = inflate.findViewById(R.id.linkStream);
        final View previewAudioVideo = inflate.findViewById(R.id.preview_audio_video);
        // The first part, or null when there are no parts, is what the preview buttons get.
        this.setupPreviewButtons(linkStream, previewAudioVideo, downloadInfo, (threadInfos.size() > 0) ? threadInfos.get(0) : null);
        // Visibility 0 is View.VISIBLE and 8 is View.GONE. The two branches set the same views to
        // opposite states, so a view added to one branch belongs in the other as well.
        if (downloadInfo.ۦۢۗ() && DbUtils2.isTorrentSupported()) {
            upSpeedSeekBar.setProgress(DbUtils2.progressFromSpeed(downloadInfo.ۦۛ۠(), true));
            upLimitLayout.setVisibility(0);
            cbSequential.setVisibility(0);
            cbSequential.setChecked(downloadInfo.ۦۚۘ().isSequential());
            fileNameView.setEnabled(false);
            cbRetry.setVisibility(8);
            cbAdvanceDownload.setVisibility(8);
            categoryHead.setVisibility(8);
            category.setVisibility(8);
            threadLayout.setVisibility(8);
            userAgentLayout.setVisibility(8);
        } else {
            upLimitLayout.setVisibility(8);
            cbSequential.setVisibility(8);
            fileNameView.setEnabled(true);
            cbRetry.setVisibility(0);
            cbAdvanceDownload.setVisibility(0);
            categoryHead.setVisibility(0);
            category.setVisibility(0);
            threadLayout.setVisibility(0);
            if (DbUtils2.isBlankString(downloadInfo.ۦۛۘ())) {
                userAgentLayout.setVisibility(0);
            } else {
                userAgentLayout.setVisibility(8);
            }
        }
        // These references hold the task currently running for each kind of lookup. The dismiss
        // listener, the choice callback and the start code below all share them, so a new task can
        // cancel the old one.
        final AtomicReference resolveTaskRef = new AtomicReference<>();
        final AtomicReference torrentTaskRef = new AtomicReference<>();
        final AtomicReference fetchTaskRef = new AtomicReference<>();
        // This starts true and is shared with the dismiss and choice handlers.
        final AtomicBoolean dialogActive = new AtomicBoolean(true);
        // cancelable(false) stops back presses and outside taps from closing the dialog.
        final DownloadDialog.Builder dialogBuilder = new DownloadDialog.Builder(this).autoDismiss(false).title(R.string.add).content(getString(R.string.connect)).negativeText(this.getString(R.string.action_cancel)).cancelable(false).customView(inflate, false).onDismiss(new CancelTasksOnDismissListener(this, resolveTaskRef, torrentTaskRef, fetchTaskRef, executorService, dialogActive));
        final DownloadDialog showDialog = dialogBuilder.build();
        showDialog.setOnShowListener(new DialogShowListener(this, selectTorrentFiles, downloadInfo, sizeText, editTrackers, openBrowser, locationField, inflate, showDialog));
        showDialog.show();
        errorView.setOnClickListener(v -> onShowErrorDetails(errorView, downloadInfo, locationEdit, category, locationField, fileNameView, cbWifi, cbRetry, cbAdvanceDownload, disableFileMove, cbProxy, threadSeekBar, speedSeekBar, user, pass, showDialog, v));
        final MetadataUpdateCallback cb = new MetadataUpdateCallback(this, downloadInfo, showDialog, retry, locationField, referrer, threadInfos, selectTorrentFiles, editTrackers, sizeText, progressWheel, errorView, fileNameView, linkStream, previewAudioVideo);
        showDialog.getCallbacks().setOnChoice((dialog, action) -> this.onDialogResult(dialogActive, resolveTaskRef, torrentTaskRef, fetchTaskRef, downloadInfo, dialog, action));
        final DownloadConnectionListener connectionListener = new DownloadConnectionListener(this, downloadInfo, showDialog, dialogActive, secondaryName, cbProxy, cbWifi, cbRetry, cbHidden, cbAdvanceDownload, threadSeekBar, referrer, locationField, decryptionKeyLayout, selectTorrentFiles, editTrackers, downloadPath, locationEdit, upSpeedSeekBar, upLimitLayout, cbSequential, fileNameView, categoryHead, category, threadLayout, userAgentLayout, torrentTaskRef, cb, executorService, retry, linkText, progressWheel, errorView, threadInfos, sizeText, linkStream, previewAudioVideo);
        final MagnetLinkWatcher textWatcher = new MagnetLinkWatcher(this, locationField, downloadInfo, ready, retry, threadInfos, decryptionKeyLayout, linkText, selectTorrentFiles, editTrackers, showDialog, sizeText, fileNameView, user, pass, use4Subdomain);
        locationField.addTextChangedListener(textWatcher);
        referrer.addTextChangedListener(new FileNameWatcher(this, referrer, downloadInfo));
        user.addTextChangedListener(new EmptyFieldCheckWatcher(this, user, password));
        pass.addTextChangedListener(new EmptyFieldCheckWatcherAlt(this, pass, password));
        dialogBuilder.onPositive(new DownloadConfirmListener(this, locationField, locationEdit, downloadInfo, fileNameView, errorView, category, cbWifi, cbRetry, cbAdvanceDownload, disableFileMove, cbProxy, threadSeekBar, speedSeekBar, user, pass, upSpeedSeekBar, cbSequential, decryptionKey, decryptionIv, silent, threadInfos, showDialog, password, advanceShown, use4Subdomain, cbAdvanceOption, retry, downloadPath));
        dialogBuilder.onNegative(new DownloadClickListener(this, downloadInfo, fileNameView, locationField, locationEdit, errorView, resolve, cbProxy, ready, referrer, progressWheel, user, pass, showDialog, torrentTaskRef, cb, executorService, downloadPath, upSpeedSeekBar, upLimitLayout, cbSequential, cbRetry, cbAdvanceDownload, categoryHead, category, threadLayout, userAgentLayout, resolveTaskRef, fetchTaskRef, connectionListener, secondaryName, cbWifi, disableFileMove, threadSeekBar, speedSeekBar, decryptionKey, decryptionIv, silent, threadInfos, password, advanceShown, use4Subdomain, cbAdvanceOption, retry));
        // On create, the inputs are locked and the wheel is shown while the link is resolved. Any
        // earlier error text and tag are cleared first.
        if (create.get()) {
            locationField.setEnabled(false);
            referrer.setEnabled(false);
            progressWheel.setVisibility(View.VISIBLE);
            errorView.setText("");
            errorView.setTag("");
            errorView.setVisibility(View.GONE);
            showDialog.setPositiveButtonText(this.getString(R.string.add)).setNegativeButtonText(this.getString(R.string.start));
            if (DbUtils2.isTorrentSupported() && downloadInfo.ۦۢۗ()) {
                // Any earlier torrent task is cancelled before the new one replaces it in the
                // reference.
                if (torrentTaskRef.get() != null) {
                    ((TorrentResolveTask) torrentTaskRef.get()).cancel();
                }
                final TorrentResolveTask resolveTask = new TorrentResolveTask(this, downloadInfo.ۦۛۡ(), downloadInfo.ۦۙ۠(), downloadInfo.ۦۚۘ().getHash(), cb, downloadInfo.ۦ۠ۦ());
                torrentTaskRef.set(resolveTask);
                try {
                    executorService.execute(resolveTask);
                } catch (final Throwable t) {
                    if (!showDialog.isCancelled()) {
                        DbUtils2.showToast(this.getApplicationContext(), t.getMessage());
                    }
                }
            } else {
                // Checks run in this order, and the first match wins. Anything else is NONE.
                final LinkSource source = DbUtils2.isReddit(downloadInfo.ۦۛۡ()) ? LinkSource.REDDIT : (DbUtils2.isPinterest(downloadInfo.ۦۛۡ()) ? LinkSource.PINTEREST : (DbUtils2.isGoogleImage(downloadInfo.ۦۛۡ()) ? LinkSource.GOOGLE_APP_IMAGE : (DbUtils2.isTikTok(downloadInfo.ۦۛۡ()) ? LinkSource.TIKTOK : LinkSource.NONE)));
                // resolve set to true skips the site-specific step and goes straight to a plain
                // fetch.
                if (!resolve && source != LinkSource.NONE) {
                    new MediaResolveTask(this, source, downloadInfo, resolveTaskRef, fetchTaskRef, referrer, connectionListener, executorService, showDialog, cbProxy).execute();
                } else {
                    // Any earlier fetch is cancelled before the new one is stored and submitted.
                    if (fetchTaskRef.get() != null) {
                        ((FetchTask) fetchTaskRef.get()).cancel();
                    }
                    final FetchTask fetchTask = new FetchTask(this, null, downloadInfo.ۦۛۡ(), downloadInfo.ۦۗۦ(), downloadInfo.ۦۘ۫(), downloadInfo.ۦۛۗ(), downloadInfo.ۦۙۧ(), connectionListener, downloadInfo.ۦۛۘ(), true, downloadInfo.ۦ۠ۦ(), downloadInfo.ۦۙ۟(), downloadInfo.ۦۙۙ(), downloadInfo.ۦۡ۫(), DbUtils2.buildHeaders(downloadInfo.ۦۙ۫(), secondaryName), downloadInfo.ۦۛۢ(), downloadInfo.ۦۖۖ());
                    fetchTaskRef.set(fetchTask);
                    try {
                        executorService.execute(fetchTask);
                    } catch (final Throwable t) {
                        if (!showDialog.isCancelled()) {
                            DbUtils2.showToast(this.getApplicationContext(), t.getMessage());
                        }
                    }
                }
            }
        } else {
            // Without create, no task is started. Status is shown only if parts already exist, and
            // readOnly relabels the negative button to Start.
            if (threadInfos.size() > 0) {
                DownloadHelper.updateStatus(sizeText, downloadInfo.ۦۘۛ(), downloadInfo.ۦۖۗ(threadInfos), threadInfos.size(), downloadInfo.ۦۚ۬());
            }
            if (readOnly) {
                showDialog.setNegativeButtonText(this.getString(R.string.start));
            }
            showDialog.setPositiveButtonText(this.getString(R.string.add));
        }
    }

}
