package idm.internet.download.manager;

import acr.browser.lightning.activity.AdblockerSourceManagementActivity;
import acr.browser.lightning.activity.GrabberActivity;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.bottomsheets.PreviewBottomSheet;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.dialog.MultiPostSocialMediaDownloadDialog;
import acr.browser.lightning.fragment.MyFragment;
import acr.browser.lightning.utils.AppCloseEvent;
import acr.browser.lightning.utils.DataHolder;
import acr.browser.lightning.utils.ProxyChangeEvent;
import acr.browser.lightning.utils.ProxyUtils;
import acr.browser.lightning.utils.RecreateDownloadListEvent;
import acr.browser.lightning.utils.Refresh1DMSettingsEvent;
import acr.browser.lightning.utils.Utils;
import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.FileNameView;
import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;
import app.DownloadBatch;
import app.download.AppDialog;
import app.download.BackgroundTask2;
import app.download.BackgroundTask3;
import app.download.BackgroundTask;
import app.download.BrowserSettings;
import app.download.CategorySelectListener;
import app.download.ColorArrayAdapter;
import app.download.DbUtils2;
import app.download.DbUtils;
import app.download.PreferenceStore2;
import app.download.DialogAction;
import app.download.DialogAsyncTask;
import app.download.DialogCallback;
import app.download.DialogShowListener;
import app.download.DialogUtils;
import app.download.DomainPartLimit;
import app.download.DownloadComparator;
import app.download.DownloadDatabase;
import app.download.DownloadEntry2;
import app.download.DownloadEntry3;
import app.download.DownloadEntry;
import app.download.DownloadInfoComparator;
import app.download.DownloadItem2;
import app.download.DownloadService2;
import app.download.DownloadTaskManager;
import app.download.DownloadUtils;
import app.download.FetchTask;
import app.download.FilterDatabase;
import app.download.FilterSource;
import app.download.TapTarget;
import app.download.IconPopupMenu;
import app.download.ImportButtonListener;
import app.download.LabeledCount;
import app.download.LinkSource;
import app.download.ManualFilter;
import app.download.MaterialDialog;
import app.download.MenuActionViewHelper;
import app.download.MethodAnnotation;
import app.download.NaturalOrderComparator;
import app.download.OperationResult;
import app.download.ParamMap;
import app.download.PromptDialog;
import app.download.RatingDialog;
import app.download.RowUpdateRunnable;
import app.download.SavedPage;
import app.download.SelectionItem;
import app.download.Sentiment;
import app.download.ServerAccount;
import app.download.SettingsMigrationHelper;
import app.download.StorageFile;
import app.download.StorageInfo;
import app.download.StringSortComparator;
import app.download.TaskCancelledException;
import app.download.TaskExecutor;
import app.download.TaskHost;
import app.download.TorrentListException;
import app.download.TorrentResolveTask;
import app.download.TransitionQueue;
import app.download.TriState;
import app.download.Triple;
import app.download.WebsiteLimit;
import app.download.ZipWriter;
import carbon.widget.CheckBox;
import carbon.widget.RadioButton;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.TorrentFile;
import com.aspsine.multithreaddownload.Tracker;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.aspsine.multithreaddownload.util.Scheduler;
import com.google.android.material.tabs.TabLayout;
import com.google.android.vending.licensing.util.Base64;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obmerix.jlibtorrent.AnnounceEntry;
import com.obmerix.jlibtorrent.FileStorage;
import com.obmerix.jlibtorrent.Priority;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.obmerix.jlibtorrent.Vectors;
import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.error_code;
import com.obmerix.jlibtorrent.swig.string_vector;
import com.rengwuxian.materialedittext.EButton;
import com.rengwuxian.materialedittext.EProgressBar;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;
import app.download.AppComponent;
import app.download.DialogButton;
import core.PermissionHelper;
import idm.clone.internet.download.manager.pro.R;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import me.zhanghai.android.materialprogressbar.MaterialProgressBar;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import toan.android.floatingactionmenu.FloatingActionButton;
import toan.android.floatingactionmenu.FloatingActionsMenu;
import util.ErrorReporter;

public class MainActivity extends MyAppCompatActivity implements NavigationAdapter.NavigationListener,
        MegaFolderDialog.FilesLoadedListener {

	public MaterialEditText linkInput;
	public MaterialProgressBar progressBar;
	public FloatingActionsMenu fabMenu;
	public String currentFolder;
	public MaterialEditText searchInput;

    public  FloatingActionButton fab;
	public TabLayout tabLayout;
	public Toolbar toolbar;

    public  DownloadPagerAdapter pagerAdapter;
	public ViewPager viewPager;
	public DownloadServiceConnection serviceConnection;
	public DownloadService2 downloadService;
	public TextPair pendingText;
	public ActionBarDrawerToggle drawerToggle;
	public View contentView;

    public  DrawerLayout drawerLayout;
	public TextView titleText;
	public TextView statusText;
	public EFloatingActionButton extendedFab;
	public ExecutorService executor;
	public NavigationAdapter navigationAdapter;
	public TextView emptyView;
	public RecyclerView navigationList;
    @Inject
    public ProxyUtils proxyUtils;
	public DialogState dialogState;
    @Inject
    public HistoryDatabase historyDatabase;
	public ViewGroup container;
	public ETextView messageText;
	public final DownloadReceiver downloadReceiver = new DownloadReceiver();
    public final ConcurrentHashMap<String, DownloadInfo> pendingDownloads = new ConcurrentHashMap<String, DownloadInfo>();
    public final ConcurrentHashMap<Integer, IntegerPair> pairMap = new ConcurrentHashMap<Integer, IntegerPair>();
	public int pendingCount = 0;

    /**
     * Starts at -1, below any valid list index.
     */
    public int selectedIndex = -1;

    /**
     * Volatile so that a sort order written on one thread is seen by list building on another
     * thread; it starts as newest first.
     */
    public volatile int sortOrder = R.id.date_desc;
	/**
	 * Atomic flags, so the check-and-set steps stay consistent across threads.
	 */
	public final AtomicBoolean loading = new AtomicBoolean(false);
	public boolean isRefreshing = false;
	public boolean isPaused = false;
	public boolean firstLoadDone = false;
	public final AtomicInteger busyCounter = new AtomicInteger(0);
	/**
	 * A single thread runs tasks one at a time in submission order.
	 */
	public final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
	/**
	 * This is a second single-threaded queue, so its work never overlaps with itself but may run
	 * alongside serialExecutor.
	 */
	public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
	public final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Volatile so a write on one thread is seen by the others.
     */
    public volatile boolean stopped = false;
	public boolean dialogShown = false;
	public final UpdateReceiver updateReceiver = new UpdateReceiver(null);
    /**
     * A Timer runs its tasks on its own background thread, not the UI thread.
     */
    public final Timer timer = new Timer();
	public final AtomicBoolean timerScheduled = new AtomicBoolean(false);
	public StorageFile lastFile = null;
	public boolean permissionRequested = false;
	public final AtomicBoolean pendingRefresh = new AtomicBoolean(false);
	public final AtomicBoolean pendingReload = new AtomicBoolean(false);
	public final AtomicBoolean pendingUpdate = new AtomicBoolean(false);

    public final Map<Integer, MenuItem> menuItems = new HashMap<Integer, MenuItem>();
	public final AtomicBoolean menuCreated = new AtomicBoolean(false);

    public MaterialEditText inputEditText;
    public String query;
    public MaterialEditText secondaryEditText;
    public ETextView statusText_2;
    /**
     * -1 means no item is selected.
     */
    public int selectedPosition = -1;

    public final AtomicBoolean isLoading = new AtomicBoolean(false);
    public boolean pendingReload_2 = false;
    /**
     * Each of these runs its tasks one at a time in submission order, so work on one executor
     * never overlaps.
     */
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    public boolean importing = false;
    public boolean exitPending = false;
    public final AtomicBoolean grabbing = new AtomicBoolean(false);
    public final AtomicBoolean refreshRunning = new AtomicBoolean(false);

    public  ETextView titleView;


    public MaterialEditText folderInput;
    public MaterialEditText dialogTextInput;

    public final AtomicBoolean folderPending = new AtomicBoolean(false);
    public final AtomicBoolean storagePending = new AtomicBoolean(false);
    public final AtomicBoolean started;
    public final ExecutorService singleExecutor_4;
    public final AtomicBoolean busy_4;
    public final CleanupHelper cleanupHelper = new CleanupHelper(null);
    public MaterialEditText locationEditText;
    public ETextView etextView;
    public boolean isRefreshing_4;
    public boolean isLoading_4;
    public boolean dialogShown_4;
    /**
     * While this is true, updateCategory and onCategorySelected do not rebuild or rewrite the URL
     * field.
     */
    public final AtomicBoolean updating = new AtomicBoolean(false);

    public MaterialEditText locationEdit;
    public String savedLocation;
    public MaterialEditText nameEdit;
    public TextView subtitleText;
    public ETextView urlText;
    public int lastPosition = -1;
    public final AtomicBoolean locationEnabled = new AtomicBoolean(false);
    public boolean refreshing = false;
    public final ExecutorService workExecutor = Executors.newSingleThreadExecutor();
    public boolean pendingReload_6 = false;
    public boolean isFirstLoad = false;
    public final AtomicBoolean dialogShown_6 = new AtomicBoolean(false);
    public TextView titleView_7;
    public TextView subTitleView;
    public DrawerHelper drawerHelper;
    public View overlayView;
    public ViewGroup navigationDrawer;
    public ETextView viewAllLink;
    public TextView writeAccessNote;
    public boolean hasFolderAccess = false;
    public final AtomicInteger pendingRequests = new AtomicInteger(0);
    public final AtomicBoolean reloadRequested = new AtomicBoolean(false);
    public volatile boolean finishing = false;
    public boolean hasStoragePermission = false;
    public boolean autoDownloadStarted = false;
    public final AtomicBoolean appClosing = new AtomicBoolean(false);
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    public final AtomicBoolean importRunning = new AtomicBoolean(false);
    public volatile boolean destroyed = false;
  public View drawerView;
  public ViewGroup transitionRoot;
  public ETextView filterView;
  public boolean pendingStorage = false;
  public boolean retryStorage = false;
  public final AtomicBoolean refreshRequested = new AtomicBoolean(false);
  public final AtomicBoolean recreateRequested = new AtomicBoolean(false);
    public final AtomicBoolean restarting = new AtomicBoolean(false);

    public volatile boolean exiting = false;

    public boolean updateAvailable = false;
    public boolean plusOnSale = false;

  /**
   * 0 means all types, -1 "others", and 1–9 a specific type as set in selectNavigationItem.
   */
  public int filterType = 0;

  /**
   * -1 means no date filter; 0–4 are set by the date group in selectNavigationItem.
   */
  public int dateRange = -1;

  public TextView titleView_12;
  public TextView subtitleView;

  public final AtomicBoolean busyFlag = new AtomicBoolean(false);
  
  public final AtomicBoolean loadingFlag = new AtomicBoolean(false);

  public boolean pendingReload_12 = false;

  public String searchQuery;

  public TextPair titlePair;

  public ETextView messageView;

  public MaterialEditText batchInput;

  public final AtomicBoolean refreshing_12 = new AtomicBoolean(false);

  public final AtomicBoolean syncing = new AtomicBoolean(false);

    public ETextView linkView;

    public MaterialEditText saveEdit;
    /**
     * statusFilter 0 matches every type, and -1 matches only types that fall through to the
     * "other" bucket. categoryFilter -1 means the date flags are not used for filtering.
     */
    public int statusFilter = 0;
    /**
     * statusFilter 0 matches every type, and -1 matches only types that fall through to the
     * "other" bucket. categoryFilter -1 means the date flags are not used for filtering.
     */
    public int categoryFilter = -1;
    public boolean selectionMode = false;

    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public TextView titleView_14;
    public String currentTitle;
    public boolean resumed = false;
    public final AtomicBoolean pendingStart = new AtomicBoolean(false);
    public StorageFile storageFile = null;
    public boolean showHelpPending = false;
    public final AtomicBoolean initialized = new AtomicBoolean(false);

	public String savedQuery;
	public MaterialEditText urlInput;
	public TextView emptyText;
	public int pendingState = -1;
	public boolean needsRefresh = false;
    public MaterialEditText pathEditText;
    public MaterialEditText searchEditText;

    public View rootView;
    public ETextView emptyText_16;

    public final AtomicBoolean reloading = new AtomicBoolean(false);

    public boolean pendingFetch = false;
    public boolean pendingImport = false;
    public boolean hasRefreshed = false;

    public final AtomicInteger requestCounter = new AtomicInteger(0);
    public final ExecutorService secondaryExecutor = Executors.newSingleThreadExecutor();
    public boolean navigating = false;

    public final AtomicBoolean menuOpen = new AtomicBoolean(false);
    public boolean paused = false;

    public final AtomicBoolean scanning = new AtomicBoolean(false);
    public final AtomicBoolean importing_16 = new AtomicBoolean(false);

    public final AtomicBoolean dialogShowing = new AtomicBoolean(false);
    public String currentText;
    public ETextView titleText_17;
    public TextView footerText;
    public View emptyView_17;
    public boolean updating_17 = false;
    public final AtomicInteger counter = new AtomicInteger(0);
    public final AtomicBoolean stopped_17 = new AtomicBoolean(false);
    public final AtomicBoolean paused_17 = new AtomicBoolean(false);
	public MaterialEditText searchField;
	public ETextView emptyText_18;

	public String pendingTitle;
	public MaterialEditText urlField;
	public final AtomicBoolean resumed_18 = new AtomicBoolean(false);
	public final AtomicBoolean finishing_18 = new AtomicBoolean(false);
    public String searchText;

    public TextView bannerView;
    public ETextView infoText;
    public int sortIndex = 0;

    public final AtomicBoolean isRefreshing_20 = new AtomicBoolean(false);
    public final AtomicInteger activeCount = new AtomicInteger(0);
    public final AtomicBoolean isBusy = new AtomicBoolean(false);
    public final AtomicBoolean isDialogShowing = new AtomicBoolean(false);
    public final AtomicBoolean isCancelled = new AtomicBoolean(false);
    public MaterialEditText locationInput;
    public ETextView titleText_21;
    public volatile boolean isStopped = false;
    public boolean isBound = false;
    public TextView headerText;
    public MaterialEditText inputField;
    public MaterialEditText filterField;
    public int currentPosition = 0;
    public ETextView statusText_22;
    public final AtomicBoolean reloadPending = new AtomicBoolean(false);
    public boolean restarted = false;
    public final AtomicBoolean menuUpdating = new AtomicBoolean(false);
	public MaterialEditText nameInput;
	public String filterText;
    public ViewGroup bottomBar;
    public boolean multiSelect = false;
    public ViewGroup rootView_25;
    public String pendingText_25;
    public int pageIndex = 0;
    public int pendingId = -1;
    public boolean serviceBound = false;
    public final ExecutorService executor_25 = Executors.newSingleThreadExecutor();
    public ETextView searchView;
    public boolean searchActive = false;
    public final AtomicBoolean refreshingEnabled = new AtomicBoolean(false);
    public final AtomicBoolean scanningEnabled = new AtomicBoolean(false);
    public final AtomicBoolean processing = new AtomicBoolean(false);


    public MaterialEditText editText;
    public androidx.appcompat.app.ActionBar actionBar;

    public int counter_26 = 0;
    public int pendingPosition = -1;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public boolean updatePending = false;
    public boolean loaded = false;

    public View addVideoFab;
    public final AtomicInteger nextId = new AtomicInteger(0);

    public final AtomicBoolean started_27 = new AtomicBoolean(false);
    public StorageFile storageFile_28;
    public TextPair textPair;
    public View headerView;
    public TextView titleView_28;
    public ViewGroup rootContainer;
    public boolean menuCreated_28 = false;
    public boolean refreshPending = false;
    public boolean restartPending = false;
    public BackgroundTask backgroundTask = null;
    public final AtomicBoolean isUpdating = new AtomicBoolean(false);

    public ETextView infoTextView;
    public boolean loading_29 = false;
    public final AtomicBoolean updateRunning = new AtomicBoolean(false);

    /**
     * One worker thread, so tasks submitted here run one at a time in submission order.
     */
    public final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();

    public final AtomicBoolean closing = new AtomicBoolean(false);

    /**
     * With the one-argument constructor, second stays null. Both fields are public and can be
     * changed after construction.
     */
    public static class TextPair {
		public CharSequence first;
		public CharSequence second;
    public CharSequence title;
    public CharSequence subtitle;

        public TextPair(CharSequence first) {
            this.first = first;
        }

        public TextPair(CharSequence first, CharSequence second) {
            this.first = first;
            this.second = second;
        }

        public CharSequence getFirst() {
            return first;
        }

        public CharSequence getSecond() {
            return second;
        }

    public CharSequence getTitle() {
      return title;
    }

    public CharSequence getSubtitle() {
      return subtitle;
    }}

	private void onReloadClick(View view) {
		loadDownloads(true, false);
	}

	private void onOptionsFabClick(View view) {
		showFabOptions();
	}

	private void onMoreClick(View view) {
		DbUtils2.showMoreOptions(this);
	}

	private void onFabMenuClick(View view) {
		fabMenu.ۦۖ۟();
	}

	private void onNewDownloadClick(View view) {
		fabMenu.ۦۖۘ();
		DownloadInfo info = new DownloadInfo(true)
				.setFolder(DbUtils2.getCategoryFolder(getApplicationContext(),
						DbUtils2.getSettings(getApplicationContext()).getDownloadFolder(), 7, false));
		info.setThreadNum(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultThreads())
				.setRetry(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultSpeedLimit())
				.setMaxRetries(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultRetries())
				.setProxy(DbUtils2.getDownloadDefaults(getApplicationContext(), false).isPrivateMode())
				.setAdditionalFields(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultOptions(), true)
				.applyDefaults(getApplicationContext());
		showAddDownloadDialog(info, new AtomicBoolean(false), false, null, null);
	}

	private void onPasteUrlClick(View view) {
		fabMenu.ۦۖۘ();
		String url = DbUtils2.getClipboardText(getApplicationContext());
		boolean privateMode = DbUtils2.getDownloadDefaults(getApplicationContext(), false).isPrivateMode();
		DownloadInfo info;
		AtomicBoolean urlValid;
		String error;
		// Valid links are first routed to the specialised loaders (MEGA folder, Tumblr, Twitter),
		// each of which returns early. Text holding several links goes to a bulk import. Only a
		// single link reaches the add dialog.
		if (!DbUtils2.isInvalidUrl(url)) {
			if (DbUtils2.getLinkSource(url) == LinkSource.MEGA_FOLDER) {
				new MegaFolderDialog(this, url, privateMode, this).loadFiles();
				return;
			}
			MultiPostSocialMediaDownloadDialog dialog;
			if (DbUtils2.isTumblrUrl(url)) {
				dialog = new MultiPostSocialMediaDownloadDialog(url, LinkSource.TUMBLR, privateMode, this);
				dialog.load(this);
				return;
			}
			if (DbUtils2.isTwitterUrl(url)) {
				dialog = new MultiPostSocialMediaDownloadDialog(url, LinkSource.TWITTER, privateMode, this);
				dialog.load(this);
				return;
			}
			AtomicBoolean keepOriginal = new AtomicBoolean(false);
			Collection<String> urls = DbUtils2.extractUrls(url, false, false, true, keepOriginal);
			if (urls.size() > 1) {
				new ImportLinksTask(urls).execute();
				return;
			}
			// The raw clipboard text is used when nothing was extracted or when extraction flagged
			// that the original should be kept.
			String link = !keepOriginal.get() && urls.size() > 0 ? urls.iterator().next() : url;
			info = new DownloadInfo(true)
					.setFolder(DbUtils2.getCategoryFolder(getApplicationContext(),
							DbUtils2.getSettings(getApplicationContext()).getDownloadFolder(), 7, false));
			info.setThreadNum(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultThreads()).setUrl(link)
					.setRetry(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultSpeedLimit())
					.setMaxRetries(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultRetries()).setProxy(privateMode)
					.setAdditionalFields(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultOptions(), true)
					.applyDefaults(getApplicationContext());
			urlValid = new AtomicBoolean(true);
			error = null;
		} else {
			// An invalid clipboard still opens the add dialog, with defaults filled in, the URL
			// marked invalid and an error line shown.
			info = new DownloadInfo(true)
					.setFolder(DbUtils2.getCategoryFolder(getApplicationContext(),
							DbUtils2.getSettings(getApplicationContext()).getDownloadFolder(), 7, false));
			info.setThreadNum(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultThreads())
					.setRetry(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultSpeedLimit())
					.setMaxRetries(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultRetries()).setProxy(privateMode)
					.setAdditionalFields(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultOptions(), true)
					.applyDefaults(getApplicationContext());
			urlValid = new AtomicBoolean(false);
			error = getString(R.string.title_error) + ": " + getString(R.string.err_invalid_url);
		}
		showAddDownloadDialog(info, urlValid, false, error, null);
	}

	private void onAddUrlConfirmed(MaterialDialog dialog, Sentiment action) {
		try {
			// The URL is trimmed before use. Any failure is shown as an error, and the dialog
			// stays open because dismiss is skipped.
			String url = dialog.getInputEditText().getText().toString().trim();
			String folder = DbUtils2.getSettings(getApplicationContext()).getDefaultFolder();
			DownloadDialogs.showAddDownload(this, false, url, null, null, folder, null, null, false, false, null,
					info -> addDownload(info), false, DbUtils2.getSettings(getApplicationContext()).isPrivateMode());
			dialog.dismiss();
		} catch (Exception e) {
			DbUtils2.showError(getApplicationContext(), e.getMessage());
		}
	}

    public static void dismissDialog(MaterialDialog dialog, Sentiment sentiment){
        dialog.dismiss();
    }

	// Deletes leftover temporary part files that no known download still refers to.
	private void onCleanTempFilesConfirmed(MaterialDialog dialog, Sentiment action) {
		new DialogAsyncTask(this, true, 0) {
			public String errorMessage;
			public int deletedCount = 0;

			// Progress updates are best effort. A missing or dismissed dialog must not abort the
			// cleanup.
			private void initProgress(Set<String> tempFolders, Set<String> cacheFolders) {
				try {
					getDialog().setMaxProgress(tempFolders.size() + cacheFolders.size());
					getDialog().setProgress(0);
				} catch (Throwable ignored) {}
			}

			private void updateProgress(AtomicInteger done) {
				try {
					getDialog().setProgress(done.get());
				} catch (Throwable ignored) {}
			}

			@Override
			public Void doInBackground() {
				try {
					// Filled by the lookup below with every known file name across all folders.
					// The cache check uses it.
					Set<String> knownNames = new HashSet<>();
					Map<String, Set<String>> namesByFolder = DownloadDatabase.getInstance(MainActivity.this.getApplicationContext())
							.getFileNamesByFolder(knownNames);
					Set<String> tempFolders = DownloadDatabase.getInstance(MainActivity.this.getApplicationContext()).getDownloadFolders();
					tempFolders.addAll(DownloadDatabase.getInstance(MainActivity.this.getApplicationContext()).getCategoryFolders());
					String downloadFolder = DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getDownloadFolder();
					// A subfolder is added only for a configured root. With an empty root, paths
					// such as "/Compressed" would point at the filesystem root.
					if (!TextUtils.isEmpty(downloadFolder)) {
						tempFolders.add(downloadFolder + "/Compressed");
						tempFolders.add(downloadFolder + "/Documents");
						tempFolders.add(downloadFolder + "/Music");
						tempFolders.add(downloadFolder + "/Videos");
						tempFolders.add(downloadFolder + "/Photos");
						tempFolders.add(downloadFolder + "/Programs");
						tempFolders.add(downloadFolder + "/Others");
						tempFolders.add(downloadFolder + "/General");
						tempFolders.add(downloadFolder + "/.hidden");
						tempFolders.add(downloadFolder + "/Torrents");
						tempFolders.add(downloadFolder + "/Subtitles");
					}
					String externalFolder = DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getExternalFolder(true);
					if (!TextUtils.isEmpty(externalFolder)) {
						tempFolders.add(externalFolder + "/Compressed");
						tempFolders.add(externalFolder + "/Documents");
						tempFolders.add(externalFolder + "/Music");
						tempFolders.add(externalFolder + "/Videos");
						tempFolders.add(externalFolder + "/Photos");
						tempFolders.add(externalFolder + "/Programs");
						tempFolders.add(externalFolder + "/Others");
						tempFolders.add(externalFolder + "/General");
						tempFolders.add(externalFolder + "/.hidden");
						tempFolders.add(externalFolder + "/Torrents");
						tempFolders.add(externalFolder + "/Subtitles");
					}
					String alternateFolder = DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getAlternateFolder(true);
					if (!TextUtils.isEmpty(alternateFolder)) {
						tempFolders.add(alternateFolder + "/Compressed");
						tempFolders.add(alternateFolder + "/Documents");
						tempFolders.add(alternateFolder + "/Music");
						tempFolders.add(alternateFolder + "/Videos");
						tempFolders.add(alternateFolder + "/Photos");
						tempFolders.add(alternateFolder + "/Programs");
						tempFolders.add(alternateFolder + "/Others");
						tempFolders.add(alternateFolder + "/General");
						tempFolders.add(alternateFolder + "/.hidden");
						tempFolders.add(alternateFolder + "/Torrents");
						tempFolders.add(alternateFolder + "/Subtitles");
					}
					Set<String> cacheFolders = new HashSet<>();
					String primaryRoot = DbUtils2.getStorageRoot(MainActivity.this.getApplicationContext(), false);
					if (!TextUtils.isEmpty(primaryRoot)) {
						// This is the app-specific cache on each storage volume, plus the internal
						// cache directory added below.
						cacheFolders.add(primaryRoot + "/Android/data/" + MainActivity.this.getPackageName() + "/cache");
					}
					String secondaryRoot = DbUtils2.getStorageRoot(MainActivity.this.getApplicationContext(), true);
					if (!TextUtils.isEmpty(secondaryRoot)) {
						cacheFolders.add(secondaryRoot + "/Android/data/" + MainActivity.this.getPackageName() + "/cache");
					}
					cacheFolders.add(MainActivity.this.getCacheDir().getAbsolutePath());
					// 1: download folders, 2: cache folders
					Map<Integer, Set<String>> folderGroups = new HashMap<>(2);
					folderGroups.put(1, tempFolders);
					folderGroups.put(2, cacheFolders);
					// The progress dialog is touched only on the UI thread. This background thread
					// posts the updates.
					MainActivity.this.runOnUiThread(() -> initProgress(tempFolders, cacheFolders));
					Pattern audioPartPattern = Pattern.compile("\\.a[\\d]+(\\.dec)?(\\.txt)?$");
					Pattern videoPartPattern = Pattern.compile("\\.v[\\d]+(\\.dec)?(\\.txt)?$");
					Pattern partPattern = Pattern.compile("\\.[\\d]+(\\.dec)?(\\.txt)?$");
					// The optional groups also let the bare "_v" or "_a" match, so a file with
					// only that marker still gets an owner name.
					Pattern videoSuffixPattern = Pattern.compile("_v(\\.txt)?(\\.ts|\\.mp4)?");
					Pattern audioSuffixPattern = Pattern.compile("_a(\\.txt)?(\\.ts|\\.aac|\\.mp3)?");
					Pattern outputFilePattern = Pattern.compile("_ofile(_a|_v)?");
					AtomicInteger done = new AtomicInteger(0);
					// Group 1 is the download folders and group 2 is the cache folders, and each
					// uses its own naming rules. The progress count covers both groups together.
					for (Map.Entry<Integer, Set<String>> entry : folderGroups.entrySet()) {
						for (String folder : entry.getValue()) {
							// Cancellation is checked before each folder and again before each
							// file.
							if (isCancelled()) {
								break;
							}
							// Only the ".tmp" subfolder of each candidate folder is scanned. A
							// missing folder yields null or an empty list and is skipped.
							List<StorageFile> files = new StorageFile(folder + "/.tmp").listFiles();
							if (files != null && files.size() > 0) {
								Set<String> folderNames = namesByFolder.get(folder);
								for (StorageFile file : files) {
									if (isCancelled()) {
										break;
									}
									String fileName = file.getName();
									int group = entry.getKey();
									String ownerName;
									if (group == 1) {
										if (fileName.endsWith(".parts")) {
											// ".parts" is 6 characters, so "file.zip.parts" gives
											// the owner name "file.zip".
											ownerName = fileName.substring(0, fileName.length() - 6);
										} else {
											Matcher matcher = audioPartPattern.matcher(fileName);
											// Each failed test reassigns matcher, so replaceFirst
											// below strips whichever pattern matched first. For
											// example, "song.mp3.a2.txt" loses ".a2.txt" to give
											// "song.mp3", and "movie.mp4.3.dec" loses ".3.dec" to
											// give "movie.mp4". The two suffix patterns are not
											// anchored, so their first "_a" or "_v" anywhere in
											// the name is removed.
											if (!matcher.find() && !(matcher = videoPartPattern.matcher(fileName)).find()
													&& !(matcher = partPattern.matcher(fileName)).find()
													&& !(matcher = audioSuffixPattern.matcher(fileName)).find()
													&& !(matcher = videoSuffixPattern.matcher(fileName)).find()) {
												ownerName = null;
											} else {
												ownerName = matcher.replaceFirst("");
											}
										}
									} else {
										// Cache folders only hold "_ofile" outputs. For example,
										// "clip.mp4_ofile_a" gives "clip.mp4". A name still known
										// in any folder is kept, even though the folder check
										// below would not protect it.
										Matcher matcher = outputFilePattern.matcher(fileName);
										if (matcher.find()) {
											ownerName = matcher.replaceFirst("");
											if (knownNames.contains(ownerName)) {
												ownerName = null;
											}
										} else {
											ownerName = null;
										}
									}
									// A matched part file is deleted only when its owner name is
									// not recorded for this folder. If the folder has no recorded
									// names at all (null), every matched part file in it counts as
									// orphaned. Only files whose delete succeeds are counted.
									if (!TextUtils.isEmpty(ownerName) && (folderNames == null || !folderNames.contains(ownerName)) && file.delete()) {
										deletedCount++;
									}
								}
							}
							// The counter advances once per folder, whether or not that folder had
							// files, so it can reach the maximum set in initProgress.
							done.incrementAndGet();
							MainActivity.this.runOnUiThread(() -> updateProgress(done));
						}
					}
				} catch (Throwable e) {
					errorMessage = e.getMessage();
				}
				return null;
			}

			@Override
			public void onPostExecute(Void result) {
				// Calling super first lets the base task finish its own dialog handling before the
				// result message appears.
				super.onPostExecute(result);
				// Either an error or the deleted-file count is reported, never both.
				if (!TextUtils.isEmpty(errorMessage)) {
					DbUtils2.showError(MainActivity.this.getApplicationContext(), errorMessage);
				} else {
					DbUtils2.showMessage(MainActivity.this.getApplicationContext(),
							MainActivity.this.getString(R.string.n_files_deleted, Integer.valueOf(deletedCount)));
				}
			}
		}.execute();
	}

    /**
     * Static forwarders that let helper classes holding an activity reference reach its members
     * and methods.
     */
    /** A download changed: it is kept with the pending ones and the pages are redrawn. */
    public final void onDownloadUpdated(DownloadInfo info) {
        pendingDownloads.put(info.getTag(), info);
        refreshList();
    }

    /** Stores a download's parts and redraws the pages. */
    public final void updateThreads(DownloadInfo info, List list) {
        DownloadTaskManager.getInstance().getStore().saveThreads(info, (List<ThreadInfo>) list);
        onDownloadUpdated(info);
    }

    /** A download left the list: it is dropped from the pending ones and the pages are redrawn. */
    public static void notifyDownloadRemoved(MainActivity activity, DownloadInfo info) {
        activity.pendingDownloads.remove(info.getTag());
        activity.refreshList();
    }

    public static void onDownloadsDeleted(MainActivity activity, Collection<DownloadInfo> infos) {
        for (DownloadInfo info : infos) activity.pendingDownloads.remove(info.getTag());
        activity.refreshList();
    }

    /** The add dialog's stream button plays the link (or its first part); its preview button opens the preview sheet. */
    private void setupPreviewButtons(View linkStream, View preview, DownloadInfo info, ThreadInfo threadInfo) {
        linkStream.setOnClickListener(v -> onStream(info, threadInfo, false, v));
        preview.setOnClickListener(v -> DownloadDialogs.preview(this, false, info.getUrl(), info.getReferrer(), info.getCookie(),
                info.getUserAgent(), null, info.getHeaders(), info.getCategory() == 3, info.getCategory() == 5, null,
                info.isSecureUri(), info.isUseProxy()));
    }

    /** The licence link result is stored where isLicensed() reads it; the menu is rebuilt, since licensed items differ. */
    private void onFolderChecked(boolean linked) {
        DbUtils2.getPrefs(getApplicationContext()).putBoolean("licensed", linked);
        runOnUiThread(this::invalidateOptionsMenu);
    }

    /** The error dialog of a failed start: OK closes the screen. */
    private void onErrorDialogButton(MaterialDialog dialog, Sentiment which) {
        dialog.dismiss();
        finish();
    }

    /** Torrent downloads among the given ones (type 8 is the torrent filter). */
    public static int filterTorrents(Collection<DownloadInfo> infos, int filterType) {
        int count = 0;
        for (DownloadInfo info : infos) if (filterType == 8 && info.isTorrent()) count++;
        return count;
    }

    public static void callOnDownloadUpdated(MainActivity activity, DownloadInfo info) {
        activity.onDownloadUpdated(info);
    }

    public static void callRefreshList(MainActivity activity) {
        activity.refreshList();
    }

    public static ActionBarDrawerToggle getActionBarOf(MainActivity activity) {
        return activity.drawerToggle;
    }

    public static DialogState setStateHolder(MainActivity activity, DialogState holder) {
        activity.dialogState = holder;
        return holder;
    }

    public static void callHandleDownloads(MainActivity activity, Collection collection) {
        activity.handleDownloads(collection);
    }

    public static AtomicBoolean getCancelFlag(MainActivity activity) {
        return activity.cancelFlag;
    }

    public static ExecutorService getSingleExecutor(MainActivity activity) {
        return activity.singleExecutor;
    }

    public static AtomicBoolean getRefreshRunning(MainActivity activity) {
        return activity.refreshRunning;
    }

    public static void callHandleSelection(MainActivity activity, int value) {
        activity.handleSelection(value);
    }

    public static ConcurrentHashMap getPairMap(MainActivity activity) {
        return activity.pairMap;
    }

    public static UpdateReceiver getUpdateReceiver(MainActivity activity) {
        return activity.updateReceiver;
    }

    public static void callUpdateEmptyView(MainActivity activity) {
        activity.updateEmptyView();
    }

    public static boolean isImporting(MainActivity activity) {
        return activity.importing;
    }

    public static boolean setPendingReload(MainActivity activity, boolean value) {
        activity.pendingReload_2 = value;
        return value;
    }

    public static void callSetLoading(MainActivity activity, boolean value) {
        activity.setLoading(value);
    }

    public static boolean setExitPending(MainActivity activity, boolean value) {
        activity.exitPending = value;
        return value;
    }

    public static FloatingActionsMenu getFabMenu(MainActivity activity) {
        return activity.fabMenu;
    }

    public static void callUpdateTabs(MainActivity activity) {
        activity.updateTabs();
    }

    /**
     * This and the other two trimmed-text wrappers all delegate to the same getTrimmedText.
     */
    public static String trimmedText(TextView view) {
        return MyAppCompatActivity.getTrimmedText(view);
    }

    public static String trimmedInput(TextView view) {
        return MyAppCompatActivity.getTrimmedText(view);
    }

    public static TabLayout getTabLayout(MainActivity activity) {
        return activity.tabLayout;
    }

    public static boolean isPendingReload(MainActivity activity) {
        return activity.pendingReload_2;
    }

    public static MaterialProgressBar getProgressBar(MainActivity activity) {
        return activity.progressBar;
    }

    public static void callUpdateMenuItem(MainActivity activity, MenuItem item, boolean value) {
        activity.updateMenuItem(item, value);
    }

    public static MaterialEditText setSecondaryEditText(MainActivity activity, MaterialEditText text) {
        activity.secondaryEditText = text;
        return text;
    }

    public static String trimmedValue(TextView view) {
        return MyAppCompatActivity.getTrimmedText(view);
    }

    public static void callUpdateThreads(MainActivity activity, DownloadInfo info, List list) {
        activity.updateThreads(info, list);
    }

    public static MaterialEditText setInputEditText(MainActivity activity, MaterialEditText text) {
        activity.inputEditText = text;
        return text;
    }

    public static String callExportToXml(MainActivity activity, DocumentBuilder builder, DownloadInfo info, List list,
            boolean first, boolean second) throws IOException, TransformerException {
        return activity.buildDownloadInfoXml(builder, info, list, first, second);
    }

    public static DownloadItem2 callParseXml(MainActivity activity, DocumentBuilder builder, String xml, boolean flag)
            throws IOException, SAXException {
        return activity.parseXml(builder, xml, flag);
    }

    public static void callSetImporting(MainActivity activity, boolean value) {
        activity.setImporting(value);
    }

    public static void callNotifyDataChanged(MainActivity activity) {
        activity.notifyDataChanged();
    }

    public static NavigationAdapter getNavigationAdapter(MainActivity activity) {
        return activity.navigationAdapter;
    }

    public static AtomicBoolean getLoadingFlag(MainActivity activity) {
        return activity.isLoading;
    }

    public static void callBindThreadView(MainActivity activity, View view, View childView, DownloadInfo info,
            ThreadInfo threadInfo) {
        activity.bindActionButtons(view, childView, info, threadInfo);
    }

    /**
     * A requestCode of 151 forces a refresh; any other code loads without forcing. The Boolean is
     * unboxed, so a null flag throws NullPointerException.
     */
    private void startLoadTask(int requestCode, Boolean flag) {
        new ListLoadTask(false, flag.booleanValue()).setForce(requestCode == 151).execute();
    }

    private void onExportTemp(String path, int dialogId, MaterialDialog dialog, DialogAction which) {
        try {
            startActivityForResult(DownloadHelper.createIntent(new StorageFile(path)), dialogId);
        } catch (Exception e) {
            DbUtils2.showToast(getApplicationContext(), e.getMessage());
        }
    }

    public static boolean onSelectionAllowed(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
        return false;
    }

    public static void dismissDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    public static void onOptionsCancel(DialogCallback callback, MaterialDialog dialog, DialogAction which) {
        callback.setResult(false);
    }

    public static void onOptionsDismiss(DialogCallback callback, DialogInterface dialog) {
        callback.setResult(false);
    }

    public static boolean ignoreItemClick(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        return false;
    }

    private void applyLanguage(PreferenceStore2<Object, Object> preferences, MaterialDialog dialog, DialogAction which) {
        int index = dialog.getSelectedIndex();
        List<String> languages = Arrays.asList(getResources().getStringArray(R.array.languages_iso_code));
        String lang;
        // An index outside the array, such as -1 when nothing is selected, falls back to "en".
        if (index >= 0 && index < languages.size()) {
            lang = languages.get(index);
        } else {
            lang = "en";
        }
        // The language is written to both stores before recreate(), so the recreated activity
        // reads the new value.
        DbUtils2.getPrefs(getApplicationContext()).setLanguage(lang);
        preferences.putString("idm_pref_language", lang);
        recreate();
    }

    private void updateSelectAllButton(DialogInterface dialog) {
        // Only MaterialDialog instances get the upper-cased "select all" label.
        if (dialog instanceof MaterialDialog) {
            ((MaterialDialog) dialog).setActionText(getString(R.string.select_all).toUpperCase(), true);
        }
    }

    private void onMegaLinkSelected(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        // Only the first list item opens the link; other positions do nothing.
        if (position == 0) {
            DownloadHelper.openUrl(this, "https://mega.nz/login/aff=AFFILIATE_ID");
        }
    }

    public static void clearDialogInput(MaterialDialog dialog, DialogAction which) {
        // Guards against a dialog without an input view.
        if (dialog.getInputView() != null) {
            dialog.getInputView().setText("");
        }
    }

    public static boolean ignoreSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
        return false;
    }

    private void onChangelog(View v) {
        showLinkPreview("file:///android_asset/changelog.html?app=1", getString(R.string.changelog), true);
    }

    private void onContact(View v) {
        DbUtils2.openLink(this, "https://www.app-site.example/contact", true);
    }

    private void onPrivacyPolicy(View v) {
        showLinkPreview("https://www.app-site.example/idmp/ppa.html?hl=" + DbUtils2.getLocale(getApplicationContext()),
                getString(R.string.privacy_policy), true);
    }

    private void onWebSearch(MenuItem item, View actionView) {
        startActivityForResult(new Intent(getApplicationContext(), DownloadHelper.getSearchActivity(getApplicationContext(), true))
                .setAction(Intent.ACTION_WEB_SEARCH)
                .putExtra("reordered", true)
                .putExtra("extra_called_from_within_app", true)
                .putExtra(SearchManager.QUERY, query)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 120);
        // Collapses the action view 200 ms after the search activity has been started, not in the
        // same frame.
        actionView.postDelayed(item::collapseActionView, 200L);
    }

    public static boolean ignoreChoices(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
        return false;
    }

    public static ExecutorService getFileExecutor(MainActivity activity) {
        return activity.fileExecutor;
    }

    private void onFolderPicker(View v) {
        fabMenu.ۦۖۘ();
        try {
            // A failure to start the picker is ignored with no feedback, while the menu call above
            // has already run.
            startActivityForResult(new Intent(this, FolderPicker.class)
                    .putExtra("type", 114)
                    .putExtra("path", DbUtils2.getDefaultPath()), 114);
        } catch (Exception ignored) {
        }
    }

    private void openDownloadOptions(DownloadInfo info) {
        // Passes a fresh AtomicBoolean set to true and no extra arguments.
        startDownload(info, new AtomicBoolean(true), false, null, null);
    }

    private void exportIds(MaterialDialog dialog, DialogAction which) {
        Integer[] ids = dialog.getSelectedIndices();
        // "All" (the last item) is read by the result as errored, completed and all ticked together;
        // the first index keeps File name when it is ticked.
        ids = Arrays.asList(ids).contains(4) ? new Integer[]{ids[0], 2, 3, 4} : ids;
        // With no selection, no picker is opened.
        if (ids != null && ids.length > 0) {
            startActivityForResult(new Intent(this, FolderPicker.class)
                    .putExtra("type", 140)
                    .putExtra("extra_return_object", ids), 144);
        }
    }

    private boolean onWebSearchLong(View v) {
        startActivityForResult(new Intent(getApplicationContext(), DownloadHelper.getBrowserActivity(getApplicationContext(), false))
                .putExtra("reordered", true)
                .putExtra("extra_called_from_within_app", true)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 120);
        return true;
    }

    public static void callShowMessage(MainActivity activity, int code, String message) {
        activity.showMessage(code, message);
    }

    // Shows the encoded notice dialog, or the rating prompt when showRating is set.
    private void showRatingOrNotice(boolean showRating) {
        if (!showRating) {
            MainActivity activity = this;
            Activity current;
            // Anchors on DbUtils2.currentActivity when it is set, and on this activity otherwise.
            new MaterialDialog.MaterialDialogBuilder((current = DbUtils2.currentActivity) == null ? this : current)
                    .setCancelable(false)
                    .setAutoDismiss(false)
                    .setContent(DbUtils2.fromBase64(DbUtils2.decode(new String(Base64.parse(new String(
                            MyAppCompatActivity.getEncodedPayloadA()))))))
                    .setPositiveText(DbUtils2.fromBase64(DbUtils2.decode(new String(Base64.parse(new String(
                            MyAppCompatActivity.getEncodedPayloadC()))))))
                    .setNeutralText(DbUtils2.fromBase64(DbUtils2.decode(new String(Base64.parse(new String(
                            MyAppCompatActivity.getEncodedPayloadD()))))))
                    .onNeutral((d, w) -> activity.onShareApp(d, w))
                    .onPositive((d, w) -> dismissNotice(d, w))
                    .setCallback(new NoticeCallback(this)).show();
        } else {
            try {
                RatingDialog ratingDialog = new RatingDialog(this);
                ratingDialog.setThresholds(10, 4, 20, 7);
                ratingDialog.setMessage(getString(R.string.rating_desc));
                ratingDialog.setTitle(getString(R.string.rate, getString(R.string.my_app_name)));
                ratingDialog.setPositiveText(getString(R.string.sure));
                ratingDialog.setLaterText(getString(R.string.later));
                ratingDialog.setNeverText(getString(R.string.never));
                ratingDialog.show();
            } catch (Exception ignored) {
            }
        }
    }

    public static void dismissRating(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    private void onShareApp(MaterialDialog dialog, DialogAction which) {
        DbUtils2.shareText(getApplicationContext(), DbUtils2.fromBase64(DbUtils2.decode(new String(Base64.parse(new String(
                MyAppCompatActivity.getEncodedPayloadB()))))), true, false);
        dialog.dismiss();
    }

    public static void dismissNotice(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    private void guardedClick(View.OnClickListener listener, View v) {
        // The listener runs only when the action bar check returns true; otherwise the login
        // prompt is shown instead.
        if (drawerToggle.isDrawerIndicatorEnabled()) {
            listener.onClick(v);
        } else {
            showLoginPrompt();
        }
    }

    private void onNewDownload(View v) {
        startActivityForResult(new Intent(getApplicationContext(), DownloadHelper.getSearchActivity(getApplicationContext(), true))
                .putExtra("reordered", true)
                .putExtra("extra_called_from_within_app", true)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 120);
    }

    private void onFolderSelect(View v) {
        startActivityForResult(new Intent(this, FolderPicker.class)
                .putExtra("type", 114), 145);
    }

    public static void closeDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    private void onPrefCheckedConfirm(BrowserSettings settings, CheckBox checkBox, MaterialDialog dialog, DialogAction which) {
        settings.setAutoUpdate(checkBox.isChecked(), true);
        // The view is refreshed only after the setting has been saved.
        refreshView();
    }

    private boolean onActivityResultPicker(EditText inputView, int requestCode, int resultCode, Intent data) {
        // Only request 145 is handled here. It still returns true on cancel or an empty path,
        // which marks the result as consumed.
        if (requestCode == 145) {
            if (resultCode == Activity.RESULT_OK) {
                String path = data.getStringExtra("result");
                if (!TextUtils.isEmpty(path)) {
                    // Runs only for RESULT_OK with a non-empty "result" path.
                    new DecodeTextTask(this, this, path, inputView).execute();
                }
            }
            return true;
        }
        return false;
    }

    public static void loadUrlOnShow(WebView webView, String url, DialogInterface dialog) {
        ((MaterialDialog) dialog).getActionButton(DialogAction.NEUTRAL).setEnabled(false);
        webView.loadUrl(url);
    }

    private void addEnteredLinks(EditText inputView, MaterialDialog dialog, DialogAction which) {
        Collection<String> links = DbUtils2.extractLinks(inputView.getText().toString().trim(), true, true, false);
        if (links.size() > 0) {
            ArrayList<StringPair> pairs = new ArrayList<>(links.size());
            for (String link : links) {
                pairs.add(new StringPair(link));
            }
            // The pairs already hold their own StringPair objects, so clearing the extracted
            // collection does not affect what is sent.
            links.clear();
            startActivityForResult(new Intent(getApplicationContext(), DownloadHelper.getSearchActivity(getApplicationContext(), false))
                            .putExtra("reordered", true)
                            .putExtra("extra_called_from_within_app", true)
                            .putExtra("extra_url_title_list", pairs)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    120);
            dialog.dismiss();
        } else {
            // Only this branch leaves the dialog open, so the user can correct the text.
            inputView.setError(getString(R.string.no_link_found));
        }
    }

    private void openGrabber(EditText inputView, MaterialDialog dialog, DialogAction which) {
        Collection<String> links = DbUtils2.extractLinks(inputView.getText().toString().trim(), true, true, false);
        if (links.size() > 0) {
            List<StringPair> pairs = new ArrayList<>(links.size());
            // Drops exact duplicates and keeps first-seen order, so links "a, b, a" become two
            // pairs, a then b.
            Set<String> seen = new HashSet<>(links.size());
            for (String link : links) {
                if (!seen.contains(link)) {
                    seen.add(link);
                    pairs.add(new StringPair(link));
                }
            }
            // The pairs are stored in DataHolder under a fresh random UUID, and the intent carries
            // only the value returned by save, not the list itself.
            startActivityForResult(new Intent(this, GrabberActivity.class)
                    .putExtra("extra_download_info_uuid", DataHolder.getInstance()
                            .save(UUID.randomUUID().toString(), pairs))
                    .putExtra("proxy", DbUtils2.getPrefs(getApplicationContext()).getProxy()), 135);
        } else {
            inputView.setError(getString(R.string.no_link_found));
        }
        // Dismisses even when no link was found, so the error set on the input is shown only while
        // the dialog is closing. addEnteredLinks instead keeps its dialog open on that path.
        dialog.dismiss();
    }

    public static void onToggleMode(BrowserSettings settings, CheckBox checkBox, MaterialDialog dialog, DialogAction which) {
        // Stores the inverse of the checkbox, so a checked box sets the flag to false.
        settings.setEnabled(!checkBox.isChecked(), true);
    }

    private void onToggleAndRefresh(BrowserSettings settings, CheckBox checkBox, MaterialDialog dialog, DialogAction which) {
        // DownloadHelper.refresh runs after the flag is stored, so it sees the new value.
        settings.setEnabled(!checkBox.isChecked(), true);
        DownloadHelper.refresh(this);
    }

    private void onHelpFaq(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/idmp/faq?id=2")));
        } catch (Throwable e) {
            DbUtils2.showToast(getApplicationContext(), e.getMessage());
        }
    }

    public static void onAutoUpdateChecked(BrowserSettings settings, CheckBox checkBox, MaterialDialog dialog, DialogAction which) {
        settings.setAutoUpdate(checkBox.isChecked(), true);
    }

    private void onClearDataConfirm(MaterialDialog dialog, DialogAction which) {
        // Passes -1 and true to ClearDataTask; the confirm dialog notes that the app will close
        // and reopen.
        new ClearDataTask(this, this, true, -1).execute();
    }

    private void confirmClearData(MaterialDialog dialog, DialogAction which) {
        MainActivity activity = this;
        new MaterialDialog.MaterialDialogBuilder(this)
                .setAutoDismiss(false)
                .setTitle(getString(R.string.confirm))
                .setContent(TextUtils.concat(Html.fromHtml(getString(R.string.q_clear_data, getString(R.string.my_app_name))),
                        "\n\n", getString(R.string.note_app_will_close_reopen)))
                .setNegativeText(R.string.action_cancel)
                .setPositiveText(getString(R.string.yes))
                .onPositive((d, w) -> activity.onClearDataConfirm(d, w)).show();
    }

    private void copyText(TextView textView, MaterialDialog dialog, View v) {
        // The copied text is prefixed with the app name and a blank line.
        if (DbUtils2.copyToClipboard(this, TextUtils.concat(getString(R.string.my_app_name), "\n\n", textView.getText()))) {
            DbUtils2.showInfoToast(getActivity(), getString(R.string.message_text_copied));
        } else {
            DbUtils2.showToast(getActivity(), getString(R.string.unable_to_copy_text));
        }
    }

    private void onRefreshTick(MaterialDialog dialog, DialogAction which) {
        DbUtils2.clearCache(getApplicationContext());
    }

    private void onClearCache(View v) {
        DbUtils2.clearCache(getApplicationContext());
    }

    private void onClearHistory(View v) {
        DbUtils2.clearHistory(getApplicationContext());
    }

    private void onRefreshConfirm(MaterialDialog dialog, DialogAction which) {
        reloadDownloads();
    }

    private void onImportFolder(MaterialDialog dialog, DialogAction which) {
        startActivityForResult(new Intent(this, FolderPicker.class)
                .putExtra("type", 114)
                .putExtra("extra_file_extensions", new String[]{"idmbak", "1dmbak"}), 129);
    }

    // Streams from the thread's location only for single-part downloads that have thread info.
    private void onStream(DownloadInfo info, ThreadInfo threadInfo, boolean flag, View v) {
        // && binds tighter than ||: the info's own value is used when threadInfo is null, or when
        // the first check is not 1 and the second returns false. Otherwise the thread's value is
        // used.
        DbUtils2.streamMedia(this, info.getLinkType() != 1 && !info.isSplitType() || threadInfo == null ? info.getUrl() : threadInfo.getUri(),
                info.getType(), info.getContentType(), info.getReferer(), info.getCookies(), info.getUserAgent(), info.getAdditionalHeaders(),
                getString(R.string.stream_using), getString(R.string.err_stream_app_not_found), flag);
    }

    private void onOpenDownloadDialog(DownloadInfo info, boolean flag, View v) {
        DownloadDialogs.showDownloadDialog(this, false, info.getUrl(), info.getReferer(), info.getCookies(), info.getUserAgent(),
                null, info.getAdditionalHeaders(), flag, false, null, info.isSecureUri(), info.isProxy());
    }

    private void onSettings(View v) {
        startActivityForResult(new Intent(getApplicationContext(), IDMSettingsActivity.class), 122);
        MainActivity activity = this;
        // onSettingsClosed runs 100 ms after the settings activity is launched, on the drawer's
        // message queue.
        drawerLayout.postDelayed(() -> activity.onSettingsClosed(), 100L);
    }



    private void openFolderPicker(MaterialEditText targetInput,DownloadInfo info,View anchor){
        // The typed path is used only when it is non-empty and exists on storage; otherwise the
        // path from info is used.
        Intent intent = !DbUtils2.isEmptyText(targetInput.getText()) && new StorageFile(targetInput.getText().toString()).exists()
                ? new Intent(this,FolderPicker.class).putExtra("type",140).putExtra("path",targetInput.getText().toString())
                : new Intent(this,FolderPicker.class).putExtra("type",140).putExtra("path", info.getFolder());
        startActivityForResult(intent,123);
    }

    private void onFolderSelected(DownloadInfo info,AdapterView<?> adapter, View view, int position, long id){
        info.setUserAgent(DbUtils2.getSettings(getApplicationContext()).getOptionAt(getApplicationContext(),position));
    }

    private void startDownloadFromInfo(DownloadInfo info,View anchor){
        DownloadDialogs.showDownloadDialog(MainActivity.this,
                false,
                info.getUrl(),
                info.getReferer(),
                info.getCookies(),
                info.getUserAgent(),
                null, info.getAdditionalHeaders(),
                false, true,
                null,info.isSecureUri(),
                info.isProxy()
        );
    }

    private void showSuggestionPopup(MaterialEditText targetInput,View anchor){
      // The popup appears only when the history has at least one entry. Any Throwable is caught,
      // so a failure simply shows no popup.
      try{
        List<String> folders = DownloadTaskManager.getInstance().getDatabase().getFolderHistory();
        if (folders != null && folders.size() > 0) {
            IconPopupMenu popupMenu = new IconPopupMenu(this, anchor, folders, ContextCompat.getDrawable(this, isDarkTheme() ? R.drawable.ic_action_close_dark : R.drawable.ic_action_close_light), new ItemListener(MainActivity.this, targetInput));
            popupMenu.show();
        }
      } catch (Throwable e){

      }
    }

    private void applyTransition(Transition transition, View anchor){
        beginLayoutTransition(true,false,transition);
    }



    private void closeDrawer(){
        drawerLayout.closeDrawer(GravityCompat.START);
    }


    private void refreshDownloads() {
        try {
            // The sort order is saved before the downloads are written, so if saving it throws,
            // the downloads are not written either.
            DownloadHelper.saveSortOrder(getApplicationContext(), sortOrder);
            DownloadTaskManager.getInstance().getDatabase().updateDownloads(pendingDownloads.values());
        } catch (Exception e){
            
        }
    }

    /**
     * Only one branch applies, in this order: regular folder, external storage, unified storage,
     * then the no-selection cases. Settings and preferences are always written in pairs so both
     * hold the same strict flag and folder.
     */
    private void handleFolderChoice(RadioButton regularFolderOption, RadioButton externalStorageOption, boolean darkTheme, boolean showPicker, RadioButton unifiedStorageOption, AtomicBoolean externalStoragePendingFlag, boolean darkTheme2, boolean showPicker2, MaterialDialog dialog, Sentiment sentiment){
        if (!regularFolderOption.isChecked()) {
            if (externalStorageOption.isChecked()) {
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolderStrict(false);
                DbUtils2.getPreferences(getApplicationContext()).putBoolean("download_folder_strict", false);

                View tutorialView = this.getLayoutInflater().inflate(R.layout.sdcard_tutorial, null);
                ((MyTextView) tutorialView.findViewById(R.id.tut_1)).setText(getString(R.string.sdcard_tutorial_1, getString(R.string.my_app_name)));
                ((MyTextView) tutorialView.findViewById(R.id.tut_5)).setText(getString(R.string.sdcard_tutorial_5, getString(R.string.my_app_name)));

                // The tutorial dialog takes over and the method returns early. The original dialog
                // is handed to DismissHandler rather than dismissed here.
                new MaterialDialog.MaterialDialogBuilder(this).darkTheme(darkTheme).title(getString(R.string.write_access_required)).customView(tutorialView, false).positiveText(getString(R.string.action_ok)).negativeText(getString(R.string.action_cancel)).onPositive(this::openPermissionSettings).dismissListener(new DismissHandler(this, dialog)).show();
                return;
            }

            if (unifiedStorageOption.isChecked()) {
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolderStrict(false);
                DbUtils2.getPreferences(getApplicationContext()).putBoolean("download_folder_strict", false);
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolder(DbUtils2.getSettings(getApplicationContext()).getPrimaryFolder(false));
                DbUtils2.getPreferences(getApplicationContext()).putString("download_folder_new", DbUtils2.getSettings(getApplicationContext()).getPrimaryFolder(false));
                // When storage is restricted and the primary folder does not exist yet, the
                // pending flag is set before access is requested. The choice is saved and the
                // dialog dismissed either way.
                if (DbUtils2.isStorageRestricted() && !new StorageFile(DbUtils2.getSettings(getApplicationContext()).getDownloadFolder()).exists()) {
                    externalStoragePendingFlag.set(true);
                    requestStorageAccess(darkTheme2);
                }
            } else if (showPicker2 || showPicker) {
                new MaterialDialog.MaterialDialogBuilder(this).title(getString(R.string.title_error) + "!").content(getString(R.string.err_select_download_location)).positiveText(getString(R.string.action_ok)).show();
                return;
            } else {
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolderStrict(false);
                DbUtils2.getPreferences(getApplicationContext()).putBoolean("download_folder_strict", false);
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolder(DbUtils2.getDefaultDownloadFolder());
                DbUtils2.getPreferences(getApplicationContext()).putString("download_folder_new", DbUtils2.getDefaultDownloadFolder());
            }
        } else {
            // The picker result comes back through onActivityResult with request code 116.
            startActivityForResult(new Intent(this, FolderPicker.class).putExtra("path", DbUtils2.getSettings(getApplicationContext()).getFolderPickerPath()).putExtra("type", 116), 116);
        }
        dialog.dismiss();
    }

    /**
     * Runs only when darkTheme is false and no download folder is set. It falls back from primary
     * to secondary to the default folder, taking the first that is non-empty. The dialog is
     * dismissed in every case.
     */
    private void applyDownloadFolderChoice(boolean darkTheme,MaterialDialog dialog, Sentiment sentiment){
        if (!darkTheme && DbUtils2.isEmpty(DbUtils2.getSettings(getApplicationContext()).getDownloadFolder())) {
            DbUtils2.getSettings(getApplicationContext()).setDownloadFolderStrict(false);
            DbUtils2.getPreferences(getApplicationContext()).putBoolean("download_folder_strict", false);
            if (!DbUtils2.isEmpty(DbUtils2.getSettings(getApplicationContext()).getPrimaryFolder(false))) {
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolder(DbUtils2.getSettings(getApplicationContext()).getPrimaryFolder(false));
                DbUtils2.getPreferences(getApplicationContext()).putString("download_folder_new", DbUtils2.getSettings(getApplicationContext()).getPrimaryFolder(false));
            } else if (!DbUtils2.isEmpty(DbUtils2.getSettings(getApplicationContext()).getSecondaryFolder(false))) {
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolder(DbUtils2.getSettings(getApplicationContext()).getSecondaryFolder(false));
                DbUtils2.getPreferences(getApplicationContext()).putString("download_folder_new", DbUtils2.getSettings(getApplicationContext()).getSecondaryFolder(false));
            } else {
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolder(DbUtils2.getDefaultDownloadFolder());
                DbUtils2.getPreferences(getApplicationContext()).putString("download_folder_new", DbUtils2.getDefaultDownloadFolder());
            }
        }
        dialog.dismiss();
    }

    public static void onDownloadComplete(String title,String fileName,String source,String link,long contentLength){

    }

    private void closeDrawerMenu(){
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public static void goBackInWebView(WebView webView, MaterialDialog dialog, Sentiment sentiment){
        // Does nothing when the WebView has no back history.
        if(webView.canGoBack())
            webView.goBack();
    }

    public static void syncCheckBox(boolean isChecked,CheckBox checkBox,CompoundButton buttonView,boolean newValue){
        // This can only turn the checkbox on, never off: it fires only when isChecked is false and
        // newValue is true.
        if(!isChecked && newValue)
            checkBox.setChecked(true);
    }

    private void openPermissionSettings(MaterialDialog dialog, Sentiment sentiment){
        try {
            // If the intent cannot be started, the exception message is shown as a toast instead.
            startActivityForResult(DownloadHelper.getStorageAccessIntent(null), 126);
        } catch (Exception e) {
            DbUtils2.showToast(getApplicationContext(), e.getMessage());
        }
    }

    private void reloadDownloads(){
        new ReloadTask(false).execute();
    }

    public static boolean onChoiceSelected(MaterialDialog dialog, Integer[] index, CharSequence[] text){
        return false;
    }

    private void onDialogDismissed(DialogInterface dialog){
        // Drops the reference so the field no longer points at the dismissed dialog's input.
        folderInput = null;
    }

    private void onDialogShown(DialogInterface dialog){
        // The neutral button label is set only when the dialog is a MaterialDialog.
        if (dialog instanceof MaterialDialog) {
            ((MaterialDialog) dialog).setNeutralText(getString(R.string.select_all).toUpperCase(), true);
        }
    }

    private void chooseFolderForDownload(DownloadInfo info,View anchor){
        startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", 119).putExtra("extra_data", info.getFileName()), 124);
    }

    public static void dismissSilently(MaterialDialog dialog, Sentiment sentiment){
        dialog.dismiss();
    }

    private void pickFoldersFromOptions(Map verificationIndex,MaterialDialog dialog, Sentiment sentiment){
        // An empty or null selection shows an error and leaves the dialog open. Otherwise each
        // selected index is mapped through verificationIndex, and an index with no entry yields a
        // null element in paths.
        Integer[] selectedIndices = dialog.getSelectedIndices();
        if (selectedIndices != null && selectedIndices.length != 0) {
            dialog.dismiss();
            Integer[] paths = new Integer[selectedIndices.length];
            for (int i = 0; i < selectedIndices.length; i++) {
                paths[i] = (Integer) verificationIndex.get(selectedIndices[i]);
            }
            Intent intent = new Intent(this, FolderPicker.class).putExtra("type", 140).putExtra("extra_return_object", paths);
            startActivityForResult(intent, 128);
        } else {
            new MaterialDialog.MaterialDialogBuilder(this).title(getString(R.string.title_error)).content(getString(R.string.no_option_selected)).positiveText(getString(R.string.close)).show();
        }
    }

    /**
     * Clears the pending flag first, then cancels each task that is still set and nulls its
     * reference, so a second call cancels nothing twice. The partial file is deleted only when all
     * four checks pass, and any exception there is swallowed so the dialog is still dismissed.
     */
    public static void cancelDownloadTasks(AtomicBoolean pendingFlag, AtomicReference<BackgroundTask2> task1, AtomicReference<TorrentResolveTask> task2, AtomicReference<FetchTask> task3, DownloadInfo info, MaterialDialog dialog, Sentiment sentiment){
        pendingFlag.set(false);
        if (task1.get() != null) {
            task1.get().cancel();
            task1.set(null);
        }
        if (task2.get() != null) {
            task2.get().cancel();
            task2.set(null);
        }
        if (task3.get() != null) {
            task3.get().cancel();
            task3.set(null);
        }
        try {
            // Remove the partial file unless another download still uses it
            if (info.isTorrent() && DbUtils2.shouldDeleteOnCancel() && !DbUtils2.isEmpty(info.getTorrent().ۦۗۘ()) && !DownloadTaskManager.getInstance().getDatabase().isFileInUse(info.getHash(), info.getTag())) {
                new StorageFile(info.getTorrent().ۦۗۘ()).delete();
            }
        } catch (Exception ignored) {
        }
        dialog.dismiss();
    }

    public MainActivity() {
        this.started = new AtomicBoolean(false);
        this.isRefreshing_4 = false;
        this.isLoading_4 = false;
        this.singleExecutor_4 = Executors.newSingleThreadExecutor();
        this.busy_4 = new AtomicBoolean(false);
        this.dialogShown_4 = false;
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
        // A download that came without a name is named from the URL unless both isTorrent() and torrent
        // support hold; a name it came with stays. That is the same condition that later switches
        // the dialog to the upload-limit and sequential layout.
        if (!downloadInfo.isTorrent() || !DbUtils2.isTorrentSupported()) {
            downloadInfo.setFileName(DbUtils2.firstNonEmpty(downloadInfo.getFileName(), DbUtils2.getFileNameFromUrl(downloadInfo.getUrl())));
        }
        // These are kept as StringBuilders rather than Strings so the toggle and category
        // listeners, which hold these same objects, can rewrite the path and folder after this
        // method returns.
        final StringBuilder downloadPath = new StringBuilder(DbUtils2.getSettings(this.getApplicationContext()).getDownloadPath());
        // A null list becomes an empty one, so the size() checks and get(0) below, and every
        // listener given this list, never see null.
        threadInfos = (List<ThreadInfo>) ((threadInfos != null) ? threadInfos : new ArrayList());
        final String folderName = DbUtils2.getFolderName(this.getApplicationContext(), downloadInfo.getFolder());
        final StringBuilder folderNameBuilder = new StringBuilder((folderName == null) ? "" : folderName);
        // Each dialog gets its own pool. It is handed to the dismiss listener along with the three
        // task references.
        final ExecutorService executor = Executors.newCachedThreadPool();
        // Both flags are cleared first, so that the readOnly branch below is the only place that
        // can set setFetched to true.
        downloadInfo.setFetched(false);
        downloadInfo.setSecureUri(false);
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
        this.locationEdit = locationEdit;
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
        // isSecureUri() picks which of the two progress wheels is used. The same flag also decides below
        // whether the link row is hidden.
        final MaterialProgressBar progressWheel = (MaterialProgressBar) inflate.findViewById(downloadInfo.isSecureUri() ? R.id.progressWheel2 : R.id.progressWheel);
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
            disableFileMove.setChecked(!DbUtils2.getSettings(getApplicationContext()).shouldMoveFiles(downloadInfo.isTorrent()));
        }
        ((TextView) inflate.findViewById(R.id.userAgentHead)).setText(this.getString(R.string.title_user_agent) + ":");
        // The tag starts as an empty string. It is reset the same way when a fetch starts.
        errorView.setTag("");
        if (!DbUtils2.isBlankString(errorMessage)) {
            errorView.setText(errorMessage);
            errorView.setVisibility(View.VISIBLE);
        }
        if (downloadInfo.isM3u8KeyReq()) {
            decryptionKeyLayout.setVisibility(View.VISIBLE);
        }
        if (downloadInfo.hasNoAudio()) {
            ((TextView) inflate.findViewById(R.id.save_as_label)).setText(DbUtils2.formatSaveAs(this.getString(R.string.save_as), " " + this.getString(R.string.video_with_no_audio), DbUtils2.getSaveSuffix(this.getApplicationContext())));
        }
        // This must run after the flag reset above, or the reset would undo it.
        if (readOnly) {
            downloadInfo.setFetched(true);
            downloadInfo.setSecureUri(false);
            locationField.setEnabled(false);
        }
        if (downloadInfo.isSecureUri()) {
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
        locationEdit.setTextProgrammatically(downloadInfo.getFolder());
        // When the hidden setting is on, the checkbox is removed and downloadInfo is forced to
        // false, so the user cannot change it.
        if (DbUtils2.getSettings(this.getApplicationContext()).isHiddenEnabled()) {
            downloadInfo.setHidden(false);
            cbHidden.setChecked(false);
            cbHidden.setVisibility(View.GONE);
        } else {
            cbHidden.setChecked(downloadInfo.isHidden());
            cbHidden.setOnCheckedChangeListener(new MainModeToggleListener(this, downloadInfo, folderNameBuilder, downloadPath, category, locationEdit, browseButton, recentButton));
        }
        // The SD-card box only appears when SD cards are enabled and either SD is the default or
        // this folder is already on SD. Its ticked state follows isSdcardFor alone.
        if (DbUtils2.getSettings(this.getApplicationContext()).isSdcardEnabled() && (DbUtils2.getSettings(this.getApplicationContext()).isSdcardDefault() || DbUtils2.getSettings(this.getApplicationContext()).isSdcardFor(downloadInfo.getFolder()))) {
            cbSdcard.setVisibility(View.VISIBLE);
            cbSdcard.setChecked(DbUtils2.getSettings(this.getApplicationContext()).isSdcardFor(downloadInfo.getFolder()));
            cbSdcard.setOnCheckedChangeListener(new SourceToggleListener(this, category, downloadInfo, downloadPath, folderNameBuilder, locationEdit));
        }
        fileNameView.setFileName(downloadInfo.getFileName());
        recentButton.setOnClickListener(v -> onRecentClick(locationEdit, v));
        browseButton.setOnClickListener(v -> openFolderPicker(locationEdit, downloadInfo, v));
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
        // Only a blank getUserAgent() lets the user pick an agent. A non-blank value also hides the agent
        // row in the non-torrent layout further down.
        if (DbUtils2.isBlankString(downloadInfo.getUserAgent())) {
            userAgentSpinner.setOnItemClickListener((parent2, view, position, id) -> onFolderSelected(downloadInfo, parent2, view, position, id));
            final int agentIndex = DbUtils2.getSettings(this.getApplicationContext()).getAgentIndex();
            // A saved index past the end falls back to position 0 with an empty agent. For
            // example, index 3 after the custom agent has been cleared leaves only 3 entries, so
            // position 0 is used.
            if (agentIndex < agentAdapter.getCount()) {
                userAgentSpinner.setText((CharSequence) agentAdapter.getItem(agentIndex));
                downloadInfo.setUserAgent(DbUtils2.getSettings(this.getApplicationContext()).getAgentName(getApplicationContext(), agentIndex));
            } else {
                userAgentSpinner.setText((CharSequence) agentAdapter.getItem(0));
                downloadInfo.setUserAgent("");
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
        category.setTag(downloadInfo.getType());
        String text;
        // This switch must give the same id-to-name pairMap as the arrays above.
        switch (downloadInfo.getType()) {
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
        fileNameView.setListener(fileName -> updateCategory(downloadInfo, category, folderNameBuilder, downloadPath, locationEdit, fileName));
        final AtomicBoolean advanceShown = new AtomicBoolean(false);
        cbAdvanceOption.setOnCheckedChangeListener(new AdvanceToggleListener(this, advanceSection, advanceShown));
        // The part count is wrapped in bold HTML inside the localized string.
        threadText.setText(Html.fromHtml(this.getString(R.string.no_of_parts, new Object[]{"<b>" + downloadInfo.getThreadNum() + "</b>"})));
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
        cbWifi.setChecked(downloadInfo.isWifiOnly());
        cbRetry.setChecked(downloadInfo.isRetry());
        cbAdvanceDownload.setChecked(downloadInfo.isAdvanceDownloadMethod());
        cbProxy.setChecked(downloadInfo.isProxy());
        // Credentials already stored on downloadInfo win. The saved account for the URL is used
        // only when both user and password on downloadInfo are empty.
        if (TextUtils.isEmpty(downloadInfo.getUserName()) && TextUtils.isEmpty(downloadInfo.getPassword())) {
            final ServerAccount account = DbUtils2.getAccount(downloadInfo.getUrl());
            if (account != null) {
                user.setTextProgrammatically(account.getUser());
                pass.setTextProgrammatically(account.getPass());
                use4Subdomain.setChecked(account.isSavePassword());
            }
        } else {
            user.setTextProgrammatically(downloadInfo.getUserName());
            pass.setTextProgrammatically(downloadInfo.getPassword());
            use4Subdomain.setChecked(DbUtils2.isUse4Subdomain(downloadInfo.getUrl()));
        }
        // The part count must lie between 1 and max + 1, because progress holds count - 1. For
        // example, with a max of 15 the bar covers 1 to 16 parts. Anything outside that range is
        // replaced by the bar's current progress + 1.
        if (downloadInfo.getThreadNum() > threadSeekBar.getMax() + 1 || downloadInfo.getThreadNum() < 1) {
            downloadInfo.setThreadNum(threadSeekBar.getProgress() + 1, true);
        }
        speedSeekBar.setProgress(DbUtils2.progressFromSpeed(downloadInfo.getSpeedLimit(), false));
        // This must come after the clamp above, so progress is never negative or past max.
        threadSeekBar.setProgress(downloadInfo.getThreadNum() - 1);
        final String url = downloadInfo.getUrl();
        locationField.setText(url);
        referrer.setText(downloadInfo.getReferer());
        inflate.findViewById(R.id.linkCopy).setOnClickListener(v -> onCopyLink(locationField, v));
        inflate.findViewById(R.id.linkShare).setOnClickListener(v -> onShareLink(locationField, v));
        final View linkStream = inflate.findViewById(R.id.linkStream);
        final View previewAudioVideo = inflate.findViewById(R.id.preview_audio_video);
        // The first part, or null when there are no parts, is what the preview buttons get.
        this.setupPreviewButtons(linkStream, previewAudioVideo, downloadInfo, (threadInfos.size() > 0) ? threadInfos.get(0) : null);
        // Visibility 0 is View.VISIBLE and 8 is View.GONE. The two branches set the same views to
        // opposite states, so a view added to one branch belongs in the other as well.
        if (downloadInfo.isTorrent() && DbUtils2.isTorrentSupported()) {
            upSpeedSeekBar.setProgress(DbUtils2.progressFromSpeed(downloadInfo.getTorrentUpLimit(), true));
            upLimitLayout.setVisibility(0);
            cbSequential.setVisibility(0);
            cbSequential.setChecked(downloadInfo.getTorrent().isSequential());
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
            if (DbUtils2.isBlankString(downloadInfo.getUserAgent())) {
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
        final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this).autoDismiss(false).title(R.string.add).content(getString(R.string.connect)).neutralText(this.getString(R.string.action_cancel)).cancelable(false).customView(inflate, false).onDismiss(new CancelTasksOnDismissListener(this, resolveTaskRef, torrentTaskRef, fetchTaskRef, executor, dialogActive));
        final MaterialDialog showDialog = dialogBuilder.build();
        showDialog.setOnShowListener(new DialogShowListener(this, selectTorrentFiles, downloadInfo, sizeText, editTrackers, openBrowser, locationField, inflate, showDialog));
        showDialog.show();
        errorView.setOnClickListener(v -> onShowErrorDetails(errorView, downloadInfo, locationEdit, category, locationField, fileNameView, cbWifi, cbRetry, cbAdvanceDownload, disableFileMove, cbProxy, threadSeekBar, speedSeekBar, user, pass, showDialog, v));
        final MetadataUpdateCallback cb = new MetadataUpdateCallback(this, downloadInfo, showDialog, retry, locationField, referrer, threadInfos, selectTorrentFiles, editTrackers, sizeText, progressWheel, errorView, fileNameView, linkStream, previewAudioVideo);
        showDialog.getCallbacks().setOnChoice((dialog, action) -> cancelDownloadTasks(dialogActive, resolveTaskRef, torrentTaskRef, fetchTaskRef, downloadInfo, dialog, action));
        final DownloadConnectionListener connectionListener = new DownloadConnectionListener(this, downloadInfo, showDialog, dialogActive, secondaryName, cbProxy, cbWifi, cbRetry, cbHidden, cbAdvanceDownload, threadSeekBar, referrer, locationField, decryptionKeyLayout, selectTorrentFiles, editTrackers, downloadPath, locationEdit, upSpeedSeekBar, upLimitLayout, cbSequential, fileNameView, categoryHead, category, threadLayout, userAgentLayout, torrentTaskRef, cb, executor, retry, linkText, progressWheel, errorView, threadInfos, sizeText, linkStream, previewAudioVideo);
        final MagnetLinkWatcher textWatcher = new MagnetLinkWatcher(this, locationField, downloadInfo, ready, retry, threadInfos, decryptionKeyLayout, linkText, selectTorrentFiles, editTrackers, showDialog, sizeText, fileNameView, user, pass, use4Subdomain);
        locationField.addTextChangedListener(textWatcher);
        referrer.addTextChangedListener(new FileNameWatcher(this, referrer, downloadInfo));
        user.addTextChangedListener(new EmptyFieldCheckWatcher(this, user, password));
        pass.addTextChangedListener(new EmptyFieldCheckWatcherAlt(this, pass, password));
        dialogBuilder.onNegative(new DownloadConfirmListener(this, locationField, locationEdit, downloadInfo, fileNameView, errorView, category, cbWifi, cbRetry, cbAdvanceDownload, disableFileMove, cbProxy, threadSeekBar, speedSeekBar, user, pass, upSpeedSeekBar, cbSequential, decryptionKey, decryptionIv, silent, threadInfos, showDialog, password, advanceShown, use4Subdomain, cbAdvanceOption, retry, downloadPath));
        dialogBuilder.onPositive(new MainDownloadClickListener(this, downloadInfo, fileNameView, locationField, locationEdit, errorView, resolve, cbProxy, ready, referrer, progressWheel, user, pass, showDialog, torrentTaskRef, cb, executor, downloadPath, upSpeedSeekBar, upLimitLayout, cbSequential, cbRetry, cbAdvanceDownload, categoryHead, category, threadLayout, userAgentLayout, resolveTaskRef, fetchTaskRef, connectionListener, secondaryName, cbWifi, disableFileMove, threadSeekBar, speedSeekBar, decryptionKey, decryptionIv, silent, threadInfos, password, advanceShown, use4Subdomain, cbAdvanceOption, retry));
        // On create, the inputs are locked and the wheel is shown while the link is resolved. Any
        // earlier error text and tag are cleared first.
        if (create.get()) {
            locationField.setEnabled(false);
            referrer.setEnabled(false);
            progressWheel.setVisibility(View.VISIBLE);
            errorView.setText("");
            errorView.setTag("");
            errorView.setVisibility(View.GONE);
            showDialog.setPositiveButtonText(this.getString(R.string.start)).setNegativeButtonText(this.getString(R.string.add));
            if (DbUtils2.isTorrentSupported() && downloadInfo.isTorrent()) {
                // Any earlier torrent task is cancelled before the new one replaces it in the
                // reference.
                if (torrentTaskRef.get() != null) {
                    ((TorrentResolveTask) torrentTaskRef.get()).cancel();
                }
                final TorrentResolveTask resolveTask = new TorrentResolveTask(this, downloadInfo.getUrl(), downloadInfo.getReferer(), downloadInfo.getTorrent().getHash(), cb, downloadInfo.isProxy());
                torrentTaskRef.set(resolveTask);
                try {
                    executor.execute(resolveTask);
                } catch (final Throwable t) {
                    if (!showDialog.isCancelled()) {
                        DbUtils2.showToast(this.getApplicationContext(), t.getMessage());
                    }
                }
            } else {
                // Checks run in this order, and the first match wins. Anything else is NONE.
                final LinkSource source = DbUtils2.isReddit(downloadInfo.getUrl()) ? LinkSource.REDDIT : (DbUtils2.isPinterest(downloadInfo.getUrl()) ? LinkSource.PINTEREST : (DbUtils2.isGoogleImage(downloadInfo.getUrl()) ? LinkSource.GOOGLE_APP_IMAGE : (DbUtils2.isTikTok(downloadInfo.getUrl()) ? LinkSource.TIKTOK : LinkSource.NONE)));
                // resolve set to true skips the site-specific step and goes straight to a plain
                // fetch.
                if (!resolve && source != LinkSource.NONE) {
                    new MainMediaResolveTask(this, source, downloadInfo, resolveTaskRef, fetchTaskRef, referrer, connectionListener, executor, showDialog, cbProxy).execute();
                } else {
                    // Any earlier fetch is cancelled before the new one is stored and submitted.
                    if (fetchTaskRef.get() != null) {
                        ((FetchTask) fetchTaskRef.get()).cancel();
                    }
                    final FetchTask fetchTask = new FetchTask(this, null, downloadInfo.getUrl(), downloadInfo.getFolder(), downloadInfo.getFinished(), downloadInfo.getUserName(), downloadInfo.getPassword(), connectionListener, downloadInfo.getUserAgent(), downloadInfo.getCookies(), true, downloadInfo.isProxy(), downloadInfo.getReferer(), downloadInfo.getRefererOrig(), downloadInfo.isWifiOnly(), DbUtils2.buildHeaders(downloadInfo.getReferer(), secondaryName), downloadInfo.getUseReferer(), downloadInfo.getAdditionalHeaders());
                    fetchTaskRef.set(fetchTask);
                    try {
                        executor.execute(fetchTask);
                    } catch (final Throwable t) {
                        if (!showDialog.isCancelled()) {
                            DbUtils2.showToast(this.getApplicationContext(), t.getMessage());
                        }
                    }
                }
            }
        } else {
            // Without create, no task is started. Status is shown only if parts already exist, and
            // readOnly labels the negative button Add.
            if (threadInfos.size() > 0) {
                DownloadHelper.updateStatus(sizeText, downloadInfo.getLength(), downloadInfo.getDownloadedBytes(threadInfos), threadInfos.size(), downloadInfo.getRuntime());
            }
            if (readOnly) {
                showDialog.setNegativeButtonText(this.getString(R.string.add));
            }
            showDialog.setPositiveButtonText(this.getString(R.string.start));
        }
    }

    private void fetchInfo(boolean force, MaterialDialog torrentDialog, DialogAction which) {
        new ListLoadTask(false, false).setForce(force).execute();
    }

    // ============================================================
    // Reload / refresh
    // ============================================================
    private void reloadDownloads(boolean force) {
        reloadList(force);
    }

    // ============================================================
    // Dialog button + form binding
    // ============================================================
    private void bindDialogButtons(
            AppCompatButton applyButton,
            @NonNull DownloadInfo intentInfo,
            @NonNull TextView tryDownloadButton,
            @NonNull AppCompatButton infoButton,
            @NonNull View openFileOrLinkButton,
            @NonNull MaterialEditText urlEditText,
            @Nullable View dialogView,
            @NonNull MaterialDialog downloadDialog,
            @NonNull DialogInterface dialogInterface
    ) {
        applyButton.setOnClickListener((view) -> onApplyClick(dialogInterface, intentInfo, tryDownloadButton, view));

        infoButton.setOnClickListener((view) -> onDetailsClick(intentInfo, view));

        openFileOrLinkButton.setOnClickListener((view) -> openFromText(urlEditText, dialogInterface, view));

        // Any failure here, including a null dialogView, is swallowed, and the dialog is then not
        // shown.
        try {
            // Showing is posted with a 10 ms delay on dialogView rather than done immediately.
            dialogView.postDelayed(() -> {
                showDialog(downloadDialog);
            }, 10);
        } catch (Throwable e) {
        }
    }

    private void saveDownload(
            TextView applyButton,
            @NonNull DownloadInfo intentInfo,
            @NonNull MaterialEditText urlEditText,
            @NonNull MaterialBetterSpinner categorySpinner,
            @NonNull MaterialEditText displayNameEditText,
            @NonNull FileNameView fileNameTextView,
            @NonNull CheckBox resumableCheckBox,
            @NonNull CheckBox wifiOnlyCheckBox,
            @NonNull CheckBox runInBackgroundCheckBox,
            @NonNull CheckBox overwriteCheckBox,
            @NonNull CheckBox silentCheckBox,
            SeekBar numberOfConnectionsSeekBar,
            SeekBar number_of_threads_seekbar,
            @NonNull MaterialEditText cookies_edit_text,
            @NonNull MaterialEditText headers_edit_text,
            @NonNull MaterialDialog downloadDialog,
            View positiveButton
    ) {
        // If anything in this block throws, the exception is swallowed and execution continues to
        // the error dialog step, so the dialog stays open.
        try {
            final String tag = (applyButton.getTag() != null) ? String.valueOf(applyButton.getTag()) : "";
            // Only a button tagged "-9999" copies the form into intentInfo and launches the
            // download screen. A tag of 119 only refreshes the list. Any other tag, or no tag
            // (read as ""), goes on to the error dialog step.
            if (tag.equals("-9999")) {
                intentInfo.setUrl(DbUtils2.getTextValue(urlEditText));
                // If the spinner tag cannot be read as a category, 7 is used, which updateCategory
                // shows as "other".
                intentInfo.setCategory(DbUtils2.getTagInt(categorySpinner.getTag(), 7));
                intentInfo.setNote(displayNameEditText.getText().toString().trim());
                intentInfo.setFileName(DbUtils2.getSettingsName(fileNameTextView.getFileNameWithExtension()));
                intentInfo.setResumable(resumableCheckBox.isChecked());
                intentInfo.setWifiOnly(wifiOnlyCheckBox.isChecked());
                intentInfo.setRunInBackground(runInBackgroundCheckBox.isChecked());
                intentInfo.setOverwrite(overwriteCheckBox.ۦۖۢ());
                intentInfo.setSilent(silentCheckBox.isChecked());
                // SeekBar progress starts at 0, so one is added. Progress 0 gives 1 connection,
                // and the count never goes below 1.
                intentInfo.setConnections(numberOfConnectionsSeekBar.getProgress() + 1, true);
                // The thread count is not the raw progress value. It goes through progressToCount
                // first.
                int threads = DbUtils2.progressToCount(number_of_threads_seekbar.getProgress(), false);
                intentInfo.setThreadCount(threads);

                String headers = headers_edit_text.getText().toString().trim();
                String cookies = cookies_edit_text.getText().toString().trim();
                intentInfo.setHeaders(headers, cookies);
                //noinspection deprecation
                startActivityForResult(
                        new Intent(getApplicationContext(), DownloadHelper.getTargetActivity(getApplicationContext(), false))
                                .putExtra("reordered", true)
                                .putExtra("extra_called_from_within_app", true)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                .putExtra("extra_download_info_list", new ArrayList<>(Collections.singletonList(intentInfo.toIntentInfo(true)))),
                        120
                );
                // The dialog is dismissed only after the launch call returns. If the launch
                // throws, the dialog remains open.
                downloadDialog.dismiss();
                return;
            }
            if (tag.equals(String.valueOf(119))) {
                refreshList(true, false);
                return;
            }
        } catch (Exception ignore) {
        }
        // The message is null when the button has no text.
        String message = (applyButton.getText() != null) ? applyButton.getText().toString() : null;
        if (DbUtils2.hasText(message)) {
            // The localized "Error: " prefix is stripped from the content so it does not repeat
            // the dialog title.
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.title_error) + "!")
                    .content(message.startsWith(getString(R.string.title_error) + ": ") ? message.substring((getString(R.string.title_error) + ": ").length()) : message)
                    .positiveText(getString(R.string.action_ok))
                    .show();
        }
    }

    // ============================================================
    // Dialog show and actions
    // ============================================================
    public static void showDialog(MaterialDialog downloadDialog) {
        DialogUtils.show(downloadDialog);
    }

    private void openFromText(@NonNull MaterialEditText editText, @NonNull DialogInterface dialogInterface, View positiveButton) {
        //noinspection deprecation
        startActivityForResult(
                new Intent(getApplicationContext(), DownloadHelper.getTargetActivity(getApplicationContext(), false))
                        .setData(Uri.parse(editText.getText().toString().trim()))
                        .putExtra("reordered", true)
                        .putExtra("extra_called_from_within_app", true)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                120
        );
        // dismiss is reached only if startActivityForResult returns without throwing.
        dialogInterface.dismiss();
    }

    private void updateCategory(@NonNull DownloadInfo intentInfo, @NonNull MaterialBetterSpinner categorySpinner, @NonNull StringBuilder name,
                                @NonNull StringBuilder lastName, @NonNull MaterialEditText urlEditText, String suffix) {
        try {
            // The category is recomputed unless it is locked. When torrents are unsupported, even
            // a locked category is recomputed.
            if (!intentInfo.isCategoryLocked() || !DbUtils2.isTorrentSupported()) {
                int category = DbUtils2.getTypeOf(suffix, intentInfo.getMimeType());
                categorySpinner.setTag(category);
                // The URL is rebuilt only when no update is running and name still equals
                // lastName. This keeps text the user has typed.
                if (!updating.get() && name.toString().equals(lastName.toString())) {
                    intentInfo.setUrl(DbUtils2.buildFileName(getApplicationContext(), lastName.toString(), category, intentInfo.getSuffix()));
                    // The field is written only when the text differs, so identical text is not
                    // set again.
                    if (!DbUtils2.isSameText(intentInfo.getUrl(), urlEditText.getText())) {
                        urlEditText.setTextProgrammatically(intentInfo.getUrl());
                    }
                }
                String type;
                // Unknown ids fall through to the default case and show "other". Id 8 shows
                // "torrent" only when torrents are supported, otherwise "other".
                switch (category) {
                    default:
                    case 7:
                        type = getString(R.string.other);
                        break;
                    case 8:
                        if (DbUtils2.isTorrentSupported()) {
                            type = getString(R.string.torrent);
                            break;
                        }
                        type = getString(R.string.other);
                        break;
                    case 2:
                        type = getString(R.string.document);
                        break;
                    case 4:
                        type = getString(R.string.video);
                        break;
                    case 9:
                        type = getString(R.string.subtitle);
                        break;
                    case 3:
                        type = getString(R.string.music);
                        break;
                    case 5:
                        type = getString(R.string.photo);
                        break;
                    case 6:
                        type = getString(R.string.program);
                        break;
                    case 1:
                        type = getString(R.string.compressed);
                        break;
                }
                // If anything above throws, the spinner keeps its previous tag or text.
                categorySpinner.setText(type);
            }
        } catch (Exception ignore) {
        }
    }

    private void copyLink(@NonNull MaterialEditText urlEditText, View positiveButton) {
        String link = DbUtils2.getTextValue(urlEditText);
        // An empty link does nothing, and no toast is shown.
        if (!TextUtils.isEmpty(link)) {
            if (DbUtils2.copyText(getApplicationContext(), link))
                DbUtils2.showToast(getApplicationContext(), getString(R.string.download_link_copied));
            else
                DbUtils2.showErrorToast(getApplicationContext(), getString(R.string.download_link_not_copied));
        }
    }

    public void onCategorySelected(Integer[] ics, @NonNull MaterialBetterSpinner categorySpinner, @NonNull StringBuilder name, @NonNull StringBuilder last_name, @NonNull DownloadInfo intentInfo, @NonNull MaterialEditText urlEditText, AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes ics directly, so ics must be in the same order as the spinner's items.
        int category = ics[position];
        categorySpinner.setTag(category);
        // The same rule as in updateCategory applies: rebuild only when not updating and the name
        // is unchanged.
        if (!updating.get() && name.toString().equals(last_name.toString())) {
            intentInfo.setUrl(DbUtils2.buildFileName(getApplicationContext(), last_name.toString(), category, intentInfo.getSuffix()));
            if (!DbUtils2.isSameText(intentInfo.getUrl(), urlEditText.getText())) {
                urlEditText.setTextProgrammatically(intentInfo.getUrl());
            }
        }
    }

    private void onDetailsClick(@NonNull DownloadInfo intentInfo, View view) {
        DownloadDialogs.editTrackers(getActivity(), intentInfo, null, null);
    }

    private void onOpenClick(@NonNull MaterialEditText urlEditText, View view) {
        String link = DbUtils2.getTextValue(urlEditText);
        if (!TextUtils.isEmpty(link)) DbUtils2.openLink(this, link, null);
    }

    private void onApplyClick(@NonNull DialogInterface dialogInterface, @NonNull DownloadInfo intentInfo, @NonNull TextView applyButton, View v) {
        DownloadDialogs.applyChanges(this, dialogInterface, intentInfo, applyButton);
    }

    @Override
    public boolean isBackButtonLongPressRequired() {
        return DbUtils2.getSettings(getApplicationContext()).isBackButtonLongPress();
    }


    @Override
    public boolean isMenuMultiLine() {
        return true;
    }

    private void refreshDialog() {
        try {
            // The field is read once into a local, so the null check and the use see the same
            // object.
            DialogState state = dialogState;
            if (state != null) {
                // If the key has no entry, get returns null and update receives null.
                state.update(this, pendingDownloads.get(state.getDownloadKey()));
            }
        } catch (Throwable e) {
        }
    }

    private void openDownloadFile(@NonNull String filePath, boolean openSelect, MaterialDialog dialog, DialogAction which) {
        try {
            // Request code 151 marks the open-with-select case and 150 a plain open, so the result
            // handler can tell them apart.
            startActivityForResult(DownloadHelper.createIntent(new StorageFile(filePath)), openSelect ? 151 : 150);

        } catch (Exception e) {
            // Any failure to build or start the intent is reported as a toast and is not rethrown.
            DbUtils2.showErrorToast(getApplicationContext(), e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            if (intent != null && intent.getBooleanExtra("close_app", false)) {
                closeApp(true);
                return;
            }
            if (requestCode == 155) {
                if (resultCode != RESULT_OK) {
                    throw new Exception(getString(R.string.no_file_selected));
                }
                Uri uri = intent.getData();
                String path;
                String scheme = uri.getScheme();
                if (scheme.equalsIgnoreCase("file")) {
                    path = uri.getPath();
                } else if (scheme.equalsIgnoreCase("content")) {
                    path = StorageFile.getPathFromUri(getApplicationContext(), uri);
                } else {
                    path = intent.getDataString();
                }
                DownloadInfo info = new DownloadInfo(true).setFolder(DbUtils2.getSaveDirectory(getApplicationContext(), DbUtils2.getDownloadSettings(getApplicationContext()).getDownloadFolder(), 8, false));
                info.setUserAgent(DbUtils2.getSettings(getApplicationContext(), false).getAgent()).setUrl(path).setCookies(DbUtils2.getSettings(getApplicationContext(), false).getCookies()).setUserAgent(DbUtils2.getSettings(getApplicationContext(), false).getReferer()).setProxy(false).setProxy(DbUtils2.getSettings(getApplicationContext(), false).getProxy(), true).applyDefaults(getApplicationContext());
                Torrent torrent = new Torrent();
                torrent.setSavePath(DbUtils2.getDownloadSettings(getApplicationContext()).getNamesString());
                info.setTorrent(torrent);
                startDownload(info, new AtomicBoolean(true), false, null, null);
                return;
            }
            if (requestCode == 150 || requestCode == 151) {
                final DialogCallback<Boolean> callback = result -> onPermissionResult(requestCode, result);
                Boolean granted;
                if (resultCode == RESULT_OK) {
                    Uri uri = intent.getData();
                    final String determinePath = DbUtils2.getDownloadSettings(getApplicationContext()).getDownloadFolder();
                    String currentPath = StorageFile.getRealPath(getApplicationContext(), uri);
                    boolean equals = currentPath.equals(determinePath);
                    if (equals || !currentPath.startsWith(determinePath + "/")) {
                        final int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                        DbUtils2.setPersistedUri(getApplicationContext(), true);
                    }
                    if (!equals) {
                        new MaterialDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.title_error) + "!").setMessage(getBoldString(R.string.err_access_to_x_was_granted_need_y_access, new CharSequence[]{currentPath, determinePath})).setPositiveTextRes(R.string.action_yes).setNegativeTextRes(R.string.action_no)
                                .setPositiveCallback((dialog, action) -> onExportTemp(determinePath, requestCode, dialog, action))
                                .setNegativeCallback((dialog, action) -> onOptionsCancel(callback, dialog, action))
                                .setOnCancelListener(dialogInterface -> onOptionsDismiss(callback, dialogInterface)).show();
                        return;
                    }
                    granted = Boolean.TRUE;
                } else {
                    granted = Boolean.FALSE;
                }
                callback.onResult(granted);
                return;
            }
            if (requestCode == 141) {
                if (resultCode == RESULT_OK) {
                    Uri treeUri = intent.getData();
                    // Persist access permissions.
                    final int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    DbUtils2.setPersistedUri(getApplicationContext(), true);
                }
            } else if (requestCode == 135) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                BackgroundTask task = new ListLoadTask(false);
                task.execute();
            } else if (requestCode == 133 || requestCode == 134) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                String filePath = intent.getStringExtra("result");
                if (DbUtils2.isEmpty(filePath)) {
                    return;
                }
                String extraData = intent.getStringExtra("extra_data");
                ArrayList<String> files;
                if (DbUtils2.isEmpty(extraData)) {
                    files = (ArrayList<String>) intent.getSerializableExtra("extra_return_object");
                } else {
                    files = new ArrayList<>();
                    files.add(extraData);
                }
                if (files == null || files.isEmpty()) {
                    DbUtils2.showToast(getApplicationContext(), getString(R.string.some_error_occurred_try_again));
                    return;
                }
                StorageFile parent = new StorageFile(filePath);
                if (!parent.canWrite()) {
                    DbUtils2.showToast(getApplicationContext(), getString(R.string.write_access_denied_use_other_location));
                    return;
                }
                FileTransferTask task = new FileTransferTask(files, parent, requestCode == 134);
                task.execute();
            } else if (requestCode == 116) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                new LocationTask(false, false).execute();
                navigationAdapter.setTitleByKey("nav_download_location_selection", DownloadHelper.getSelectionTitle(this));
                BackgroundTask task = new ListLoadTask(false, true);
                task.execute();
            } else if (requestCode == 122) {
                new LocationTask(true, true).execute();
                pagerAdapter.refresh();
            } else if (requestCode == 121) {
                BackgroundTask task = new ListLoadTask(false);
                task.execute();
            } else if (requestCode == 120) {
                BackgroundTask task = new ListLoadTask(false);
                task.execute();
            } else if (requestCode == 114) {
                String path;
                if (resultCode == RESULT_OK && !DbUtils2.isEmpty(path = intent.getStringExtra("result"))) {
                    new ResultPathTask(path).execute();
                } else {
                    DbUtils2.showToast(getApplicationContext(), getString(R.string.some_error_occurred_try_again));
                }
            } else if (requestCode == 123) {
                if (locationEdit != null && resultCode == RESULT_OK) {
                    String path = intent.getStringExtra("result");
                    if (!DbUtils2.isEmpty(path)) {
                        locationEnabled.set(true);
                        locationEdit.setEnabled(true);
                        locationEdit.setTextProgrammatically(path);
                        locationEdit.setSelection(locationEdit.length());
                        DownloadTaskManager.getInstance().getStore().saveLocation(path);
                    }
                }
            } else if (requestCode == 124) {
                if (locationEdit != null && saveEdit != null && resultCode == RESULT_OK) {
                    String path = intent.getStringExtra("result");
                    if (!DbUtils2.isEmpty(path)) {
                        File fi = new File(path);
                        saveEdit.setText(fi.getName());
                        locationEdit.setTextProgrammatically(fi.getParentFile().getAbsolutePath());
                    }
                }
            } else if (requestCode == 126) {
                if (resultCode == RESULT_OK) {
                    Uri uri = intent.getData();
                    final int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    DbUtils2.setPersistedUri(getApplicationContext(), true);
                    String path = StorageFile.getRealPath(getApplicationContext(), uri);
                    if (!DbUtils2.isSamePath(getApplicationContext(), path)) {
                        DbUtils2.getDownloadSettings(getApplicationContext()).setSavePath(path);
                        DbUtils2.getDownloadSettings(getApplicationContext()).setWritable(new StorageFile(path).canWrite());
                        DbUtils2.getPrefs(getApplicationContext()).putString("external_card_path", path);
                    }
                    DbUtils2.getDownloadSettings(getApplicationContext()).setDownloadFolder(path);
                    DbUtils2.getPrefs(getApplicationContext()).putString("download_folder_new", path);
                    new LocationTask(false, false).execute();
                    navigationAdapter.setTitleByKey("nav_download_location_selection", DownloadHelper.getSelectionTitle(this));
                    try {
                        sendBroadcast(new Intent("intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED"));
                    } catch (Throwable e) {

                    }
                    BackgroundTask task = new ListLoadTask(false, true);
                    task.execute();
                } else if (DbUtils2.isEmpty(DbUtils2.getDownloadSettings(getApplicationContext()).getDownloadFolder())) {
                    if (!DbUtils2.isEmpty(DbUtils2.getDownloadSettings(getApplicationContext()).getDefaultFolder(false))) {
                        DbUtils2.getDownloadSettings(getApplicationContext()).setDownloadFolder(DbUtils2.getDownloadSettings(getApplicationContext()).getDefaultFolder(false));
                        DbUtils2.getPrefs(getApplicationContext()).putString("download_folder_new", DbUtils2.getDownloadSettings(getApplicationContext()).getDefaultFolder(false));
                    } else {
                        DbUtils2.getDownloadSettings(getApplicationContext()).setDownloadFolder(DbUtils2.getDefaultFolder());
                        DbUtils2.getPrefs(getApplicationContext()).putString("download_folder_new", DbUtils2.getDefaultFolder());
                    }
                    new LocationTask(false, false).execute();
                    navigationAdapter.setTitleByKey("nav_download_location_selection", DownloadHelper.getSelectionTitle(this));
                    BackgroundTask task = new ListLoadTask(false, true);
                    task.execute();
                }
            } else if (requestCode == 128) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                final String chosen = intent == null ? null : intent.getStringExtra("result");
                if (DbUtils2.isEmpty(chosen)) {
                    DbUtils2.showToast(getApplicationContext(), getString(R.string.invalid_path));
                    return;
                }
                BackgroundTask asyncTask = new DialogAsyncTask(this, true) {
                    public OperationResult result;

                    private void shareExportedFile(MaterialDialog dialog, Sentiment action) {
                        try {
                            Context context = MainActivity.this;
                            DbUtils2.shareFile(context, context.getString(R.string.action_share), null, result.getMessage().toString());
                        } catch (Throwable e) {
                            DbUtils2.showToast(MainActivity.this.getApplicationContext(), e.getMessage());
                        }
                    }

                    @Override
                    public Void doInBackground() {
                        StorageFile file = null;
                        ZipWriter writer = null;
                        try {
                            List<StringPair> images = new ArrayList<>();
                            Object returnObject = intent.getSerializableExtra("extra_return_object");
                            List<Integer> optionList = DownloadHelper.getOptions(returnObject);
                            if (optionList.size() == 0) {
                                throw new Exception(MainActivity.this.getString(R.string.no_option_selected));
                            }
                            file = new StorageFile(chosen + "/1DM_Data_" + DbUtils2.dateFormat.format(new Date()) + ".1dmbak");
                            writer = new ZipWriter(file);
                            if (optionList.contains(0)) {
                                Map<String, String> settings = new HashMap<>();
                                for (DownloadEntry3 entry : DbUtils2.getPrefs(MainActivity.this.getApplicationContext()).getEntries()) {
                                    settings.put(entry.getKey(), entry.getValue());
                                }
                                settings.put("abmfe", String.valueOf(DbUtils2.getTrialDays()));
                                if (DbUtils2.getUltimateDaysLeft() > 0L) {
                                    settings.put("abmflut", String.valueOf(DbUtils2.getUltimateDaysLeft()));
                                }
                                if (!TextUtils.isEmpty(DbUtils2.getOriginalId()))
                                    settings.put("dbfrl", DbUtils2.getOriginalId());
                                String v = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext()).getString("belpo", null);
                                if (!TextUtils.isEmpty(v))
                                    settings.put("belpo", v);
                                writer.writeJson("idm_settings.json", settings);
                                settings.clear();
                                List<DownloadEntry2> messages = DownloadHelper.getEntries();
                                List<com.aspsine.multithreaddownload.core.a> shortcuts = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getShortcuts();
                                List allShortcuts = new ArrayList<>((messages != null ? messages.size() : 0) + (shortcuts != null ? shortcuts.size() : 0));
                                if (messages != null)
                                    allShortcuts.addAll(messages);
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                if (shortcuts != null && shortcuts.size() > 0) {
                                    allShortcuts.addAll(shortcuts);
                                    writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_browser_menu_strip.json", shortcuts);
                                    shortcuts.clear();
                                    if (isCancelled()) {
                                        throw new TaskCancelledException();
                                    }
                                }
                                if (allShortcuts.size() > 0) {
                                    File dir = new File(MainActivity.this.getFilesDir(), "icons");
                                    for (com.aspsine.multithreaddownload.core.a shortcut : (List<com.aspsine.multithreaddownload.core.a>) allShortcuts) {
                                        if (isCancelled()) {
                                            throw new TaskCancelledException();
                                        }
                                        try {
                                            StorageFile iconFile = new StorageFile(dir, shortcut.getIconKey() + ".png");
                                            if (iconFile.exists()) {
                                                InputStream ips = null;
                                                try {
                                                    ips = iconFile.openInputStream2();
                                                    writer.putEntry(new ZipEntry("shortcut_icon_" + iconFile.getName()));
                                                    byte[] buffer = new byte[8096];
                                                    int read;
                                                    while ((read = ips.read(buffer)) >= 0) {
                                                        writer.write(buffer, 0, read);
                                                    }
                                                    writer.closeEntry();
                                                } catch (Throwable e) {

                                                }
                                                DbUtils2.closeQuietly(ips);
                                            }
                                        } catch (Throwable e) {

                                        }
                                    }
                                    allShortcuts.clear();
                                }
                            }
                            if (optionList.contains(1)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                                List<DownloadInfo> pendingDownloads = DownloadTaskManager.getInstance().getDownloads(false);
                                Collections.sort(pendingDownloads, new DownloadComparator(MainActivity.sortOrderValue(MainActivity.this)));
                                Map<Integer, LinkedHashMap<String, DownloadInfo>> downloadInfoMaps = new HashMap<>();
                                int localKey = 0;
                                for (DownloadInfo downloadInfo : pendingDownloads) {
                                    if (isCancelled()) {
                                        throw new TaskCancelledException();
                                    }
                                    LinkedHashMap<String, DownloadInfo> infoMap = downloadInfoMaps.get(localKey);
                                    if (infoMap == null || infoMap.size() > 450) {
                                        if (infoMap != null) {
                                            localKey++;
                                        }
                                        infoMap = new LinkedHashMap<>();
                                        downloadInfoMaps.put(localKey, infoMap);
                                    }
                                    infoMap.put(downloadInfo.getTag(), downloadInfo);
                                }
                                pendingDownloads.clear();
                                for (Map.Entry<Integer, LinkedHashMap<String, DownloadInfo>> entry : downloadInfoMaps.entrySet()) {
                                    List<DownloadItem2> downloadItem2List = DownloadTaskManager.getInstance().getStore().getItems(entry.getValue(), this);
                                    if (isCancelled()) {
                                        throw new TaskCancelledException();
                                    }
                                    Collections.sort(downloadItem2List, new DownloadInfoComparator(MainActivity.sortOrderValue(MainActivity.this)));
                                    for (final DownloadItem2 downloadItem2 : downloadItem2List) {
                                        if (isCancelled()) {
                                            throw new TaskCancelledException();
                                        }
                                        String data = MainActivity.this.buildDownloadInfoXml(documentBuilder, downloadItem2.getInfo(), downloadItem2.getThreads(), true, true);
                                        writer.writeJson("download_info_" + downloadItem2.getInfo().getId() + ".json", data);
                                    }
                                    downloadItem2List.clear();
                                    entry.getValue().clear();
                                }
                                downloadInfoMaps.clear();
                            }
                            if (optionList.contains(2)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_bookmarks.json", DownloadHelper.getBookmarks(MainActivity.this.getApplicationContext()));
                            }
                            if (optionList.contains(3)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_history.json", MainActivity.this.historyDatabase.getAllHistoryRecordsForExport(this));
                            }
                            if (optionList.contains(4)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                List<StringPair> stringPairs = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getLastSavedTabs();
                                if (stringPairs.size() > 0) {
                                    writer.writeJson("key_last_saved_tabs_2.json", stringPairs);
                                    stringPairs.clear();
                                }
                            }
                            if (optionList.contains(5)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                List<ServerAccount> serverAccounts = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getPasswords();
                                if (serverAccounts != null) {
                                    writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_passwords.json", serverAccounts);
                                    serverAccounts.clear();
                                }
                            }
                            if (optionList.contains(6)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                List<SavedPage> savedPages = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getSavedPages();
                                if (savedPages.size() > 0) {
                                    for (SavedPage page : savedPages) {
                                        if (isCancelled()) {
                                            throw new TaskCancelledException();
                                        }
                                        String entryName = new File(page.getFilePath()).getName();
                                        if (!DbUtils2.startsWith(entryName, "page_")) {
                                            entryName = "page_filename_" + entryName;
                                        }
                                        String newFileName = "icon_" + DbUtils2.join(page.getIconPath(), UUID.randomUUID().toString()) + ".png";
                                        images.add(new StringPair(page.getFilePath(), entryName));
                                        images.add(new StringPair(page.getIconFile(), newFileName));
                                        page.setFileName(entryName);
                                        page.setIconFile(newFileName);
                                    }
                                    writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_saved_pages.json", savedPages);
                                    savedPages.clear();
                                }
                            }
                            if (optionList.contains(7)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                Map<String, DomainPartLimit> limits = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getDomainLimits();
                                if (limits != null) {
                                    writer.writeJson("key_domain_part_limit.json", limits.values());
                                    limits.clear();
                                }
                            }
                            if (optionList.contains(8)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                final Map<String, WebsiteLimit> limits = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getWebsiteLimits();
                                if (limits != null) {
                                    writer.writeJson("key_website_limit.json", limits.values());
                                    limits.clear();
                                }
                            }
                            if (optionList.contains(9)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                List<SelectionItem> whiteList = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getWhitelist();
                                if (whiteList != null) {
                                    writer.writeJson("key_adblock_whitelist2.json", whiteList);
                                    whiteList.clear();
                                }
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                List<FilterSource> filterSources = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getFilterSources(new AtomicInteger(0));
                                if (filterSources != null) {
                                    writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_adblock_filter_sources.json", filterSources);
                                    filterSources.clear();
                                }
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                FilterDatabase filterDatabase = DownloadHelper.getFilterDatabase(MainActivity.this.getApplicationContext());
                                List<ManualFilter> userFilters = filterDatabase.getManualFilters();
                                if (userFilters != null) {
                                    writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_adblock_manual_filters.json", userFilters);
                                    userFilters.clear();
                                }
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                List<LabeledCount> badFilters = filterDatabase.getBadFilters();
                                if (badFilters != null) {
                                    writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_adblock_bad_filters.json", badFilters);
                                    badFilters.clear();
                                }
                            }
                            if (optionList.contains(10)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                Map<String, Integer> domains = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getDrmResponses();
                                if (domains != null) {
                                    writer.writeJson("key_drm_video_play_response.json", domains);
                                    domains.clear();
                                }
                            }
                            if (optionList.contains(11)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                Set<String> domains = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getContextMenuChoices();
                                if (domains != null) {
                                    writer.writeJson("key_disable_context_menu_response.json", domains);
                                    domains.clear();
                                }
                            }
                            if (optionList.contains(12)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                Map<String, WebsiteSettingsInfo> domains = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getSiteSettings();
                                if (domains != null) {
                                    writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_site_settings.json", domains.values());
                                    domains.clear();
                                }
                            }
                            if (optionList.contains(13)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                Map<String, String> mappings = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getAppMappings();
                                if (mappings != null) {
                                    writer.writeJson("key_domain_to_app_mapping.json", mappings);
                                    mappings.clear();
                                }
                            }
                            if (images.size() > 0) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                for (StringPair item : images) {
                                    if (isCancelled()) {
                                        throw new TaskCancelledException();
                                    }
                                    InputStream inputStream = null;
                                    try {
                                        StorageFile source = new StorageFile(item.getKey());
                                        inputStream = source.openInputStream2();
                                        writer.putEntry(new ZipEntry(item.getValue()));
                                        try {
                                            byte[] buffer = new byte[8096];
                                            int read;
                                            while ((read = inputStream.read(buffer)) >= 0) {
                                                writer.write(buffer, 0, read);
                                            }
                                            writer.closeEntry();
                                        } catch (Throwable e) {

                                        }
                                    } catch (Throwable e) {

                                    }
                                    DbUtils2.closeQuietly(inputStream);
                                }
                                images.clear();
                            }
                            if (isCancelled()) {
                                throw new TaskCancelledException();
                            }
                            writer.flush();
                            DbUtils2.closeQuietly(writer);
                            result = new OperationResult(false, file.getPath());
                        } catch (Throwable e) {
                            DbUtils2.closeQuietly(writer);
                            DbUtils2.deleteFile(file);
                            if (e instanceof TaskCancelledException) {
                                result = null;
                            } else {
                                result = new OperationResult(true, e.getMessage());
                            }
                        } finally {
                            DbUtils2.closeQuietly(writer);
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void unused) {
                        super.onPostExecute(unused);
                        if (result != null) {
                            if (result.isError()) {
                                DbUtils2.showToast(MainActivity.this.getApplicationContext(), result.getMessage());
                            } else {
                                new MaterialDialog.Builder(MainActivity.this).setTitleRes(R.string.information).setCancelable(false).setMessage(MainActivity.this.getBoldString(R.string.export_settings_success, new CharSequence[]{result.getMessage()})).setPositiveTextRes(R.string.action_ok).setNeutralTextRes(R.string.action_share).setNeutralCallback((dialog, action) -> shareExportedFile(dialog, action)).show();
                            }
                        }
                    }
                };
                asyncTask.execute();
            } else if (requestCode == 129) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                try {
                    String chosen = intent == null ? null : intent.getStringExtra("result");
                    if (DbUtils2.isEmpty(chosen)) {
                        DbUtils2.showToast(getApplicationContext(), getString(R.string.invalid_file));
                        return;
                    }
                    StorageFile file = new StorageFile(chosen);
                    if (!file.exists()) {
                        DbUtils2.showToast(getApplicationContext(), getString(R.string.invalid_file));
                        return;
                    }
                    // Maps the list position of each choice to the section index used by the import
                    final Map<Integer, Integer> positions = new HashMap<>(13);
                    positions.put(0, 0);
                    positions.put(1, 12);
                    positions.put(2, 1);
                    positions.put(3, 2);
                    positions.put(4, 3);
                    positions.put(5, 4);
                    positions.put(6, 5);
                    positions.put(7, 6);
                    positions.put(8, 7);
                    positions.put(9, 8);
                    positions.put(10, 9);
                    positions.put(11, 10);
                    positions.put(12, 11);
                    positions.put(13, 13);
                    new MaterialDialog.Builder(this).setTitle(getString(R.string.import_data)).setCancelable(false).setAutoDismiss(false).setItems(getString(R.string.settings), getString(R.string.site_settings), getString(R.string.action_download), getString(R.string.action_bookmarks), getString(R.string.action_history), getString(R.string.last_saved_tabs), getString(R.string.hint_password), getString(R.string.saved_pages), getString(R.string.limit_number_of_part_for_domains), getString(R.string.website_concurrent_limit), getString(R.string.hosts_and_filters), getString(R.string.drm_video_playback_response), getString(R.string.force_enable_context_menu_choices), getString(R.string.domain_to_app_mapping)).setMultiChoiceItems(new Integer[]{
                            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13
                    }, (dialog1, which, text) -> ignoreSelection(dialog1, which, text)).setNegativeText(getString(R.string.action_cancel)).setPositiveText(getString(R.string.action_import)).setNegativeCallback((dialog2, action) -> dismissSilently(dialog2, action)).setPositiveCallback(new MultiChoiceListener(this, positions, file)).setOnDismissListener(dialogInterface -> onImportDismissed(dialogInterface)).show();
                } catch (Throwable e) {
                    DbUtils2.showToast(getApplicationContext(), e.getMessage());
                }
            } else if (requestCode == 130) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                final String chosen = intent == null ? null : intent.getStringExtra("result");
                if (DbUtils2.isEmpty(chosen)) {
                    DbUtils2.showToast(getApplicationContext(), getString(R.string.invalid_path));
                    return;
                }
                BackgroundTask asyncTask = new DialogAsyncTask(this) {
                    public StorageFile exportFile = null;

                    @Override
                    public Void doInBackground() throws IOException, ParserConfigurationException, TransformerException {
                        try {
                            OutputStream stream = null;
                            String id = intent.getStringExtra("extra_data");
                            DownloadInfo info = DbUtils2.isEmpty(id) ? null : (DownloadInfo) MainActivity.downloadInfoMap(MainActivity.this).get(id);
                            if (info != null) {
                                try {
                                    try {
                                        try {
                                            exportFile = new StorageFile(chosen + "/1DM_Download_" + info.getFileName() + "_" + DbUtils2.dateFormat.format(new Date()) + ".1dm");
                                            stream = exportFile.openOutputStream();
                                        } catch (IOException e) {
                                            DbUtils2.closeQuietly(stream);
                                            DbUtils2.deleteFile(exportFile);
                                            exportFile = new StorageFile(chosen + "/1DM_Download_" + DbUtils2.dateFormat.format(new Date()) + ".1dm");
                                            stream = exportFile.openOutputStream();
                                        }
                                    } catch (Exception e) {
                                        DbUtils2.deleteFile(exportFile);
                                        throw e;
                                    }
                                    try {
                                        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                                        String data = MainActivity.this.buildDownloadInfoXml(documentBuilder, info, DownloadTaskManager.getInstance().getStore().getExtra(info.getTag()), false, false);
                                        stream.write(DbUtils2.toBytes(data).getBytes("UTF-8"));
                                        stream.flush();
                                    } catch (Exception e) {
                                        DbUtils2.deleteFile(exportFile);
                                        throw e;
                                    }
                                } finally {
                                    DbUtils2.closeQuietly(stream);
                                }
                            }
                            return null;
                        } catch (Throwable thrown) {
                            throw sneakyRethrow(thrown);
                        }
                    }

                    @Override
                    public void onPostExecute(Void unused) {
                        super.onPostExecute(unused);
                        if (exportFile != null) {
                            DbUtils2.showMessage(MainActivity.this.getApplicationContext(), Html.fromHtml(MainActivity.this.getString(R.string.export_download_success, "<b>" + exportFile.getPath() + "</b>")));
                        }
                    }

                    // Rethrows any throwable without declaring it
                    private <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
                        throw (T) thrown;
                    }
                };
                asyncTask.execute();
            } else if (requestCode == 131) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                try {
                    final String chosen = intent == null ? null : intent.getStringExtra("result");
                    if (DbUtils2.isEmpty(chosen)) {
                        DbUtils2.showToast(getApplicationContext(), getString(R.string.invalid_file));
                        return;
                    }
                    new DialogAsyncTask(this) {
                        public DownloadItem2 info;

                        @Override
                        public Void doInBackground() throws Exception {
                            String content = DbUtils2.readText(DbUtils2.openStream(new StorageFile(chosen)));
                            if (DbUtils2.isEmpty(content)) {
                                throw new Exception(MainActivity.this.getString(R.string.invalid_file));
                            }
                            try {
                                DownloadItem2 parsed = MainActivity.parseInfo(MainActivity.this, DocumentBuilderFactory.newInstance().newDocumentBuilder(), content, false);
                                info = parsed;
                                if (parsed == null || parsed.getInfo() == null) {
                                    throw new Exception(MainActivity.this.getString(R.string.invalid_file));
                                }
                                if (DownloadTaskManager.getInstance().getStore().hasDownload(info.getInfo().getUrl())) {
                                    throw new TorrentListException(MainActivity.this.getString(R.string.download_exists));
                                }
                                if (!info.getInfo().isValid()) {
                                    throw new Exception(MainActivity.this.getString(R.string.invalid_file));
                                }
                                info.getInfo().getParentOrSelf().setFolder("");
                                for (ThreadInfo threadInfo : info.getThreads()) {
                                    threadInfo.ۦۗۦ(info.getInfo().getTag());
                                }
                                return null;
                            } catch (Throwable e) {
                                if (e instanceof TorrentListException) {
                                    throw e;
                                }
                                throw new Exception(MainActivity.this.getString(R.string.invalid_file));
                            }
                        }

                        @Override
                        public void onPostExecute(Void unused) {
                            super.onPostExecute(unused);
                            DownloadItem2 item = info;
                            if (item != null && item.getInfo() != null && info.getInfo().isValid()) {
                                showImportDialog(info.getInfo(), info.getThreads());
                            } else {
                                DbUtils2.showToast(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.invalid_file));
                            }
                        }
                    }.execute();
                } catch (Throwable e) {
                    DbUtils2.showToast(getApplicationContext(), e.getMessage());
                }
            } else if (requestCode == 138) {
                updateMenuItem(findMenuItem(R.id.action_disable_battery_optimization), DbUtils2.isBatteryOptimized(getApplicationContext()));
            } else if (requestCode == 154) {
                if (!DbUtils2.needsExactAlarmPermission(getApplicationContext())) {
                    DbUtils2.showMessage(getApplicationContext(), getString(R.string.you_can_set_the_scheduler_now));
                } else {
                    DbUtils2.showToast(getApplicationContext(), getString(R.string.permission_denied));
                }
            } else if (requestCode == 144) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                final String filePath = intent == null ? null : intent.getStringExtra("result");
                if (TextUtils.isEmpty(filePath)) {
                    DbUtils2.showToast(getApplicationContext(), getString(R.string.invalid_path));
                    return;
                }
                BackgroundTask asyncTask = new DialogAsyncTask(this) {
                    public OperationResult result;

                    @Override
                    public Void doInBackground() {
                        try {
                            Object returnObject = intent.getSerializableExtra("extra_return_object");
                            List<Integer> optionList = DownloadHelper.getOptions(returnObject);
                            if (optionList.size() > 0) {
                                boolean encoded = optionList.contains(0);
                                final StringBuilder content = new StringBuilder();
                                List<DownloadInfo> pendingDownloads = new ArrayList<>(MainActivity.downloadInfoMap(MainActivity.this).size());
                                for (DownloadInfo info : (Collection<DownloadInfo>) MainActivity.downloadInfoMap(MainActivity.this).values()) {
                                    if (info.isSecureUri() || (!optionList.contains(2) || !optionList.contains(3) || !optionList.contains(4))
                                            && (!optionList.contains(2) || !info.isFailed())
                                            && (!optionList.contains(3) || !info.isDone())
                                            && (!optionList.contains(1) || info.isFailed() || info.isDone())) {
                                        continue;
                                    }
                                    pendingDownloads.add(info);
                                }
                                Collections.sort(pendingDownloads, new DownloadComparator(MainActivity.sortOrderValue(MainActivity.this)));
                                int i = 0;
                                for (DownloadInfo info : pendingDownloads) {
                                    content.append(info.getUrl());
                                    if (encoded) {
                                        content.append("\t");
                                        content.append(info.getFileName());
                                    }
                                    content.append("\n");
                                    i++;
                                }
                                pendingDownloads.clear();
                                if (content.length() > 0) {
                                    StorageFile file = new StorageFile(filePath + "/1DM_export-" + DbUtils2.dateFormat.format(new Date()) + ".txt");
                                    OutputStream outputStream = file.openOutputStream();
                                    outputStream.write(content.toString().getBytes("UTF-8"));
                                    outputStream.flush();
                                    outputStream.close();
                                    result = new OperationResult(false, MainActivity.this.getString(R.string.download_exported, "" + i, "\"" + file.getPath() + "\""));
                                } else {
                                    result = new OperationResult(true, MainActivity.this.getString(R.string.no_download_link_export));
                                }
                            }
                        } catch (Exception e) {
                            result = new OperationResult(true, e.getMessage());
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void unused) {
                        super.onPostExecute(unused);
                        if (result != null) {
                            if (result.isError()) {
                                DbUtils2.showToast(MainActivity.this.getApplicationContext(), result.getMessage());
                            } else {
                                DbUtils2.showMessage(MainActivity.this.getApplicationContext(), result.getMessage());
                            }
                        }
                    }
                };
                asyncTask.execute();
            }
        } catch (Throwable e) {

        }
    }

    @MethodAnnotation
    public void onAppClose(AppCloseEvent e) {
        // Only records the close. Any other code that checks appClosing reacts to it.
        appClosing.set(true);
    }

    @Override
    public void onBackLongPressed() {
        PreferenceStore2<Object, Object> dbUtils = DbUtils.getInstance(getApplicationContext());
        // Opens only when the setting allows it. The result comes back under request code 120.
        if (dbUtils.shouldOpenDownloads()) {
            Intent intent = new Intent(getApplicationContext(), DownloadHelper.getDownloadsClass(getApplicationContext(), true)).putExtra("reordered", true);
            intent.putExtra("extra_called_from_within_app", true);
            intent.addFlags(131072);
            startActivityForResult(intent, 120);
        }
    }

    @Override
    public void onBackPressed() {
        // Each press handles only the first state that applies: the open drawer, then the expanded
        // FAB menu, then the toggle check. Only the last case closes the app.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (fabMenu.isExpanded()) {
            fabMenu.ۦۖۘ();
        } else if (!drawerToggle.isDrawerIndicatorEnabled()) {
            navigateBack();
        } else {
            finishApp(false);
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Incremented on every creation, including the close_app path.
        DownloadHelper.launchCount.incrementAndGet();
        Intent intent = getIntent();
        // A launch intent carrying close_app=true skips all UI setup and takes the shutdown branch
        // below. A null intent counts as a normal launch.
        if (intent == null || !intent.getBooleanExtra("close_app", false)) {
            initStartup();
            this.finishing = false;
            try {
                BrowserApp.getAppComponent().inject(this);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            setContentView(R.layout.activity_main_idm);
            View view = this.findViewById(R.id.toolbar);
            this.toolbar = (Toolbar) view;
            View view2 = this.findViewById(R.id.titleView);
            this.titleView_7 = (TextView) view2;
            View view3 = this.findViewById(R.id.subTitleView);
            this.subTitleView = (TextView) view3;
            PreferenceStore2<Object, Object> dbUtils = DbUtils.getInstance(getApplicationContext());
            Integer titleColor = dbUtils.getTitleColor(null);
            // A null color means no custom color is set, so the layout colors stay.
            if (titleColor != null) {
                this.titleView_7.setTextColor(titleColor);
                this.subTitleView.setTextColor(titleColor);
            }
            View view4 = this.findViewById(R.id.nav_view_all);
            this.viewAllLink = (ETextView) view4;
            View view5 = this.findViewById(R.id.navigation_drawer);
            this.navigationDrawer = (ViewGroup) view5;
            View view6 = this.findViewById(R.id.folder_write_access_note);
            this.writeAccessNote = (TextView) view6;
            View view7 = this.findViewById(R.id.navigation_list);
            this.navigationList = (RecyclerView) view7;
            boolean grantedStorage = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
            this.hasStoragePermission = grantedStorage;
            try {
                boolean hasFolderAccess = DbUtils.checkFolderAccess(this);
                this.hasFolderAccess = hasFolderAccess;
                // The permission request happens only without folder access, so
                // permissionRequested and hasFolderAccess are never both true. That makes the
                // toolbar listener choice below unambiguous.
                if (!hasFolderAccess) {
                    boolean requestStoragePermission = DbUtils.requestStoragePermission(this, 30234, this.pendingRequests);
                    this.permissionRequested = requestStoragePermission;
                }
            } catch (Throwable th) {
            }
            this.sortOrder = DownloadHelper.resolveSortOrder(getApplicationContext(), this.sortOrder);
            NavigationAdapter navigationAdapter = new NavigationAdapter(this, this);
            this.navigationAdapter = navigationAdapter;
            int color = getResources().getColor(R.color.white);
            TextView textView = this.writeAccessNote;
            textView.setTextColor(color);
            TextView textView2 = this.writeAccessNote;
            textView2.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onWriteAccessNoteClick(view);
                }
            });
            View view18 = this.findViewById(R.id.drawer_layout);
            this.drawerLayout = (DrawerLayout) view18;
            String myAppName = getString(R.string.my_app_name);
            DrawerHelper drawerHelper = this.createDrawerHelper(myAppName);
            this.drawerHelper = drawerHelper;
            this.setupDrawer();
            View view19 = this.findViewById(R.id.multiple_actions);
            this.fabMenu = (FloatingActionsMenu) view19;
            this.setSupportActionBar(this.toolbar);
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
            // Runs every 1000 ms from the first moment, on the Timer's own background thread,
            // never the main thread. Ticks never overlap because a java.util.Timer runs its tasks
            // one after another. Each tick does exactly one of three things: poll progress over
            // the service connection, start the service when it runs without a connection, or
            // consume a pending reload request.
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (MainActivity.getServiceConnection(MainActivity.this) != null) {
                            try {
                                MainActivity activity = MainActivity.this;
                                MainActivity.updateProgress(activity, MainActivity.getServiceConnection(activity).fetchProgress());
                            } catch (DeadObjectException e) {
                                MainActivity.clearServiceConnection(MainActivity.this, null);
                            } catch (RemoteException e) {
                            }
                            return;
                        }
                        if (DownloadHelper.isServiceRunning(MainActivity.this.getApplicationContext())) {
                            MainActivity.startDownloadService(MainActivity.this);
                        } else if (MainActivity.getReloadFlag(MainActivity.this).get()) {
                            // The flag is cleared before reloading, so a request raised during
                            // this reload survives for a later tick instead of being lost.
                            MainActivity.getReloadFlag(MainActivity.this).set(false);
                            MainActivity.reloadDownloads(MainActivity.this);
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }, 0L, 1000L);
            this.initServices();
            // The permission handler takes precedence. With neither flag set, the toolbar keeps no
            // click listener.
            if (this.permissionRequested) {
                Toolbar toolbar2 = this.toolbar;
                toolbar2.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        onToolbarPermissionClick(view);
                    }
                });
            } else if (this.hasFolderAccess) {
                Toolbar toolbar3 = this.toolbar;
                toolbar3.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        onToolbarFolderClick(view);
                    }
                });
            }

            // The receiver listens for the app's own download and service actions together with
            // system connectivity and storage-media events.
            IntentFilter filter = new IntentFilter("idm.internet.download.manager.plus:action_download_broad_cast");
            filter.addAction("idm.internet.download.manager.plus:action_download_broad_cast_multi");
            filter.addAction("idm.internet.download.manager.plus:action_download_state_broad_cast");
            filter.addAction("idm.internet.download.manager.plus:action_download_state_broad_cast_minimal");
            filter.addAction("idm.internet.download.manager.plus:action_check_app_running_state");
            filter.addAction("idm.internet.download.manager.plus:ACTION_APP_IN_FOREGROUND");
            filter.addAction("idm.internet.download.manager.plus:action_service_started");
            filter.addAction("idm.internet.download.manager.plus:action_service_stopped");
            filter.addAction("idm.internet.download.manager.plus:action_exit_app_ui");

            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("idm.internet.download.manager.plus:ACTION_DOWNLOAD_ROW_INSERTED");
            filter.addAction("idm.internet.download.manager.plus:ACTION_TRACKER_REPLACED");
            filter.addAction("intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED");
            IntentFilter mediaFilter = new IntentFilter("android.intent.action.MEDIA_MOUNTED");
            mediaFilter.addAction("android.intent.action.MEDIA_REMOVED");
            mediaFilter.addAction("android.intent.action.MEDIA_EJECT");
            mediaFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
            mediaFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            mediaFilter.addDataScheme("file");

            this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    try {
                        if (ۦۖ۬()) {
                            MenuItem item = findMenuItem(MainActivity.this, R.id.action_add_torrent);
                            setTorrentVisible(MainActivity.this, item, DbUtils.isBlankSetting());
                        }
                    } catch (Throwable th) {
                    }
                    MainActivity.getCleanupHelper(MainActivity.this).cleanup();
                    // A refresh left pending while the drawer was open runs once, on close. Its
                    // pending mark is cleared first, so a second close does not repeat it.
                    if (MainActivity.getRefreshTask(MainActivity.this) != null && MainActivity.getRefreshTask(MainActivity.this).isPending()) {
                        MainActivity.getRefreshTask(MainActivity.this).setPending(false);
                        new RefreshTask(true, false).execute();
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Cleanup runs on both opening and closing the drawer.
                    MainActivity.getCleanupHelper(MainActivity.this).cleanup();
                }
            };
            this.drawerLayout.addDrawerListener(this.drawerToggle);
            // Syncs the toggle icon with the drawer's current state after the listener is
            // attached.
            this.drawerToggle.syncState();
            // The toggle's own navigation listener is captured before it is replaced, so the
            // wrapper can still hand clicks on to it.
            View.OnClickListener savedClickListener = this.drawerToggle.getToolbarNavigationClickListener();
            this.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onNavigationClick(savedClickListener, view);
                }
            });
            View progressWheelView = this.findViewById(R.id.progressWheel);
            this.progressBar = (MaterialProgressBar) progressWheelView;
            View switchBrowserButtonView = this.findViewById(R.id.fab_switch_browser);
            this.extendedFab = (EFloatingActionButton) switchBrowserButtonView;
            View overlayView = this.findViewById(R.id.overlay);
            this.overlayView = overlayView;
            PreferenceStore2<Object, Object> dbUtils2 = DbUtils.getInstance(getApplicationContext());
            Integer overlayColor = dbUtils2.getOverlayColor();
            if (overlayColor != null) {
                this.overlayView.setBackgroundColor(overlayColor.intValue());
            }
            View action_add_link = this.findViewById(R.id.action_add_link);
            this.fab = (FloatingActionButton) action_add_link;
            View action_add_clipboard = this.findViewById(R.id.action_add_clipboard);
            FloatingActionButton floatingActionButton = (FloatingActionButton) action_add_clipboard;
            View action_add_file = this.findViewById(R.id.action_add_file);
            FloatingActionButton floatingActionButton2 = (FloatingActionButton) action_add_file;
            FloatingActionsMenu floatingActionsMenu = this.fabMenu;
            floatingActionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                // The overlay is visible exactly while the FAB menu is expanded.
                @Override
                public void onMenuExpanded() {
                    MainActivity.getOverlayView(MainActivity.this).setVisibility(View.VISIBLE);
                }

                @Override
                public void onMenuCollapsed() {
                    MainActivity.getOverlayView(MainActivity.this).setVisibility(View.GONE);
                }
            });
            this.overlayView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onOverlayClick(view);
                }
            });
            this.extendedFab.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onSwitchBrowserClick(view);
                }
            });
            this.extendedFab.setOnLongClickListener(new View.OnLongClickListener() {
                public final boolean onLongClick(View view) {
                    return onSwitchBrowserLongClick(view);
                }
            });
            FloatingActionButton fab = this.fab;
            fab.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onAddLinkClick(view);
                }
            });
            FloatingActionButton floatingActionButton3 = floatingActionButton;
            floatingActionButton3.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onAddClipboardClick(view);
                }
            });
            FloatingActionButton floatingActionButton4 = floatingActionButton2;
            floatingActionButton4.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    onAddFileClick(view);
                }
            });
            View viewPagerView = this.findViewById(R.id.view_pager);
            this.viewPager = (ViewPager) viewPagerView;
            View tabsView = this.findViewById(R.id.tabs);
            this.tabLayout = (TabLayout) tabsView;
            PreferenceStore2<Object, Object> dbUtils3 = DbUtils.getInstance(getApplicationContext());
            Integer tabBgColor = dbUtils3.getTabBackgroundColor();
            PreferenceStore2<Object, Object> dbUtils4 = DbUtils.getInstance(getApplicationContext());
            Integer tabIndicatorColor = dbUtils4.getTabIndicatorColor();
            PreferenceStore2<Object, Object> dbUtils5 = DbUtils.getInstance(getApplicationContext());
            Integer tabSelectedColor = dbUtils5.getTabSelectedColor();
            PreferenceStore2<Object, Object> dbUtils6 = DbUtils.getInstance(getApplicationContext());
            Integer tabTextColor = dbUtils6.getTabTextColor();
            if (tabBgColor != null) {
                this.tabLayout.setBackgroundColor(tabBgColor);
            }
            if (tabSelectedColor != null || tabTextColor != null) {
                // The outer test guarantees tabTextColor is non-null here, so unboxing it is safe.
                // The selected color falls back to white. In the other branch the unselected color
                // falls back to the tabNotSelected resource. When both settings are null, the
                // layout's colors are left as they are.
                if (tabSelectedColor == null) {
                    int defaultSelectedColor = getResources().getColor(R.color.white);
                    this.tabLayout.setTabTextColors(tabTextColor, defaultSelectedColor);
                } else {
                    TabLayout tabLayout = this.tabLayout;
                    Integer notSelected = tabTextColor;
                    int notSelectedColor3 = notSelected == null ? getResources().getColor(R.color.tabNotSelected) : notSelected;
                    tabLayout.setTabTextColors(notSelectedColor3, tabSelectedColor);
                }
            }
            if (tabIndicatorColor != null) {
                this.tabLayout.setSelectedTabIndicatorColor(tabIndicatorColor);
            }
            DownloadPagerAdapter pagerAdapter = new DownloadPagerAdapter(this.getSupportFragmentManager());
            this.pagerAdapter = pagerAdapter;
            // The adapter must be set before setupWithViewPager, which builds the tabs from the
            // pager's adapter.
            this.viewPager.setAdapter(this.pagerAdapter);
            this.tabLayout.setupWithViewPager(this.viewPager);
            TabLayout tabLayout2 = this.tabLayout;
            tabLayout2.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // If the search item cannot be found or collapsed, the page switch still goes
                    // ahead.
                    try {
                        MenuItem item = findMenuItem(MainActivity.this, R.id.action_search);
                        item.collapseActionView();
                    } catch (Exception e) {
                    }
                    resetSearch(MainActivity.this);
                    MainActivity.setCurrentPage(MainActivity.this, tab.getPosition());
                    // Search state is reset and cleanup runs before the pager moves to the new
                    // page.
                    MainActivity.getCleanupHelper(MainActivity.this).cleanup();
                    MainActivity.getViewPager(MainActivity.this).setCurrentItem(tab.getPosition());
                    MainActivity.getPagerAdapter(MainActivity.this).refresh();
                    // The reload runs only when no load is in progress and the selected page's
                    // fragment exists with tag "8". Failures here never block the tab switch.
                    try {
                        if (!MainActivity.getLoadingState(MainActivity.this).get()) {
                            DownloadListFragment listFragment = MainActivity.getPagerAdapter(MainActivity.this).getFragment(tab.getPosition());
                            if (listFragment != null) {
                                String tag = MainActivity.getPagerAdapter(MainActivity.this).getFragmentTag(tab.getPosition());
                                if (tag.equals("8")) {
                                    listFragment.setActive(true);
                                    MainActivity.reloadDownloads(MainActivity.this);
                                }
                            }

                        }
                    } catch (Throwable th) {
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }
            });
            // Registered after the pager and adapter exist, so incoming broadcasts find the lists
            // set up.
            this.registerReceiver(downloadReceiver, filter);
            this.registerReceiver(downloadReceiver, mediaFilter);
            this.initTabs();
            PreferenceStore2<Object, Object> helper = DbUtils.getSettingsHelper(getApplicationContext());
            String languageFix = helper.getString("idm_pref_language");
            boolean isBlank = DbUtils.isBlank(languageFix);
            // A blank language preference shows a non-cancelable language dialog. The
            // auto-download and the initial reload below are then skipped for this start.
            if (isBlank) {
                new MaterialDialog.Builder(this).setCancelable(false).title(this.getString(R.string.language)).
                        items(this.getResources().getStringArray(R.array.languages))
                        .itemsCallback(0, (dialog, itemView, which, text) -> onLanguageItemSelected(dialog, itemView, which, text))
                        .positiveText(this.getString(R.string.select))
                        .onPositive((dialog, which) -> applyLanguage(helper, dialog, which)).show();
            } else {
                if (this.hasStoragePermission) {
                    PreferenceStore2<Object, Object> dbUtils7 = DbUtils.getInstance(getApplicationContext());
                    String startUrl = dbUtils7.getStartUrl();
                    if (!TextUtils.isEmpty(startUrl)) {
                        PreferenceStore2<Object, Object> dbUtils8 = DbUtils.getInstance(getApplicationContext());
                        boolean autoStart = dbUtils8.isAutoStart();
                        // The auto-start setting only marks the download as started here.
                        // startAutoDownload is called only when the setting is off. The flag feeds
                        // the dialog decision below.
                        if (autoStart) {
                            this.autoDownloadStarted = true;
                        } else {
                            this.startAutoDownload();
                        }
                    }
                }

                ReloadTask reloadTask = new ReloadTask(true);
                ReloadTask setQuiet = reloadTask.setQuiet(true);

                PreferenceStore2<Object, Object> dbUtils9 = DbUtils.getInstance(getApplicationContext());
                boolean dbAutoStart = dbUtils9.isAutoStart();
                // Worked through: with auto-start off, showDlg is true and no dialog is shown.
                // With auto-start on and the branch above taken, it is also true and no dialog is
                // shown. With auto-start on but no storage permission or an empty start URL, it is
                // false, so the dialog is shown.
                boolean showDlg = !dbAutoStart || autoDownloadStarted;

                setQuiet.setShowDialog(!showDlg).execute();
            }
            String urlFix2 = DbUtils.getInstance(getApplicationContext()).getStartUrl();

            // Runs whether or not the language dialog was shown, but only with a non-blank start
            // URL.
            if (!DbUtils.isBlank(urlFix2)) handleIntent(getIntent());
            try {
                new AppLinkChecker(getApplicationContext(), checked -> onFolderChecked(checked));
            } catch (Throwable th2) {
                Activity currentActivity = DbUtils.currentActivity;
                new MaterialDialog.Builder(currentActivity == null ? this : currentActivity).
                        setCanceledOnTouchOutside(false).setCancelable(false).title(getString(R.string.title_error) + "!")
                        .content(getString(R.string.some_error_occurred_try_again)).positiveText(getString(R.string.action_ok))
                        .onPositive((dialog, which) -> onErrorDialogButton(dialog, which))
                        .setDismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                // Records that the error dialog was shown, once it is dismissed.
                                MainActivity.setDialogShown(MainActivity.this, true);
                            }
                        }).show();
                return;
            }

            // Reached only when every step above succeeded.
            registerBus();
        } else {
            // Finishes this screen and then all downloads. The return leaves onCreate before any
            // view, receiver or bus registration.
            this.finish();
            DownloadHelper.finishAllDownloads();
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (menu != null) {
            // Clearing first keeps a repeated call from adding a second copy of every inflated
            // item.
            menu.clear();
        }
        getMenuInflater().inflate(R.menu.main_menu_idm, menu);

        try {
            // The lookup map is rebuilt on every inflation so it never holds items from an earlier
            // menu; only one level of submenus is indexed.
            menuItems.clear();
            MenuItem item;
            for (int i = 0; i < menu.size(); i++) {
                item = menu.getItem(i);
                menuItems.put(item.getItemId(), item);
                if (item.hasSubMenu()) {
                    final Menu subMenu = item.getSubMenu();
                    for (int j = 0; j < subMenu.size(); j++) {
                        final MenuItem subItem = subMenu.getItem(j);
                        menuItems.put(subItem.getItemId(), subItem);
                    }
                }
            }
        } catch (Throwable t) {
        }

        MenuItem setting = findMenuItem(R.id.action_clear_data);

        if (setting != null) {
            setting.setTitle(getBoldString(R.string.clear_idm_data, getString(R.string.my_app_name)));
        }

        setting = findMenuItem(R.id.action_copy_url_and_file_name);

        if (setting != null) {
            setting.setTitle(TextUtils.concat(getString(R.string.copy_download_link), " + ", getString(R.string.file_name)));
        }

        final Integer iconColor = DbUtils2.getInstance(getApplicationContext()).getIconColor();

        if (iconColor != null) {
            DownloadHelper.tintMenuItem(findMenuItem(R.id.action_search), iconColor);
            DownloadHelper.tintMenuItem(findMenuItem(R.id.action_sort), iconColor);
            DownloadHelper.tintMenuItem(findMenuItem(R.id.action_open_browser), iconColor);
            DownloadHelper.tintMenuItem(findMenuItem(R.id.action_add_torrent), iconColor);
            DownloadHelper.tintMenuItem(findMenuItem(R.id.action_resume), iconColor);
            DownloadHelper.tintMenuItem(findMenuItem(R.id.action_remove), iconColor);
            DownloadHelper.tintMenuItem(findMenuItem(R.id.action_up), iconColor);
            DownloadHelper.tintMenuItem(findMenuItem(R.id.action_down), iconColor);
        }

        updateMenuItems();
        setMenuItemEnabled(findMenuItem(R.id.action_update_app), isUpdateNeeded());
        setMenuItemEnabled(
                findMenuItem(R.id.action_disable_battery_optimization),
                DbUtils2.isBatteryOptimizationIgnored(getApplicationContext())
        );

        // Restores the check mark on the current sort choice, which starts as date descending.
        setting = findMenuItem(sortOrder);

        if (setting != null) {
            setting.setChecked(true);
        }

        // Runs after the general menu update so torrent support, when absent, always wins and the
        // item stays disabled.
        if (!DbUtils2.isTorrentSupported()) {
            setMenuItemEnabled(findMenuItem(R.id.action_add_torrent), false);
        }

        final MenuItem searchMenuItem = findMenuItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuActionViewHelper.getActionView(searchMenuItem);
        final EditText searchEditText = searchView.findViewById(com.google.android.material.R.id.search_src_text);
        final ImageView searchCloseButton = searchView.findViewById(com.google.android.material.R.id.search_close_btn);

        final Integer textColor = DbUtils2.getInstance(getApplicationContext()).getTextColor();

        if (textColor != null) {
            DbUtils2.setEditTextColor(searchEditText, textColor);
        }

        try {
            final Integer color = DbUtils2.resolveColor(iconColor, null);

            if (color != null) {
                if (searchCloseButton != null) {
                    searchCloseButton.setColorFilter(color);
                }

                if (searchEditText != null) {
                    searchEditText.setTextColor(color);
                    // hint uses the text color at half opacity
                    searchEditText.setHintTextColor(color & 0x80FFFFFF);
                }
            }
        } catch (Throwable t) {
        }

        if (searchCloseButton != null) {
            searchCloseButton.setImageResource(R.drawable.ic_action_browser);
            searchCloseButton.setOnClickListener(v -> onSearchIconClick(searchMenuItem, v));
        }

        if (searchEditText != null) {
            searchEditText.setHint(R.string.hint_search);

            if (iconColor == null) {
                // When iconColor is set, the block above already derived the hint color from it,
                // so this fallback only halves the alpha of the field's own text color.
                searchEditText.setHintTextColor(searchEditText.getCurrentTextColor() & 0x80FFFFFF);
            }
        } else {
            searchView.setQueryHint(getString(R.string.search_hint));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Queries are stored lowercased, and a blank query is stored as an empty string so
                // filtering treats it as no query.
                setSearchQuery(MainActivity.this, DbUtils2.isBlank(newText) ? "" : newText.toLowerCase());
                getCurrentFragment(MainActivity.this)
                        .filterItems(getSortOrder(MainActivity.this),
                                getFilterStatus(MainActivity.this),
                                getFilterType(MainActivity.this),
                                getSearchQuery(MainActivity.this),
                                true
                        );
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                setSearchQuery(MainActivity.this, DbUtils2.isBlank(query) ? "" : query.toLowerCase());
                getCurrentFragment(MainActivity.this).
                        filterItems(getSortOrder(MainActivity.this),
                                getFilterStatus(MainActivity.this),
                                getFilterType(MainActivity.this),
                                getSearchQuery(MainActivity.this),
                                true
                        );
                return true;
            }
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // While search is expanded, the actions that change or reorder the list are
                // disabled and the list is refreshed with an empty query.
                setSearchQuery(MainActivity.this, "");
                setMenuEnabled(MainActivity.this, getMenuItem(MainActivity.this, R.id.action_add_torrent), false);
                setMenuEnabled(MainActivity.this, getMenuItem(MainActivity.this, R.id.action_open_browser), false);
                setMenuEnabled(MainActivity.this, getMenuItem(MainActivity.this, R.id.action_sort), false);
                setMenuEnabled(MainActivity.this, getMenuItem(MainActivity.this, R.id.action_remove), false);
                setMenuEnabled(MainActivity.this, getMenuItem(MainActivity.this, R.id.action_resume), false);
                setMenuEnabled(MainActivity.this, getMenuItem(MainActivity.this, R.id.action_up), false);
                setMenuEnabled(MainActivity.this, getMenuItem(MainActivity.this, R.id.action_down), false);
                getCurrentFragment(MainActivity.this).refreshItems(
                        getSortOrder(MainActivity.this),
                        getFilterStatus(MainActivity.this),
                        getFilterType(MainActivity.this),
                        getSearchQuery(MainActivity.this),
                        true
                );
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the query and restores the full list.
                setSearchQuery(MainActivity.this, "");
                resetList(MainActivity.this);
                return true;
            }
        });

        setActionsVisible(true, false);
        setHomeEnabled(true);

        return true;
    }

    /** Sends each toolbar menu item to the action that does it; the selection's items go to the list. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        DownloadListFragment page = currentFragment(this);
        if (id == R.id.date_desc || id == R.id.date_asc || id == R.id.name_asc || id == R.id.name_desc
                || id == R.id.size_asc || id == R.id.size_desc) {
            checkSortItem(id);
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                if (pagerAdapter.getFragment(i) != null) DownloadListFragment.onSortChanged(pagerAdapter.getFragment(i), item, id, null);
            }
            DownloadHelper.saveSortOrder(getApplicationContext(), sortOrder);
        } else if (id == R.id.action_start_all) {
            DownloadService.startAll(getApplicationContext());
        } else if (id == R.id.action_pause_all) {
            DownloadService.send(getApplicationContext(), new Intent(DownloadService.ACTION_PAUSE_ALL));
        } else if (id == R.id.action_select_all || id == R.id.action_select_all_2) {
            if (page != null) page.updateSelectionMenu();
        } else if (id == R.id.action_batch_download) {
            showBatchDownloadDialog();
        } else if (id == R.id.action_grabber) {
            showGrabber();
        } else if (id == R.id.action_open_browser) {
            selectNavigationItem("nav_browser_selection", 0, false, false);
        } else if (id == R.id.action_manage_adblocker) {
            selectNavigationItem("nav_host_management_selection", 0, false, false);
        } else if (id == R.id.action_view_saved_passwords) {
            selectNavigationItem("nav_password_manager_selection", 0, false, false);
        } else if (id == R.id.action_tutorial) {
            selectNavigationItem("nav_tutorials_selection", 0, false, false);
        } else if (id == R.id.action_faq) {
            selectNavigationItem("nav_faq_selection", 0, false, false);
        } else if (id == R.id.action_help) {
            showHelp();
        } else if (id == R.id.action_storage_info) {
            showStorageInfo();
        } else if (id == R.id.action_change_download_location) {
            showDownloadLocation(true, false);
        } else if (id == R.id.action_give_folder_permission) {
            openPermissionSettings(null, null);
        } else if (id == R.id.action_website_limit) {
            startActivity(new Intent(this, WebsiteDownloadLimit.class));
        } else if (id == R.id.action_domain_part_limit) {
            startActivity(new Intent(this, DomainPartLimitActivity.class));
        } else if (id == R.id.action_import_download) {
            startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", FolderPicker.TYPE_PICK_FILE)
                    .putExtra("extra_file_extensions", new String[]{"1dm"}), 131);
        } else if (id == R.id.action_import_settings) {
            onImportFolder(null, null);
        } else if (id == R.id.action_export_links) {
            new MaterialDialog.Builder(this).title(item.getTitle()).items(getString(R.string.file_name), getString(R.string.not_completed),
                    getString(R.string.errored), getString(R.string.completed), getString(R.string.all))
                    .itemsCallbackMultiChoice(null, (dialog, which, text) -> true).negativeText(getString(R.string.action_cancel))
                    .positiveText(getString(R.string.export)).onPositive((dialog, which) -> exportIds(dialog, which)).show();
        } else if (id == R.id.action_export_settings) {
            showExportDialog();
        } else if (id == R.id.action_remove_part_files) {
            onCleanTempFilesConfirmed(null, null);
        } else if (id == R.id.action_clear_data) {
            confirmClearData(null, null);
        } else if (id == R.id.action_capture_app_log) {
            new LogSaveTask(this, this, true, -1).execute();
        } else if (id == R.id.action_add_torrent) {
            openFileChooser(155, "application/x-bittorrent");
        } else if (page != null && page.adapter != null && page.adapter.getSelectedCount() > 0) {
            page.handleMenuItem(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Set before anything is torn down so background work checking this flag stops touching
        // the activity.
        destroyed = true;
        DownloadHelper.launchCount.decrementAndGet();

        try {
            // Unregistering a receiver that was never registered throws, so the failure is
            // swallowed to let the rest of the teardown run.
            unregisterReceiver(downloadReceiver);
        } catch (Throwable t) {
        }

        unregisterBus();

        super.onDestroy();

        try {
            pendingDownloads.clear();
        } catch (Throwable t) {
        }

        try {
            menuItems.clear();
        } catch (Throwable t) {
        }

        cleanupHelper.cleanup();
        stopBackgroundTasks();
        HashMap<String, String> items = null;

        try {
            // Settings are written out only when the navigation adapter still holds unsaved
            // changes; the same key/value map is then sent to the service.
            if (navigationAdapter != null && navigationAdapter.isDirty()) {
                navigationAdapter.setDirty(false);
                final Collection<DownloadEntry3> entries = DbUtils2.getEntryStore(getApplicationContext()).getEntries();
                final HashMap<String, String> map = new HashMap<>(entries.size());
                for (final DownloadEntry3 entry : entries) {
                    try {
                        // One entry failing to give its key or value is skipped rather than losing
                        // the whole map.
                        map.put(entry.getKey(), entry.getValue());
                    } catch (Throwable t) {
                    }
                }
                items = map;
                DbUtils2.getInstance(getApplicationContext()).saveSettings(getApplicationContext(), new ParamMap(map));
            }
            // The service is told the main screen has stopped; the "items" extra is present only
            // when settings were saved above.
            if (DownloadHelper.shouldStartService(getApplicationContext())) {
                final Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                intent.setAction("idm.internet.download.manager.plus:action_main_app_stopped");
                if (items != null) {
                    intent.putExtra("items", items);
                }
                DownloadHelper.sendToService(getApplicationContext(), intent);
            }
        } catch (Throwable t) {
        }

        try {
            // Shutdown lets queued tasks finish but accepts no new ones, so it comes after the
            // cleanup and save steps that may still submit work.
            backgroundExecutor.shutdown();
            singleExecutor.shutdown();
            if (executor != null) {
                executor.shutdown();
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void onFinish(boolean save) {
        // The list is reloaded only when the dialog reports that it saved something.
        if (save) {
            new ReloadTask(false, false).execute();
        }
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onFilesLoaded(List<DownloadEntry> entries) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed on key-down so the default handler does not also open the
        // options menu; the drawer toggle happens on key-up.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            try {
                // The floating menu is collapsed first so it is never left expanded behind an
                // opened or closed drawer.
                if (fabMenu.isExpanded()) {
                    fabMenu.collapse();
                }
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            } catch (Exception e) {
            }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            // An explicit close request ends this screen and the app without handling any other
            // extras.
            if (intent.getBooleanExtra("close_app", false)) {
                finish();
                exitApp(true);
                return;
            }

            // A reorder request reloads the list and returns, skipping the startup action below;
            // the slide animation is used only when animations are enabled.
            if (intent.getBooleanExtra("reordered", false)) {
                try {
                    if (!DbUtils2.getInstance(getApplicationContext()).isAnimationDisabled()) {
                        animating.set(true);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                } catch (Throwable t) {
                }

                new ReloadTask(false).execute();
                return;
            }
        }

        // The intent is handled only when a startup action is configured.
        if (!DbUtils2.isBlank(DbUtils2.getInstance(getApplicationContext()).getStartupAction())) {
            handleIntent(intent);
        }
    }

  @Override
  public void onPause() {
    // The cleanup helper pauses before the activity does and resumes in onResume, keeping the two
    // calls paired.
    cleanupHelper.pause();
    super.onPause();
  }

  @MethodAnnotation
  public void onRecreateDownloadList(RecreateDownloadListEvent e) {
    // The request is only recorded here rather than acted on inside the event callback.
    recreateRequested.set(true);
  }

  @MethodAnnotation
  public void onRefreshIDMSettings(Refresh1DMSettingsEvent e) {
    refreshRequested.set(true);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // 125 and 149 are the storage permission requests
    if (requestCode == 125
    || requestCode == 149) {

      boolean granted = false;
      if (permissions != null && grantResults != null) {
        // Any single granted entry counts as success. grantResults is read at each index of
        // permissions, so the two arrays are expected to match in length.
        for (int i = 0, len = permissions.length; i < len; i++) {
          if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            granted = true;
            break;
          }
        }
      }

      if (granted) {
        // Folders are loaded only if a storage request was left pending. The second argument is
        // true only for request 149.
        if(pendingStorage) {
          loadFolders(false, requestCode == 149);
        }
      } else {
        DbUtils2.showToast(getApplicationContext(), getString(R.string.sd_card_access_denied));
        // On denial, only request 149 with storage already set up marks a retry and resets
        // storage. Request 125 just shows the toast.
        if (requestCode == 149 && DbUtils2.getSettings(getApplicationContext()).isStorageReady()) {
          retryStorage = true;
          resetStorage(false);
        }
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // A pending reload replaces the rest of the resume work. Cleanup resume, the navigation and
    // pager refresh, and any pending settings refresh are skipped, and refreshRequested stays set
    // for a later resume.
    if(reloadRequested.get()) {
      // The flag is cleared before reloading so the reload runs once per request.
      reloadRequested.set(false);
      reloadDownloads(true);
      return;
    }

    cleanupHelper.resume();

    refreshNavigation();

    if (pagerAdapter != null) {
      pagerAdapter.refresh();
    }

    // Settings events only set this flag, so however many arrived while paused, a single
    // RefreshTask runs here.
    if (refreshRequested.get()) {
      refreshRequested.set(false);
      (new RefreshTask(true, true)).execute();
    }
  }

  @Override
  public void setNavigationTitle() {
    updateNavigationTitle(true);
  }

  @Override
  public void showAddDialog(DownloadInfo info, List<ThreadInfo> threads, String fileName, boolean empty) {
    showDownloadDialog(info, threads, null, false, false, fileName, new AtomicBoolean(true), false, true, new AtomicBoolean(empty));
  }

  public final void applyDownloadSettings() {
    DbUtils2.reloadSettings(getApplicationContext());
  }

  public final void updateFilterPanel(boolean setExpanded, boolean hideFilterMenu,
  Transition transition) {
    // The panel state lives in filterView's tag. With setExpanded it flips and is stored back, so
    // a collapsed panel becomes expanded.
    boolean expanded = isFilterOn(filterView);
    if (setExpanded) {
      filterView.setTag(expanded = !expanded);
    }
    navigationAdapter.setFilterExpanded(expanded, hideFilterMenu, false);

    // When the panel is collapsed, a file-type (1) or time (2) selection falls back to
    // "nav_all_selection" if its section or its own item preference is off. Any error is swallowed
    // so collapsing still completes.
    if (!expanded) {
      try {
        if (!TextUtils.isEmpty(navigationAdapter.getSelectedKey())
        && !"nav_all_selection".equals(navigationAdapter.getSelectedKey())) {
          int type = navTypeOf(navigationAdapter.getSelectedKey());
          if (type == 1) {
            if (!navigationAdapter.isPreferenceEnabled("idm_pref_show_file_types_filter")
            || !navigationAdapter.isPreferenceEnabled(navigationAdapter.getSelectedKey())) {
              selectNavigationItem(navigationAdapter.resolveNavKey("nav_all_selection"),
                      type, false, false);
            }
          } else if (type == 2) {
            if (!navigationAdapter.isPreferenceEnabled("idm_pref_show_time_filter")
            || !navigationAdapter.isPreferenceEnabled(navigationAdapter.getSelectedKey())) {
              selectNavigationItem(navigationAdapter.resolveNavKey("nav_all_selection"),
                      type, false, false);
            }
          }
        }
      } catch (Throwable ignored) {}
    }

    // Running transitions end first. A new animated transition starts only on a user toggle, so
    // other updates apply at once.
    TransitionManager.endTransitions(transitionRoot);
    if (setExpanded) {
      TransitionManager.beginDelayedTransition(transitionRoot, transition);
    }

    navigationAdapter.notifyDataSetChanged();
  }

  @Override
  public void onIconClick(NavigationAdapter adapter, PreferenceItem item) {
    if ("nav_download_location_selection".equals(item.getKey())) {
      try {
        DbUtils2.openDownloadLocation(this,
                DbUtils2.getSettings(getApplicationContext()).getDownloadLocation());
      } catch (Exception e) {
        DbUtils2.showToast(this, e.getMessage());
      }
    }
  }

  // Keeps the parent from taking over the seek bar's drag
  @Override
  public boolean onSeekTouch(NavigationAdapter adapter, SeekBar seekBar, MotionEvent event) {
    // Without a parent there is nothing to stop intercepting, so the event is left unhandled.
    if (seekBar.getParent() == null) {
      return false;
    }
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        seekBar.getParent().requestDisallowInterceptTouchEvent(true);
        break;

      case MotionEvent.ACTION_UP:
        seekBar.getParent().requestDisallowInterceptTouchEvent(false);
        break;
    }
    // The seek bar gets the event directly, and returning true marks the touch as consumed.
    seekBar.onTouchEvent(event);
    return true;
  }

  @Override
  public void onSeekChanged(NavigationAdapter adapter, PreferenceItem item, TextView holder) {
    CharSequence text = null;
    if ("idm_pref_download_count".equals(item.getPrefKey())) {
      // Stored counts are zero-based, so a value of 3 shows as 4.
      text = TextUtils.concat(getString(R.string.number_downloads), " ", String.valueOf(item.getValue() + 1));
    } else if ("idm_pref_download_part".equals(item.getPrefKey())) {
      text = getString(R.string.no_of_parts, String.valueOf(item.getValue() + 1));
    } else if ("idm_pref_speed_limit".equals(item.getPrefKey())) {
      text = getString(R.string.download_speed_limit,
              DbUtils2.formatSpeed(this, item.getValue(), false));
    } else if ("idm_pref_up_speed_limit".equals(item.getPrefKey())) {
      text = getString(R.string.upload_speed_limit,
              DbUtils2.formatSpeed(this, item.getValue(), true));
    } else if ("idm_pref_battery_limit".equals(item.getPrefKey())) {
      // Values of 0 or less show as off, and 20 shows as "20%".
      text = getString(R.string.stop_downloads_battery_level_below_x,
              item.getValue() > 0 ? item.getValue() + "%" : getString(R.string.off));
    } else {
      // Other preferences keep their existing display text.
      return;
    }
    item.setDisplayText(text);
    holder.setText(item.getDisplayText());
  }

  @Override
  public void onDropdownChanged(NavigationAdapter adapter, PreferenceItem item,
  MaterialBetterSpinner spinner) {
    // A theme or language change reapplies the theme and then calls DownloadHelper.restart.
    if ("idm_pref_theme".equals(item.getPrefKey()) || "idm_pref_language".equals(item.getPrefKey())) {
      DbUtils2.applyTheme(getApplicationContext(), true);
      DownloadHelper.restart(getApplicationContext());
    }
  }

  @Override
  public void onTitleClick(NavigationAdapter adapter, PreferenceItem item) {
    int type = navTypeOf(item.getKey());
    selectNavigationItem(item.getKey(), type, true, true);
  }

  @Override
  public void onSwitchToggled(NavigationAdapter adapter, PreferenceItem item) {
    if ("idm_pref_smart_download".equals(item.getPrefKey())) {
      if (item.isChecked()) {
        DownloadHelper.startSmartDownload(this);
      }
    } else if ("idm_pref_disable_cataloguing".equals(item.getPrefKey())) {
      DbUtils2.getSettings(getApplicationContext()).setDisableCataloguing(item.isChecked());
    } else if ("disable_torrent".equals(item.getPrefKey())) {
      // Without torrent support the toggle changes nothing.
      if (!DbUtils2.isTorrentSupported()) {
        return;
      }
      // The preference means disable, so torrents are enabled when it is unchecked.
      DbUtils2.setTorrentEnabled(!item.isChecked());
      if (item.isChecked()) {
        if (adapter.isVisibleKey("nav_torrent_selection")) {
          // If the torrent view is selected while torrents are being disabled, selection first
          // moves to all items.
          if ("nav_torrent_selection".equals(navigationAdapter.getSelectedKey())) {
            selectNavigationItem(navigationAdapter.resolveNavKey("nav_all_selection"), 1,
                    false, false);
          }
          adapter.notifyDataSetChanged();
        }
      } else {
        // Re-enabling builds the torrent nav item again, with its summary taken from the current
        // downloads. Its checked state comes from the filter store and defaults to true.
        PreferenceItem navItem = PreferenceItem.create("nav_torrent_selection",
                formatTitle(getString(R.string.torrents),
                        filterTorrents(pendingDownloads.values(), 8)),
                isDarkTheme() ? R.drawable.ic_action_torrent_file_format_dark :
                        R.drawable.ic_action_torrent_file_format_light);
        navItem.setChecked(DbUtils2.getFilterStore(getApplicationContext())
                .getFilterValue(navItem.getKey(), true));
        adapter.insertItem("idm_pref_show_file_types_filter", "nav_all_selection", navItem,
                true);
      }
      // These preferences follow the torrent switch. The upload limit additionally needs
      // isTorrentUpSpeedAllowed.
      adapter.setEnabledByKey("seed_finished_torrent", !item.isChecked());
      adapter.setEnabledByKey("sequential_download", !item.isChecked());
      adapter.setEnabledByKey("folder_view_default", !item.isChecked());
      adapter.setEnabledByKey("idm_pref_up_speed_limit", !item.isChecked()
              && DbUtils2.getSettings(getApplicationContext()).isTorrentUpSpeedAllowed());
      setNavigationTitle();
    } else if ("idm_pref_speed_limiter".equals(item.getPrefKey())) {
      DbUtils2.getSettings(getApplicationContext()).setSpeedLimiterEnabled(item.isChecked());
      adapter.setEnabledByKey("idm_pref_speed_limit", item.isChecked());
      // The upload limit needs both the limiter and the separate upload limit flag.
      adapter.setEnabledByKey("idm_pref_up_speed_limit",
              item.isChecked() && DbUtils2.isUpSpeedLimitEnabled());
      adapter.setEnabledByKey("idm_pref_speed_limiter_cascade", item.isChecked());
    } else if ("idm_pref_proxy".equals(item.getPrefKey())) {
      DbUtils2.getSettings(getApplicationContext()).setProxyEnabled(item.isChecked(), true);
      // The setting is stored before the reset and before the event is posted, so both see the new
      // value. proxyUtils is injected and may still be null here.
      if (proxyUtils != null) {
        proxyUtils.resetInitialization();
      }
      DownloadHelper.postEvent(getApplicationContext(), new ProxyChangeEvent());
    }
  }

  /**
   * Only the first matching descendant at any depth is read. A missing element, or any text other
   * than true or false in any case, gives defaultValue.
   */
  public final boolean readBoolean(Element root, String name, boolean defaultValue) {
    NodeList list = root.getElementsByTagName(name);
    if (list != null && list.getLength() > 0) {
      String value = list.item(0).getTextContent();
      if (value.equalsIgnoreCase("true")) {
        return true;
      } else if (value.equalsIgnoreCase("false")) {
        return false;
      }
    }
    return defaultValue;
  }

  /**
   * The parse helper receives defaultValue for text it cannot read, and a missing element returns
   * it directly.
   */
  public final long readLong(Element root, String name, long defaultValue) {
    NodeList list = root.getElementsByTagName(name);
    if (list != null && list.getLength() > 0) {
      return DbUtils2.parseLong(list.item(0).getTextContent(), defaultValue);
    }
    return defaultValue;
  }

  public final int readInt(Element root, String name, int defaultValue) {
    NodeList list = root.getElementsByTagName(name);
    if (list != null && list.getLength() > 0) {
      return DbUtils2.parseInt(list.item(0).getTextContent(), defaultValue);
    }
    return defaultValue;
  }

  public final double readDouble(Element root, String name, double defaultValue) {
    NodeList list = root.getElementsByTagName(name);
    if (list != null && list.getLength() > 0) {
      return DbUtils2.parseDouble(list.item(0).getTextContent(), defaultValue);
    }
    return defaultValue;
  }

    /**
     * Builds one DownloadItem2 from a serialized download document. Only the first downloadInfo
     * element is used, and every threadInfo element in the whole document is attached to it.
     * Returns null when the document has no downloadInfo element.
     */
    public final DownloadItem2 parseDownloadItem(DocumentBuilder db, String xmlString, boolean postDownload) throws IOException, SAXException {
        // The builder may be shared between calls, so it is reset before each parse.
        db.reset();
        Document doc = db.parse(new InputSource(new StringReader(xmlString)));
        DownloadInfo info;
        NodeList downloadInfo = doc.getElementsByTagName("downloadInfo");
        NodeList threadInfo = doc.getElementsByTagName("threadInfo");
        DownloadItem2 item = null;
        if (downloadInfo.getLength() > 0) {
            Element element = (Element) downloadInfo.item(0);
            info = new DownloadInfo(true);
            // A missing version reads as 0, which sends the credentials and move-file flag down
            // the older-format paths below.
            int version = getInt(element, "version", 0);
            if (postDownload) {
                // The tag is restored only when postDownload is set; otherwise the new info keeps
                // whatever tag it was constructed with. An absent tag falls back to the info's own
                // id.
                info.setTag(getString(element, "tag", String.valueOf(info.getId())));
            }
            info.setUserAgent(getString(element, "userAgent", ""));
            info.setDir(getString(element, "dir", ""));
            info.setName(getString(element, "name", ""));
            info.setOriginalName(getString(element, "original_name", ""));
            info.setUri(getString(element, "uri", ""));
            info.setAudioUri(getString(element, "audio_uri", ""));
            info.setReferer(getString(element, "referer", ""));
            info.setRefererOriginal(getString(element, "refererOriginal", ""));
            info.setContentType(getString(element, "contentType", ""));
            info.setLength(getLong(element, "length", 0));
            info.setAcceptRanges(getBoolean(element, "acceptRanges", false));
            info.setThreadNum(getInt(element, "threadnum", 0), false);
            info.setThreadCount(getInt(element, "threadCount", info.getDefaultThreadCount()));
            String user = getString(element, "user", "");
            String pass;
            // Version 133 and later store the credentials encoded
            if (version >= 133) {
                user = DbUtils2.decode(user);
                pass = DbUtils2.decode(getString(element, "pass", ""));
            } else {
                pass = getString(element, "pass", "");
            }
            info.setCredentials(user, pass);
            info.setStateCode(getInt(element, "state", 0));
            info.setError(getInt(element, "error", 0));
            info.setType(getInt(element, "type", 0));
            // An absent key falls back to the current app settings, not to a fixed value; the same
            // holds for wifiOnly, proxy, retry and advanceDownloadMethod.
            info.setMaxRetries(getInt(element, "maxRetries", DbUtils2.getSettings(getApplicationContext(), false).getMaxRetries()));
            info.setResume(getInt(element, "resume", 0));
            info.setAddedOn(getString(element, "addedOn", ""));
            info.setCompletedOn(getString(element, "completedOn", ""));
            info.setScheduled(getBoolean(element, "scheduled", false));
            info.setDownLimit(getInt(element, "downLimit", 0));
            info.setUpLimit(getInt(element, "upLimit", 0));
            info.setWifiOnly(getBoolean(element, "wifiOnly", DbUtils2.getSettings(getApplicationContext(), false).isWifiOnly()));
            info.setProxy(getBoolean(element, "proxy", DbUtils2.getSettings(getApplicationContext(), false).isProxy()));
            info.setRetry(getBoolean(element, "retry", DbUtils2.getSettings(getApplicationContext(), false).isRetry()));
            info.setAdvanceDownloadMethod(getBoolean(element, "advanceDownloadMethod", DbUtils2.getSettings(getApplicationContext(), false).getAdvanceDownloadMethod()));
            info.setLinkType(getInt(element, "linkType", 0));
            info.setSpecialType(getInt(element, "specialType", 0));
            info.setM3u8ThreadNum(getInt(element, "m3u8Threadnum", info.getDefaultThreadCount()));
            info.setUseReferer(getInt(element, "useReferer", 1));
            info.setUseDbResume(getBoolean(element, "useDBResume", false));
            info.setCookies(getString(element, "cookies", ""));
            info.setOldM3u8Type(getBoolean(element, "old_m3u8_type", false));
            info.setHasNoAudio(getBoolean(element, "has_no_audio", false));
            info.setOldPartsType(getBoolean(element, "old_parts_type", false));
            info.setConversionNeeded(getBoolean(element, "conversion_needed", false));
            info.setRuntime(getDouble(element, "runtime", 0));
            info.setUseUuid4Parts(getBoolean(element, "use_uuid4_parts", false));
            info.setHidden(getBoolean(element, "hidden", false));
            info.setOrderNum(getInt(element, "ordernum", 0));
            info.setContentEncoding(getString(element, "content_encoding", ""));
            info.setActiveTime(getLong(element, "active_time", 0));
            info.setM3u8(getBoolean(element, "is_m3u8", false));
            info.setM3u8Encrypted(getBoolean(element, "is_m3u8_encrypted", false));
            info.setSplitType(getBoolean(element, "is_split_type", false));
            info.setPartCount(getInt(element, "part_count", 0));
            info.setM3u8PercentCompletion(getInt(element, "m3u8_percent_completeion", 0));
            info.setDownloadInfoVersion(getInt(element, "download_info_version", 0));
            info.setTorrentFinished(getLong(element, "torrent_finished", 0));
            info.setFfmpegConcatRequired(getBoolean(element, "ffmpeg_concat_required", false));
            info.setFfmpegConcatRequiredAudio(getBoolean(element, "ffmpeg_concat_required_audio", false));
            info.setFfmpegConcatRequiredVideo(getBoolean(element, "ffmpeg_concat_required_video", false));
            // Unlike most string fields, identifier and additional_headers default to null rather
            // than "".
            info.setIdentifier(getString(element, "identifier", null));
            info.setAdditionalHeaders(getString(element, "additional_headers", null));
            info.setM3u8KeyReq(getBoolean(element, "m3u8_key_req", false));
            info.setInitialUrl(getString(element, "initial_url", ""));
            info.setSecureUri(getBoolean(element, "secure_uri", false));
            info.setAdditionalFields(getString(element, "additional_fields", ""));
            boolean torrent = getBoolean(element, "is_torrent", false);
            // The torrent state is rebuilt only when the element is flagged as a torrent and
            // torrents are supported. Any exception here is printed and swallowed. The item is
            // then returned without a Torrent, but any info settings already changed in this block
            // stay changed.
            if (torrent && DbUtils2.isTorrentSupported()) {
                try {
                    Torrent torrent1 = new Torrent();
                    torrent1.setInfoHash(getString(element, "info_hash", ""));
                    // These values override thread, range, retry and type settings read from the
                    // element above, so a torrent's stored values for them are ignored.
                    info.setThreadNum(1, true);
                    info.setAllowSeed(true);
                    info.setAcceptRanges(true);
                    info.setMaxRetries(0);
                    info.setRetry(true);
                    info.setType(8);
                    torrent1.setSequential(getBoolean(element, "is_sequential", false));
                    torrent1.setDownloadRate(0);
                    torrent1.setUploadRate(0);
                    torrent1.setProgress(0);
                    torrent1.setSeeding(false);
                    torrent1.setSeeders(getLong(element, "torrent_seeders", 0));
                    torrent1.setLeechers(getLong(element, "torrent_leechers", 0));
                    add_torrent_params params = null;
                    // Resume data is used only if the file reads to non-null bytes and libtorrent
                    // reports error code 0; otherwise params stays null and later steps take their
                    // no-resume branches.
                    if (!DbUtils2.isBlank(torrent1.getResumePath())) {
                        StorageFile file = new StorageFile(torrent1.getResumePath());
                        byte[] data = file.readBytes();
                        if (data != null) {
                            error_code ec = new error_code();
                            params = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(data), ec);
                            if (ec.value() != 0) {
                                params = null;
                            }
                        }
                    }
                    // Either list may be null or shorter than the torrent's file count. Missing
                    // entries give progress 0 and Priority.NORMAL.
                    Priority[] priorities = DbUtils2.parsePriorities(getString(element, "file_priorities", null));
                    long[] progresses = DbUtils2.parseLongs(getString(element, "file_progress", null));
                    // File list, piece data and trackers are filled only when the .torrent file
                    // exists on disk. Otherwise they stay unset on torrent1.
                    if (!DbUtils2.isBlank(torrent1.getTorrentPath()) && new File(torrent1.getTorrentPath()).exists()) {
                        TorrentInfo torrentInfo = new TorrentInfo(new File(torrent1.getTorrentPath()));
                        torrent1.setComment(torrentInfo.comment());
                        // The creation date is multiplied from seconds to milliseconds, for
                        // example 1,600,000,000 becomes 1,600,000,000,000.
                        torrent1.setCreationDate(torrentInfo.creationDate() * 1000L);
                        torrent1.setNumPieces(torrentInfo.numPieces());
                        torrent1.setPieceLength(torrentInfo.pieceLength());
                        TorrentFile[] torrentFiles = new TorrentFile[torrentInfo.numFiles()];
                        FileStorage fileStorage = torrentInfo.files();
                        for (int i = 0; i < torrentInfo.numFiles(); i++) {
                            long progress = 0;
                            Priority priority;
                            if (progresses != null && i < progresses.length) {
                                progress = progresses[i];
                            }
                            if (priorities != null && i < priorities.length) {
                                priority = priorities[i];
                            } else {
                                priority = Priority.NORMAL;
                            }
                            TorrentFile torrentFile = new TorrentFile(i, fileStorage.fileName(i), fileStorage.filePath(i), progress, fileStorage.fileSize(i), priority);
                            torrentFiles[i] = torrentFile;
                        }
                        Tracker[] trackers;
                        // Trackers from resume data take precedence over the list in the .torrent
                        // file.
                        if (params != null) {
                            string_vector urls = params.get_trackers();
                            int urls_sz = (int) urls.size();
                            trackers = new Tracker[urls_sz];
                            for (int i = 0; i < urls_sz; i++) {
                                Tracker tracker = new Tracker(urls.get(i), 3, "");
                                trackers[i] = tracker;
                            }
                        } else {
                            ArrayList<AnnounceEntry> trackerEntries = torrentInfo.trackers();
                            int ts_sz = trackerEntries.size();
                            trackers = new Tracker[ts_sz];
                            for (int i = 0; i < ts_sz; i++) {
                                Tracker tracker = new Tracker(trackerEntries.get(i).url(), 3, "");
                                trackers[i] = tracker;
                            }
                        }
                        torrent1.setFiles(torrentFiles);
                        torrent1.setTrackers(trackers);
                    }
                    // Without resume data the torrent is marked new, and uploaded, active time,
                    // seeding time and have-pieces keep their defaults.
                    if (params != null) {
                        torrent1.setNewTorrent(getBoolean(element, "new_torrent", false));
                        torrent1.setUploaded(params.getTotal_uploaded());
                        torrent1.setActiveTime(params.getActive_time());
                        torrent1.setSeedingTime(params.getSeeding_time());
                        torrent1.setHavePieces(params.getHave_pieces().count());
                    } else {
                        torrent1.setNewTorrent(true);
                    }
                    // The ratio is uploaded bytes over total length, for example 500 uploaded of
                    // 1,000 gives 0.5. The guard skips it when the length is 0, so there is no
                    // division by zero.
                    if (info.getLength() > 0) {
                        torrent1.setRatio(torrent1.getUploaded() / ((double) info.getLength()));
                    }
                    // The state is overridden only when finished is positive and does not exceed
                    // the length.
                    if (info.getFinished() > 0 && info.getFinished() <= info.getLength()) {
                        info.setStateCode(105);
                    }
                    torrent1.setNewTrackers(DbUtils2.parseNewTrackers(getString(element, "new_trackers", null)));
                    info.setTorrent(torrent1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            boolean postPload;
            // From version 133 the flag is stored in the element; older data derives it from the
            // database using the download directory.
            if (version >= 133) {
                postPload = getBoolean(element, "move_file", false);
            } else {
                postPload = DbUtils2.getDatabase(getApplicationContext()).shouldMoveFile(info.getDir());
            }
            info.setMoveFile(postPload);
            List<ThreadInfo> threadInfoList = new ArrayList<>();
            TreeMap<Integer, Float> map = new TreeMap<>();
            // Thread progress is keyed by thread id in a sorted map. A missing id becomes -1, and
            // a repeated id keeps only the last thread's value, though every thread is still added
            // to the list.
            for (int i = 0; i < threadInfo.getLength(); i++) {
                Element threadInfoElem = (Element) threadInfo.item(i);
                ThreadInfo elem = new ThreadInfo();
                elem.setDownloadId(info.getId());
                elem.setThreadId(getInt(threadInfoElem, "id", -1));
                elem.setStart(getLong(threadInfoElem, "start", 0));
                elem.setEnd(getLong(threadInfoElem, "end", 0));
                elem.setFinished(getLong(threadInfoElem, "finished", 0));
                elem.setLength(getLong(threadInfoElem, "length", 0));
                elem.setPosition(getLong(threadInfoElem, "position", 0));
                elem.setThreadUrl(getString(threadInfoElem, "threadUrl", ""));
                elem.setThreadUrlResoluted(getString(threadInfoElem, "threadUrlResoluted", ""));
                elem.setM3u8Key(getString(threadInfoElem, "m3u8key", ""));
                elem.setM3u8Iv(getString(threadInfoElem, "m3u8iv", ""));
                elem.setSplitFileType(getInt(threadInfoElem, "split_file_type", 0));
                elem.setHasByteRange(getBoolean(threadInfoElem, "has_byte_range", false));
                elem.setContentEncoding(getString(threadInfoElem, "content_encoding", ""));
                elem.setM3u8ThreadType(getInt(threadInfoElem, "m3u8_thread_type", 0));
                elem.setM3u8RawUrl(getString(threadInfoElem, "m3u8_raw_url", ""));
                threadInfoList.add(elem);
                // Progress is position over length, for example 250 of 1,000 gives 0.25. A
                // position at or past the length is stored as exactly 1, and a length of 0 or less
                // is stored as 0.
                if (elem.getLength() > 0) {
                    if (elem.getPosition() < elem.getLength()) {
                        float p = elem.getPosition() / ((float) elem.getLength());
                        map.put(elem.getThreadId(), p);
                    } else {
                        map.put(elem.getThreadId(), 1f);
                    }
                } else {
                    map.put(elem.getThreadId(), 0f);
                }
            }
            info.setThreadProgress(map);
            item = new DownloadItem2(info, threadInfoList);
        }
        return item;
    }

    // 1 for file type filters, 2 for date added filters, 0 otherwise
    public final int navigationCategory(String tag) {
        // A null or empty tag is category 0, as is any tag not listed below.
        if (TextUtils.isEmpty(tag))
            return 0;
        switch (tag) {
            case "nav_music_selection":
            case "nav_video_selection":
            case "nav_photo_selection":
            case "nav_other_selection":
            case "nav_compressed_selection":
            case "nav_document_selection":
            case "nav_program_selection":
            case "nav_torrent_selection":
            case "nav_subtitle_selection":
            case "nav_all_selection":
                return 1;
            case "nav_all_time_selection":
            case "nav_today_selection":
            case "nav_week_selection":
            case "nav_month_selection":
            case "nav_year_selection":
                return 2;
        }
        return 0;
    }

    /**
     * Sets exiting before anything else and saves a snapshot of download entries before restarting
     * the task. Failures while saving or notifying are ignored so that the restart is still
     * attempted.
     */
    public final void restartApp(boolean callGc) {
        exiting = true;
        try {
            HashMap<String, String> items;
            // The snapshot is taken only once navigation has loaded; otherwise items stays null
            // and nothing is saved.
            if (navigationAdapter != null && navigationAdapter.isDirty()) {
                navigationAdapter.setDirty(false);
                Collection<DownloadEntry3> keys = DbUtils2.getDownloads(getApplicationContext()).getEntries();
                items = new HashMap<>(keys.size());
                for (DownloadEntry3 key : keys) {
                    // A failing entry is skipped rather than aborting the whole snapshot.
                    try {
                        items.put(key.getKey(), key.getValue());
                    } catch (Throwable e) {
                    }
                }
                ParamMap params = new ParamMap(items);
                DbUtils2.getDatabase(getApplicationContext()).saveParams(getApplicationContext(), params);
            } else {
                items = null;
            }
            // The companion app's service is told that the main app stopped. The items extra is
            // attached only when a snapshot was taken.
            if (HelperUtils.isPlusInstalled(getApplicationContext())) {
                Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                intent.setAction("idm.internet.download.manager.plus:action_main_app_stopped");
                if (items != null) {
                    intent.putExtra("items", items);
                }
                HelperUtils.sendIntent(getApplicationContext(), intent);
            }
        } catch (Throwable e) {
        }
        try {
            final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            final ComponentName cn = intent.getComponent();
            // makeRestartActivityTask clears the existing task and starts MainActivity as its new
            // root. The close_app extra goes to that new instance.
            final Intent mainIntent = Intent.makeRestartActivityTask(cn);
            mainIntent.putExtra("close_app", true);
            startActivitySuper(mainIntent);
        } catch (Exception e) {
            // If the restart cannot be started, the error is reported, and the cache is cleared
            // only when callGc is set.
            ErrorReporter.reportError(MainActivity.this);
            if (callGc) {
                HelperUtils.clearCache();
            }
        }
    }

    /**
     * Stores the boolean as the text "true" or "false" through addElement.
     */
    public final void addBooleanElement(Document doc, Element dil, String name, boolean val) {
        addElement(doc, dil, name, String.valueOf(val));
    }

    // Shows the main menu items when enabled is true, otherwise the per-download selection items.
    public final void setMainMenuEnabled(boolean enabled) {
        try {
            setMenuEnabled(findMenuItem(R.id.action_sort), enabled);
            setMenuEnabled(findMenuItem(R.id.action_open_browser), enabled);
            // The extra condition is checked only when enabled is true, because && stops after a
            // false first operand. With enabled false these items are always turned off.
            setMenuEnabled(findMenuItem(R.id.action_add_torrent), enabled && DownloadUtils.canAddTorrent());
            setMenuEnabled(findMenuItem(R.id.action_search), enabled);
            setMenuEnabled(findMenuItem(R.id.action_batch_download), enabled);
            setMenuEnabled(findMenuItem(R.id.action_start_all), enabled);
            setMenuEnabled(findMenuItem(R.id.action_pause_all), enabled);
            setMenuEnabled(findMenuItem(R.id.action_remove_all), enabled);
            setMenuEnabled(findMenuItem(R.id.action_select_all), enabled);
            setMenuEnabled(findMenuItem(R.id.action_remove_all_finished), enabled);
            setMenuEnabled(findMenuItem(R.id.action_remove_part_files), enabled);
            setMenuEnabled(findMenuItem(R.id.action_import_download), enabled);
            setMenuEnabled(findMenuItem(R.id.action_preview), enabled);
            setMenuEnabled(findMenuItem(R.id.action_export_links), enabled);
            setMenuEnabled(findMenuItem(R.id.action_change_download_location), enabled);
            setMenuEnabled(findMenuItem(R.id.action_manage_adblocker), enabled);
            setMenuEnabled(findMenuItem(R.id.action_action), enabled);
            setMenuEnabled(findMenuItem(R.id.action_help), enabled);
            setMenuEnabled(findMenuItem(R.id.action_other_stuffs), enabled);
            setMenuEnabled(findMenuItem(R.id.action_clear_notification), enabled);
            setMenuEnabled(findMenuItem(R.id.action_view_saved_passwords), enabled);
            setMenuEnabled(findMenuItem(R.id.action_domain_part_limit), enabled);
            setMenuEnabled(findMenuItem(R.id.action_website_limit), enabled);
            setMenuEnabled(findMenuItem(R.id.action_storage_info), enabled);
            setMenuEnabled(findMenuItem(R.id.action_capture_app_log), enabled);
            setMenuEnabled(findMenuItem(R.id.action_clear_data), enabled);
            setMenuEnabled(findMenuItem(R.id.action_tutorial), enabled);
            setMenuEnabled(findMenuItem(R.id.action_faq), enabled);
            setMenuEnabled(findMenuItem(R.id.action_suggestion), enabled);
            setMenuEnabled(findMenuItem(R.id.action_scheduler_not_working), enabled);
            setMenuEnabled(findMenuItem(R.id.action_grabber), enabled);
            setMenuEnabled(findMenuItem(R.id.action_update_app), enabled && canUpdateApp());
            setMenuEnabled(findMenuItem(R.id.action_disable_battery_optimization), enabled && DownloadUtils.isIgnoringBatteryOptimizations(getApplicationContext()));
            setMenuEnabled(findMenuItem(R.id.action_data_usage_limit), enabled);
            setMenuEnabled(findMenuItem(R.id.action_settings_search), enabled);
            setMenuEnabled(findMenuItem(R.id.action_save_tokens), enabled);
            setMenuEnabled(findMenuItem(R.id.action_give_folder_permission), enabled && DownloadUtils.hasFolderPermission());
            setMenuEnabled(findMenuItem(R.id.action_about), enabled);
            setMenuEnabled(findMenuItem(R.id.action_export_settings), enabled);
            setMenuEnabled(findMenuItem(R.id.action_import_settings), enabled);
            // These items take the opposite of enabled, so the main items and the selection items
            // are never on together.
            setMenuEnabled(findMenuItem(R.id.action_up), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_down), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_resume), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_refresh), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_refresh_browser), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_update_referrer), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_change_settings), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_redownload), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_redownload_additional), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_remove), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_copy_url), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_copy_url_and_file_name), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_copy_move_rename), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_update_decryption_key), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_properties), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_export_download), !enabled);
            // These items are turned off in both modes; this method never enables them.
            setMenuEnabled(findMenuItem(R.id.action_view_torrent_details), false);
            setMenuEnabled(findMenuItem(R.id.action_force_recheck), false);
            setMenuEnabled(findMenuItem(R.id.action_seed), false);
            setMenuEnabled(findMenuItem(R.id.action_open), false);
            setMenuEnabled(findMenuItem(R.id.action_share), false);
            setMenuEnabled(findMenuItem(R.id.action_open_folder), false);
            setMenuEnabled(findMenuItem(R.id.action_force_start), false);
            setMenuEnabled(findMenuItem(R.id.action_add_scheduler), false);
            setMenuEnabled(findMenuItem(R.id.action_remove_scheduler), false);
            setMenuEnabled(findMenuItem(R.id.action_select_all_2), false);
            setMenuEnabled(findMenuItem(R.id.action_decrypt), false);
            setMenuEnabled(findMenuItem(R.id.action_login), false);
            setMenuEnabled(findMenuItem(R.id.action_register), false);
            setMenuEnabled(findMenuItem(R.id.action_merge), false);
            setMenuEnabled(findMenuItem(R.id.action_merge_phone_storage), false);
            setMenuEnabled(findMenuItem(R.id.action_force_merge), false);
        } catch (Exception e) {}
    }

    /**
     * The menuItems cache is checked before the toolbar menu. The result is null when neither has
     * the id or when there is no toolbar.
     */
    public final MenuItem findMenuItem(int itemId) {
        MenuItem item = menuItems.get(itemId);
        if (item == null && toolbar != null && toolbar.getMenu() != null) {
            item = toolbar.getMenu().findItem(itemId);
        }
        return item;
    }

    /**
     * The second line is added only when an update or a sale is flagged, and the update text wins
     * when both are set. The first text is shortened with limit 14 only in that case; otherwise it
     * is returned unchanged.
     */
    public final TextPair makeTextPair(CharSequence first) {
        if (updateAvailable || plusOnSale) {
            return new TextPair(DownloadUtils.ellipsize(first, 14),
                    DownloadUtils.formatSaleText(getString(updateAvailable ? R.string.update_app : R.string.idm_plus_on_sale),
                            DownloadUtils.formatPrice(DownloadUtils.getPrefs(getApplicationContext()).getPriceCode()), 12));
        } else {
            return new TextPair(first);
        }
    }

    /**
     * Written in decimal through String.valueOf, so -1 becomes "-1".
     */
    public final void addLongElement(Document doc, Element parent, String tag, long value) {
        addTextElement(doc, parent, tag, String.valueOf(value));
    }

    public final void addTextElement(Document doc, Element parent, String tag, String value) {
        // A null value is written as an empty element, so a reader sees null and "" the same way.
        if (value == null) value = "";
        Element child = doc.createElement(tag);
        child.appendChild(doc.createTextNode(value));
        parent.appendChild(child);
    }

    /**
     * String.valueOf gives "1.5" for 1.5, but "1.0E7" for 10000000.0, and "NaN" or "Infinity" for
     * those values.
     */
    public final void addDoubleElement(Document doc, Element parent, String tag, double value) {
        addTextElement(doc, parent, tag, String.valueOf(value));
    }

    /**
     * A null tag counts as false. Any tag whose toString is "true" in any case counts as true, so
     * both the string "TRUE" and Boolean.TRUE match.
     */
    public final boolean isTagTrue(View view) {
        return view.getTag() != null && view.getTag().toString().equalsIgnoreCase("true");
    }

    /**
     * If the service check throws, the map is left as it was.
     */
    public final void clearLinksIfIdle() {
        try {
            if (!DownloadService.isServiceRunning(getApplicationContext())) {
                pairMap.clear();
            }
        } catch (Exception e) {}
    }

    /**
     * storageWritable is always written first, from whether the custom folder exists, and is set
     * to false when no custom folder is configured. The method returns true at once if the SD card
     * folder exists. A default folder is created only when all three settings are empty. In every
     * other case, including a set download folder with no SD card folder, the result is false.
     */
    public boolean prepareDownloadFolder(AtomicBoolean fixStorageMode) {
        String downloadFolder = DownloadUtils.getPrefs(getApplicationContext()).getDownloadFolder(false);
        String customFolder = DownloadUtils.getPrefs(getApplicationContext()).getCustomFolder(false);
        String sdFolder = DownloadUtils.getPrefs(getApplicationContext()).getSdCardFolder();

        if (!DownloadUtils.isNullOrEmpty(customFolder)) {
            StorageFile folder = new StorageFile(customFolder);
            DownloadUtils.getPrefs(getApplicationContext()).setStorageWritable(folder.exists());
        } else {
            DownloadUtils.getPrefs(getApplicationContext()).setStorageWritable(false);
        }

        if (!DownloadUtils.isNullOrEmpty(sdFolder)) {
            StorageFile folder = new StorageFile(sdFolder);
            if (folder.exists()) {
                return true;
            }
        }

        try {
            // No folder configured at all: fall back to a default one
            if (DownloadUtils.isNullOrEmpty(customFolder) && DownloadUtils.isNullOrEmpty(downloadFolder) && DownloadUtils.isNullOrEmpty(sdFolder)) {
                String defaultFolder = DownloadUtils.createFolderPath();
                // The prefs and both settings keys get the same path, so they agree after the
                // fallback.
                DownloadUtils.getPrefs(getApplicationContext()).setDownloadFolder(defaultFolder);
                DownloadUtils.getPrefs(getApplicationContext()).setSyncPending(false);
                DownloadUtils.getSettings(getApplicationContext()).putString("download_folder_new", defaultFolder);
                DownloadUtils.getSettings(getApplicationContext()).putBoolean("download_folder_strict", false);
                // This is set before the existence check, so the caller sees true even when the
                // new folder does not exist.
                fixStorageMode.set(true);
                StorageFile folder = new StorageFile(defaultFolder);
                return folder.exists();
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * The builder is reset so it can be reused across calls. The output is an idm root holding one
     * downloadInfo element and a sibling threadInfos element, with one threadInfo element per
     * thread. threadInfos is always written, and it is empty when threads is null. Tag names and
     * nesting make up the exported format.
     */
    public final String buildDownloadInfoXml(DocumentBuilder docBuilder, DownloadInfo item, List<ThreadInfo> threads, boolean isSafe, boolean imp) throws IOException, TransformerException {
        docBuilder.reset();
        Document root = docBuilder.newDocument();
        Element rootElement = root.createElement("idm");
        root.appendChild(rootElement);

        Element itemElement = root.createElement("downloadInfo");
        rootElement.appendChild(itemElement);

        // A fixed number is written for every export, unlike download_info_version, which comes
        // from the item.
        addLongElement(root, itemElement, "version", 30234L);
        addTextElement(root, itemElement, "tag", item.getTag());
        addTextElement(root, itemElement, "userAgent", item.getUserAgent());
        // dir is included only when isSafe is true.
        if (isSafe) {
            addTextElement(root, itemElement, "dir", item.getFolder());
        }
        addTextElement(root, itemElement, "name", item.getFileName());
        addTextElement(root, itemElement, "original_name", item.getOriginalName());
        addTextElement(root, itemElement, "uri", item.getUrl());
        addTextElement(root, itemElement, "audio_uri", item.getAudioUri());
        addTextElement(root, itemElement, "referer", item.getReferer());
        addTextElement(root, itemElement, "refererOriginal", item.getRefererOrig());
        addTextElement(root, itemElement, "contentType", item.getContentType());
        addLongElement(root, itemElement, "length", item.getLength());
        addBooleanElement(root, itemElement, "acceptRanges", item.isRangeSupported());
        addLongElement(root, itemElement, "threadnum", item.getThreadNum());
        addLongElement(root, itemElement, "threadCount", item.getThreadCountUser());
        // Credentials go through encodeCredential and are never written as given.
        addTextElement(root, itemElement, "user", DbUtils2.encode(item.getUserName()));
        addTextElement(root, itemElement, "pass", DbUtils2.encode(item.getPassword()));
        addLongElement(root, itemElement, "state", item.getStateCode());
        addLongElement(root, itemElement, "error", item.getErrorCode());
        addLongElement(root, itemElement, "type", item.getType());
        addLongElement(root, itemElement, "maxRetries", item.getMaxRetries());
        addLongElement(root, itemElement, "resume", item.resumeState().getCode());
        addLongElement(root, itemElement, "addedOn", item.addedOnTime());
        addLongElement(root, itemElement, "completedOn", item.completedOnTime());
        addBooleanElement(root, itemElement, "scheduled", item.isScheduled());
        addLongElement(root, itemElement, "downLimit", item.getSpeedLimit());
        addLongElement(root, itemElement, "upLimit", item.getTorrentUpLimit());
        addBooleanElement(root, itemElement, "wifiOnly", item.isWifiOnly());
        addBooleanElement(root, itemElement, "proxy", item.isProxy());
        addBooleanElement(root, itemElement, "retry", item.isRetry());
        addBooleanElement(root, itemElement, "advanceDownloadMethod", item.isAdvanceDownloadMethod());

        addLongElement(root, itemElement, "linkType", item.getLinkType());
        addLongElement(root, itemElement, "specialType", item.getSpecialType());
        addLongElement(root, itemElement, "m3u8Threadnum", item.getM3u8ThreadNum());
        addLongElement(root, itemElement, "useReferer", item.getUseReferer());
        addBooleanElement(root, itemElement, "useDBResume", item.useDbResume());

        addTextElement(root, itemElement, "cookies", item.getCookies());
        addBooleanElement(root, itemElement, "old_m3u8_type", item.isOldM3u8Type());
        addBooleanElement(root, itemElement, "has_no_audio", item.hasNoAudio());
        addBooleanElement(root, itemElement, "old_parts_type", item.isOldPartsType());
        addBooleanElement(root, itemElement, "conversion_needed", item.isConversionNeeded());
        addDoubleElement(root, itemElement, "runtime", item.getRuntime());
        addBooleanElement(root, itemElement, "use_uuid4_parts", item.useUuid4Parts());
        // content_encoding is also written inside each threadInfo, so the same tag name appears at
        // two levels.
        addTextElement(root, itemElement, "content_encoding", item.getContentEncoding());

        addLongElement(root, itemElement, "active_time", item.getActiveTime());
        addBooleanElement(root, itemElement, "is_m3u8", item.isM3u8());
        addBooleanElement(root, itemElement, "is_m3u8_encrypted", item.isM3u8Encrypted());
        addBooleanElement(root, itemElement, "is_split_type", item.isSplitType());
        addLongElement(root, itemElement, "part_count", item.getPartCount());
        addLongElement(root, itemElement, "m3u8_percent_completeion", item.getM3u8PercentCompletion());
        addLongElement(root, itemElement, "download_info_version", item.getVersion());
        addLongElement(root, itemElement, "torrent_finished", item.getFinished());
        addBooleanElement(root, itemElement, "ffmpeg_concat_required", item.isFfmpegConcatRequired());
        addBooleanElement(root, itemElement, "ffmpeg_concat_required_audio", item.isFfmpegConcatRequiredAudio());
        addBooleanElement(root, itemElement, "ffmpeg_concat_required_video", item.isFfmpegConcatRequiredVideo());

        addTextElement(root, itemElement, "identifier", item.getIdentifier());
        addTextElement(root, itemElement, "additional_headers", item.getAdditionalHeaders());

        addBooleanElement(root, itemElement, "m3u8_key_req", item.isM3u8KeyReq());
        addTextElement(root, itemElement, "initial_url", item.getInitialUrl());

        addBooleanElement(root, itemElement, "secure_uri", item.isSecureUri());
        addTextElement(root, itemElement, "additional_fields", item.getAdditionalFields());

        addBooleanElement(root, itemElement, "is_torrent", item.isTorrent());
        // The torrent fields are read and written only when the item's torrent flag is true, and
        // then all eight are written.
        if (item.isTorrent()) {
            Torrent torrent = item.getTorrent();
            addTextElement(root, itemElement, "info_hash", torrent.ۦۗۡ());
            addBooleanElement(root, itemElement, "is_sequential", torrent.isSequential());
            addTextElement(root, itemElement, "file_priorities", torrent.getPrioritiesString());
            addTextElement(root, itemElement, "file_progress", torrent.getSizesString());
            addTextElement(root, itemElement, "new_trackers", torrent.getUrlsString());
            addLongElement(root, itemElement, "torrent_seeders", torrent.getSeeders());
            addLongElement(root, itemElement, "torrent_leechers", torrent.getLeechers());
            addBooleanElement(root, itemElement, "new_torrent", torrent.isNewTorrent());
        }
        // hidden and ordernum are included only when imp is true.
        if (imp) {
            addBooleanElement(root, itemElement, "hidden", item.isHidden());
            addLongElement(root, itemElement, "ordernum", item.getOrderNum());
        }
        addBooleanElement(root, itemElement, "move_file", item.isMoveFile());

        Element threadsElement = root.createElement("threadInfos");
        rootElement.appendChild(threadsElement);
        if (threads != null) {
            for (ThreadInfo tinfo : threads) {
                Element threadElement = root.createElement("threadInfo");
                threadsElement.appendChild(threadElement);
                addLongElement(root, threadElement, "id", tinfo.getThreadId());
                addLongElement(root, threadElement, "start", tinfo.getStart());
                addLongElement(root, threadElement, "end", tinfo.getEnd());
                addLongElement(root, threadElement, "finished", tinfo.getFinished());
                addLongElement(root, threadElement, "length", tinfo.getSize());
                addLongElement(root, threadElement, "position", tinfo.getPosition());
                addTextElement(root, threadElement, "threadUrl", tinfo.getUri());
                addTextElement(root, threadElement, "threadUrlResoluted", tinfo.getUriResoluted());
                addTextElement(root, threadElement, "m3u8key", tinfo.getM3u8Key());
                addTextElement(root, threadElement, "m3u8iv", tinfo.getM3u8Iv());
                addLongElement(root, threadElement, "split_file_type", tinfo.getSplitFileType());
                addBooleanElement(root, threadElement, "has_byte_range", tinfo.hasByteRange());
                addTextElement(root, threadElement, "content_encoding", tinfo.getContentEncoding());
                addLongElement(root, threadElement, "m3u8_thread_type", tinfo.getM3u8ThreadType());
                addTextElement(root, threadElement, "m3u8_raw_url", tinfo.getM3u8RawUrl());
            }
        }
        // A default Transformer copies the tree unchanged, with no indentation, and puts an XML
        // declaration at the top.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        DOMSource source = new DOMSource(root);
        StringWriter result = new StringWriter();
        StreamResult streamResult = new StreamResult(result);
        transformer.transform(source, streamResult);
        String xmlString = result.getBuffer().toString();

        result.close();
        return xmlString;
    }

    /**
     * processIntent runs for every non-null intent, before the data is looked at. If it throws,
     * uri stays null and nothing is started.
     */
    public final void handleIncomingIntent(Intent intent) {
        if (intent == null) return;

        Uri uri = null;
        try {
            DownloadUtils.processIntent(intent, null, false, true);
            if (intent.getData() != null) uri = intent.getData();
        } catch (Exception e) {}

        if (uri == null) return;

        try {
            if (!DownloadUtils.isNullOrEmpty(uri.toString())) {
                String uriString = uri.toString();
                // A file URI gives its path, and a content URI gives the path resolved by
                // StorageFile. Any other scheme keeps the full URI string. If the content path
                // comes back null or empty, no download is started.
                if (uri.getScheme() != null) {
                    if (uri.getScheme().equalsIgnoreCase("file")) {
                        uriString = uri.getPath();
                    } else if (uri.getScheme().equalsIgnoreCase("content")) {
                        uriString = StorageFile.getPathFromUri(getApplicationContext(), uri);
                    }
                }

                if (!DownloadUtils.isNullOrEmpty(uriString)) {
                    // The folder is resolved from the SD card folder setting. Thread count,
                    // retries, timeout, speed limit and user agent are then copied from the
                    // current download config.
                    DownloadInfo incomingItem = new DownloadInfo(true)
                            .setFolder(DownloadUtils.resolveFolder(getApplicationContext(),
                                    DownloadUtils.getPrefs(getApplicationContext()).getSdCardFolder(),
                                    7, false));
                    incomingItem.setThreadNum(DownloadUtils.getDownloadConfig(getApplicationContext(), false).getThreadNum())
                            .setUrl(uriString)
                            .setRetry(DownloadUtils.getDownloadConfig(getApplicationContext(), false).getRetryCount())
                            .setMaxRetries(DownloadUtils.getDownloadConfig(getApplicationContext(), false).getTimeout())
                            .setTimeout(DownloadUtils.getDownloadConfig(getApplicationContext(), false).getDownLimit())
                            .setAdditionalFields(DownloadUtils.getDownloadConfig(getApplicationContext(), false).getUserAgent(), true)
                            .applyDefaults(getApplicationContext());
                    // The "title" extra may be absent, and then null is passed.
                    startDownload(incomingItem, new AtomicBoolean(true), false, null, intent.getStringExtra("title"));
                }
            }
        } catch (Exception e) {}
    }

    /**
     * With title "Downloads" and count 3 the result is "Downloads  (3)", with two spaces before
     * the bracket. A count of 0 or less returns the title alone.
     */
    public final CharSequence formatTitle(String title, int count) {
        if (count > 0) {
            return TextUtils.concat(title, "  (", String.valueOf(count), ")");
        } else {
            return title;
        }
    }

  public void showLinkPreview(String url, String title, final boolean javaScript) {
    // This preference picks between the bottom sheet and the dialog built below.
    if (!DbUtils2.getPrefs(getApplicationContext()).useDialogPreview()) {
      PreviewBottomSheet.newInstance(url, javaScript, null, null, false,
          DbUtils2.getPrefs(getApplicationContext()).getPreviewFlag()
      ).show(this);
      return;
    }

    View v = getLayoutInflater().inflate(R.layout.link_preview, null);
    final WebView webView = (WebView) v.findViewById(R.id.preview);
    DownloadHelper.configureWebView(webView, true, url, true);
    // The page stays hidden until progress reaches 100 or the page finishes, whichever comes
    // first. Until then the progress bar shows.
    webView.setVisibility(View.INVISIBLE);
    final MaterialProgressBar progressBar = (MaterialProgressBar) v.findViewById(R.id.progressWheel);

    try {
      if (isDarkTheme()) {
        v.findViewById(R.id.previewLayout).setBackgroundColor(getResources().getColor(R.color.background_dark));
      }
    } catch (Exception ignored) {}

    // configure web view
    try {
      WebSettings webSettings = webView.getSettings();
      webSettings.setJavaScriptEnabled(javaScript);
      webSettings.setDomStorageEnabled(true);
      webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
      webSettings.setDatabaseEnabled(true);
      webSettings.setUseWideViewPort(true);
      webSettings.setLoadWithOverviewMode(true);
      webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
      webSettings.setUserAgentString(DbUtils2.getUserAgent(this, DbUtils2.getDefaultUserAgent(this)));
    }catch(Throwable e){}

    progressBar.setVisibility(View.VISIBLE);

    // The dialog is not cancelable and does not dismiss on click, so Back pressed in the WebView
    // does not close it. Only the close button ends the preview.
    final AppDialog dialog=new AppDialog.Builder(this).customView(v, false)
        .cancelable(false) .title(title).dismissOnClick(false)
        .positiveText(getString(R.string.close))
        .neutralText(R.string.action_back)
        .onShow(di -> loadUrlOnShow(webView,url,di)).onNeutral((dlg, action) -> goBackInWebView(webView,dlg,action)).onPositive((dlg, action) -> dismissSilently(dlg,action))
      .dismissListener (new DismissListener() {
        @Override
        public void onDialogDismiss (DialogInterface dialogInterface){
    		// Teardown ends with destroy() because the WebView must not be used after it. All
    		// failures are ignored.
    		try{
		        webView.stopLoading();
		        webView.onPause();
		        webView.clearHistory();
		        webView.setVisibility(View.GONE);
		        webView.removeAllViews();
		        webView.destroyDrawingCache();
		        webView.destroy();
          }catch (Throwable e) {}
        }
      }
      )
      .show();
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);

        if(newProgress>=100) {
          try {
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
          }catch(Exception ignored){}
        }
      }
    });

    // Downloads started inside the preview are routed to onDownloadRequested instead of the
    // WebView.
    webView.setDownloadListener((url1, ua, file1, mimeType, size) -> onDownloadRequested(url1,ua,file1,mimeType,size));

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        try {
          progressBar.setVisibility(View.GONE);
          webView.setVisibility(View.VISIBLE);
        }catch(Exception ignored){}
        try {
          // Back is enabled only while the preview has history, and it is re-evaluated after each
          // page load.
          dialog.getActionButton(DialogButton.NEUTRAL).setEnabled(webView.canGoBack());
        }catch(Throwable e){
        }
      }
    });
  }

  /**
   * Any failure, including no app able to handle the request, only shows a toast. contentTypes is
   * passed to setType as a MIME pattern.
   */
  public final void openFileChooser(int requestCode, String contentTypes) {
    try {
      Intent go = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      go.addCategory(Intent.CATEGORY_DEFAULT);
      go.addCategory(Intent.CATEGORY_OPENABLE);
      go.setType(contentTypes);
      startActivityForResult(Intent.createChooser(go, getString(R.string.title_file_chooser)), requestCode);
    } catch (Throwable e) {
      DbUtils2.showToast(getApplicationContext(), getString(R.string.no_app_found_handle_request));
    }
  }

  public final void loadDownloads() {
    new LoadDownloadsTask(null).execute();
  }

  /**
   * Merges a batch of updates into pairMap and pendingDownloads. A null or empty list does
   * nothing. Any exception inside a pass is swallowed, so merges already made before the throw
   * stay applied.
   */
  public final void applyDownloadUpdates(List<DownloadInfo> list) {
    if (list != null && list.size() != 0) {
      try {
        for (DownloadInfo info : list) {
          // Entries whose getStateCode() is 107 or 113 never touch a row. Other entries update only rows
          // already registered under getId().
          if (info.getStateCode() != 107
              && info.getStateCode() != 113
              && pairMap.containsKey(info.getId())) {
            pairMap.get(info.getId()).setStatus(info.getStateCode()).setProgress(info.getProgress());
          }
        }
      }catch(Throwable e){}
      
      boolean changed = false;
      Set<String> updatedUrls = new HashSet<>(list.size());

      try {
        for (DownloadInfo info : list) {
          // This runs on every incoming entry, including ones that are later dropped.
          info.setNewTorrent(false);
          DownloadInfo oldInfo = pendingDownloads.get(info.getTag());

          if (oldInfo != null) {
            // With 107, an existing entry is removed. With 113, an existing entry is still merged;
            // only the insertion below excludes it.
            if (info.getStateCode() == 107) {
              pendingDownloads.remove(info.getTag());
              changed = true;
            } else {
              // Name (via isSameName), getLength() and addedOnTime() must all match for the update to count as
              // unchanged. Any difference marks the batch as changed.
              if (DbUtils2.isSameName(oldInfo.getFileName(), info.getFileName()) &&
                  oldInfo.getLength() == info.getLength() && oldInfo.addedOnTime() == info.addedOnTime()) {
                updatedUrls.add(info.getTag());
              } else {
                changed = true;
              }
              // The stored object is updated in place, so references already held to it see the
              // new values.
              oldInfo.copyFrom(info,true);
            }

          } else if (info.getStateCode() != 107
              && info.getStateCode() != 113) {
            pendingDownloads.put(info.getTag(), info);
            changed = true;
          }
        }
      }catch(Throwable e){}

      // Delivery of onAllDownloadsLoaded requires three things: nothing was added or removed,
      // every incoming entry matched its stored copy, and isSameSet agrees. A list that repeats a
      // key shrinks updatedUrls below list.size(), so it always falls through to scheduleCleanup.
      if (!changed && updatedUrls.size() == list.size() && isSameSet(updatedUrls)) {
        onAllDownloadsLoaded();
      } else {
        cleanupHelper.scheduleCleanup();
      }

      // The caller's list is emptied after processing and must not be read again.
      list.clear();
    }
  }


	  /** The group of a navigation key: 1 file type filter, 2 date filter, 0 a menu action. */
	  public static int navTypeOf(String key) {
	    switch (String.valueOf(key)) {
	      case "nav_all_selection": case "nav_torrent_selection": case "nav_compressed_selection":
	      case "nav_document_selection": case "nav_music_selection": case "nav_video_selection":
	      case "nav_subtitle_selection": case "nav_photo_selection": case "nav_program_selection":
	      case "nav_other_selection": return 1;
	      case "nav_today_selection": case "nav_week_selection": case "nav_month_selection":
	      case "nav_year_selection": case "nav_all_time_selection": return 2;
	      default: return 0;
	    }
	  }

	  /** The filter panel's expanded state, kept in the view's tag. */
	  public static boolean isFilterOn(ETextView filterView) {
	    return Boolean.TRUE.equals(filterView.getTag());
	  }

	  // group 1 selects a file type filter, group 2 a date filter, anything else runs a menu action
	  public final void selectNavigationItem(String selection, int group, boolean restart, boolean setTitle) {
	    int title = -1;

	    if (group == 1) {
	      filterType = 0;
	      dateRange = -1;
	      if(setTitle)navigationAdapter.selectKey(selection);	      
	      if ("nav_all_selection".equals(selection)) {
	        filterType = 0;
	        title = R.string.my_app_name;
	      } else if ("nav_torrent_selection".equals(selection) && DbUtils2.isTorrentSupported()) {
	        filterType = 8;
	        title = R.string.torrents;
	      } else if ("nav_compressed_selection".equals(selection)) {
	        filterType = 1;
	        title = R.string.compressed;
	      } else if ("nav_document_selection".equals(selection)) {
	        filterType = 2;
	        title = R.string.documents;
	      } else if ("nav_music_selection".equals(selection)) {
	        filterType = 3;
	        title = R.string.music;
	      } else if ("nav_video_selection".equals(selection)) {
	        filterType = 4;
	        title = R.string.videos;
	      } else if ("nav_subtitle_selection".equals(selection)) {
	        filterType = 9;
	        title = R.string.subtitles;
	      } else if ("nav_photo_selection".equals(selection)) {
	        filterType = 5;
	        title = R.string.photos;
	      } else if ("nav_program_selection".equals(selection)) {
	        filterType = 6;
	        title = R.string.programs;
	      } else {
	        filterType = -1;
	        title = R.string.others;
	      }
	      
	      updateTitleViews(makeTextPair(getString(title)));
	      String str2 = searchQuery;
	      
	      // The snapshot is taken after updateTitle, so it holds the title just set.
	      titlePair = new TextPair(titleView_7.getText(), subTitleView.getText());
	      pagerAdapter.load(-1, filterType, sortOrder, str2, true);
	      refreshDownloads(false);
	    }

	    else if (group == 2) {
	      filterType = 0;
	      dateRange = -1;
	      if(setTitle)navigationAdapter.selectKey(selection);	    
	      if ("nav_today_selection".equals(selection)) {
	        dateRange = 0;
	        title = R.string.today;
	      } else if ("nav_week_selection".equals(selection)) {
	        dateRange = 1;
	        title = R.string.this_week;
	      } else if ("nav_month_selection".equals(selection)) {
	        dateRange = 2;
	        title = R.string.this_month;
	      } else if ("nav_year_selection".equals(selection)) {
	        dateRange = 3;
	        title = R.string.this_year;
	      } else {
	        // Any unrecognised date selection uses range 4 with the app name as title.
	        dateRange = 4;
	        title = R.string.my_app_name;
	      }
	      updateTitleViews(makeTextPair(getString(title)));
	      String query = searchQuery;	      
	      titlePair = new TextPair(titleView_7.getText(), subTitleView.getText());
	      pagerAdapter.load (dateRange, filterType, sortOrder, query,  true);
	      refreshDownloads(false);
	    }

	    else if ("nav_exit_selection".equals(selection)) {
	      exitApp(false);
	    } 

    else if ("nav_tutorials_selection".equals(selection)) {
      DbUtils2.openUrl(getApplicationContext(), DbUtils2.getTutorialUrl(getApplicationContext()), true, false);
    } 

    else if ("nav_translate_selection".equals(selection)) {
      DbUtils2.openExternalUrl(getApplicationContext(), "http://translate.example/collaboration/project/PROJECT_ID");
    } else if ("nav_password_manager_selection".equals(selection)) {
      Intent intent = new Intent(getApplicationContext(), SavedPasswords.class);
      startActivity(intent);
    } 

    else if ("nav_host_management_selection".equals(selection)) {
      Intent intent = new Intent(getApplicationContext(), AdblockerSourceManagementActivity.class);
      startActivity(intent);
    } 

    else if ("nav_grabber_selection".equals(selection)) {
      showGrabber();
    } 

    else if ("nav_batch_download_selection".equals(selection)) {
      showBatchDownloadDialog();
    } 

    else if ("nav_follow_me_selection".equals(selection)) {
      try {
        // The package-specific app is tried first. If it is not installed, the same link opens in
        // the app's own browser.
        Uri uri = Uri.parse("http://instagram.com/_u/sampleuser");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setPackage("com.instagram.android");
        startActivity(i);
      } catch (ActivityNotFoundException e) {
        DbUtils2.openUrl(getApplicationContext(), "http://instagram.com/_u/sampleuser", true, false);
      }
    } else if ("nav_faq_selection".equals(selection)) {
      DbUtils2.openExternalUrl(getApplicationContext(), "https://www.appsite.example/faq");
    } else if ("nav_share_selection".equals(selection)) {
      try {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "1DM: Download Music/Video/Torrent has been recommended for you");
        intent.putExtra(Intent.EXTRA_TEXT, "Hi,\n\n" + "I'm using 1DM to download music, video, torrent and other files and I think you'll like it. Try it on your Android device: " + DbUtils2.applyLinkOffset("gddxq://xjck.vzzvjh.iza/qdznh/cxxq/whdcbjq?bw=") + "idm.internet.download.manager");

        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser gets FLAG_ACTIVITY_NEW_TASK too, since the flag on the inner intent does not
        // carry over to the chooser.
        startActivity(Intent.createChooser(intent, getString(R.string.action_share) + " 1DM").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (Throwable e) {
        DbUtils2.showToast(this, e.getMessage());
      }
    } else if ("nav_settings_selection".equals(selection)) {
      Intent intent = new Intent(getApplicationContext(), IDMSettingsActivity.class);
      // Request codes 122 and 120 tag the results of settings and the browser in onActivityResult.
      startActivityForResult(intent, 122);
    } else if ("nav_browser_selection".equals(selection)) {
      Intent browser = new Intent(getApplicationContext(), DownloadHelper.getActivityClass(getApplicationContext(),true)).putExtra("reordered", true).putExtra("extra_called_from_within_app", true).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivityForResult(browser, 120);
    } else if ("nav_saved_pages_selection".equals(selection)) {
      Intent intent = new Intent(getApplicationContext(), Archive.class);
      startActivity(intent);
    } else if ("nav_storage_info_selection".equals(selection)) {
      showStorageInfo();
    } else if ("nav_download_location_selection".equals(selection)) {
      showDownloadLocation(true,false);
    }

    // This runs for every group, not only filters. applyFilter is posted 100 ms later on the
    // drawer's handler.
    if (restart) {

      drawerLayout.postDelayed(() -> applyFilter(),100L);
    }
  }

  public void showBatchDownloadDialog() {
    // busyFlag is shared with the batch dialog so both see the same busy state.
    batchInput = DownloadHelper.createBatchDialog(this, null, busyFlag, di -> onBatchDismiss(di),
      () -> onBatchCancel());
  }

  public final void showExportDialog() {
    // This maps the list position to an export key. Position 0 maps to 0, 1 to 12, 2–12 to one
    // less (for example 2→1, 12→11), and 13 to 13.
    final Map<Integer, Integer> keys = new HashMap<>(13);
    keys.put(0, 0);
    keys.put(1, 12);
    keys.put(2, 1);
    keys.put(3, 2);
    keys.put(4, 3);
    keys.put(5, 4);
    keys.put(6, 5);
    keys.put(7, 6);
    keys.put(8, 7);
    keys.put(9, 8);
    keys.put(10, 9);
    keys.put(11, 10);
    keys.put(12, 11);
    keys.put(13, 13);
    new AppDialog.Builder(this).title(getString(R.string.export_data)).cancelable(false)
      .dismissOnClick(false)
      .multiChoiceItems(getString(R.string.settings),getString(R.string.site_settings), getString(R.string.action_download),
        getString(R.string.action_bookmarks), getString(R.string.action_history),
        getString(R.string.last_saved_tabs), getString(R.string.hint_password),
        getString(R.string.saved_pages), getString(R.string.limit_number_of_part_for_domains),getString(R.string.website_concurrent_limit), getString(R.string.hosts_and_filters),
        getString(R.string.drm_video_playback_response), getString(R.string.force_enable_context_menu_choices), getString(R.string.domain_to_app_mapping))
      .multiChoice(new Integer[]{
          0,1,2,3,4,5,6,7,8,9,10,11,12,13
      }, (dlg, indices, texts) -> ignoreChoices(dlg, indices, texts))
      .cancelText(getString(R.string.action_cancel)).positiveText(getString(R.string.export))
      .onNegative((dlg, action) -> dismissSilently(dlg,action)).onPositive((dlg, action) -> pickFoldersFromOptions(keys,dlg,action)).onDismiss(di -> onExportDismiss(di))
      .show();
  }

  public void queueDownload(final DownloadInfo info, final AtomicBoolean busyFlag, final boolean singleGroup, final String linksGroup, final String referer) {
    // This is the same as queueDownloadWithOption with est false.
    startDownload(info, null, busyFlag, singleGroup, linksGroup, referer, false, false, false);
  }

  public void queueDownloadWithOption(final DownloadInfo info, final AtomicBoolean busyFlag, final boolean singleGroup, final String linksGroup, final String referer,final boolean est) {
    startDownload(info, null, busyFlag, singleGroup, linksGroup, referer, est, false, false);
  }

    /**
     * Builds the import dialog for a download and its thread records. saveEdit and locationEdit
     * are stored on the activity, and the same views are handed to the button listeners. result
     * may be null, which is treated as zero threads.
     */
    public final void showImportDialog(DownloadInfo downloadInfo, List<ThreadInfo> result) {
        View layout = getLayoutInflater().inflate(R.layout.import_download, null);

        MaterialEditText linkEdit = (MaterialEditText) layout.findViewById(R.id.link);
        saveEdit = (MaterialEditText) layout.findViewById(R.id.save);

        locationEdit = (MaterialEditText) layout.findViewById(R.id.location);
        TextView sizeView = (TextView) layout.findViewById(R.id.size);
        ImageView browse = (ImageView) layout.findViewById(R.id.fmDestBrowse);

        final CheckBox cbWiFiOnly = (CheckBox) layout.findViewById(R.id.cbWifi);
        CheckBox cbRetry = (CheckBox) layout.findViewById(R.id.cbRetry);
        CheckBox cbAdvanced = (CheckBox) layout.findViewById(R.id.cbAdvanceDownload);
        CheckBox cbProxy = (CheckBox) layout.findViewById(R.id.cbProxy);
        CheckBox cbDisableFileMove = (CheckBox) layout.findViewById(R.id.cbDisableFileMove);

        // The file-move checkbox is only shown and preset when a download directory is set.
        // Otherwise it keeps the visibility and state the layout gives it.
        if (!TextUtils.isEmpty(DbUtils2.getSettings(getApplicationContext()).getDownloadDir())) {
            cbDisableFileMove.setVisibility(View.VISIBLE);
            cbDisableFileMove.setChecked(downloadInfo.isMoveFile());
        }
        cbWiFiOnly.setChecked(downloadInfo.isWifiOnly());
        cbRetry.setChecked(downloadInfo.isRetry());
        cbAdvanced.setChecked(downloadInfo.isAdvanceDownloadMethod());
        cbProxy.setChecked(downloadInfo.isProxy());
        // When isSecureUri() is true, the field shows a fixed string instead of the value from getUrl().
        linkEdit.setText(downloadInfo.isSecureUri() ? getString(R.string.this_is_secure_url) : downloadInfo.getUrl());
        saveEdit.setText(downloadInfo.getFileName());


        // A null result passes a thread count of 0.
        DownloadHelper.showDownloadInfo(sizeView, downloadInfo.getLength(), downloadInfo.getDownloadedBytes(result), result != null ? result.size() : 0, downloadInfo.getRuntime());

        browse.setOnClickListener(v -> chooseFolderForDownload(downloadInfo, v));
        // Only suggest a default location when no thread has made progress yet
        boolean resume = false;
        if (result != null && result.size() != 0) {
            for (ThreadInfo e : result) {
                if (e.getFinished() > 0) {
                    resume = true;
                    break;
                }
            }
        }
        if (!resume) {
            locationEdit.setTextProgrammatically(DbUtils2.formatLocation(getApplicationContext(), DbUtils2.getSettings(getApplicationContext()).getDefaultDir(), downloadInfo.getType(), false));
        }
        AppDialog.Builder builder = new AppDialog.Builder(MainActivity.this);


        // Auto-dismiss is off, and cancel, back and outside touches are disabled, so the dialog
        // closes only when a button listener closes it.
        final AppDialog.Builder b = builder
                .setCancelable(false)
                .setAutoDismiss(false)
                .setCancelOnTouchOutside(false)
                .setTitle(getString(R.string.import_idm_download_format) + '!')
                .setCustomView(layout, false)
                .setPositiveText(getString(R.string.start))
                .setNegativeText(getString(R.string.action_cancel))
                .setNeutralText(getString(R.string.add));
        StartDownloadClickListener positiveClickListener = new StartDownloadClickListener(this, saveEdit, locationEdit,
                downloadInfo, cbWiFiOnly, cbRetry, cbProxy, cbAdvanced, cbDisableFileMove, result);
        b.setPositiveClickListener(positiveClickListener);

        b.setNegativeClickListener(new AddDownloadClickListener(this, saveEdit, locationEdit, downloadInfo, cbWiFiOnly, cbRetry, cbProxy, cbAdvanced, cbDisableFileMove, result));
        b.setNeutralClickListener((dialog, which) -> handleDialogAction(dialog, which));
        // Runs on every dismissal, whichever button caused it, so the dialog and link state are
        // always cleared.
        b.setDismissListener(new DismissListener() {
            @Override
            public void onDialogDismiss(DialogInterface dialog) {
                clearMainDialog(MainActivity.this, null);
                clearLinkState(MainActivity.this, null);
            }
        }).show();

    }

    /**
     * Tolerates a null item and calls setVisible only when the visibility actually changes.
     * Exceptions are swallowed.
     */
    public final void setMenuItemVisible(MenuItem item, boolean visible) {
        try {
            if (item != null && item.isVisible() != visible) {
                item.setVisible(visible);
            }
        } catch (Exception ignore) {
        }
    }


    public final void checkSortItem(int id) {
        try {
            // Stored before the lookup, so the sort order changes even if no menu item exists for
            // the id.
            sortOrder = id;
            MenuItem item = findMenuItem(sortOrder);
            if (item != null) {
                item.setChecked(true);
            }
        } catch (Exception e) {
        }
    }


    public final void bindActionButtons(final View startButton, final View deleteButton, final DownloadInfo info, final ThreadInfo thread) {
        int state = info.getType();
        // The null check on getContentType() must come before startsWith. Both buttons are shown for state 3
        // or 4, or for any audio/ or video/ type.
        if (state == 3 || state == 4 ||
                (info.getContentType() != null && (info.getContentType().startsWith("audio/") || info.getContentType().startsWith("video/")))) {
            startButton.setVisibility(info.isSecureUri() ? View.GONE : View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            // True for state 3 or any audio/ type. A video/ item in state 4 gives false.
            final boolean isFinished = state == 3 || (info.getContentType() != null && (info.getContentType().startsWith("audio/")));
            startButton.setOnClickListener(v -> onStream(info, thread, isFinished, v));
            deleteButton.setOnClickListener(v -> onOpenDownloadDialog(info, isFinished, v));
        } else {
            // For state 5 only the delete button is touched, and it starts the download. The start
            // button's visibility and listener are left as they were.
            if (state == 5) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(v -> startDownloadFromInfo(info, v));
            } else {
                // hide both
                startButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With filtering on, this retitles each tab with a count of items passing the current filter.
     * With filtering off, it restores plain tab titles. Drawer counts are published only when
     * fromProgress is true. Any exception leaves the counts partly updated.
     */
    public final void updateNavigationCounts(boolean fromProgress) {
        try {
            int totalCount = pendingDownloads.values().size();
            int totalMusicCount = 0, totalVideoCount = 0;
            int totalSubTitleCount = 0;
            int totalProgramCount = 0, totalCompressedCount = 0, totalDocumentCount = 0, totalOtherCount = 0, totalPhotoCount = 0, totalTorrentCount = 0;
            int todayCount = 0, weekCount = 0, monthCount = 0, yearCount = 0;
            boolean loadTorrent = DbUtils2.isTorrentSupported();
            if (DbUtils2.getSettings(getActivity()).isFilterEnabled()) {
                int musicCount = 0, videoCount = 0;
                int subTitleCount = 0;
                int programCount = 0, compressedCount = 0, documentCount = 0, otherCount = 0, photoCount = 0, torrentCount = 0;
                int today = 0, week = 0, month = 0, year = 0;
                int inProgressCount = 0, queuedCount = 0, pendingCount = 0, notStartedCount = 0, completedCount = 0, notCompletedCount = 0, hasInfoCount = 0, stoppedCount = 0;
                int availableCount = 0, lockCount = 0;
                for (DownloadInfo ft : pendingDownloads.values()) {
                    int type = ft.getType();
                    boolean isSelected = false;
                    // Types 1 to 6, 8 and 9 have their own buckets. Type 8 counts as "other" when
                    // torrents are unsupported. Every other value, for example 0, 7 or 10, goes to
                    // "other" and sets isSelected.
                    if (type == 6) {
                        programCount++;
                    } else if (type == 9) {
                        subTitleCount++;
                    } else if (type == 8) {
                        if (loadTorrent) {
                            torrentCount++;
                        } else {
                            otherCount++;
                        }
                    } else if (type == 5) {
                        photoCount++;
                    } else if (type == 4) {
                        videoCount++;
                    } else if (type == 3) {
                        musicCount++;
                    } else if (type == 2) {
                        documentCount++;
                    } else if (type == 1) {
                        compressedCount++;
                    } else {
                        otherCount++;
                        isSelected = true;
                    }
                    // The four flags are independent, so one item can raise several of these
                    // counters.
                    boolean isToday = DbUtils2.isActive(ft.addedOnTime());
                    boolean isWeek = DbUtils2.isPaused(ft.addedOnTime());
                    boolean isMonth = DbUtils2.isFinished(ft.addedOnTime());
                    boolean isYear = DbUtils2.isFailed(ft.addedOnTime());

                    if (isToday) {
                        today++;
                    }
                    if (isWeek) {
                        week++;
                    }
                    if (isMonth) {
                        month++;
                    }
                    if (isYear) {
                        year++;
                    }

                    // category 0 keeps the "today" match as it is
                    if (categoryFilter == -1) {
                        // Matches when statusFilter is 0, when it equals type, or when it is -1
                        // and the item fell to the final else. For example, filter 4 matches type
                        // 4 but not type 3. Filter -1 matches type 7 but not type 8, because
                        // isSelected stays false for type 8 even when it is counted as "other".
                        isToday = !(statusFilter != 0 && statusFilter != type && (statusFilter != -1 || !isSelected));
                    } else if (categoryFilter != 0) {
                        if (categoryFilter == 1) {
                            isToday = isWeek;
                        } else if (categoryFilter == 2) {
                            isToday = isMonth;
                        } else if (categoryFilter == 3) {
                            isToday = isYear;
                        } else {
                            isToday = true;
                        }
                    }
                    // The checks overlap. Completed plus not-completed always equals
                    // inProgressCount, and notStartedCount can never exceed queuedCount.
                    if (isToday) {
                        inProgressCount++;
                        if (!ft.isDone() && !ft.isFailed()) {
                            queuedCount++;
                        }
                        if (ft.isRunning()) {
                            pendingCount++;
                        }
                        if (!ft.isDone() && !ft.isFailed() && !ft.isRunning()) {
                            notStartedCount++;
                        }
                        if (ft.isDone()) {
                            completedCount++;
                        }
                        if (!ft.isDone()) {
                            notCompletedCount++;
                        }
                        if (!ft.isDone() && ft.getFinished() > 0) {
                            hasInfoCount++;
                        }
                        if (ft.isFailed()) {
                            stoppedCount++;
                        }
                        // isStartable() is only called when isScheduled() is true.
                        if (ft.isScheduled() && ft.isStartable(getApplicationContext())) {
                            availableCount++;
                        }
                        if (ft.isConversionNeeded()) {
                            lockCount++;
                        }
                    }
                }
                // The tallies are copied out so the drawer below shows the same numbers as this
                // pass. They are published only when fromProgress is true.
                totalMusicCount = musicCount;
                totalVideoCount = videoCount;
                totalSubTitleCount = subTitleCount;
                totalProgramCount = programCount;
                totalCompressedCount = compressedCount;
                totalDocumentCount = documentCount;
                totalOtherCount = otherCount;
                totalPhotoCount = photoCount;
                totalTorrentCount = torrentCount;
                todayCount = today;
                weekCount = week;

                monthCount = month;
                yearCount = year;

                try {
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        TabLayout.Tab tab = tabLayout.getTabAt(i);
                        if (tab != null) {
                            String key = pagerAdapter.getPageKey(i);
                            // Tab key "10" never gets a count appended.
                            if (!key.equals("10")) {
                                // An unmatched key gets 0. For example, key "6" with 3 completed
                                // matches becomes "Title (3)".
                                int count = key.equals("1") ? inProgressCount : key.equals("2") ? queuedCount :
                                        key.equals("3") ? pendingCount : key.equals("4") ? notStartedCount :
                                                key.equals("6") ? completedCount : key.equals("5") ? notCompletedCount :
                                                        key.equals("11") ? hasInfoCount : key.equals("7") ? stoppedCount:
                                                                key.equals("9") ? availableCount : key.equals("8") ? lockCount : 0;
                                CharSequence title = pagerAdapter.getPageTitle(i);
                                CharSequence txt = TextUtils.concat(title, " (", String.valueOf(count), ")");
                                // setText is skipped when the text is unchanged, so repeated calls
                                // leave the tab alone.
                                if (!TextUtils.isEmpty(txt) && !DbUtils2.textEquals(txt, tab.getText())) {
                                    tab.setText(txt);
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            } else {
                try {
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        TabLayout.Tab tab = tabLayout.getTabAt(i);
                        // Resets titles without counts, removing any "(n)" added while filtering
                        // was on.
                        if (tab != null && !pagerAdapter.getPageKey(i).equals("10")) {
                            CharSequence txt = pagerAdapter.getPageTitle(i);
                            if (!TextUtils.isEmpty(txt) && !DbUtils2.textEquals(txt, tab.getText())) {
                                tab.setText(txt);
                            }
                        }
                    }
                } catch (Throwable ignore) {
                }
                // Category totals are only needed here when they are about to be published below.
                if (fromProgress) {

                    for (DownloadInfo ft : pendingDownloads.values()) {
                        int type = ft.getType();
                        if (type == 6) {
                            totalProgramCount++;
                        } else if (type == 9) {
                            totalSubTitleCount++;
                        } else if (type == 8) {
                            if (loadTorrent) {
                                totalTorrentCount++;
                            } else {
                                totalOtherCount++;
                            }
                        } else if (type == 5) {
                            totalPhotoCount++;
                        } else if (type == 4) {
                            totalVideoCount++;
                        } else if (type == 3) {
                            totalMusicCount++;
                        } else if (type == 2) {
                            totalDocumentCount++;
                        } else if (type == 1) {
                            totalCompressedCount++;
                        } else {
                            totalOtherCount++;
                        }

                        if (DbUtils2.isActive(ft.addedOnTime())) {
                            todayCount++;
                        }
                        if (DbUtils2.isPaused(ft.addedOnTime())) {
                            weekCount++;
                        }
                        if (DbUtils2.isFinished(ft.addedOnTime())) {
                            monthCount++;
                        }
                        if (DbUtils2.isFailed(ft.addedOnTime())) {
                            yearCount++;
                        }
                    }
                }
            }


            // "Everything" and "all time" both show totalCount, the unfiltered map size. The
            // torrent entry is updated only when torrents are supported. Otherwise type 8 items
            // are already counted in "others".
            if (fromProgress) {
                navigationAdapter.setTitleByKey("nav_all_selection", formatTitle(getString(R.string.everything), totalCount));
                if (DbUtils2.isTorrentSupported()) {
                    navigationAdapter.setTitleByKey("nav_torrent_selection", formatTitle(getString(R.string.torrents), totalTorrentCount));
                }
                navigationAdapter.setTitleByKey("nav_compressed_selection", formatTitle(getString(R.string.compressed), totalCompressedCount));
                navigationAdapter.setTitleByKey("nav_document_selection", formatTitle(getString(R.string.documents), totalDocumentCount));
                navigationAdapter.setTitleByKey("nav_music_selection", formatTitle(getString(R.string.music), totalMusicCount));
                navigationAdapter.setTitleByKey("nav_video_selection", formatTitle(getString(R.string.videos), totalVideoCount));
                navigationAdapter.setTitleByKey("nav_subtitle_selection", formatTitle(getString(R.string.subtitles), totalSubTitleCount));
                navigationAdapter.setTitleByKey("nav_photo_selection", formatTitle(getString(R.string.photos), totalPhotoCount));
                navigationAdapter.setTitleByKey("nav_program_selection", formatTitle(getString(R.string.programs), totalProgramCount));
                navigationAdapter.setTitleByKey("nav_other_selection", formatTitle(getString(R.string.others), totalOtherCount));
                navigationAdapter.setTitleByKey("nav_today_selection", formatTitle(getString(R.string.today), todayCount));
                navigationAdapter.setTitleByKey("nav_week_selection", formatTitle(getString(R.string.this_week), weekCount));
                navigationAdapter.setTitleByKey("nav_month_selection", formatTitle(getString(R.string.this_month), monthCount));
                navigationAdapter.setTitleByKey("nav_year_selection", formatTitle(getString(R.string.this_year), yearCount));
                navigationAdapter.setTitleByKey("nav_all_time_selection", formatTitle(getString(R.string.all_time), totalCount));

            }


        } catch (Exception e) {
        }
    }

    public final void setShowAsAction(MenuItem item, int action) {
        if (item != null) {
            try {
                item.setShowAsAction(action);
            } catch (Exception ignored) {
            }
        }
    }

    public final void updateActionItems() {
        try {
            // A width of 0 means the toolbar has not been laid out, so nothing changes. Below 600
            // pixels, up and down move to the overflow menu. This method never moves them back.
            if (toolbar.getWidth() > 0 && toolbar.getWidth() < 600) {
                setShowAsAction(findMenuItem(R.id.action_up), MenuItem.SHOW_AS_ACTION_NEVER);
                setShowAsAction(findMenuItem(R.id.action_down), MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs the torrent and magnet check on a background task, then always hands off to
     * onDownloadChecked through onPostExecute. This happens whether the check sets success,
     * returns early or throws. Success is only set true for a magnet link or an existing .torrent
     * file.
     */
    public void startDownload(final DownloadInfo info, final List<ThreadInfo> threadInfos, AtomicBoolean success, final boolean isLocal, final String downloadDir, String referer, final boolean showOptions, final boolean doDownload, final boolean deleteLocal) {
        // Runs once the background check is done
        final AtomicBoolean magnetUrl = new AtomicBoolean(false);
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                MainActivity.this.onDownloadChecked(info, threadInfos, downloadDir, doDownload, showOptions, referer, magnetUrl, isLocal, deleteLocal, success);
            }
        };
        // Task to do in background
        DialogAsyncTask task = new DialogAsyncTask(this) {
            @Override
            public Void doInBackground() {
                try {
                    String path = info.getUrl();
                    // The check only happens when the path is non-empty, info.isTorrent() is false and
                    // torrent support is enabled. In every other case success is left as the
                    // caller passed it.
                    if (!DbUtils2.isEmpty(path) && !info.isTorrent() && DbUtils2.isTorrentEnabled()) {
                        // An existing .torrent file, or else a magnet link
                        StorageFile file = new StorageFile(path);
                        // A path that is not an existing regular file is tried as a URI. A plain
                        // relative name has no scheme, so it falls into the early return.
                        if (!file.exists() || !file.isFile()) {
                            Uri uri = Uri.parse(path);
                            // The scheme is compared without case, so "MAGNET:?xt=..." and
                            // "magnet:?xt=..." are treated alike.
                            if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet")) {
                                magnetUrl.set(true);
                                Torrent torrent = new Torrent();
                                info.setTorrent(torrent);
                                // setupMagnet is called after the Torrent is attached, so it
                                // receives info with the torrent already set.
                                DbUtils2.setupMagnet(info);
                                torrent.setSavePath(DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getTorrentConfig());
                                info.setFolder(DbUtils2.getDownloadFolder(MainActivity.this.getApplicationContext(), DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getDownloadDir(), 8, false));
                            } else {
                                // Not a magnet link, return
                                return null;
                            }
                        } else if (file.getName().toLowerCase().endsWith(".torrent")) {
                            Torrent torrent = new Torrent();
                            torrent.setSavePath(DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getTorrentConfig());
                            info.setFolder(DbUtils2.getDownloadFolder(MainActivity.this.getApplicationContext(), DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getDownloadDir(), 8, false));
                            info.setTorrent(torrent);
                        } else {
                            return null;
                        }
                        success.set(true);
                    }
                } catch (Throwable err) {}
                return null;
            }

            @Override
            public void onPostExecute(Void obj) {
                super.onPostExecute(obj);
                r.run();
            }
        };
        // Execute the task
        task.execute();
    }

    public final void updateTitleViews(TextPair titlePair) {
        titleView_7.setText(titlePair.getFirst());
        setTextWithVisibility(subTitleView, titlePair.getSecond());
    }

    public final void updateUploadButton(boolean noFiles) {
        try {
            // Kept as 1 or 0. The floating button shows only when the setting is on and the
            // current page is not the one that hides the actions.
            final int isFloatingButton = DbUtils2.getSettings(getApplicationContext()).isFloatingButtonEnabled() && !noFiles ? 1 : 0;
            setVisibility(extendedFab, isFloatingButton != 0 ? View.VISIBLE : View.GONE);
            final boolean left = DbUtils2.getSettings(getApplicationContext()).isMenuOnStart();
            // 0x50 is Gravity.BOTTOM. The menu sits at the bottom on the chosen side, and the
            // floating button goes to the opposite bottom corner.
            int gravity = (left ? Gravity.START : Gravity.END) | 0x50;
            if (isFloatingButton != 0) {
                FrameLayout.LayoutParams params;
                int newGravity = (left ? Gravity.END : Gravity.START) | 0x50;
                // Layout params are only reapplied when the current gravity has a bit outside the
                // target. A gravity whose bits all lie within the target is left as it is.
                if (((params = (FrameLayout.LayoutParams) extendedFab.getLayoutParams()).gravity | newGravity) != newGravity) {
                    params.gravity = newGravity;
                    extendedFab.setLayoutParams(params);
                }
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fabMenu.getLayoutParams();
            if ((params.gravity | gravity) != gravity) {
                params.gravity = gravity;
                // The menu is told its side only when its gravity actually changes, together with
                // the new params.
                fabMenu.ۦۗۥ(left);
                fabMenu.setLayoutParams(params);
            }
        } catch (Throwable err) {}
    }

    /* Manually trigger a refresh of ui elements */
    public final void refreshUi() {
        // An exception here skips the remaining refresh steps, but the pending start below is
        // still checked.
        try {
            drawerToggle.setDrawerIndicatorEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            updateTitle();
            refreshViews(true, false);
            pagerAdapter.refresh(selectedIndex, pendingCount, sortOrder, currentTitle, true);
            updateActionsVisibility(viewPager.getCurrentItem());
        } catch (Exception err) {}
        try {
            if (pendingStart.get()) {
                // The flag is cleared before queuing, so one pending start is submitted once. The
                // single-thread executor runs these one after another.
                pendingStart.set(false);
                singleExecutor.execute(this::processPendingStart);
            }
        } catch (Exception err) {}
    }

    public final boolean wasResumed() {
        return resumed;
    }

    /* Update title */
    public final void updateTitle() {
        // Falls back to the app name when there is no title pair or its first text is empty.
        updateTitleViews(titlePair != null && !DbUtils2.isEmptyText(titlePair.getFirst()) ? titlePair : makeTextPair(getString(R.string.my_app_name)));
    }

    public final void setupDrawer() {
        Resources resources = getResources();
        int availableWidth = resources.getDisplayMetrics().widthPixels;
        // Always leaves 56dp of screen uncovered beside the drawer. On a 360dp-wide phone: space
        // is 304dp and width is min(252dp, 300dp) = 252dp, so 252dp is used. A tablet narrower
        // than 376dp gets the reduced space instead of 320dp.
        int space = availableWidth - Utils.dpToPx(56.0f);
        int width = MainActivity.this.isTablet() ? Utils.dpToPx(320.0f) : (int) Math.min(availableWidth * 0.7f, Utils.dpToPx(300.0f));
        ViewGroup.MarginLayoutParams params;
        if (space > width) {
            params = (DrawerLayout.LayoutParams) navigationDrawer.getLayoutParams();
            params.width = width;
            navigationDrawer.setLayoutParams(params);
        } else {
            params = (DrawerLayout.LayoutParams) navigationDrawer.getLayoutParams();
            params.width = space;
            navigationDrawer.setLayoutParams(params);
        }
        navigationDrawer.requestLayout();
        Integer color = DbUtils2.getSettings(getApplicationContext()).getDrawerColor();
        if (color != null) {
            navigationDrawer.setBackgroundColor(color);
        }
        navigationList.setLayoutManager(new LinearLayoutManager(this));
        // Get preferred navigation filter
        String defFilter = !navigationAdapter.isVisibleKey("idm_pref_show_file_types_filter") && navigationAdapter.isVisibleKey("idm_pref_show_time_filter") &&
                navigationAdapter.isVisibleKey("nav_all_time_selection") ? "nav_all_time_selection" : "nav_all_selection";
        navigationAdapter.selectKey(defFilter);
        navigationList.setAdapter(navigationAdapter);

        final Transition transition = new AutoTransition();
        // One AutoTransition instance is shared by every click on the nav item.
        viewAllLink.setOnClickListener((v) -> onNavItemClick(transition, v));
        findViewById(R.id.nav_upgrade).setOnClickListener((v) -> onUpgradeClick(v));
        findViewById(R.id.settings).setOnClickListener((v) -> onSettings(v));
    }


    public final TapTarget applyTheme(TapTarget target) {
        if (isDarkTheme()) {
            target.outerCircleColor(R.color.white);
            target.textColor(R.color.black);
            target.descriptionTextColor(R.color.black);
        }

        return target;
    }

    /* Show or hide ui element */
    public final void updateActionsVisibility(int position) {
        boolean noFiles = false;
        try {
            // Get the key of the current page
            String current = pagerAdapter.getPageKey(position);
            if (!TextUtils.isEmpty(current)) {
                // Page key "10" hides both the actions menu and the floating button. A missing or
                // empty key leaves the menu as it is.
                int visibility = current.equals("10") ? View.GONE : View.VISIBLE;
                noFiles = visibility == View.GONE;
                // Update actions menu visibility
                if (fabMenu.getVisibility() != visibility) {
                    fabMenu.setVisibility(visibility);
                }
            }
        } catch (Throwable err) {}
        // Runs even when the key lookup throws, with noFiles false in that case.
        updateUploadButton(noFiles);
    }

    /* Show help, if requested */
    public final void maybeShowHelp(boolean handler) {
        // Help waits until the toolbar has its browser action, unless the caller forces it. The
        // flag is cleared before posting, so help is queued once, and post defers it until the
        // toolbar is laid out.
        if (showHelpPending && (handler || toolbar.findViewById(R.id.action_open_browser) != null)) {
            showHelpPending = false;
            toolbar.post(this::showHelp);
        }
    }

    /* Show help for the first time after setting up ui */
    public final void showHelp() {
        try {
            // The help state is written before the queue is built and again after it. The second
            // write happens even when no targets exist or building fails.
            DbUtils2.getSettings(getApplicationContext()).updateHelpState(false, false);
            // Add all the pieces of help in the order you want them to appear
            List<TapTarget> list = new ArrayList<>(3);
            View view = toolbar.findViewById(R.id.action_open_browser);
            if (view != null) {
                String messageBody = getString(R.string.browser_help_note, getString(R.string.app_name_browser));
                list.add(applyTheme(TapTarget.forView(view, messageBody)));
            }
            view = toolbar.findViewById(R.id.action_add_torrent);
            if (view != null) {
                list.add(applyTheme(TapTarget.forView(view, getString(R.string.torrent_help_note))));
            }
            if (fab != null) {
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_action_plus_dark);
                list.add(applyTheme(TapTarget.forView(fab, getString(R.string.add_link_help_note)).icon(drawable)));
            }
            // Start and show all the help in a queue
            if (list.size() > 0) {
                new TransitionQueue(this).addAll(list).setDismissing(true).setAutoAdvance(true).setCallback(new TransitionQueue.Callback() {
                    @Override
                    public void onFinished() {
                        // The finish callback is ignored once the activity is destroyed.
                        if (!MainActivity.this.destroyed()) {
                            MainActivity.onHelpShown(MainActivity.this);
                        }
                    }

                    @Override
                    public void onStep(TapTarget target, boolean targetClicked) {
                    }

                    @Override
                    public void onCanceled(TapTarget target) {}
                }).start();
            }
        } catch (Throwable err) {
        }
        // Update flag
        DbUtils2.getSettings(getApplicationContext()).updateHelpState(false, true);
    }

    public final void showScopedDialog(boolean doCopy) {
        String downloadDir = DbUtils2.getSettings(getApplicationContext()).getDownloadDir();
        AppDialog.Builder builder = new AppDialog.Builder(this);
        // The dialog cannot be cancelled, so only yes or no closes it. Both handlers get the
        // download folder read when the dialog was built, not at click time.
        builder.cancelable(false).content(MainActivity.this.getBoldStringNewLineSupport(R.string.note_android_scoped_storage_changes_part, new CharSequence[]{getString(R.string.my_app_name), downloadDir}))
                .positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no))
                .onPositive((dialog, action) -> MainActivity.this.onScopedStorageConfirmed(downloadDir, doCopy, dialog, action))
                .onNegative((dialog, action) -> MainActivity.this.onScopedStorageDeclined(doCopy, dialog, action))
                .show();
    }

    /* Show download location, internal and external storage info */
    public final void loadStorageInfo() {
        new DialogAsyncTask(this, true) {
            private final List<StorageInfo> storages = new ArrayList<>();
            public String errorMessage;

            @Override
            public Void doInBackground() {
                try {
                    Map<String, String> info = new HashMap<>();
                    // Each line of /proc/mounts is "device mountpoint fstype ...". Spaces inside a
                    // mount point are written as \040. The map is keyed by mount point, so a later
                    // line for the same point replaces an earlier one.
                    List<String> lines = Arrays.asList(DbUtils2.readFile("/proc/mounts").split("\r?\n"));

                    for (String line : lines) {
                        if (line.length() > 0) {
                            String[] words = line.split("\\s+");
                            if (words.length > 1) {
                                info.put(words[1].replace("\\040", " ").replace("\\ ", " "), words.length > 2 ? words[2].trim() : "");
                            }
                        }
                    }

                    String sdcard = DbUtils2.getStoragePath(MainActivity.this.getApplicationContext(), true);
                    String sdcard2 = DbUtils2.getStoragePath(MainActivity.this.getApplicationContext(), false);
                    String downloadLocation = DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getDownloadDir();

                    if (!DbUtils2.isEmpty(downloadLocation)) {
                        StorageInfo storageInfo = new StorageInfo(downloadLocation, MainActivity.this.getString(R.string.title_download_location)).resolveMounts(info);
                        // Outside phone storage and sd card, use the free space of the folder itself
                        if (!DbUtils2.startsWithAny(DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getDownloadDir(), sdcard, sdcard2)) {
                            StorageFile file = new StorageFile(downloadLocation);
                            long free = file.getFreeSpace(this);
                            // The folder value replaces the mount's only when it is smaller than
                            // both the mount's free and total space.
                            if (free < storageInfo.getFreeBytes() && free < storageInfo.getTotalBytes()) {
                                storageInfo.freeBytes = free;
                                // Percent of total that is free: 16 GB free of 64 GB gives 25.
                                int used = (int) ((free * 100L) / storageInfo.getTotalBytes());
                                storageInfo.percentFree = used;
                            }
                        }
                        storages.add(storageInfo);
                    }
                    if (!DbUtils2.isEmpty(sdcard)) {
                        StorageInfo storageInfo = new StorageInfo(sdcard, MainActivity.this.getString(R.string.phone_storage)).resolveMounts(info);
                        storages.add(storageInfo);
                    }
                    if (!DbUtils2.isEmpty(sdcard2)) {
                        StorageInfo storageInfo = new StorageInfo(sdcard2, MainActivity.this.getString(R.string.external_sd_card)).resolveMounts(info);
                        storages.add(storageInfo);
                    }
                    StorageInfo storageInfo;
                    // The second SD partition is listed only when mounted. /data, /system and
                    // /cache are always listed, after the download location, phone storage and SD
                    // card.
                    if (DbUtils2.containsPath(new ArrayList<>(info.keySet()), "/data/sdext2")) {
                        storageInfo = new StorageInfo("/data/sdext2", MainActivity.this.getString(R.string.sd_card_2nd_partition)).resolveMounts(info);
                        storages.add(storageInfo);
                    }
                    storageInfo = new StorageInfo("/data", MainActivity.this.getString(R.string.internal)).resolveMounts(info);
                    storages.add(storageInfo);
                    storageInfo = new StorageInfo("/system", MainActivity.this.getString(R.string.system)).resolveMounts(info);
                    storages.add(storageInfo);
                    storageInfo = new StorageInfo("/cache", MainActivity.this.getString(R.string.cache_1)).resolveMounts(info);
                    storages.add(storageInfo);
                    info.clear();
                } catch (Throwable err) {
                    // Any failure stops building the list. Its message is shown as a toast instead
                    // of the dialog.
                    errorMessage = err.getMessage();
                }
                return null;
            }

            @Override
            public void onPostExecute(Void obj) {
                super.onPostExecute(obj);

                if (!DbUtils2.isEmpty(errorMessage)) {
                    DbUtils2.showToast(MainActivity.this.getApplicationContext(), errorMessage);
                } else {
                    Integer bgColor = DbUtils2.getSettings(MainActivity.this.getApplicationContext()).getDialogBackgroundColor();
                    if (bgColor == null) {
                        // With no custom dialog color, the background follows the theme.
                        bgColor = MainActivity.this.getResources().getColor(MainActivity.this.isDarkTheme() ? R.color.back_dark : R.color.cccccc);
                    }
                    AppDialog.Builder builder = new AppDialog.Builder(MainActivity.this);
                    builder.title(MainActivity.this.getString(R.string.storage_info)).backgroundColor(bgColor).adapter(new StorageAdapter(storages), new AppDialog.ListCallback() {
                        @Override
                        public void onSelection(AppDialog dialog, View sender, int index, CharSequence text) {
                        }
                    }).positiveText(MainActivity.this.getString(R.string.close)).show();
                }
            }
        }.execute();
    }

	// Handles download, tracker, service and connectivity broadcasts for the download list UI.
	public class DownloadReceiver extends BroadcastReceiver {

		public static void prepare(Context c) {
			DbUtils.prepareContext(c);
		}

		private void updateAdapter() {
			MainActivity.getPagerAdapter(MainActivity.this).reload(false);
		}

		private void refresh() {

			try {

				Context context = getApplicationContext();
				DbUtils.resetCache(context);
				runOnUiThread(() -> updateAdapter());
			} catch (Exception ignored) {
			}

		}

		@Override
		public void onReceive(Context context, Intent intent) {

			try {

				// Broadcasts are dropped while isInBackground reports true or the activity is
				// finishing, so nothing below touches views that may be gone.
				if (MainActivity.isInBackground(MainActivity.this) || isFinishing()) return;

				String action = intent.getAction();

				if (DbUtils.isBlank(action)) return;

				if (action.compareTo("idm.internet.download.manager.plus:ACTION_TRACKER_REPLACED") == 0) {
					String uuid = intent.getStringExtra("extra_download_info_uuid");
					if (DbUtils.isBlank(uuid)) return;

					List<Tracker> trackers = intent.getParcelableArrayListExtra("extra_tracker_list");

					// Trackers are applied only if the list is non-empty and the uuid is already
					// loaded.
					if (trackers != null && trackers.size() > 0
							&& MainActivity.getDownloadInfos(MainActivity.this).containsKey(uuid)) {
						MainActivity.getDownloadInfos(MainActivity.this).get(uuid).getTorrent()
								.ۦۚۢ(trackers.toArray(new Tracker[0]));
					}
				} else if (action.compareTo("idm.internet.download.manager.plus:ACTION_DOWNLOAD_ROW_INSERTED") == 0)
					new ListLoadTask(false, false).execute();
				else if (action.compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
					// The cache reset runs off the main thread. Only the adapter reload is posted
					// back to the UI thread.
					MainActivity.getTaskExecutor(MainActivity.this).execute(() -> refresh());
				} else if (action.compareTo("idm.internet.download.manager.plus:action_check_app_running_state") == 0) {

					// Replies to an ordered broadcast through the result code: RESULT_OK means the
					// UI is not in background.
					if (!MainActivity.isInBackground(MainActivity.this)) setResultCode(Activity.RESULT_OK);
					else setResultCode(Activity.RESULT_CANCELED);

				} else if (DbUtils.isStorageAction(action)) {

					TaskExecutor.getInstance().execute(() -> prepare(context));
				} else if (action.compareTo("idm.internet.download.manager.plus:ACTION_APP_IN_FOREGROUND") == 0) {

					if (DownloadHelper.inForeground.get()) setResultCode(Activity.RESULT_OK);
					else setResultCode(Activity.RESULT_CANCELED);

				} else if (action.compareTo("idm.internet.download.manager.plus:action_download_broad_cast_multi") == 0) {

					ArrayList<DownloadInfo> infos = intent
							.getParcelableArrayListExtra("extra_download_info_list");

					if (infos == null || infos.size() == 0)
						return;

					try {
						for (DownloadInfo info : infos) {
							// The state map and the download map use different keys (getId and getTag).
							// Codes 107 and 113 never reach the state map, and only entries
							// already in it are updated; unknown ids are never added.
							if (info.getStateCode() != 107 && info.getStateCode() != 113
									&& MainActivity.getStateMap(MainActivity.this).containsKey(info.getId()))
								MainActivity.getStateMap(MainActivity.this).get(info.getId())
										.setStateCode(info.getStateCode()).setProgress(info.getProgress());
						}
					} catch (Throwable t) {
					}

					// Each pass has its own catch, so a failure while updating states still lets
					// the download map be updated.
					try {
						for (DownloadInfo info : infos) {
							info.setNewTorrent(false);

							if (MainActivity.getDownloadInfos(MainActivity.this).containsKey(info.getTag())) {

								// For a known download, code 107 removes the entry and any other
								// code merges into the existing object. An unknown download is
								// added only when its code is neither 107 nor 113, so a removal
								// for an unknown id is a no-op.
								if (info.getStateCode() == 107)
									MainActivity.getDownloadInfos(MainActivity.this).remove(info.getTag());
								else MainActivity.getDownloadInfos(MainActivity.this).get(info.getTag()).copyFrom(info, true);
							} else {

								if (info.getStateCode() != 107 && info.getStateCode() != 113)
									MainActivity.getDownloadInfos(MainActivity.this).put(info.getTag(), info);
							}
						}
					} catch (Throwable t) {
					}

					// The list is emptied only after both passes have finished using it.
					infos.clear();

					MainActivity.currentFragment(MainActivity.this).refreshList();
				} else if (action.compareTo("idm.internet.download.manager.plus:action_download_broad_cast") == 0) {

					DownloadInfo info = intent.getParcelableExtra("extra_download_info");
					if (info == null) return;

					try {
						if (info.getStateCode() != 107 && info.getStateCode() != 113
								&& MainActivity.getStateMap(MainActivity.this).containsKey(info.getId()))
							MainActivity.getStateMap(MainActivity.this).get(info.getId())
									.setStateCode(info.getStateCode()).setProgress(info.getProgress());
					} catch (Throwable t) {
					}

					try {
						info.setNewTorrent(false);

						if (MainActivity.getDownloadInfos(MainActivity.this).containsKey(info.getTag())) {
							if (info.getStateCode() == 107)
								MainActivity.getDownloadInfos(MainActivity.this).remove(info.getTag());
							else MainActivity.getDownloadInfos(MainActivity.this).get(info.getTag()).copyFrom(info, true);
						} else {
							if (info.getStateCode() != 107 && info.getStateCode() != 113)
								MainActivity.getDownloadInfos(MainActivity.this).put(info.getTag(), info);
						}
					} catch (Throwable t) {
					}

					MainActivity.currentFragment(MainActivity.this).refreshList();
				} else if (action.compareTo("idm.internet.download.manager.plus:action_download_state_broad_cast") == 0) {

					HashMap<Integer, IntegerPair> map = DownloadHelper.stateMapFrom(intent);
					if (map != null) {
						// The whole state map is replaced rather than merged, so ids missing from
						// the new map lose their state. A null map leaves the old state untouched.
						MainActivity.getStateMap(MainActivity.this).clear();
						MainActivity.getStateMap(MainActivity.this).putAll(map);
					}

					new ListLoadTask(false, false)
							.execute();

				} else if (action.compareTo("idm.internet.download.manager.plus:action_download_state_broad_cast_minimal") == 0) {

					HashMap<Integer, IntegerPair> map = DownloadHelper.stateMapFrom(intent);
					if (map != null) {
						MainActivity.getStateMap(MainActivity.this).clear();
						MainActivity.getStateMap(MainActivity.this).putAll(map);

						// This variant copies state and progress onto the loaded infos and
						// refreshes the list, instead of reloading everything with a FetchTask.
						for (DownloadInfo info : MainActivity.getDownloadInfos(MainActivity.this).values()) {
							if (map.containsKey(info.getId())) {
								info.setStateCode(map.get(info.getId()).getStateCode());
								info.setProgress(map.get(info.getId()).getProgress());
							}
						}
					}

					MainActivity.currentFragment(MainActivity.this).refreshList();

				} else if (action.compareTo("idm.internet.download.manager.plus:action_service_stopped") == 0) {
					boolean closeApp = intent.getBooleanExtra("close_app", false);
					if (closeApp) MainActivity.exitApp(MainActivity.this, true);
					else {
						MainActivity.getStateMap(MainActivity.this).clear();
						new ListLoadTask(false).execute();
					}
				} else if (action.compareTo("idm.internet.download.manager.plus:action_exit_app_ui") == 0) {

					boolean forced = intent.getBooleanExtra("extra_force", false);

					// The UI closes on a forced request, or when the app is not in the foreground.
					if (forced || !DownloadHelper.inForeground.get()) MainActivity.exitApp(MainActivity.this, true);

				} else if (action.compareTo("idm.internet.download.manager.plus:action_service_started") == 0) {
					MainActivity.getStateMap(MainActivity.this).clear();

					// Binds only if no service is held yet, so repeated start broadcasts do not
					// bind twice.
					if (MainActivity.getService(MainActivity.this) == null) MainActivity.bindService(MainActivity.this);
				}

			} catch (Throwable t) {
			}
		}

	}

	public class ListLoadTask extends BackgroundTask<Void> {
		public boolean force;

		public ListLoadTask setForce(boolean force) {
			this.force = force;
			return this;
		}

		public boolean checkVersion;
		public boolean interaction;
		public boolean folderMissing = false;
		public final AtomicBoolean hasExternalFolderMissing = new AtomicBoolean();
		public boolean hasStorage;
		public boolean showFolderDialog;

		/**
		 * Both constructors put their first argument into hasStorage. Only the two-argument form
		 * sets showFolderDialog.
		 */
		public ListLoadTask(boolean isPermissionContext) {
			this.hasStorage = isPermissionContext;
		}

		public ListLoadTask(boolean newPage, boolean isPermission) {
			this.hasStorage = newPage;
			this.showFolderDialog = isPermission;
		}

		public ListLoadTask withPermissionRequest(boolean value) {
			this.interaction = value;
			return this;
		}

		public ListLoadTask withVersionCheck(boolean value) {
			this.checkVersion = value;
			return this;
		}

		/**
		 * A blank path, or any exception while checking it, counts as not missing.
		 */
		public final boolean isFolderMissing(String path) {
			try {
				if (!DbUtils.isBlank(path) && !new StorageFile(path).exists()) return true;
			} catch (Throwable ignored) {
			}
			return false;
		}

		@Override
		public void onPreExecute() {

			MainActivity.prepareLoading(MainActivity.this);
			MainActivity.getLoadingView(MainActivity.this).setVisibility(View.VISIBLE);
			MainActivity.getViewPager(MainActivity.this).setVisibility(View.GONE);
			// The tab container is hidden only when the count is not 1. onPostExecute shows it
			// again under the same test.
			if (MainActivity.getPagerAdapter(MainActivity.this).getCount() != 1)
				MainActivity.getTabContainer(MainActivity.this).setVisibility(View.GONE);

			MainActivity.getFooterView(MainActivity.this).setVisibility(View.GONE);
			MainActivity.setInBackground(MainActivity.this, true);
		}

		@Override
		public Void doInBackground() {

			try {

				if (this.checkVersion) {

					DownloadHelper.startCheckService(MainActivity.this.getApplicationContext(),
							new Intent(MainActivity.this.getApplicationContext(), CheckAppVersion.class));

					try {
						FirebaseMessaging.getInstance().unsubscribeFromTopic("notify").addOnFailureListener(Throwable::printStackTrace);
					} catch (Throwable t) {
						t.printStackTrace();
					}
					try {
						FirebaseMessaging.getInstance().subscribeToTopic("notify_v2").addOnFailureListener(Throwable::printStackTrace);
					} catch (Throwable t) {
						t.printStackTrace();
					}

					DbUtils.setLocked(true);

					// The folder update runs only when the stored id is zero or more.
					if (DbUtils.settings(MainActivity.this.getApplicationContext()).getDownloadId() >= 0) {
						DownloadDatabase.database(MainActivity.this.getApplicationContext())
								.updateFolder(DbUtils.settings(MainActivity.this.getApplicationContext()).getDownloadId(),
										DbUtils.settings(MainActivity.this.getApplicationContext()).getSavePath());
					}
				}

				List<DownloadInfo> infoList = DownloadTaskManager.getInstance().getDownloads(false);

				try {
					// Waits 100 ms only when there are downloads. An empty list skips the wait.
					if (infoList.size() > 0) SystemClock.sleep(100L);
				} catch (Throwable ignored) {
				}

				try {
					// The map is rebuilt from scratch. A fetched entry takes state and progress
					// from the state map when the map has an entry for it.
					MainActivity.getDownloadInfos(MainActivity.this).clear();
					for (DownloadInfo info : infoList) {

						IntegerPair pair = MainActivity.getStateMap(MainActivity.this).get(info.getId());
						if (pair != null)
							info.setStateCode(pair.getStateCode()).setProgress(pair.getProgress());

						// An entry is left out only when isTorrent() is true and live state exists for
						// it.
						if (info.isTorrent() && pair != null) continue;
						MainActivity.getDownloadInfos(MainActivity.this).put(info.getTag(), info);
					}
				} catch (Exception ignored) {
				}

				infoList.clear();

				if (this.checkVersion || showFolderDialog) {
					DbUtils.saveLastPath(DbUtils.settings(MainActivity.this.getApplicationContext()).getLastPath());
				}

				if (hasStorage) {

					DbUtils.resetCache(MainActivity.this.getApplicationContext());

					MainActivity activity = MainActivity.this;
					// The AtomicBoolean is passed in to be set. onPostExecute reads it to decide
					// on the folder navigation.
					MainActivity.updateForStorage(activity, !activity.hasExternalFolderMissing(hasExternalFolderMissing));
				} else if (showFolderDialog) {

					try {
						DownloadHelper.startCheckService(MainActivity.this.getApplicationContext(),
								new Intent(MainActivity.this.getApplicationContext(), CheckAppVersion.class)
										.putExtra("create_folders", true));
					} catch (Throwable ignored) {
					}

					MainActivity.this.hasExternalFolderMissing(hasExternalFolderMissing);
				}

				folderMissing = isFolderMissing(DbUtils.settings(MainActivity.this.getApplicationContext()).getLastPath());

			} catch (Exception ignored) {
			}

			// This sits outside the block above, so the busy flag is cleared even after an
			// Exception in the fetch.
			try {
				DbUtils.setBusy(false);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void aVoid) {

			// The load is done: the list takes broadcasts again.
			MainActivity.setInBackground(MainActivity.this, false);
			if (folderMissing) writeAccessNote.setVisibility(View.VISIBLE);
			else writeAccessNote.setVisibility(View.GONE);
			MainActivity.getLoadingView(MainActivity.this).setVisibility(View.GONE);
			MainActivity.getViewPager(MainActivity.this).setVisibility(View.VISIBLE);

			if (MainActivity.getPagerAdapter(MainActivity.this).getCount() != 1)
				MainActivity.getTabContainer(MainActivity.this).setVisibility(View.VISIBLE);
			setNavigationTitle();

			if (MainActivity.getPagerAdapter(MainActivity.this).getCount() == 0) {
				MainActivity.showEmpty(MainActivity.this);
				// The count is 0 on this branch, so the offscreen limit is set to 0.
				MainActivity.getViewPager(MainActivity.this)
						.setOffscreenPageLimit(MainActivity.getPagerAdapter(MainActivity.this).getCount());
			} else {

				MainActivity.getPagerAdapter(MainActivity.this).setTabs(MainActivity.getTabTitles(MainActivity.this),
						MainActivity.getTabIcons(MainActivity.this), MainActivity.getTabColors(MainActivity.this),
						MainActivity.getTabPadding(MainActivity.this), true);
				MainActivity activity = MainActivity.this;
				MainActivity.selectPage(activity, MainActivity.getViewPager(activity).getCurrentItem());
			}

			if (hasStorage) {

				if (!MainActivity.hasStoragePermission(MainActivity.this)) {

					// Request code 149 marks a user-initiated request and 125 any other.
					// interaction is cleared so the tip block below does not also fire.
					PermissionHelper.requestPermissions(MainActivity.this, new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE
					}, interaction ? 149 : 125);
					interaction = false;
				} else if (MainActivity.hasPendingSave(MainActivity.this)) {
					MainActivity.this.requestStorage(false, interaction);
					interaction = false;
				}
			}
			if (hasExternalFolderMissing.get()) {
				new RefreshTask(false, false).execute();
				MainActivity.getNavigationController(MainActivity.this)
						.setTitleByKey("nav_download_location_selection", DownloadHelper.defaultLocation(MainActivity.this));
			}

			// interaction may already have been cleared by a permission or save request above.
			if (interaction && DbUtils.settings(MainActivity.this.getApplicationContext()).shouldShowTip()) {

				MainActivity.setPendingPermission(MainActivity.this, true);
				MainActivity.setRetry(MainActivity.this, false);
			}
		}
	}

    /**
     * Copies or moves the downloads named by paths into destination in two passes: sizes are
     * summed first to set the progress maximum, then entries are transferred.
     */
    public class FileTransferTask extends BackgroundTask<Void> {

        public List<String> paths;
        public StorageFile destination;
        public boolean move;

        public boolean finished = false;

        public MaterialDialog dialog;

        public MaterialDialog.MaterialDialogBuilder builder;

        public String errorMessage;

        /**
         * This per-task flag hides the activity's cancelled field. It is set by the dialog button
         * or cancel listener.
         */
        public AtomicBoolean cancelled = new AtomicBoolean(false);

        /**
         * copiedBytes is in bytes and covers the whole batch; the dialog shows it divided by 1024.
         */
        public long copiedBytes = 0;
        public long lastUpdate = 0;

        public FileTransferTask(List<String> paths, StorageFile destination, boolean move) {
            this.paths = paths;
            this.destination = destination;
            this.move = move;

            // The dialog cannot be dismissed by back or touch. Its only button is labelled cancel
            // and starts the cancel, and the title reads scanning while sizes are counted.
            builder = new MaterialDialog.MaterialDialogBuilder(MainActivity.this).cancelable(false).cancelableOnTouchOutside(
                    false).positiveText(getString(R.string.action_cancel)).title(
                    getString(R.string.scanning) + "!").progressIndeterminate(true).cancelListener(
                    di -> onDialogCancel(di))
                    .onPositive((n, s) -> onNegativeClick(n, s)).progress(false, 0, true).content(
                    getString(R.string.please_wait) + "...");
            dialog = builder.show();
        }

        private void onNegativeClick(MaterialDialog n, Sentiment s) {
            if (finished) {
                n.dismiss();
            } else {
                cancelled.set(true);

                // The button is removed so cancel cannot be pressed again while the loop waits to
                // see the flag.
                n.setPositiveText(null);
                n.setMessage(getString(R.string.canceling) + "...");
            }
        }

        private void updateTitle() {
            dialog.setTitle(getString(move ? R.string.moving : R.string.copying) + "!");
        }

        private void onDialogCancel(DialogInterface di) {
            cancelled.set(true);
        }

        @Override
        public Void doInBackground() {
            try {
                // Get the download infos for the selected files
                List<DownloadInfo> infos = DownloadTaskManager.getInstance().getInfosByIds(paths);

                long bytes = 0;

                for (DownloadInfo info : infos) {
                    bytes +=
                            new StorageFile(info.getFolder(), info.getFileName()).countBytes(this);
                }

                // Update dialog title
                runOnUiThread(() -> updateTitle());

                // The maximum is in KiB so large batches fit an int; 3 GiB is 3,221,225,472 bytes,
                // above Integer.MAX_VALUE (2,147,483,647), but only 3,145,728 KiB. A batch under 1
                // KiB gets a maximum of 0.
                dialog.setMax((int) (bytes / 1024));

                copiedBytes = 0;

                for (DownloadInfo info : infos) {
                    if (cancelled.get()) {
                        break;
                    }

                    StorageFile source = new StorageFile(info.getFolder(), info.getFileName());

                    if (!new StorageFile(source.getParentFile()).getCanonical().equals(destination.getCanonical())) {
                        StorageFile target = new StorageFile(destination.getLocation(), info.getFileName());

                        // This local list hides the paths field. It is filled before anything
                        // moves, so it still names the source entries when it is passed to
                        // DbUtils2.deleteFiles afterwards.
                        List<String> paths = new ArrayList<String>();

                        DbUtils2.listFiles(source.getLocation(), paths);

                        // The && order matters: canMoveTo is only reached for a move whose target
                        // passes canOverwrite. When this branch runs, no bytes pass through
                        // copyFile, so the whole source size is added to progress at once.
                        if (move && StorageFile.canOverwrite(source,
                                target) && source.canMoveTo(target.getPath())) {

                            copiedBytes += source.countBytes(this);

                            // The new location is set on info before updateLocation, because the
                            // repository call reads the values back from info; reversing the two
                            // would persist the old location.
                            info.setFolder(destination.getPath());

                            DownloadTaskManager.getInstance().getRepository().updateLocation(
                                    info.getTag(), info.getFolder(), info.getFileName());

                            DbUtils2.deleteFiles(paths);

                        } else {

                            // This path handles plain copies and moves that cannot be done
                            // directly. move doubles as copyAttributes, so modification times are
                            // carried over only when moving.
                            copyFile(source, target, move);

                            // On cancel the partial target is removed, delete failures are ignored
                            // and the batch stops. Entries finished earlier stay where they were
                            // put.
                            if (cancelled.get()) {
                                try {
                                    target.delete();
                                } catch (Throwable t) {
                                }

                                break;
                            }

                            // The source is deleted only after copyFile returned without cancel,
                            // so an interrupted move never loses the source.
                            if (move) {
                                source.delete();

                                DbUtils2.deleteFiles(paths);

                                target.release();

                                info.setFolder(destination.getPath());

                                DownloadTaskManager.getInstance().getRepository().updateLocation(
                                        info.getTag(), info.getFolder(), info.getFileName());

                                // The target was already released above, so continue skips the
                                // second release at the end of the loop body.
                                continue;
                            }
                        }

                        target.release();
                    } else {
                        // An entry already at the destination is not copied, but its size is still
                        // counted so progress can reach the maximum.
                        copiedBytes += source.countBytes(this);
                    }
                }

                // finished is set even after a cancel, so a later press on the positive button
                // only dismisses the dialog.
                finished = true;

                // Because updates are throttled, the last shown value can lag behind; forcing it
                // to the maximum makes a completed run read full.
                if (!cancelled.get()) {
                    dialog.setProgress(dialog.getMaxProgress());
                }
            } catch (Throwable t) {

                // Any failure, including an IOException from copyFile, ends the whole batch.
                // finished stays false, and the message is shown in onPostExecute.
                errorMessage = t.getMessage();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            // A cancel wins over an error. A list refresh via FetchTask runs after every outcome.
            if (cancelled.get()) {
                dialog.dismiss();
            } else if (!DbUtils2.isBlank(errorMessage)) {

                dialog.dismiss();

                MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(MainActivity.this).title(
                        getString(R.string.title_error) + "!").content(
                        errorMessage).positiveText(getString(R.string.action_ok));

                builder.show();
            } else {
                // On success the dialog stays open but can now be dismissed, and its button closes
                // it.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);

                dialog.setMessage(getString(R.string.completed));
                dialog.setPositiveText(getString(R.string.close));
            }

            new ListLoadTask(false).execute();
        }

        public final void copyFile(StorageFile input, StorageFile output,
                boolean copyAttributes) throws IOException {
            // Returning on equal canonical paths is required, not an optimisation: the file branch
            // deletes the output before opening the input, so copying a file onto itself would
            // destroy it.
            if (input.getCanonical().equals(output.getCanonical())) {
                return;
            }

            if (input.isDirectory()) {
                output.makeDirectories();

                if (copyAttributes) {
                    DbUtils2.copyModified(output, input.getFileInfo(false));
                }

                // List files inside directory
                List<StorageFile> children = input.listChildren();

                // A null child list is treated as an empty directory.
                if (children != null) {
                    for (StorageFile child : children) {

                        // Copy the file
                        copyFile(child,
                                new StorageFile(output.getLocation(), child.getName()),
                                copyAttributes);
                    }
                }
            } else {
                // Remove any existing destination file
                output.delete();

                InputStream inputStream = null;
                OutputStream outputStream = null;

                try {
                    inputStream = input.openInputStream2();
                    outputStream = output.openOutputStream();

                    byte[] buffer = new byte[16384];
                    int bytesRead;

                    while (true) {
                        // Stop if requested and drop the partial file
                        if (cancelled.get()) {
                            DbUtils2.closeQuietly(outputStream);

                            output.delete();
                            break;
                        }

                        // Read to buffer
                        bytesRead = inputStream.read(buffer);

                        // Stop if reached EOF
                        if (bytesRead == -1) {
                            break;
                        }

                        // Write bytes to the file
                        outputStream.write(buffer, 0, bytesRead);

                        copiedBytes += bytesRead;

                        long millis = System.currentTimeMillis();

                        // Progress is throttled to one dialog update per 500 ms. lastUpdate is
                        // shared by all files of the task, so many small files do not flood the
                        // dialog.
                        if (millis - lastUpdate > 500) {
                            lastUpdate = millis;

                            dialog.setProgress((int) (copiedBytes / 1024));
                        }
                    }

                    // The streams are closed before copying the modification time, so no later
                    // flush or close on the output can change the timestamp. The finally block
                    // closes them again, which closeQuietly must tolerate.
                    if (copyAttributes) {
                        DbUtils2.closeQuietly(inputStream);
                        DbUtils2.closeQuietly(outputStream);

                        DbUtils2.copyModified(output, input.getFileInfo(false));
                    }
                } finally {
                    // Close the streams
                    DbUtils2.closeQuietly(inputStream);
                    DbUtils2.closeQuietly(outputStream);
                }
            }
        }
    }

    /**
     * The name is passed through DbUtils2.cleanName once, at construction, so every later use sees
     * the cleaned form.
     */
    public static class LinkItem {

        public String title;

        public String url;
        public boolean selected;
        public String fileName;
        public boolean checked;
        public String name;

        public LinkItem(String url, String name, boolean selected) {
            this.url = url;
            // The name is stored in its DbUtils2.normalizeName form.
            this.name = DbUtils2.normalizeName(name);
            this.selected = selected;
        }}

    /**
     * loadItems saves settings and refreshAll reloads links and the pager. prepareFolders always
     * runs, and errors in either phase are swallowed.
     */
    public class LocationTask extends BackgroundTask<Void> {
        public final boolean loadItems;
        public final boolean refreshAll;

        public List<PreferenceItem> items;

        public LocationTask(boolean loadItems, boolean refreshAll) {
            this.loadItems = loadItems;
            this.refreshAll = refreshAll;
        }

        @Override
        public Void doInBackground() {
            try {

                ParamMap params = DbUtils2.loadParams(getApplicationContext());

                DownloadHelper.prepareFolders(getApplicationContext(), params.getPaths());

                if (loadItems) {

                    DbUtils2.getDownloadDb(getApplicationContext()).saveSettings(
                            getApplicationContext(), params);
                }

                if (refreshAll) {

                    items = DownloadHelper.loadLinks(MainActivity.this, params);
                }
            } catch (Throwable t) {

            }

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            try {
                if (refreshAll) {

                    // Items are set before downloads reload and the current page is re-applied, so
                    // both see the new list.
                    getPagerAdapter(MainActivity.this).setItems(items);

                    reloadDownloads(MainActivity.this, false, true, null);

                    setNavigationTitle();

                    getDownloadFragment(MainActivity.this).setInteractive(false);

                    MainActivity activity = MainActivity.this;
                    setCurrentPage(activity, getViewPager(activity).getCurrentItem());
                }
            } catch (Throwable t) {

            }
        }
    }

    /**
     * Collects URLs to import, either from initialUrls or from a tab-separated file, and then
     * shows a dialog where the user picks which ones to download.
     */
    public class ImportLinksTask extends BackgroundTask<Void> {

        public String url;
        public Collection<String> urls;
        public Map<String, String> linkMap = new LinkedHashMap<String, String>();

        public MaterialDialog dialog;
        public Set<String> knownUrls;
        public MaterialDialog.MaterialDialogBuilder builder;
        public String importHint;

        public String fileName;
        public Collection<String> initialUrls;
        public Map<String, String> urlMap = new LinkedHashMap<>();
        public String errorMessage;
        public MaterialDialog progressDialog;
        public MaterialDialog.MaterialDialogBuilder dialogBuilder;
        public Set<String> existingUrls;

        public ImportLinksTask(String url) {

            this.fileName = url;

            builder = new MaterialDialog.MaterialDialogBuilder(MainActivity.this).cancelableOnTouchOutside(
                    false).cancelable(false).progress(true, 0).title(
                    getString(R.string.importing)).content(getString(R.string.please_wait));
        }


        public String getPathOf(MaterialEditText pathEditText) {
            String path = getInputText(pathEditText);
            return path.isEmpty() ? DbUtils2.getSettings(getApplicationContext()).getDownloadFolder() : path;
        }

        public String getTextPathOf(MaterialEditText pathEditText) {
            return getInputText(pathEditText);
        }

        public void onRecentClick(MaterialEditText pathEditText, View v) {
            showSuggestions(pathEditText, v);
        }

        public void onBrowseClick(MaterialEditText pathEditText, View v) {
            onPickFolder(pathEditText, v);
        }

        /** Ticks or clears every link of the list, as the select-all box is. */
        public void onSelectAllClick(ImportUrlAdapter adapter, CheckBox selectAll, View v) {
            for (Object o : ImportUrlAdapter.getAllItems(adapter)) ((LinkItem) o).selected = selectAll.isChecked();
            adapter.notifyDataSetChanged();
        }

        public ImportLinksTask(Collection<String> urls) {
            this.initialUrls = urls;

            builder = new MaterialDialog.MaterialDialogBuilder(MainActivity.this).cancelableOnTouchOutside(
                    false).cancelable(false).progress(true, 0).title(
                    getString(R.string.importing)).content(getString(R.string.please_wait));
        }

        /**
         * Falls back to the default folder when the field is empty or names a missing path.
         * Request code 123 must match handleFolderResult.
         */
        private void onPickFolder(MaterialEditText editText, View v) {

            if (TextUtils.isEmpty(editText.getText()) || !new StorageFile(
                    editText.getText().toString()).exists()) {
                startActivityForResult(new Intent(getApplicationContext(),
                        FolderPicker.class).putExtra("ext_disable_finish_anim", true).putExtra("type",
                                140).putExtra("path", DbUtils2.getDownloadDb(
                        getApplicationContext()).getDefaultFolder()), 123);
            } else {
                startActivityForResult(new Intent(getApplicationContext(),
                        FolderPicker.class).putExtra("ext_disable_finish_anim", true).putExtra("type",
                                140).putExtra("path", editText.getText().toString()), 123);
            }
        }

        /**
         * Returns true for request code 123 even when the picker was cancelled, so the result is
         * consumed. Only a non-empty folder is applied and saved.
         */
        public static boolean handleFolderResult(MaterialEditText editText, int requestCode,
                int resultCode, Intent data) {
            if (requestCode == 123) {

                if (resultCode == Activity.RESULT_OK) {

                    String folder = data.getStringExtra("result");

                    if (!TextUtils.isEmpty(folder)) {

                        editText.setEnabled(true);
                        editText.setText(folder);
                        editText.setSelection(editText.length());

                        // Save recent folder
                        DownloadTaskManager.getInstance().getRepository().saveFolder(folder);
                    }
                }

                return true;
            }

            return false;
        }

        private void registerResultListener(MaterialEditText editText, DialogInterface di) {
            setActivityResultListener(
                    (requestCode, resultCode, data) -> handleFolderResult(editText,
                            requestCode, resultCode, data));
        }

        /**
         * No menu is shown when the repository has no links. Errors are ignored, so a failure just
         * shows nothing.
         */
        private void showSuggestions(MaterialEditText pathEditText, View v) {
            try {

                List<String> links = DownloadTaskManager.getInstance().getRepository().getLinks();

                if (links != null && links.size() > 0) {

                    IconPopupMenu menu = new IconPopupMenu(MainActivity.this, v, links,
                            ContextCompat.getDrawable(MainActivity.this,
                                    isDarkTheme() ? R.drawable.ic_action_close_dark
                                            : R.drawable.ic_action_close_light),
                            new SuggestionItemListener(this, pathEditText));

                    menu.show();
                }
            } catch (Throwable t) {

            }
        }

        public static void updateDuplicateView(ImportLinksTask task, ImportUrlAdapter adapter, AtomicBoolean showDuplicate, Button hideShowButton, TextView emptyTextView, ListView listView, CheckBox selectAllCheckBox, CheckBox dashLineView, View buttonsSeparator) {
            task.toggleDuplicates(adapter, showDuplicate, hideShowButton, emptyTextView, listView,
                    selectAllCheckBox, dashLineView, buttonsSeparator);
        }

        private void showSortDialog(ImportUrlAdapter adapter, MaterialDialog dialog, View v) {

            // Items are listed in this order, and the initial choice comes from
            // adapter.getSelectedIndex; the choice is applied only on positive.
            new MaterialDialog.MaterialDialogBuilder(MainActivity.this).title(getString(
                    R.string.sort)).items(getString(R.string.date_desc),
                            getString(R.string.date_asc), getString(R.string.name_desc),
                            getString(R.string.name_asc), getString(R.string.size_desc),
                            getString(R.string.size_asc)).itemsCallbackSingleChoice(adapter.getSelectedIndex(),
                                    (n, v1, which, s) -> false).positiveText(getString(
                    R.string.action_ok)).negativeText(getString(R.string.action_cancel)).onPositive(
                    (n, s) -> applySort(adapter, n, s)).show();
        }

        private void importSelected(ImportUrlAdapter adapter, AtomicBoolean showDuplicate, CheckBox createFolderView, MaterialEditText pathEditText, MaterialDialog dialog, Sentiment type) {

            List<LinkItem> selectedItems = adapter.getCheckedItems();

            // With nothing checked, an error is shown and the dialog stays open for another try.
            if (selectedItems.size() == 0) {

                new MaterialDialog.MaterialDialogBuilder(MainActivity.this).title(
                        getString(R.string.title_error) + "!").content(
                        getString(R.string.no_link_selected)).positiveText(
                        getString(R.string.action_ok)).show();

            } else {

                // Import the selected links
                new ImportTask(false, adapter.getSelectedCountOrZero(), existingUrls,
                        selectedItems, showDuplicate.get(), createFolderView.isChecked(),
                        getPathOf(pathEditText), true).execute();

                dialog.dismiss();
            }
        }

        public static void applySort(ImportUrlAdapter adapter, MaterialDialog dialog, Sentiment type) {
            adapter.setFilter(dialog.getSelectedPath());
        }

        public static void dismissDialog(MaterialDialog dialog, Sentiment type) {
            dialog.dismiss();
        }

        private void importSelectedToDefault(ImportUrlAdapter adapter, AtomicBoolean showDuplicate, CheckBox createFolderView, MaterialEditText pathEditText, MaterialDialog dialog, Sentiment type) {

            List<LinkItem> selectedItems = adapter.getCheckedItems();

            if (selectedItems.size() == 0) {

                new MaterialDialog.MaterialDialogBuilder(MainActivity.this).title(
                        getString(R.string.title_error) + "!").content(
                        getString(R.string.no_link_selected)).positiveText(
                        getString(R.string.action_ok)).show();

            } else {

                // Import the selected links
                new ImportTask(false, adapter.getSelectedCountOrZero(), existingUrls,
                        selectedItems, showDuplicate.get(), createFolderView.isChecked(),
                        getTextPathOf(pathEditText), false).execute();

                dialog.dismiss();
            }
        }

        public static void toggleSelectAll(ImportUrlAdapter adapter, CheckBox checkBox, View checkedView) {
            adapter.setSelectAll(checkBox.isChecked());

            adapter.notifyDataSetChanged();
        }

        /**
         * The flag is flipped before the list is rebuilt. After the flip, false shows every item
         * and true drops items whose url is in existingUrls.
         */
        private void toggleDuplicates(ImportUrlAdapter linkAdapter, AtomicBoolean showDuplicate, Button hideShowButton, TextView emptyTextView, ListView listView, CheckBox selectAllCheckBox, CheckBox dashLineView, View buttonsSeparator) {

            // Clear runs first, so getAllItems must keep the full list apart from the adapter's
            // shown items, or nothing would be left to re-add.
            linkAdapter.clear();

            showDuplicate.set(!showDuplicate.get());

            if (!showDuplicate.get()) {

                hideShowButton.setText(getString(R.string.hide_duplicate));

                for (LinkItem item : (List<LinkItem>) ImportUrlAdapter.getAllItems(linkAdapter)) {

                    linkAdapter.add(item);
                }
            } else {

                hideShowButton.setText(getString(R.string.show_duplicate));

                for (LinkItem item : (List<LinkItem>) ImportUrlAdapter.getAllItems(linkAdapter)) {

                    if (!existingUrls.contains(item.url)) {

                        linkAdapter.add(item);
                    }
                }
            }

            // An empty result hides the list and the selection controls and shows the empty text
            // instead.
            if (linkAdapter.getCount() == 0) {

                emptyTextView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

                selectAllCheckBox.setVisibility(View.GONE);
                dashLineView.setVisibility(View.GONE);

            } else {

                emptyTextView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                selectAllCheckBox.setVisibility(View.VISIBLE);
                dashLineView.setVisibility(View.VISIBLE);
            }

            linkAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPreExecute() {
            this.progressDialog = this.builder.show();
        }

        @Override
        public Void doInBackground() {
            BufferedReader bufferedReader = null;
            try {
                existingUrls = DownloadTaskManager.getInstance().getRepository().getExistingUrls();
                // A non-empty initialUrls skips the file entirely and all names stay null.
                // existingUrls is still loaded first so that duplicates can be flagged.
                if (initialUrls != null && initialUrls.size() > 0) {
                    for (String url : initialUrls) {
                        urlMap.put(url, null);
                    }
                    return null;
                }
                bufferedReader = new BufferedReader(new InputStreamReader(new StorageFile(fileName).openInputStream2()));
                String line;
                // Each line holds a URL and, after a tab, an optional file name
                while ((line = bufferedReader.readLine()) != null) {
                    // split always yields at least one element, so items[0] exists. Fields after
                    // the second tab-separated one are ignored.
                    String[] items = line.trim().split("\t");
                    String url = items[0].trim();
                    if (DbUtils2.isBlank(url)) {
                        continue;
                    }
                    // When a URL repeats, its first non-empty name is kept. Lines "a\tx" then
                    // "a\ty" give a→x, but "a" then "a\tz" give a→z because the first line stored
                    // "". The LinkedHashMap keeps the first position and file order.
                    String name = urlMap.get(url);
                    String myName = items.length > 1 ? items[1].trim() : "";
                    if (TextUtils.isEmpty(name)) {
                        urlMap.put(url, myName);
                    }
                }
            } catch (Exception exception) {
                // Any failure, including one partway through the file, is kept as a message. A
                // non-blank message makes onPostExecute show it instead of the dialog.
                errorMessage = exception.getMessage();
            } finally {
                DbUtils2.closeQuietly(bufferedReader);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (!DbUtils2.isBlank(errorMessage)) {
                DbUtils2.showToast(getApplicationContext(), errorMessage);
                return;
            }
            // Blank lines are skipped, so a file with no usable URL ends here.
            if (urlMap.size() == 0) {
                DbUtils2.showToast(getApplicationContext(), getString(R.string.err_invalid_url));
                return;
            }
            View detailsView = getLayoutInflater().inflate(R.layout.import_urls, null, false);
            ListView lstView = detailsView.findViewById(R.id.urlList);
            TextView noRecord = detailsView.findViewById(R.id.noRecord);
            noRecord.setTextColor(DbUtils2.getTextColor(getApplicationContext()));
            CheckBox cbSelectAll = detailsView.findViewById(R.id.cbSelectAll);
            CheckBox cbSkipServerCheck = detailsView.findViewById(R.id.cbSkipServerConnection);
            Button cbHideDuplicates = detailsView.findViewById(R.id.cbHideDuplicate);
            MaterialEditText txtLocation = detailsView.findViewById(R.id.location);
            txtLocation.setText(DbUtils2.getSettings(getApplicationContext()).getDefaultLocation());
            AtomicBoolean hasDuplicate = new AtomicBoolean(false);
            ImportUrlAdapter adapter = new ImportUrlAdapter(getApplicationContext(), buildLinkItems(hasDuplicate));
            AtomicBoolean hideDuplicates = new AtomicBoolean(false);
            lstView.setAdapter(adapter);
            // With more than 15 links, skipping the server check starts out ticked. The user can
            // still change it.
            if (adapter.getCount() > 15)
                cbSkipServerCheck.setChecked(true);
            detailsView.findViewById(R.id.fmDestRecent).setOnClickListener((v) -> onRecentClick(txtLocation, v));
            detailsView.findViewById(R.id.fmDestBrowse).setOnClickListener((v) -> onBrowseClick(txtLocation, v));
            cbSelectAll.setOnClickListener((v) -> onSelectAllClick(adapter, cbSelectAll, v));
            cbHideDuplicates.setOnClickListener(new ImportButtonListener(this, adapter, hideDuplicates, cbHideDuplicates, noRecord, lstView, cbSelectAll, cbSkipServerCheck));
            // The hide-duplicates button appears only when at least one imported URL is already in
            // the repository.
            if (hasDuplicate.get()) {
                cbHideDuplicates.setVisibility(View.VISIBLE);
            }
            MaterialDialog.MaterialDialogBuilder matBuilder = new MaterialDialog.MaterialDialogBuilder(MainActivity.this)
                    .title(getString(R.string.action_import) + "!")
                    .cancelable(false)
                    .autoDismiss(false)
                    .addIconAction(isDarkTheme() ? R.drawable.ic_action_sort_dark : R.drawable.ic_action_sort_light, (dialog, which) -> showSortDialog(adapter, dialog, which))
                    .customView(detailsView, false)
                    .positiveText(getString(R.string.action_download))
                    .negativeText(getString(R.string.action_cancel))
                    .neutralText(getString(R.string.action_import))
                    .onPositive((d, w) -> importSelected(adapter, hideDuplicates, cbSkipServerCheck, txtLocation, d, w))
                    .onNeutral((d, w) -> importSelectedToDefault(adapter, hideDuplicates, cbSkipServerCheck, txtLocation, d, w))
                    .onNegative((d, w) -> dismissDialog(d, w))
                    .onShow((d) -> registerResultListener(txtLocation, d))
                    .onDismiss(new DismissListener() {
                        @Override
                        public void onDialogDismiss(DialogInterface dialog) {
                            // Dismissing the dialog by any route removes the activity result
                            // listener.
                            MainActivity.this.setActivityResultListener(null);
                        }
                    });

            matBuilder.show();
        }

        public final List<LinkItem> buildLinkItems(AtomicBoolean hasDuplicate) {
            List<LinkItem> linkList = new ArrayList<>();
            for (Map.Entry<String, String> entry : urlMap.entrySet()) {
                // After the first duplicate is found, no more lookups are made. Every entry is
                // still listed, and each one starts unselected.
                if (!hasDuplicate.get() && existingUrls.size() > 0) {
                    if (existingUrls.contains(entry.getKey())) {
                        hasDuplicate.set(true);
                    }
                }
                LinkItem linkItem = new LinkItem(entry.getKey(), entry.getValue(), false);
                linkList.add(linkItem);
            }
            return linkList;
        }

        public class ItemViewHolder {
            public View selectionView;
            public CheckBox checkBox;
            public ETextView urlText;
            public ETextView fileNameText;

            public ItemViewHolder() {
            }
        }

        public class ImportUrlAdapter extends ArrayAdapter<LinkItem> {

            /**
             * This holds every item, apart from the list passed to super, and shares the same
             * LinkItem objects. Selection flags are seen through both, but removing items from the
             * adapter leaves this list whole.
             */
            public final List<LinkItem> items = new ArrayList<>();
            public int mode = 1;

            /**
             * Updates the model flag and the checkbox together, so a recycled row keeps showing
             * the right state.
             */
            public static void toggleItem(LinkItem linkItem, ItemViewHolder itemViewHolder, View view) {
                boolean selected = !linkItem.selected;
                linkItem.selected = selected;
                itemViewHolder.checkBox.setChecked(selected);
            }

            public static List getAllItems(ImportUrlAdapter adapter) {
                return adapter.items;
            }

            public ImportUrlAdapter(Context context, List<LinkItem> list) {
                super(context, 0, list);
                items.clear();
                items.addAll(list);
            }

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                ItemViewHolder itemHolder;
                LinkItem linkItem = getItem(pos);
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.import_link_row, parent, false);
                    itemHolder = new ItemViewHolder();
                    itemHolder.selectionView = convertView.findViewById(R.id.selection);
                    itemHolder.checkBox = convertView.findViewById(com.google.android.material.R.id.checkbox);
                    itemHolder.urlText = convertView.findViewById(R.id.url);
                    itemHolder.fileNameText = convertView.findViewById(R.id.file_name);
                    convertView.setTag(itemHolder);
                } else {
                    itemHolder = (ItemViewHolder) convertView.getTag();
                }
                ItemViewHolder holder = itemHolder;
                // The listener is set again on every bind because rows are recycled. It captures
                // the item at this position, not the one the row first showed.
                itemHolder.selectionView.setOnClickListener((v) -> toggleItem(linkItem, holder, v));
                itemHolder.checkBox.setChecked(linkItem.selected);
                itemHolder.urlText.setText(linkItem.url);
                itemHolder.fileNameText.setTextWithVisibility(linkItem.name);
                return convertView;
            }

            public int getSelectedCountOrZero() {
                return Math.max(mode, 0);
            }

            public int getMode() {
                return mode;
            }

            public void setMode(int val) {
                mode = val;
            }

            private int sortIndex = 1;

            /** The sort chosen last: 0 newest first, 1 oldest first (as found), 2/3 name Z-A/A-Z, 4/5 size. */
            public int getSelectedIndex() {
                return sortIndex;
            }

            /** Reorders the links by the chosen sort; links carry no size, so 4 and 5 keep the found order. */
            public void setFilter(int index) {
                sortIndex = index;
                List<LinkItem> sorted = new ArrayList<>(items);
                if (index == 0) java.util.Collections.reverse(sorted);
                else if (index == 2 || index == 3) {
                    java.util.Comparator<LinkItem> byName = (a, b) -> String.valueOf(a.name != null ? a.name : a.url)
                            .compareToIgnoreCase(String.valueOf(b.name != null ? b.name : b.url));
                    sorted.sort(index == 3 ? byName : byName.reversed());
                }
                clear();
                addAll(sorted);
                notifyDataSetChanged();
            }

            public void setSelectAll(boolean selected) {
                setAllChecked(selected);
            }

            /**
             * Only items currently in the adapter are changed, and any exception is swallowed.
             * Visible rows are not redrawn here.
             */
            public void setAllChecked(boolean selected) {
                try {
                    for (int i = 0; i < getCount(); i++) {
                        getItem(i).selected = selected;
                    }
                } catch (Exception unused) {
                }
            }

            /**
             * The result follows adapter order and includes only items currently in the adapter.
             */
            public List<LinkItem> getCheckedItems() {
                List<LinkItem> selectedItems = new ArrayList<>();
                for (int i = 0; i < getCount(); i++) {
                    if (getItem(i).selected) {
                        selectedItems.add(getItem(i));
                    }
                }
                return selectedItems;
            }

        }}

    /**
     * Reloads pendingDownloads for the current tab, then refreshes the pager with the counts.
     */
    public class LoadDownloadsTask extends BackgroundTask<Void> {

        public boolean showCompleted;

        public LoadDownloadsTask() {
        }

        public LoadDownloadsTask(Object unused) {
        }

        @Override
        public void onPreExecute() {
            try {
                DownloadPagerAdapter adapter = getPagerAdapter(MainActivity.this);
                String page = adapter.getTag(getViewPager(MainActivity.this).getCurrentItem());
                // Completed downloads are included when the current tab's tag is "8", when the tag
                // is null, or when reading it fails. Any other tag leaves them out.
                if (page != null) {
                    showCompleted = page.equals("8");
                } else {
                    showCompleted = true;
                }
            } catch (Exception unused) {
                showCompleted = true;
            }
            onLoadStarted(MainActivity.this);
        }

        @Override
        public Void doInBackground() {
            try {
                // Holds the query back by 100 ms. The sleep cannot fail the load.
                SystemClock.sleep(100L);
            } catch (Throwable th) {
            }
            try {
                List<DownloadInfo> downloads = DownloadTaskManager.getInstance().getDownloads(showCompleted);
                // The flag is set before the map is cleared and refilled. This method never resets
                // it; onPostExecute does that only when showCompleted is true.
                getLoadingFlag(MainActivity.this).set(true);
                try {
                    // The map is emptied and refilled in place. An exception stops the refill and
                    // keeps the entries added so far.
                    getDownloadsMap(MainActivity.this).clear();
                    for (DownloadInfo downloadInfo : downloads) {
                        // A stored pair for this key overrides the state code and downloaded count
                        // taken from the repository.
                        IntegerPair integerPair = (IntegerPair) getPairs(MainActivity.this).get(downloadInfo.getId());
                        if (integerPair != null) {
                            downloadInfo.setStateCode(integerPair.getStateCode()).setProgress(integerPair.getDownloaded());
                        }
                        // An entry is skipped only when isTorrent() is true and a pair was found.
                        if (!downloadInfo.isTorrent() || integerPair == null) {
                            getDownloadsMap(MainActivity.this).put(downloadInfo.getTag(), downloadInfo);
                        }

                    }
                } catch (Exception ignored) {

                }
                // The source list is no longer needed once its entries are copied into the map.
                downloads.clear();
            } catch (Exception ignored) {

            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (showCompleted) {
                setLoadingState(MainActivity.this, false);
            }
            DownloadPagerAdapter adapter = getPagerAdapter(MainActivity.this);
            adapter.refresh(getCountActive(MainActivity.this), getCountDone(MainActivity.this), getCountFailed(MainActivity.this), getCountQueued(MainActivity.this), false, true);

        }
    }

    public static class DownloadListFragment extends MyFragment {
        public DownloadAdapter adapter;
        /**
         * The comparator and sortId both start from date_desc.
         */
        public final DownloadComparator comparator = new DownloadComparator(R.id.date_desc);
        public int sortId = R.id.date_desc;
        public MyTextView emptyMessage;
        public SwipeRefreshLayout swipeRefresh;
        public RecyclerView recyclerView;
        public LinearLayout bottomBar;
        public EButton startButton;
        public EButton pauseButton;
        public EButton cancelButton;
        public EButton deleteButton;
        public TextView countText;
        public String statusFilter;
        public String filterText;
        public final AtomicBoolean busy = new AtomicBoolean(false);
        public String sectionNumber;
        public EButton primaryButton;
        public EButton secondaryButton;
        public EButton tertiaryButton;
        public LinearLayout vpnStatusRow;
        public EButton watchTutorialButton;
        public EButton shoppersSearchButton;
        public EButton faqsButton;
        public EButton tipsButton;
        public TextView noRecordView;
        public LinearLayout vpnLayout;
        public MyTextView vpnOfferText;

        public String pendingHash;

        public String title;
        public LinearLayout container;

        public TextView emptyText;
        public String searchText;
        public LinearLayout buttonBar;
        public EButton extraButton;
        public String categoryId;
        public final AtomicBoolean isLoading = new AtomicBoolean(false);
        public final AtomicBoolean orderChanged = new AtomicBoolean(false);
        public String category;
        public TextView infoText;
        public MyTextView emptyText_22;
        public LinearLayout emptyLayout;
        public EButton leftButton;
        public EButton rightButton;
        public String downloadPath;
		public final AtomicBoolean loading = new AtomicBoolean(false);
		public EButton emptyButton;
		public EButton emptyLinkButton;
		public EButton emptyPrimaryButton;
		public EButton emptySecondaryButton;
		public String searchQuery;
		public String filterType;
        public LinearLayout bottomPanel;
        public LinearLayout hintLayout;
        public MyTextView hintText;
        public String currentPath;
        public final AtomicBoolean showUnwantedPromptIfNeeded = new AtomicBoolean(false);
        public TextView emptyView;
        public String pageType;
        public EButton importButton;
        public EButton addButton;
        public EButton settingsButton;
        public EButton linkButton;

        public String filter;
        public EButton startAllButton;
        public EButton pauseAllButton;
        public EButton selectAllButton;

        public String folder;
        public String folderPath;
        public String categoryName;
        public EButton actionButton;

        // Shows up to five key/value rows of the download's additional information
        public static void showAdditionalInfo(ETextView emptyText, DownloadInfo info, View rootView, View infoTable) {
            // The placeholder text is written first. When extras are null or empty, nothing else
            // changes, including visibility.
            emptyText.setTextIfChanged("-");
            try {
                Map<CharSequence, CharSequence> extras = info.headersCs();
                if (extras != null && extras.size() > 0) {
                    List<Triple> rows = new ArrayList<>(5);
                    rows.add(new Triple(rootView.findViewById(R.id.additional_information_tr_1),
                            (ETextView) rootView.findViewById(R.id.additional_information_label_1),
                            (ETextView) rootView.findViewById(R.id.additional_information_value_1)));
                    rows.add(new Triple(rootView.findViewById(R.id.additional_information_tr_2),
                            (ETextView) rootView.findViewById(R.id.additional_information_label_2),
                            (ETextView) rootView.findViewById(R.id.additional_information_value_2)));
                    rows.add(new Triple(rootView.findViewById(R.id.additional_information_tr_3),
                            (ETextView) rootView.findViewById(R.id.additional_information_label_3),
                            (ETextView) rootView.findViewById(R.id.additional_information_value_3)));
                    rows.add(new Triple(rootView.findViewById(R.id.additional_information_tr_4),
                            (ETextView) rootView.findViewById(R.id.additional_information_label_4),
                            (ETextView) rootView.findViewById(R.id.additional_information_value_4)));
                    rows.add(new Triple(rootView.findViewById(R.id.additional_information_tr_5),
                            (ETextView) rootView.findViewById(R.id.additional_information_label_5),
                            (ETextView) rootView.findViewById(R.id.additional_information_value_5)));
                    for (Map.Entry<CharSequence, CharSequence> entry : extras.entrySet()) {
                        // There are only five rows, so entries after the fifth are not shown.
                        // Example: seven entries fill rows 1–5 and drop the last two.
                        if (rows.size() == 0) {
                            break;
                        }
                        // Rows are taken from the front, so entries fill rows 1, 2, 3… in the
                        // map's iteration order. With three entries, rows 4 and 5 stay in the recyclerView
                        // and are hidden below.
                        Triple row = rows.remove(0);
                        if (row != null) {
                            ((ETextView) row.second).setText(entry.getKey());
                            ((ETextView) row.third).setText(entry.getValue());
                        }
                    }
                    // Rows left without an entry are hidden
                    for (Triple row : rows) {
                        ((View) row.first).setVisibility(View.GONE);
                    }
                    rows.clear();
                    emptyText.setVisibility(View.GONE);
                    infoTable.setVisibility(View.VISIBLE);
                    return;
                }
            } catch (Throwable e) {
                emptyText.setVisibility(View.VISIBLE);
                infoTable.setVisibility(View.GONE);
            }
        }

        /**
         * Swaps the button for the status view, then runs fetchInfo on the given thread's looper
         * rather than the main thread.
         */
        private void onShowInfoClick(Button button, TextView statusView, HandlerThread thread, DownloadInfo info,
                AtomicBoolean loading, MaterialDialog dialog, View clicked) {
            button.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            // Without a thread, only the visibility swap happens.
            if (thread == null) {
                return;
            }
            try {
                // A HandlerThread can be started only once. A second click makes start() throw,
                // the error is swallowed, and nothing more is fetched.
                thread.start();
                new Handler(thread.getLooper()).post(() -> computeAndShowHash(info, loading, dialog, statusView));
            } catch (Throwable ignored) {
            }
        }

        /** Called off the UI thread; the row's extra information is shown on it. */
        public final void fillInfo(DownloadInfo info, ETextView textView, View rootView, View table) {
            if (getActivity() != null) getActivity().runOnUiThread(() -> showAdditionalInfo(textView, info, rootView, table));
        }

        /** Asks for a new file name; the file on disk (if any) and the stored download take it. */
        public static void showRenameFor(DownloadListFragment fragment, DownloadInfo info) {
            new AppDialog.Builder(fragment.getActivity()).title(fragment.getString(R.string.action_rename) + "!")
                    .input(fragment.getString(R.string.file_name), info.getFileName(), false, (dialog, input) -> {})
                    .positiveText(fragment.getString(R.string.action_rename)).negativeText(fragment.getString(R.string.action_cancel))
                    .onPositive((dialog, which) -> {
                        String name = MainActivity.getInputText(dialog.getInputEditText());
                        File old = new File(info.getFilePath());
                        if (DbUtils2.isEmpty(name) || (old.exists() && !old.renameTo(new File(old.getParentFile(), name)))) {
                            DbUtils2.showError(fragment.getActivity(), fragment.getString(R.string.title_error));
                            return;
                        }
                        info.setFileName(name);
                        DownloadTaskManager.getInstance().getRepository().updateDownload(info);
                        refreshList(fragment, false, true);
                    }).show();
        }

        /** Removes a download from the list and the store, leaving its files. */
        public final void deleteDownload(DownloadInfo info) {
            DownloadTaskManager.getInstance().getStore().deleteTask(info);
            if (getActivity() instanceof MainActivity) notifyDownloadRemoved((MainActivity) getActivity(), info);
        }

        /** Enables a view and, for a group, every view inside it. */
        public static void setViewEnabled(View view, boolean enabled) {
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) setViewEnabled(((ViewGroup) view).getChildAt(i), enabled);
            }
        }

        /** Marks a download selected or not on the page. */
        public final void setItemSelectedState(DownloadInfo info, boolean selected) {
            int position = adapter.getItems().indexOf(info);
            if (selected) adapter.putInfo(position, info.getTag(), info);
            else adapter.removeItem(position, info.getTag());
        }

        public static void updateRow(DownloadListFragment k, DownloadInfo info, ETextView textView, View rootView, View table) {
            k.fillInfo(info, textView, rootView, table);
        }

        public static void fillInfoFrom(DownloadListFragment k, DownloadInfo downloadInfo, ETextView etextView, View view, View imageView) {
            k.fillInfo(downloadInfo, etextView, view, imageView);
        }

        public static void deleteFrom(DownloadListFragment instance, DownloadInfo info) {
            instance.deleteDownload(info);
        }

        public static void updateActionsFrom(DownloadListFragment k, boolean z, boolean z2) {
            k.updateActions(z, z2);
        }

        public static void onMenuItemFrom(DownloadListFragment k, MenuItem menuItem) {
            k.onMenuItem(menuItem);
        }

        private void changeStatus(boolean z, DownloadInfo downloadInfo, MaterialDialog materialDialog, Sentiment sentiment) {
            new StatusChangeTask(this, (MainActivity) getActivity(), z, downloadInfo).execute();
        }

        private void setVisibilities(View changeRow, View changeCondition, CheckBox cb, View fileRow, CheckBox fileCb, CompoundButton extCb, boolean visible) {
            setVisibleIf(changeRow, visible);
            // The condition row and the file row each show only when the change row is visible and
            // their own checkbox is ticked.
            setVisibleIf(changeCondition, visible && cb.isChecked());
            setVisibleIf(fileRow, visible && fileCb.isChecked());
        }

        public static void toggleCheck(CheckBox cb, View changer) {
            cb.setChecked(!cb.isChecked());
        }

        private void performAction(boolean z, DownloadInfo downloadInfo, MaterialDialog materialDialog, Sentiment sentiment) {
            new ItemActionTask(this, (MainActivity) getActivity(), z, downloadInfo).execute();
        }

        /**
         * Notifies each listed position, then releases the latch.
         */
        private void notifyChanged(List<Integer> positions, CountDownLatch latch) {
            try {
                for (Integer pos : positions) {
                    this.adapter.notifyItemChanged(pos.intValue());
                }
            } catch (Throwable ignored) {
            }
            // The countdown happens even if notifying fails, so a thread waiting on the latch is
            // always released.
            latch.countDown();
        }

        public static boolean checkSelection(DownloadListFragment k, Set selectedDownloads) {
            return k.isSelectionValid(selectedDownloads);
        }

        public static boolean onItemSelected(DownloadListFragment k, DownloadInfo downloadInfo, MenuItem menuItem) {
            return k.onDownloadMenuItem(downloadInfo, menuItem);
        }

        public static String getStatusFilter(DownloadListFragment kVar) {
            return kVar.statusFilter;
        }

        public static void setItemState(DownloadListFragment k, DownloadInfo downloadInfo, boolean z) {
            k.setItemSelectedState(downloadInfo, z);
        }

        public static int getSortId(DownloadListFragment k) {
            return k.sortId;
        }

        public static void setSelectionModeOf(DownloadListFragment k, boolean z) {
            k.setSelectionMode(z);
        }

        public static void onSortChanged(DownloadListFragment k, MenuItem menuItem, int button, CharSequence[] sortOptions) {
            k.applySort(menuItem, button, sortOptions);
        }

        public static void setItemSelected(DownloadListFragment k, DownloadInfo downloadInfo, boolean z) {
            k.setItemSelectedState(downloadInfo, z);
        }

        public static DownloadAdapter getAdapter(DownloadListFragment downloadListFragment) {
            return downloadListFragment.adapter;
        }

        public static void onInputChanged(MaterialDialog materialDialog, CharSequence charSequence) {
        }

        /**
         * The second value is displayed, and the first is kept in the tag.
         */
        public static void setTextAndTag(TextView textView, String str, String str2) {
            textView.setText(str2);
            textView.setTag(str);
        }

        private void pickSound(TextView textView, View view) {
            // The current text, or "" when there is none, is passed as the starting value. The
            // picked pair is written back through setTextAndTag.
            new RingtonePickerDialog(getActivity(), getString(R.string.select_notification_sound), DbUtils2.getText(textView, ""), (str, str2) -> setTextAndTag(textView, str, str2)).show();
        }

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
                    .onPositive((dialog, which) -> checkBox(checkBox, dialog, which))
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
            final Map<CharSequence, CharSequence> headers = downloadInfo.headersCs();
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
                    (), wednesdayCheck.isChecked(), thursdayCheck.isChecked(), fridayCheck.isChecked(), saturdayCheck.isChecked(), sundayCheck.isChecked(), DbUtils2.textOrDefault(retryCountLabel, ""), DbUtils2.parseIntOr(durationText.getText(), -1), repeatCheck.isChecked(), DbUtils2.progressToSpeedLimit(volumeSeek.getProgress(), false));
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
                info.setUrl(value);
                info.setInitialUrl(value);
                DbUtils2.refreshDownloadInfo(info);
                DownloadTaskManager.getInstance().getRepository().updateDownload(info);
                DownloadService.startDownload(getActivity().getApplicationContext(), info, false);
            }
            dialog.dismiss();
        }

        private void applyInput(DownloadInfo info, MaterialDialog dialog, DialogAction which) {
            try {
                if (dialog.getInputEditText().getText().toString().trim().length() > 0) {
                    // Only non-blank input is stored, trimmed, together with setStateCode(0). Any exception
                    // is shown to the user and the dialog still closes.
                    info.setUrl(dialog.getInputEditText().getText().toString().trim()).setStateCode(0);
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
                // setUseReferer is set to 1 unless getUseReferer() is positive and the new referrer is the same link
                // as getReferer().
                if (info.getUseReferer() <= 0 || !DbUtils2.isSameLink(referrer, info.getReferer())) {
                    info.setUseReferer(1);
                }
                info.setReferer(referrer).setRefererOrig("");
                DownloadTaskManager.getInstance().getRepository().updateDownload(info);
                dialog.dismiss();
            } else {
                dialog.getInputEditText()
                        .setError(getString(R.string.please_enter_valid_x,
                        getString(R.string.referrer_page_link).toLowerCase()));
            }
        }

        private void onDialogNeutralClick(DownloadInfo info, MaterialDialog dialog, View v) {
            showProperties(info, true);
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

        /** Shows the downloads as they stand in memory, where the receiver has just merged a broadcast. */
        public void refreshList() {
            loadDownloads();
        }

        private void refreshFromDatabase() {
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
            if ("2".equals(this.vpnLayout.getTag())) {
                stopVpnService();
                DownloadHelper.vpnRestartPending = true;
            } else if ("1".equals(this.vpnLayout.getTag())) {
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
                if ("2".equals(this.vpnLayout.getTag())) {
                    DbUtils2.getVpnManager(getActivity()).disconnect(true, true);
                } else if ("1".equals(this.vpnLayout.getTag())) {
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
                                ringtone.setText(item.getKey());
                                ringtone.setTag(item.getValue());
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

            swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
            Integer accent = DbUtils2.getPrefs(getActivity()).getAccentColor();

            // A saved accent colour wins, and otherwise the refresh colours follow the theme.
            if (accent != null) {
                swipeRefresh.setColorSchemeColors(accent);
            } else if (DbUtils2.isDarkTheme(getActivity())) {
                swipeRefresh.setColorSchemeResources(R.color.ff80cbc4);
            } else {
                swipeRefresh.setColorSchemeResources(R.color.accent);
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

            recyclerView = (RecyclerView) view.findViewById(R.id.listView);

            try {
                View v = ((MainActivity) getActivity()).bannerView;

                if (v.getVisibility() == View.VISIBLE) {
                    int h = v.getMeasuredHeight();

                    if (h > 0) {
                        // Unlike the scheduler page, the list gets 5 dp more than the banner
                        // height below its last row.
                        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(),
                                recyclerView.getPaddingBottom() + h + DbUtils2.dp(getActivity().getApplicationContext(), 5));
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
            swipeRefresh.setOnChildScrollUpCallback((SwipeRefreshLayout parent, View child) -> canChildScrollUp(parent, child));
            swipeRefresh.setOnRefreshListener(() -> onRefresh());

            // The cast requires the host to be MainActivity. Rows are the host's downloads
            // filtered to this section.
            adapter = new DownloadAdapter(DownloadPagerAdapter.createItems(MainActivity.getDownloads((MainActivity) getActivity()),
                    sectionNumber, true), DbUtils2.isDarkTheme(getActivity()));
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // With no animator, row changes are drawn directly and never animated.
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(adapter);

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
                recyclerView.setVisibility(View.GONE);
            } else {
                noRecordView.setVisibility(View.GONE);
                watchTutorialButton.setVisibility(View.GONE);
                shoppersSearchButton.setVisibility(View.GONE);
                faqsButton.setVisibility(View.GONE);
                tipsButton.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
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
                if (!downloadInfo.isDone() &&
                        (downloadInfo.getFinished() <= 0L || downloadInfo.isM3u8())) {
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
            downloadInfo.openFile(getActivity());
            TaskExecutor.getInstance().execute(() -> fillInfo(downloadInfo, textView, v, speed));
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
                SwipeRefreshLayout layout = swipeRefresh;
                if (layout != null) {
                    return layout.isRefreshing();
                }
            } catch (Throwable e) {}
            return false;
        }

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
                            if (info.isDone()) continue;

                            if (info.isRunning()) continue;

                            if (info.isFfmpegConcatRequired(true, true)) continue;

                            if (info.isPending()) continue;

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
            if (info.isWifiOnly() && !DbUtils2.isWifiConnected(getActivity())) {

                new PromptDialog.Builder(getActivity())
                        .title(getString(R.string.wifi_not_connected) + "!")
                        .content(getString(R.string.wifi_only_warning))
                        .neutralText(getString(R.string.action_cancel))
                        .positiveText(getString(R.string.action_yes))
                        .negativeText(getString(R.string.action_no))
                        .onPositive((dialog1, which) -> fragment.changeStatus(resume, info, dialog1, which))
                        .onNegative((dialog12, which) -> fragment.performAction(resume, info, dialog12, which)).show();

            } else {

                // The cast requires the host activity to be a MainActivity.
                new BackgroundTask3<Void>((MainActivity) getActivity()) {

                    @Override
                    public Void doInBackground() {

                        // Resuming first updates and saves the item, then drops its entry from the
                        // task manager before the service starts it again.
                        if (resume) {

                            info.setAutoStart(true, resume);

                            DbUtils2.updateInfo(fragment.getActivity(), info, true);

                            try {

                                // A failed removal is ignored so the start still goes ahead.
                                DownloadTaskManager.getInstance().removeTask(info.getTag());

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

        /**
         * Returns true when the item was handled and no dialog is left open. It returns false for
         * branches that open a dialog which refreshes the list itself on dismiss: refresh link,
         * update referrer, remove, properties and change settings.
         */
        public final boolean onDownloadMenuItem(final DownloadInfo d, MenuItem item) {
            if (item.getItemId() == R.id.action_copy_move_rename) {
                // When none of the three flags hold, transfer options open directly. Otherwise the
                // user first picks copy, move or, unless isTorrent() is true, rename.
                if (!d.isPending() && !d.isTorrent() && !d.isDone()) {
                    showRenameFor(this, d);
                } else {
                    new AppDialog.Builder(getActivity())
                            .title(getString(R.string.action) + "!")
                            .autoDismissOnTouch(false)
                            .negativeText(getString(R.string.action_cancel))
                            .items((d.isTorrent()) ? new String[]{getString(R.string.copy_files), getString(R.string.move_files)} : new String[]{getString(R.string.copy_files), getString(R.string.move_files), getString(R.string.rename_file)})
                            .content(DownloadUtils.formatHtml(getString(R.string.note_existing_files_will_be_overwritten)))
                            .itemsCallbackSingle(new AppDialog.ItemSelectCallback() {
                                @Override
                                public void onItemSelected(AppDialog dialog, View itemView, int position, CharSequence text) {

                                    // Copy and move send the same picker intent (type 140,
                                    // extra_data getTag()). They differ only in request code: 133 for
                                    // copy, 134 for move.
                                    if (position == 0) {
                                        // copy
                                        getActivity().startActivityForResult(new Intent(getActivity(), FolderPicker.class).putExtra("type", 140).putExtra("extra_data", d.getTag()), 133);
                                    } else if (position == 1) {
                                        // move
                                        getActivity().startActivityForResult(new Intent(getActivity(), FolderPicker.class).putExtra("type", 140).putExtra("extra_data", d.getTag()), 134);
                                    } else if (position == 2) {
                                        // rename
                                        showRenameFor(DownloadListFragment.this, d);
                                    }
                                    // This runs as soon as a choice is made, before the picker
                                    // returns a result, so it does not show the outcome of the
                                    // copy or move.
                                    refreshList(DownloadListFragment.this, false, true);
                                }
                            }).show();
                }
            } else if (item.getItemId() == R.id.action_force_start) {
                DownloadService.startDownload(getActivity().getApplicationContext(), d, false);
            } else if (item.getItemId() == R.id.action_add_scheduler) {
                try {
                    // The scheduler is updated first. The flag on the item changes only if that
                    // call does not throw, so a failure leaves both unchanged.
                    AppComponent.getScheduler().setScheduled(d.getTag(), 1);
                    d.setScheduled(true);

                    DownloadUtils.showToast(getActivity(), getString(R.string.success_action));
                } catch (Throwable e) {
                    DownloadUtils.showError(getActivity(), e.getMessage());
                }
            } else if (item.getItemId() == R.id.action_remove_scheduler) {
                try {
                    AppComponent.getScheduler().setScheduled(d.getTag(), 0);
                    d.setScheduled(false);

                    DownloadUtils.showToast(getActivity(), getString(R.string.success_action));
                } catch (Throwable e) {
                    DownloadUtils.showError(getActivity(), e.getMessage());
                    // If unscheduling fails, the method returns here and skips the category reload
                    // below.
                    return true;
                }

                try {
                    // The whole list is reloaded only when this fragment's category id is "9".
                    if (DownloadListFragment.this.sectionNumber.equals("9")) {
                        reloadDownloads((MainActivity) getActivity());
                    }
                } catch (Throwable ignored) {
                }
            } else if (item.getItemId() == R.id.action_seed) {
                DownloadService.restartDownload(getActivity(), d, false);
            } else if (item.getItemId() == R.id.action_force_recheck) {
                DownloadService.forceRecheck(getActivity(), d, "idm.internet.download.manager.plus:action_torrent_force_recheck");
            } else if (item.getItemId() == R.id.action_open) {
                try {
                    DownloadUtils.openFile(getActivity(), d);
                } catch (Exception e) {
                    DownloadUtils.showError(getActivity(), e.getMessage());
                }
            } else if (item.getItemId() == R.id.action_share) {
                try {
                    DownloadUtils.shareFile(getActivity(), d);
                } catch (Exception e) {
                    DownloadUtils.showError(getActivity(), e.getMessage());
                }
            } else if (item.getItemId() == R.id.action_open_folder) {
                try {
                    DownloadUtils.openFolder(getActivity(), d.getFolder());
                } catch (Exception e) {
                    DownloadUtils.showError(getActivity(), e.getMessage());
                }
            } else if (item.getItemId() == R.id.action_refresh) {
                new AppDialog.Builder(getActivity())
                        .title(getString(R.string.refresh_link) + "!")
                        .textSize(16)
                        .input(getString(R.string.new_download_link), "", false, (dialog, input) -> onLinkInputChanged(dialog, input)).cancelable(true)
                        .positiveText(getString(R.string.start))
                        .neutralText(getString(R.string.update))
                        .negativeText(getString(R.string.action_cancel))
                        .onPositive((dialog, which) -> applyInputAndRestart(d, dialog, which))
                        .onNeutral((dialog, which) -> applyInput(d, dialog, which))
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .dismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                refreshList(DownloadListFragment.this, false, true);
                            }
                        }).show();
                // Returns false; the dialog's dismiss listener refreshes the list.
                return false;
            } else if (item.getItemId() == R.id.action_update_referrer) {
                new AppDialog.Builder(getActivity())
                        .title(getString(R.string.update_referrer_page_link) + "!")
                        .autoDismiss(false)
                        .textSize(16)
                        .input(getString(R.string.hint_referrer_page_link), !d.isSecureUri() ? d.getReferer() : "", false,
                                (dialog, input) -> onReferrerInputChanged(dialog, input)
                        ).cancelable(true)
                        .positiveText(getString(R.string.update))
                        .negativeText(getString(R.string.action_cancel))
                        .onPositive((dialog, which) -> applyReferrer(d, dialog, which))
                        .onNeutral((dialog, which) -> dialog.dismiss())
                        .dismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                refreshList(DownloadListFragment.this, false, true);
                            }
                        }).show();
                return false;
            } else if (item.getItemId() == R.id.action_redownload) {

                new AppDialog.Builder(getActivity()).autoDismissOnTouch(false).title(getString(R.string.confirm)).
                        setIconWithClick(DownloadUtils.isDarkTheme(getActivity()) ? R.drawable.ic_action_show_property_dark : R.drawable.ic_action_show_property_light, (dialog, iconView) -> showProperties(d, true)).content(getString(R.string.q_redownload_selected_files)).
                        positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no)).onPositive(new AppDialog.ButtonClickListener() {
                            @Override
                            public void onClick(AppDialog dialog, Sentiment which) {
                                new DialogAsyncTask(DownloadListFragment.this.getActivity()) {
                                    @Override
                                    public Void doInBackground() {

                                        try {
                                            // Redownload only runs when none of isRunning(), isTorrent() or
                                            // isSplitType() hold and isM3u8() is false. Any other state makes
                                            // it a no-op, and errors are swallowed.
                                            if (!d.isRunning() && !d.isTorrent() && !d.isSplitType()) {
                                                if (!d.isM3u8()) {

                                                    // Order matters here. The state is saved, any
                                                    // scheduled task is cleared, the item is reset, and
                                                    // only then is it restarted, so the restart begins
                                                    // from the reset item.
                                                    d.setAutoStart(true, true);
                                                    DownloadUtils.updateDownloadState(DownloadListFragment.this.getActivity().getApplicationContext(), d, true);

                                                    try {
                                                        // A failure to clear the scheduled task is ignored
                                                        // so that the reset and restart still happen.
                                                        AppComponent.getScheduler().clearTask(d.getTag());
                                                    } catch (Throwable ignored) {

                                                    }

                                                    DownloadHelper.resetDownload(DownloadListFragment.this.getActivity().getApplicationContext(), d);

                                                    DownloadService.restartDownload(DownloadListFragment.this.getActivity().getApplicationContext(), d, true);
                                                }
                                            }
                                        } catch (Throwable ignored) {

                                        }
                                        return null;
                                    }

                                    @Override
                                    public void onPostExecute(Void result) {
                                        // Runs on the main thread after the background work,
                                        // whether or not it succeeded.
                                        refreshList(DownloadListFragment.this, false, true);
                                        super.onPostExecute(result);
                                    }
                                }.execute();
                            }

                        }
                ).show();


            } else if (item.getItemId() == R.id.action_remove) {

                new AppDialog.Builder(getActivity()).
                        title(getString(R.string.confirm)).
                        items(new String[]{getString(R.string.delete_file_from_storage)})
                        .itemsCallbackMulti(null, new AppDialog.MultiChoiceCallback() {
                            @Override
                            public boolean onSelection(AppDialog dialog, Integer[] which, CharSequence[] text) {
                                return false;
                            }

                        })
                        .content(getString(R.string.delete_download, getString(R.string.my_app_name)))
                        .positiveText(getString(R.string.action_delete)).negativeText(getString(R.string.action_no))
                        .onPositive(new AppDialog.ButtonClickListener() {
                            @Override
                            public void onClick(AppDialog dialog, Sentiment which) {
                                new DialogAsyncTask(DownloadListFragment.this.getActivity()) {
                                    @Override
                                    public Void doInBackground() {
                                        try {
                                            // Items where isMultiPart() is true go through the service's
                                            // bulk delete. All others are removed step by step
                                            // below.
                                            boolean multiple = d.isMultiPart();
                                            if (multiple) {
                                                // The third argument is true only when the single
                                                // checkbox item, deleting the file from storage, is
                                                // ticked.
                                                DownloadService.deleteDownloads(DownloadListFragment.this.getActivity().getApplicationContext(), Arrays.asList(new DownloadInfo[]{d}), (dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0));
                                                // Blocks the background thread for 2 seconds, which
                                                // delays onPostExecute and the removal notice by
                                                // that long.
                                                SystemClock.sleep(2000);
                                            } else {
                                                try {
                                                    // File removal happens only when isResumable() is true.
                                                    // Errors in this block are swallowed so that the
                                                    // state update and repo removal below still run.
                                                    if (d.isResumable()) {
                                                        // Without a MainActivity host or a bound service,
                                                        // the files are deleted directly. Otherwise the
                                                        // service removes them, and any failure there falls
                                                        // back to direct deletion.
                                                        if (!(DownloadListFragment.this.getActivity() instanceof MainActivity) || MainActivity.getDownloadService((MainActivity) DownloadListFragment.this.getActivity()) == null) {
                                                            DownloadService.deleteFiles(DownloadListFragment.this.getActivity().getApplicationContext(), new ArrayList<>(Arrays.asList(new String[]{d.getTag()})));
                                                        } else {
                                                            try {
                                                                MainActivity.getDownloadService((MainActivity) DownloadListFragment.this.getActivity()).removeDownloads(Arrays.asList(new String[]{d.getTag()}));
                                                            } catch (Throwable ignored) {
                                                                DownloadService.deleteFiles(DownloadListFragment.this.getActivity().getApplicationContext(), new ArrayList<>(Arrays.asList(new String[]{d.getTag()})));
                                                            }
                                                        }
                                                    }
                                                } catch (Throwable ignored) {
                                                }
                                                // The delete flag is the same checkbox test as in
                                                // the bulk path: at least one selected index.
                                                DownloadUtils.updateDownloadState(DownloadListFragment.this.getActivity().getApplicationContext(), d, (dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0));
                                                AppComponent.getScheduler().getDownloadRepo().removeAll(Arrays.asList(new String[]{d.getTag()}));
                                                // A non-empty getHash() is kept after removal, stored
                                                // under the item's getTag() key.
                                                if (!TextUtils.isEmpty(d.getHash())) {
                                                    Map<String, String> map = new HashMap<>(1);
                                                    map.put(d.getTag(), d.getHash());
                                                    DownloadService.setReferrers(DownloadListFragment.this.getActivity().getApplicationContext(), map);
                                                }
                                            }
                                        } catch (Throwable ignored) {

                                        }
                                        return null;
                                    }

                                    @Override
                                    public void onPostExecute(Void result) {
                                        // After the background work, MainActivity is told about
                                        // the removal and the item is reset. Errors here are
                                        // ignored because the host may no longer be a
                                        // MainActivity.
                                        super.onPostExecute(result);
                                        try {
                                            if (DownloadListFragment.this.getActivity() instanceof MainActivity) {
                                                MainActivity.notifyDownloadRemoved((MainActivity) DownloadListFragment.this.getActivity(), d);
                                            }
                                            DownloadHelper.resetDownload(DownloadListFragment.this.getActivity(), d);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }.execute();

                            }
                        })
                        .dismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                refreshList(DownloadListFragment.this, false, true);
                            }
                        }).show();
                // Returns false; the dismiss listener refreshes the list.
                return false;

            } else if (item.getItemId() == R.id.action_export_download) {
                // Export uses the same picker intent as copy and move but with request code 130.
                getActivity().startActivityForResult(new Intent(getActivity(), FolderPicker.class).putExtra("type", 140).putExtra("extra_data", d.getTag()), 130);
            } else if (item.getItemId() == R.id.action_properties) {
                showProperties(d, true);
                return false;
            } else if (item.getItemId() == R.id.action_resume) {
                DownloadService.resumeDownload(getActivity().getApplicationContext(), d);
            } else if (item.getItemId() == R.id.action_redownload_additional) {
                // The item is reset before startDownloadFlow, so the new flow starts from a
                // cleared item. The cast assumes the host is MainActivity.
                DownloadHelper.resetDownload(getActivity().getApplicationContext(), d);
                ((MainActivity) getActivity()).startDownload(d, new AtomicBoolean(false), true, null, null);
            } else if (item.getItemId() == R.id.action_copy_url) {

                if (DownloadUtils.copyToClipboard(getActivity().getApplicationContext(), d.getUrl())) {
                    DownloadUtils.showToast(getActivity(), getString(R.string.download_link_copied));
                } else {
                    DownloadUtils.showError(getActivity(), getString(R.string.download_link_not_copied));
                }

            } else if (item.getItemId() == R.id.action_copy_url_and_file_name) {

                // Link and file name are joined by a single tab, for example a link, then "\t",
                // then "file.zip".
                if (DownloadUtils.copyToClipboard(getActivity().getApplicationContext(), d.getUrl() + "\t" + d.getFileName())) {
                    DownloadUtils.showToast(getActivity(), getString(R.string.download_link_copied));
                } else {
                    DownloadUtils.showError(getActivity(), getString(R.string.download_link_not_copied));
                }

            } else if (item.getItemId() == R.id.action_view_torrent_details) {
                // With torrent support disabled, this returns true without opening the details
                // screen.
                if (!DownloadUtils.isTorrentEnabled()) {

                    return true;
                }
                getActivity().startActivityForResult(new Intent(getActivity().getApplicationContext(), TorrentDetails.class)
                        .putExtra("extra_title", d.getFileName()).putExtra("extra_download_info_uuid", d.getTag()), 121);
            } else if (item.getItemId() == R.id.action_refresh_browser) {
                // The list activity is brought to the front instead of being created again, and it
                // receives a one-element list holding copy(true).
                getActivity().startActivityForResult(new Intent(getActivity().getApplicationContext(), DownloadHelper.getDownloadListClass(getActivity(), false))
                        .putExtra("reordered", true)
                        .putExtra("extra_called_from_within_app", true).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .putExtra("extra_download_info_list", new ArrayList<>(Collections.singletonList(d.copy(true)))), 120
                );
            } else if (item.getItemId() == R.id.action_change_settings) {
                View changeSettingsView = getActivity().getLayoutInflater().inflate(R.layout.change_settings_dialog, null, false);
                final CheckBox wifiCheckBox = (CheckBox) changeSettingsView.findViewById(R.id.cbWifi);
                final CheckBox retryCheckBox = (CheckBox) changeSettingsView.findViewById(R.id.cbRetry);
                final CheckBox proxyCheckBox = (CheckBox) changeSettingsView.findViewById(R.id.cbProxy);

                final TextView downSpeedText = (TextView) changeSettingsView.findViewById(R.id.speedText);
                final SeekBar downSpeedSlider = (SeekBar) changeSettingsView.findViewById(R.id.sliderSpeed);

                final LinearLayout upLimitLL = (LinearLayout) changeSettingsView.findViewById(R.id.upLimitLL);
                final TextView upSpeedText = (TextView) changeSettingsView.findViewById(R.id.upSpeedText);
                final SeekBar upSpeedSlider = (SeekBar) changeSettingsView.findViewById(R.id.sliderUpSpeed);

                final SeekBar threadSlider = (SeekBar) changeSettingsView.findViewById(R.id.sliderThreadNum);
                // These are mutable holders, because the anonymous listeners can only capture
                // final locals. They keep the starting part count and whether the thread slider
                // was set up.
                final AtomicInteger previousThreadNum = new AtomicInteger(0);
                final AtomicBoolean manualThreadDownloading = new AtomicBoolean(false);
                final CheckBox moveFileCheckBox = (CheckBox) changeSettingsView.findViewById(R.id.cbDisableFileMove);
                final String host = DownloadUtils.getProxySettings(getActivity()).getHost();
                // The move-file box is shown only when a proxy host is configured. Its checked
                // state is the inverse of isMoveFile().
                if (!TextUtils.isEmpty(host)) {
                    moveFileCheckBox.setVisibility(View.VISIBLE);
                    moveFileCheckBox.setChecked(!d.isMoveFile());
                }

                wifiCheckBox.setChecked(d.isWifiOnly());
                retryCheckBox.setChecked(d.isRetry());
                proxyCheckBox.setChecked(d.isProxy());
                try {
                    // The thread controls appear only when isThreadCountEditable() is true. Any failure while
                    // setting them up is ignored, and the dialog opens without them.
                    if (d.isThreadCountEditable()) {
                        // The starting part count is getThreadCountUser() when it is positive, otherwise getThreadNum().
                        previousThreadNum.set((d.getThreadCountUser() > 0) ? d.getThreadCountUser() : d.getThreadNum());
                        manualThreadDownloading.set(true);

                        // Slider positions are zero-based while part counts start at 1. For
                        // example, 4 parts maps to progress 3, and progress 0 means 1 part.
                        threadSlider.setProgress(previousThreadNum.get() - 1);
                        final TextView threadText = (TextView) changeSettingsView.findViewById(R.id.threadText);
                        changeSettingsView.findViewById(R.id.threadLL).setVisibility(View.VISIBLE);
                        // The label is set by hand because the listener is attached only after the
                        // progress is set, so no callback fills it.
                        threadText.setText(Html.fromHtml(getString(R.string.no_of_parts, "<b>" + previousThreadNum.get() + "</b>")));

                        threadSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Shows progress + 1, keeping the label in the same 1-based count
                                // used when saving.
                                threadText.setText(Html.fromHtml(getString(R.string.no_of_parts, "<b>" + (progress + 1) + "</b>")));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                    }
                } catch (Throwable ignored) {
                }
                try {
                    downSpeedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // The top position of the slider means no limit and is labelled "max"
                            // rather than as a speed.
                            if (progress == seekBar.getMax()) {
                                downSpeedText.setText(Html.fromHtml(getString(R.string.download_speed_limit, "<b>" + getString(R.string.max) + "</b>")));
                            } else {
                                downSpeedText.setText(Html.fromHtml(getString(R.string.download_speed_limit, "<b>" + DownloadUtils.formatSpeed(getActivity(), progress, false) + "</b>")));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                } catch (Throwable ignored) {
                }
                try {
                    upSpeedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (progress == seekBar.getMax()) {
                                upSpeedText.setText(Html.fromHtml(getString(R.string.upload_speed_limit, "<b>" + getString(R.string.max) + "</b>")));
                            } else {
                                upSpeedText.setText(Html.fromHtml(getString(R.string.upload_speed_limit, "<b>" + DownloadUtils.formatSpeed(getActivity(), progress, true) + "</b>")));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                } catch (Throwable ignored) {
                }

                // The speed listeners are attached before the progress is set, so their labels
                // refresh when the stored speed moves the slider. If the value equals the slider's
                // current position, no callback fires.
                downSpeedSlider.setProgress(DownloadUtils.speedToProgress(d.getSpeedLimit(), false));
                // The upload row is shown only for items where isTorrent() is true and torrent support
                // is enabled. The save step applies the same test.
                if (d.isTorrent() && DownloadUtils.isTorrentEnabled()) {
                    upLimitLL.setVisibility(View.VISIBLE);
                    upSpeedSlider.setProgress(DownloadUtils.speedToProgress(d.getTorrentUpLimit(), true));
                } else {
                    upLimitLL.setVisibility(View.GONE);
                }
                final CheckBox retryCheckBox2 = retryCheckBox;
                final CheckBox moveFileCheckBox2 = moveFileCheckBox;
                final AtomicBoolean manualThreadDownloading2 = manualThreadDownloading;
                new AppDialog.Builder(getActivity())
                        .title(getString(R.string.change_settings) + "!")
                        .negativeText(getString(R.string.action_cancel))
                        .positiveText(getString(R.string.action_ok))
                        .customView(changeSettingsView, true)
                        .onPositive(new AppDialog.ButtonClickListener() {
                            @Override
                            public void onClick(AppDialog dialog, Sentiment which) {
                                // Settings are written only from this button. Cancelling or
                                // dismissing leaves the item unchanged.
                                d.setWifiOnly(wifiCheckBox.isChecked())
                                        .setProxy(proxyCheckBox.isChecked())
                                        .setRetry(retryCheckBox2.isChecked())
                                        .setMoveFile(moveFileCheckBox2.ۦۖۢ());
                                // The download limit is always rewritten from the slider,
                                // converted back with the same non-upload scale used to show it.
                                d.setSpeedLimit(DownloadUtils.progressToSpeed(downSpeedSlider.getProgress(), false));
                                // Converts the zero-based slider position back to a part count,
                                // for example progress 3 gives 4 parts.
                                int threadNo = threadSlider.getProgress() + 1;
                                // The part count is written only when the thread controls were set
                                // up and the user changed the value. An untouched slider leaves
                                // the stored setting alone.
                                if (manualThreadDownloading2.get() && previousThreadNum.get() != threadNo) {
                                    d.setThreadCountUser(threadNo);
                                }
                                // The upload limit is saved only under the same condition that
                                // showed its slider. Other items keep their stored value.
                                if (d.isTorrent() && DownloadUtils.isTorrentEnabled()) {
                                    d.setTorrentUpLimit(DownloadUtils.progressToSpeed(upSpeedSlider.getProgress(), true));
                                }
                                // The item's changes persist only through this save. Setting the
                                // fields above does not store them.
                                AppComponent.getScheduler().getDownloadRepo().save(d);
                                DownloadUtils.showToast(getActivity(), getString(R.string.download_settings_changed));
                            }
                        })
                        .dismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                refreshList(DownloadListFragment.this, false, true);
                            }
                        }).show();
                return false;
            } else if (item.getItemId() == R.id.action_login) {
                // Login and register do nothing, and return true, unless isSecureUri() is true.
                if (!d.isSecureUri()) {
                    return true;
                }
                DownloadHelper.openUrl(getActivity(), "https://mega.nz/login/aff=AFFILIATE_ID");
            } else if (item.getItemId() == R.id.action_register) {
                if (!d.isSecureUri()) {
                    return true;
                }
                DownloadHelper.openUrl(getActivity(), "https://mega.nz/register/aff=AFFILIATE_ID");
            } else if (item.getItemId() == R.id.action_decrypt) {
                final DownloadInfo d3 = d;
                new DialogAsyncTask(getActivity()) {
                    public String errMsg;

                    @Override
                    public Void doInBackground() {
                        try {
                            // Errors are caught on the background thread and kept in errMsg, so
                            // the message is shown on the main thread after the list refreshes.
                            DownloadService.decryptDownload(DownloadListFragment.this.getActivity(), d3);
                        } catch (Throwable e) {
                            errMsg = e.getMessage();
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        refreshList(DownloadListFragment.this, false, true);
                        super.onPostExecute(result);
                        if (!DownloadUtils.isNullOrEmpty(errMsg)) {
                            DownloadUtils.showError(DownloadListFragment.this.getActivity(), errMsg);
                        }
                    }
                }.execute();
            } else if (item.getItemId() == R.id.action_merge) {
                final DownloadInfo d2 = d;
                new DialogAsyncTask(getActivity()) {
                    public String errMsg;

                    @Override
                    public Void doInBackground() {
                        try {
                            // Plain merge passes false for both flags. The phone-storage variant
                            // sets the first flag, and force merge sets the second.
                            DownloadService.mergeDownload(DownloadListFragment.this.getActivity(), d2, false, false);
                        } catch (Throwable e) {
                            errMsg = e.getMessage();
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        refreshList(DownloadListFragment.this, false, true);
                        super.onPostExecute(result);
                        if (!DownloadUtils.isNullOrEmpty(errMsg)) {
                            DownloadUtils.showError(DownloadListFragment.this.getActivity(), errMsg);
                        }
                    }
                }.execute();
            } else if (item.getItemId() == R.id.action_merge_phone_storage) {
                final DownloadInfo d4 = d;
                new DialogAsyncTask(getActivity()) {
                    public String errMsg;

                    @Override
                    public Void doInBackground() {
                        try {
                            DownloadService.mergeDownload(DownloadListFragment.this.getActivity(), d4, true, false);
                        } catch (Throwable e) {
                            errMsg = e.getMessage();
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        refreshList(DownloadListFragment.this, false, true);
                        super.onPostExecute(result);
                        if (!DownloadUtils.isNullOrEmpty(errMsg)) {
                            DownloadUtils.showError(DownloadListFragment.this.getActivity(), errMsg);
                        }
                    }
                }.execute();
            } else if (item.getItemId() == R.id.action_force_merge) {
                final DownloadInfo d5 = d;
                new DialogAsyncTask(getActivity()) {
                    public String errMsg;

                    @Override
                    public Void doInBackground() {
                        try {
                            DownloadService.mergeDownload(DownloadListFragment.this.getActivity(), d5, false, true);
                        } catch (Throwable e) {
                            errMsg = e.getMessage();
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        refreshList(DownloadListFragment.this, false, true);
                        super.onPostExecute(result);
                        if (!DownloadUtils.isNullOrEmpty(errMsg)) {
                            DownloadUtils.showError(DownloadListFragment.this.getActivity(), errMsg);
                        }
                    }
                }.execute();
            } else if (item.getItemId() == R.id.action_update_decryption_key) {
                // Passes a one-element list, so the single-item action shares the code path used
                // for several items.
                decryptSelected(Collections.singletonList(d));
            }

            return true;
        }


        /**
         * Runs a contextual-menu action on the current selection. Copy/move/rename, up and down
         * apply to any selection size. The other actions go through the multi-item branch when
         * more than one item is selected, and always for redownload. A single selection with any
         * other id goes to handleSingleItemAction.
         */
        public final void handleMenuItem(final MenuItem menuItem) {
            // Nothing selected means nothing to act on, so every action is ignored.
            if (adapter.getSelectedCount() == 0)
                return;
            if (menuItem.getItemId() == R.id.action_copy_move_rename) {
                final DownloadInfo downloadInfo = adapter.getSelectedItems().iterator().next();
                // One item that fails all three checks gets the single-file actions. Any other
                // selection gets the copy/move dialog instead, which also offers rename when
                // exactly one item is selected and it is not a torrent.
                if (adapter.getSelectedCount() == 1 && !downloadInfo.isPending() && !downloadInfo.isTorrent() && !downloadInfo.isDone()) {
                    showRenameFor(this, downloadInfo);
                } else
                    new MaterialDialog.MaterialDialogBuilder(getActivity()).cancelable(false).title(getString(R.string.action) + "!")
                            .negativeText(getString(R.string.action_cancel))
                            .items((adapter.getSelectedCount() > 1 || adapter.hasTorrentSelected()) ? new String[]{
                                    getString(R.string.copy_files), getString(R.string.move_files)
                            } : new String[]{
                                    getString(R.string.copy_files), getString(R.string.move_files), getString(R.string.rename_file)
                            })
                            .content(DbUtils2.toHtml(getString(R.string.note_existing_files_will_be_overwritten)))
                            .itemsCallback(new MaterialDialog.ItemSelectCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    // Choices 0 and 1 open the same folder picker with the
                                    // selected ids and differ only in request code, 133 for copy
                                    // and 134 for move. Choice 2 exists only in the three-entry
                                    // list.
                                    if (which == 0)
                                        getActivity().startActivityForResult(new Intent(getActivity(), FolderPicker.class)
                                                .putExtra("type", 140).putExtra("extra_return_object", adapterOf(DownloadListFragment.this).getSelectedIdList())
                                                , 133);
                                    else if (which == 1)
                                        getActivity().startActivityForResult(new Intent(getActivity(), FolderPicker.class)
                                                .putExtra("type", 140).putExtra("extra_return_object", adapterOf(DownloadListFragment.this).getSelectedIdList())
                                                , 134);
                                    else if (which == 2)
                                        showRenameFor(DownloadListFragment.this, downloadInfo);
                                    // Runs after every choice, rename included, so the selection
                                    // is gone by the time the picker or rename result comes back.
                                    clearSelectionFor(DownloadListFragment.this, false, true);

                                }
                            }).show();
            } else if (menuItem.getItemId() == R.id.action_up) {
                try {
                    final MainActivity activity = (MainActivity) getActivity();
                    // Each selected item swaps with the one above it, unless that one is selected too
                    for (Map.Entry<Integer, String> entry : adapter.getSelectedPositions(false).entrySet()) {
                        // Position 0 cannot move up. The neighbour check uses isSelected on its
                        // getTag() value, not on its position. A selected block moves as one only if
                        // rows are visited top-down. Example: rows 2 and 3 selected, row 1 not.
                        // Row 2 swaps to 1, then row 3 sees the unselected row now at 2 and swaps
                        // as well, giving 1 and 2.
                        if (entry.getKey() > 0 && entry.getKey() < adapter.getItemCount()
                                && !adapter.isSelected(DownloadAdapter.itemsOf(adapter).get(entry.getKey() - 1).getTag())) {
                            // Both flags are set only when a swap really happens. saveOrder below
                            // runs either way.
                            orderChanged.set(true);
                            getReorderFlag(activity).set(true);
                            DownloadInfo temp = DownloadAdapter.itemsOf(adapter).get(entry.getKey() - 1);
                            DownloadAdapter.itemsOf(adapter).set(entry.getKey() - 1,
                                    DownloadAdapter.itemsOf(adapter).get(entry.getKey()));
                            DownloadAdapter.itemsOf(adapter).set(entry.getKey(), temp);
                        }
                    }
                    // Saves before notifying the adapter, so the stored order matches what is then
                    // drawn. A throw at any point skips both steps.
                    saveOrder(activity, true);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            } else if (menuItem.getItemId() == R.id.action_down) {
                try {
                    final MainActivity activity = (MainActivity) getActivity();
                    // Each selected item swaps with the one below it, unless that one is selected too
                    for (Map.Entry<Integer, String> entry : adapter.getSelectedPositions(true).entrySet()) {
                        // The last row cannot move down. The mirror of the up case applies: the
                        // argument to getSelectedPositions is true here, and a selected block
                        // stays together only if rows are visited bottom-up.
                        if (entry.getKey() >= 0 && entry.getKey() < adapter.getItemCount() - 1
                                && !adapter.isSelected(DownloadAdapter.itemsOf(adapter).get(entry.getKey() + 1).getTag())) {
                            orderChanged.set(true);
                            getReorderFlag(activity).set(true);
                            DownloadInfo temp = DownloadAdapter.itemsOf(adapter).get(entry.getKey() + 1);
                            DownloadAdapter.itemsOf(adapter).set(entry.getKey() + 1,
                                    DownloadAdapter.itemsOf(adapter).get(entry.getKey()));
                            DownloadAdapter.itemsOf(adapter).set(entry.getKey(), temp);
                        }
                    }
                    saveOrder(activity, true);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            } else if (adapter.getSelectedCount() > 1 || menuItem.getItemId() == R.id.action_redownload) {
                if (menuItem.getItemId() == R.id.action_share) {
                    try {
                        // Only the shareable subset is sent. If none qualify, nothing is shared,
                        // but the selection is still cleared.
                        Collection<DownloadInfo> collection = adapter.getShareableItems();
                        if (collection.size() > 0)
                            DbUtils2.shareDownloads(getActivity().getApplicationContext(), collection);
                    } catch (Exception e) {
                        DbUtils2.showErrorToast(getActivity(), e.getMessage());
                    }
                    clearSelection(false, true);
                } else if (menuItem.getItemId() == R.id.action_copy_url) {
                    // Entries where isSecureUri() is true or getUrl() is empty are skipped. The rest are
                    // joined one per line, e.g. "a" and "b" become "a\nb".
                    StringBuilder url = new StringBuilder();
                    for (DownloadInfo entry : adapter.getSelectedItems()) {
                        if (!entry.isSecureUri() && !DbUtils2.isEmptyText(entry.getUrl())) {
                            if (url.length() > 0)
                                url.append("\n");
                            url.append(entry.getUrl());
                        }
                    }
                    if (!DbUtils2.copyToClipboard(getActivity().getApplicationContext(), url.toString().trim()))
                        DbUtils2.showErrorToast(getActivity(), getString(R.string.download_link_not_copied));
                    else
                        DbUtils2.showSuccessToast(getActivity(), getString(R.string.download_link_copied));
                    clearSelection(false, true);
                } else if (menuItem.getItemId() == R.id.action_copy_url_and_file_name) {
                    StringBuilder url = new StringBuilder();
                    for (DownloadInfo entry : adapter.getSelectedItems()) {
                        if (!entry.isSecureUri() && !DbUtils2.isEmptyText(entry.getUrl())) {
                            if (url.length() > 0)
                                url.append("\n");
                            // Each line is the getUrl() value, a tab, then getFileName(). The final trim
                            // drops trailing whitespace, so an empty last name leaves no trailing
                            // tab.
                            url.append(entry.getUrl()).append("\t")
                                    .append(entry.getFileName());
                        }
                    }
                    if (!DbUtils2.copyToClipboard(getActivity().getApplicationContext(), url.toString().trim()))
                        DbUtils2.showErrorToast(getActivity(), getString(R.string.download_link_not_copied));
                    else
                        DbUtils2.showSuccessToast(getActivity(), getString(R.string.download_link_copied));
                    clearSelection(false, true);
                } else if (menuItem.getItemId() == R.id.action_change_settings) {
                    // Builds one dialog whose values are applied to every qualifying selected
                    // item. The controls start from the global settings, not from any item's own
                    // values.
                    final View view = getActivity().getLayoutInflater().inflate(R.layout.change_settings_dialog, null, false);
                    final CheckBox wifiBox = (CheckBox) view.findViewById(R.id.cbWifi), retryBox = (CheckBox) view.findViewById(R.id.cbRetry),
                            proxyCheck = (CheckBox) view.findViewById(R.id.cbProxy);
                    final TextView speedText = (TextView) view.findViewById(R.id.speedText);
                    final SeekBar downSpeedBar = (SeekBar) view.findViewById(R.id.sliderSpeed);
                    LinearLayout upLimitLayout = (LinearLayout) view.findViewById(R.id.upLimitLL);
                    final TextView upSpeedText = (TextView) view.findViewById(R.id.upSpeedText);
                    SeekBar upSpeedBar = (SeekBar) view.findViewById(R.id.sliderUpSpeed);
                    SeekBar threadBar = (SeekBar) view.findViewById(R.id.sliderThreadNum);
                    CheckBox moveCheck = (CheckBox) view.findViewById(R.id.cbDisableFileMove);
                    // The checkbox appears only when a move folder is configured. It means
                    // "disable", so it is checked when file moving is off.
                    if (!TextUtils.isEmpty(DbUtils2.getSettings(getActivity()).getMoveFolder())) {
                        moveCheck.setVisibility(View.VISIBLE);
                        moveCheck.setChecked(!DbUtils2.getSettings(getActivity()).isFileMoveEnabled(false));
                    }
                    // dismissFlag is the same object as savedFlag. Once OK sets it, the dismiss
                    // handler leaves the selection alone, because the background task clears it
                    // when it finishes. Cancel or back leaves it false, and the dismiss handler
                    // clears the selection itself.
                    final AtomicBoolean savedFlag = new AtomicBoolean(false), dismissFlag = savedFlag, threadChangeable = new AtomicBoolean(false);
                    final CheckBox disableMoveBox = moveCheck, proxyBox = proxyCheck;
                    final AtomicInteger threadCount = new AtomicInteger(0);
                    wifiBox.setChecked(DbUtils2.getSettings(getActivity()).isWifiOnly());
                    retryBox.setChecked(DbUtils2.getSettings(getActivity()).isAutoRetry());
                    proxyCheck.setChecked(DbUtils2.getSettings(getActivity()).isProxyEnabled());
                    try {
                        if (adapter.canChangeThreadCount()) {
                            // The bar is zero-based while part counts start at 1. For example, 4
                            // parts is progress 3. The starting count is kept so the OK handler
                            // can tell whether the user changed it.
                            threadCount.set(adapter.getMaxThreads(getActivity()));
                            threadChangeable.set(true);
                            threadBar.setProgress(threadCount.get() - 1);
                            final TextView threadText = (TextView) view.findViewById(R.id.threadText);
                            view.findViewById(R.id.threadLL).setVisibility(View.VISIBLE);
                            // The listener is attached after setProgress, so the initial label is
                            // written here instead of by the callback.
                            threadText.setText(Html.fromHtml(getString(R.string.no_of_parts, "<b>" + threadCount.get() + "</b>")));
                            threadBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Same +1 offset as above: progress 0 shows one part.
                                    threadText.setText(Html.fromHtml(getString(R.string.no_of_parts, "<b>" + (progress + 1) + "</b>")));
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                }
                            });
                        }
                    } catch (Throwable ignored) {

                    }
                    try {
                        // The speed listeners are attached before the setProgress calls below so
                        // that those calls can fill in the labels.
                        downSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // The far end of the bar is shown as the "max" text. Every other
                                // position is formatted through formatSpeedLimit.
                                speedText.setText(Html.fromHtml(progress == seekBar.getMax() ? getString(R.string.download_speed_limit, "<b>" + getString(R.string.max) + "</b>")
                                        : getString(R.string.download_speed_limit, "<b>" + DbUtils2.formatSpeedLimit(getActivity(), progress, false) + "</b>")));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                    } catch (Throwable ignored) {
                    }
                    try {
                        upSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                upSpeedText.setText(Html.fromHtml(progress == seekBar.getMax() ? getString(R.string.upload_speed_limit, "<b>" + getString(R.string.max) + "</b>")
                                        : getString(R.string.upload_speed_limit, "<b>" + DbUtils2.formatSpeedLimit(getActivity(), progress, true) + "</b>")));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                    } catch (Throwable ignored) {
                    }
                    // Stored limits are converted to bar positions here, and back again with
                    // progressToSpeedLimit on OK. The download and upload scales are chosen by the
                    // boolean.
                    downSpeedBar.setProgress(DbUtils2.speedLimitToProgress(DbUtils2.getSettings(getActivity()).getDownloadSpeedLimit(), false));
                    // The upload row only applies to torrents and only where upload limits are
                    // supported. Otherwise it is hidden, and its bar keeps whatever position it
                    // had.
                    if (adapter.hasTorrentSelected() && DbUtils2.isUploadLimitSupported()) {
                        upLimitLayout.setVisibility(View.VISIBLE);
                        upSpeedBar.setProgress(DbUtils2.speedLimitToProgress(DbUtils2.getSettings(getActivity()).getUploadSpeedLimit(), true));
                    } else
                        upLimitLayout.setVisibility(View.GONE);
                    new MaterialDialog.MaterialDialogBuilder(getActivity()).title(getString(R.string.change_settings) + "!")
                            .negativeText(getString(R.string.action_cancel))
                            .positiveText(getString(R.string.action_ok)).customView(view, true).onPositive(
                            new MaterialDialog.ButtonClickListener() {
                                @Override
                                public void onClick(MaterialDialog dialog, Sentiment which) {
                                    // Marks the dialog as saved before it dismisses, which stops
                                    // the dismiss handler from clearing the selection as well.
                                    savedFlag.set(true);
                                    final boolean enableSwitch = wifiBox.isChecked(),
                                            enableRetrySwitch = retryBox.isChecked(),
                                            enableProxySwitch = proxyBox.isChecked(),
                                            disablePathMove = disableMoveBox.ۦۖۢ();
                                    // Controls are read on the UI thread here, so the background
                                    // task only uses these captured values.
                                    final int threadNum = threadBar.getProgress() + 1, downLimit = DbUtils2.progressToSpeedLimit(downSpeedBar.getProgress(), false),
                                    upLimit = DbUtils2.progressToSpeedLimit(upSpeedBar.getProgress(), true);
                                    new DialogAsyncTask(getActivity()) {

                                        @Override
                                        public Void doInBackground() {
                                            try {
                                                // A throw from any item ends the loop and leaves the
                                                // remaining items unchanged. The success toast is
                                                // shown regardless.
                                                for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                                    if (!downloadInfo.isRunning() && !downloadInfo.isFfmpegConcatRequired(true, true)
                                                            && !downloadInfo.isPending()) {
                                                        downloadInfo.setWifiOnly(enableSwitch).setProxy(enableProxySwitch)
                                                                .setRetry(enableRetrySwitch).setMoveFile(disablePathMove);
                                                        downloadInfo.setSpeedLimit(downLimit);
                                                        // The part count is written only when the control
                                                        // was shown and its value differs from the starting
                                                        // one. Otherwise each item keeps its own count.
                                                        if (threadChangeable.get() && threadCount.get() != threadNum)
                                                            downloadInfo.setThreadCountUser(threadNum);
                                                        // The upload limit goes only to items where isTorrent() is
                                                        // true, even when other kinds are selected alongside
                                                        // them.
                                                        if (downloadInfo.isTorrent() && DbUtils2.isUploadLimitSupported())
                                                            downloadInfo.setTorrentUpLimit(upLimit);
                                                        // Each item is persisted on its own, right after it
                                                        // is modified.
                                                        DownloadTaskManager.getInstance().getDatabase().update(downloadInfo);
                                                    }
                                                }
                                            } catch (Throwable ignored) {

                                            }
                                            return null;
                                        }

                                        @Override
                                        public void onPostExecute(Void aVoid) {
                                            clearSelectionFor(DownloadListFragment.this, false, true);
                                            super.onPostExecute(aVoid);
                                            DbUtils2.showSuccessToast(getActivity(), getString(R.string.download_settings_changed));
                                        }
                                    }.execute();
                                }
                            }

                    ).dismissListener(new DismissListener() {
                                @Override
                                public void onDialogDismiss(DialogInterface dialogInterface) {
                                    // Reached on cancel, back, or outside tap, but not after OK
                                    // (see savedFlag).
                                    if (!dismissFlag.get())
                                        clearSelectionFor(DownloadListFragment.this, false, true);
                                }
                            }).show();
                } else if (menuItem.getItemId() == R.id.action_resume) {
                    // The prompt appears only when some selected item is Wi-Fi-only and Wi-Fi is
                    // not connected. Yes passes true, No passes false, and the neutral Cancel
                    // resumes nothing.
                    if (adapter.hasWifiOnlySelected() && !DbUtils2.isWifiConnected(getActivity().getApplicationContext())) {
                        new MaterialDialog.MaterialDialogBuilder(getActivity())
                                .title(getString(R.string.wifi_not_connected) + "!").content(getString(R.string.wifi_only_warning)).neutralText(getString(R.string.action_cancel))
                                .positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no))
                                .onNegative(
                                        new MaterialDialog.ButtonClickListener() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, Sentiment which) {
                                                resumeSelectedFor(DownloadListFragment.this, false);
                                            }
                                        }
                                ).onPositive(
                                new MaterialDialog.ButtonClickListener() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, Sentiment which) {
                                        resumeSelectedFor(DownloadListFragment.this, true);
                                    }
                                }
                        ).show();
                    } else
                        resumeSelected(false);
                } else if (menuItem.getItemId() == R.id.action_redownload) {
                    // Not cancelable, so the dialog closes only through Yes or No.
                    new MaterialDialog.MaterialDialogBuilder(getActivity()).cancelable(false).title(getString(R.string.confirm)).content(getString(R.string.q_redownload_selected_files))
                            .positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no)).onPositive(new MaterialDialog.ButtonClickListener() {
                        @Override
                        public void onClick(MaterialDialog dialog, Sentiment which) {
                            new DialogAsyncTask(getActivity()) {
                                @Override
                                public Void doInBackground() {
                                    try {
                                        final List<DownloadInfo> downloadInfoList = new ArrayList<>();
                                        for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                            if (!downloadInfo.isRunning() &&
                                                    !downloadInfo.isTorrent() && !downloadInfo.isSplitType() && !downloadInfo.isM3u8()) {
                                                // For each item, state is reset, files are deleted,
                                                // the task is removed and the notification is
                                                // cancelled, all before the restart below. Removing
                                                // the task may throw without stopping the rest.
                                                downloadInfo.setAutoStart(true, true);
                                                DbUtils2.clearFiles(getActivity().getApplicationContext(), downloadInfo, true);
                                                try {
                                                    DownloadTaskManager.getInstance().removeTask(downloadInfo.getTag());
                                                } catch (Throwable ignored) {}
                                                DownloadHelper.cancelNotification(getActivity().getApplicationContext(), downloadInfo);
                                                downloadInfoList.add(downloadInfo);
                                            }
                                        }
                                        if (downloadInfoList.size() > 0){
                                            // All qualifying items are restarted in one call with
                                            // true. Seeding uses the same call with false.
                                            DownloadService.startDownloads(getActivity().getApplicationContext(),downloadInfoList,true,queueOf(DownloadListFragment.this));
                                            downloadInfoList.clear();
                                        }
                                    } catch (Throwable ignored) {

                                    }
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Void aVoid) {
                                    clearSelectionFor(DownloadListFragment.this, false, true);
                                    super.onPostExecute(aVoid);
                                }
                            }.execute();
                        }
                    }).show();
                } else if (menuItem.getItemId() == R.id.action_remove) {
                    new MaterialDialog.MaterialDialogBuilder(getActivity()).title(getString(R.string.confirm))
                            .items(new String[]{getString(R.string.delete_file_from_storage)}).itemsCallbackMultiChoice(null, new MaterialDialog.ListChoiceListener() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                            // Only reports the choice. The delete-from-storage option is read
                            // later from getSelectedIndices on the dialog.
                            return false;
                        }
                    }).content(DbUtils2.formatString(getActivity(), R.string.delete_selected_x_download, String.valueOf(adapter.getSelectedCount()), getString(R.string.my_app_name)))
                            .positiveText(getString(R.string.action_delete)).negativeText(getString(R.string.action_no)).onPositive(new MaterialDialog.ButtonClickListener() {
                        @Override
                        public void onClick(MaterialDialog dialog, Sentiment which) {
                            new DialogAsyncTask(getActivity()) {
                                @Override
                                public Void doInBackground() {
                                    try {
                                        // Items where isMultiPart() is true go to deleteActiveDownloads
                                        // and skip the rest of the loop. They are not added to
                                        // downloadIds, so deleteAll below does not touch them.
                                        HashMap<String, String> mapBrowserDownloads = new HashMap<>();
                                        final List<DownloadInfo> downloadInfoList = new ArrayList<>();final List<String> downloadIds = new ArrayList<>();
                                        final ArrayList<String> torrentIds = new ArrayList<>();
                                        for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                            if ( downloadInfo.isMultiPart()) {
                                                downloadInfoList.add(downloadInfo);
                                                continue;
                                            }
                                            // Torrent ids go into both lists: they are removed as
                                            // torrents and also deleted from the database.
                                            if (downloadInfo.isResumable())
                                                torrentIds.add(downloadInfo.getTag());
                                            downloadIds.add(downloadInfo.getTag());
                                            // Only items with a non-empty getHash() are added, keyed
                                            // by getTag().
                                            if (!TextUtils.isEmpty(downloadInfo.getHash())) {
                                                mapBrowserDownloads.put(downloadInfo.getTag(), downloadInfo.getHash());
                                            }
                                            // File deletion is controlled by whether the single
                                            // checkbox entry was ticked.
                                            DbUtils2.clearFiles(getActivity().getApplicationContext(), downloadInfo,
                                                    dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0);
                                        }
                                        try {
                                            if (torrentIds.size()>0){
                                                // The activity's torrent handler is preferred. The
                                                // service is used when the handler is missing or
                                                // when it throws.
                                                if (getActivity() instanceof MainActivity && getTorrentHandler((MainActivity) getActivity())!=null) {
                                                    try {
                                                        getTorrentHandler((MainActivity) getActivity()).removeTorrents(torrentIds);
                                                    } catch (Throwable e) {
                                                        DownloadService.removeTorrents(getActivity().getApplicationContext(),torrentIds);
                                                    }
                                                }
                                                else
                                                    DownloadService.removeTorrents(getActivity().getApplicationContext(),torrentIds);
                                            }
                                        } catch (Throwable ignored) {

                                        }
                                        if (downloadInfoList.size() > 0){
                                            DownloadService.deleteActiveDownloads(getActivity().getApplicationContext(),downloadInfoList,dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0);
                                        }
                                        if (mapBrowserDownloads.size() > 0)
                                            DownloadService.deleteBrowserDownloads(getActivity().getApplicationContext(),mapBrowserDownloads);
                                        // Runs after the service hand-offs, for the ids collected
                                        // above only.
                                        DownloadTaskManager.getInstance().getDatabase().deleteAll(downloadIds);
                                        // Waits 2 seconds only when active downloads were handed
                                        // to the service, before the notification cleanup below.
                                        if (downloadInfoList.size() > 0)
                                            SystemClock.sleep(2000);
                                    } catch (Throwable ignored) {

                                    }
                                    // Outside the try, so notifications are cancelled for every
                                    // selected item even when an earlier step threw.
                                    for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems())
                                        DownloadHelper.cancelNotification(getActivity(), downloadInfo);
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Void aVoid) {
                                    try {
                                        if (getActivity() instanceof MainActivity) {
                                            // Must run before clearSelectionFor, because it reads
                                            // the current selection.
                                            onDownloadsDeleted((MainActivity) getActivity(),
                                                    adapterOf(DownloadListFragment.this).getSelectedItems());
                                        }
                                    } catch (Exception ignored) {

                                    }
                                    clearSelectionFor(DownloadListFragment.this, false, true);
                                    super.onPostExecute(aVoid);
                                }
                            }.execute();
                        }
                    }).show();
                } else if (menuItem.getItemId() == R.id.action_seed) {
                    new DialogAsyncTask(getActivity()) {

                        @Override
                        public Void doInBackground() {
                            try {
                                final List<DownloadInfo> downloadInfoList = new ArrayList<>();
                                for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                    // Only items where both isTorrent() and isDone() are true are started.
                                    // The rest of the selection is ignored.
                                    if (downloadInfo.isTorrent() &&
                                            downloadInfo.isDone())
                                        downloadInfoList.add(downloadInfo);
                                }
                                if (downloadInfoList.size() > 0){
                                    DownloadService.startDownloads(getActivity().getApplicationContext(),downloadInfoList,false,queueOf(DownloadListFragment.this));
                                    downloadInfoList.clear();
                                }
                            } catch (Throwable ignored) {

                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void aVoid) {
                            clearSelectionFor(DownloadListFragment.this, false, true);
                            super.onPostExecute(aVoid);
                        }
                    }.execute();
                } else if (menuItem.getItemId() == R.id.action_force_recheck) {
                    new DialogAsyncTask(getActivity()) {
                        @Override
                        public Void doInBackground() {
                            try {
                                for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                    // Each qualifying item gets its own action intent. The 100 ms
                                    // pause between sends applies only when more than one item is
                                    // selected.
                                    if (downloadInfo.isTorrent() && !downloadInfo.isTorrentReady()){
                                        DownloadService.sendTorrentAction(getActivity(),downloadInfo,"idm.internet.download.manager.plus:action_torrent_force_recheck");
                                        if (adapterOf(DownloadListFragment.this).getSelectedCount() > 1)
                                            SystemClock.sleep(100);
                                    }
                                }
                            } catch (Throwable ignored) {

                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void aVoid) {
                            clearSelectionFor(DownloadListFragment.this, false, true);
                            super.onPostExecute(aVoid);
                        }
                    }.execute();
                } else if (menuItem.getItemId() == R.id.action_force_start) {
                    new DialogAsyncTask(getActivity()) {
                        @Override
                        public Void doInBackground() {
                            try {
                                final List<DownloadInfo> downloadInfoList = new ArrayList<>();
                                for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                    // Force start and add-to-scheduler use the same isStartable() filter,
                                    // which needs an application context.
                                    if (downloadInfo.isStartable(getActivity().getApplicationContext()))
                                        downloadInfoList.add(downloadInfo);
                                }
                                if (downloadInfoList.size() > 0){
                                    DownloadService.forceStartDownloads(getActivity().getApplicationContext(),downloadInfoList,false,queueOf(DownloadListFragment.this));
                                    downloadInfoList.clear();
                                }
                            } catch (Throwable ignored) {

                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void aVoid) {
                            clearSelectionFor(DownloadListFragment.this, false, true);
                            super.onPostExecute(aVoid);
                        }
                    }.execute();
                } else if (menuItem.getItemId() == R.id.action_add_scheduler) {
                    new DialogAsyncTask(getActivity()) {
                        @Override
                        public Void doInBackground() {
                            try {
                                for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                    if (downloadInfo.isStartable(getActivity().getApplicationContext())) {
                                        // The task manager gets 1 and the item's own flag is set
                                        // too, so both agree.
                                        DownloadTaskManager.getInstance().setScheduled(downloadInfo.getTag(),1);
                                        downloadInfo.setScheduled(true);
                                    }
                                }
                            } catch (Throwable ignored) {

                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void aVoid) {
                            try {
                                // The scheduler view is refreshed only when this fragment's
                                // category is "9". Any failure there still lets the selection be
                                // cleared.
                                if (categoryOf(DownloadListFragment.this).equals("9"))
                                    refreshScheduler((MainActivity) getActivity());
                            } catch (Throwable ignored) {

                            }
                            clearSelectionFor(DownloadListFragment.this, false, true);
                            super.onPostExecute(aVoid);
                        }
                    }.execute();
                } else if (menuItem.getItemId() == R.id.action_remove_scheduler) {
                    new DialogAsyncTask(getActivity()) {
                        @Override
                        public Void doInBackground() {
                            try {
                                for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                    // Removing from the scheduler applies to every selected item,
                                    // with no filter, setting 0 in the task manager and false on
                                    // the item.
                                    DownloadTaskManager.getInstance().setScheduled(downloadInfo.getTag(),0);
                                    downloadInfo.setScheduled(false);
                                }
                            } catch (Throwable ignored) {

                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void aVoid) {
                            try {
                                if (categoryOf(DownloadListFragment.this).equals("9"))
                                    refreshScheduler((MainActivity) getActivity());
                            } catch (Throwable ignored) {

                            }
                            clearSelectionFor(DownloadListFragment.this, false, true);
                            super.onPostExecute(aVoid);
                        }
                    }.execute();
                } else if (menuItem.getItemId() == R.id.action_refresh_browser) {
                    try {
                        ArrayList<DownloadInfo> items = adapter.getSelectedList();
                        // The selected list is passed to the browser activity as an extra, with
                        // result code 120.
                        getActivity().startActivityForResult(new Intent(getActivity().getApplicationContext(), DownloadHelper.getBrowserActivityClass(getActivity(), false)).putExtra("reordered", true)
                                .putExtra("extra_called_from_within_app", true).addFlags(131072)
                                .putExtra("extra_download_info_list",
                                        items), 120);
                    } catch (Throwable e) {
                        DbUtils2.showErrorToast(getActivity(), e.getMessage());
                    } finally {
                        // In finally, so the selection is cleared even when the launch throws.
                        clearSelection(false, true);
                    }
                } else if (menuItem.getItemId() == R.id.action_update_decryption_key) {
                    // Unlike the other actions, this branch does not clear the selection here.
                    decryptSelected(adapter.getSelectedItems());
                }
            } else {
                try {
                    // The selection is cleared only when the single-item handler reports that it
                    // handled the action. A false result or a throw keeps it.
                    if (onDownloadMenuItem(adapter.getSelectedItems().iterator().next(), menuItem)) {
                        clearSelection(false, true);
                    }
                } catch (Exception e) {
                }
            }
        }
		
		// Notifies the rows whose keys are in the set; true only if every key was found.
		public final synchronized boolean refreshItemsByName(Set<String> keys) {
			// An empty set returns false. Matched keys are removed from the caller's set, so pass
			// a copy if it is needed afterwards.
			if (keys.size() > 0) {
				List<Integer> lList = new ArrayList<>(keys.size());
				// The scan stops as soon as every key has been matched.
				for (int count = 0; count < adapter.getItemCount() && keys.size() > 0; count++) {
					DownloadInfo info = adapter.getItem(count);
					if (keys.remove(info.getTag()))
						lList.add(count);
				}
				// Any unmatched key means nothing is notified and false is returned.
				if (keys.size() == 0) {
					if (!TaskExecutor.getInstance().isMainThread()) {
						final CountDownLatch latch = new CountDownLatch(1);
						TaskExecutor.getInstance().execute(() -> refreshItems(lList, latch));
						try {
							// This waits up to 3000 ms for the refresh to finish. A timeout
							// returns false, but an exception while waiting returns true.
							return latch.await(3000L, TimeUnit.MILLISECONDS);
						} catch (Throwable t) {
							return true;
						}
					} else {
						for (Integer idx : lList)
							adapter.notifyItemChanged(idx);
						return true;
					}
				}
			}
			return false;
		}
		
		public final void openReferralPage() {
			// The referrer value is percent-encoded, so its inner = and & stay inside one query
			// parameter.
			DbUtils2.openReferralPage(getActivity().getApplicationContext(), DbUtils2.getInstance(getActivity()).getReferralCode(), "referrer=utm_source%3D1DM%26utm_medium%3DApp%26utm_campaign%3DHomeButton");
		}
		
		public void loadDownloads(List<DownloadInfo> downloads, int filterType, int sortId, String searchQuery, boolean override, boolean dismissProgress) {
			// Sort mode and query are stored even when there is no adapter yet, so a later load
			// can use them.
			this.sortId = sortId;
			this.searchQuery = searchQuery;
			if (adapter == null) {
				return;
			}
			if (dismissProgress && swipeRefresh != null)
				swipeRefresh.setRefreshing(false);
			loading.set(false);
			// With override the item map is emptied. Otherwise only entries whose keys are missing
			// from the new list are dropped.
			if (override) {
				DownloadAdapter.getItemMap(adapter).clear();
			} else if (DownloadAdapter.getItemMap(adapter).size() > 0) {
				Set<String> keys = new HashSet<>(DownloadAdapter.getItemMap(adapter).keySet());
				for (DownloadInfo info : downloads) {
					if (keys.size() <= 0)
						break;
					keys.remove(info.getTag());
				}
				if (keys.size() > 0) {
					for (String key : keys)
						DownloadAdapter.getItemMap(adapter).remove(key);
					keys.clear();
				}
			}
			adapter.clearItems();
			// Filter 0 with no query shows the whole list unfiltered.
			if (TextUtils.isEmpty(this.searchQuery) && filterType == 0) {
				adapter.addAll(downloads);
			} else {
				for (DownloadInfo download : downloads) {
					// Only the name is lowercased, not the query, so a query with capitals never
					// matches.
					if (!DbUtils2.isBlank(this.searchQuery) && !(!DbUtils2.isBlank(download.getFileName()) && download.getFileName().toLowerCase().contains(this.searchQuery)))
						continue;
					// Filter 0 keeps every type, -1 the "others", any other value that file type getType().
					if (filterType != 0 && ((filterType == -1) ? ((download.isTorrent() && DbUtils2.isWifiConnected()) || download.getType() == 9 || (download.getType() >= 1 && download.getType() <= 6)) : filterType != download.getType()))
						continue;
					adapter.add(download);
				}
			}
			// The caller's list is emptied here.
			downloads.clear();
			if (adapter.getItemCount() == 0) {
				adapter.notifyDataSetChanged();
				// The page (section) decides, not the int filter parameter. For "1" without a license,
				// the buttons replace the empty text.
				noRecordView.setVisibility(sectionNumber.equals("1") && !DbUtils2.getInstance(getActivity()).isLicensed() ? View.GONE : View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
				watchTutorialButton.setVisibility(sectionNumber.equals("1") && !DbUtils2.getInstance(getActivity()).isLicensed() ? View.VISIBLE : View.GONE);
				// The link button also needs a referral code.
				shoppersSearchButton.setVisibility(sectionNumber.equals("1") && !DbUtils2.getInstance(getActivity()).isLicensed() && !TextUtils.isEmpty(DbUtils2.getInstance(getActivity()).getReferralCode()) ? View.VISIBLE : View.GONE);
				faqsButton.setVisibility(sectionNumber.equals("1") && !DbUtils2.getInstance(getActivity()).isLicensed() ? View.VISIBLE : View.GONE);
				tipsButton.setVisibility(sectionNumber.equals("1") && !DbUtils2.getInstance(getActivity()).isLicensed() ? View.VISIBLE : View.GONE);
			} else {
				adapter.sort(comparator.setSortType(sortId));
				noRecordView.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
				watchTutorialButton.setVisibility(View.GONE);
				shoppersSearchButton.setVisibility(View.GONE);
				faqsButton.setVisibility(View.GONE);
				tipsButton.setVisibility(View.GONE);
			}
		}

        // Switches the toolbar and menu between selection mode and normal mode.
        public final void updateMenu(boolean selectionMode, boolean notifyDataChange, boolean countAll, boolean canResume,
                                     long fileSize, boolean canShare, boolean canRefreshBrowser, boolean canCopyUrl,
                                     boolean canRedownload, boolean hasTorrent, boolean allFinished, boolean showSelectAll,
                                     boolean needsDecryptionKey) {
            try {
                MainActivity activity = (MainActivity) getActivity();
                // Selection mode needs at least one selected item. If selectionMode is true but
                // nothing is selected, the normal-mode branch runs and clears the map.
                if (selectionMode && adapter.getSelectedCount() > 0) {
                    if (countAll) {
                        allFinished = true;
                        fileSize = 0L;
                        // Iterates the same map that the normal-mode branch clears. Each entry can
                        // only turn a flag on, except allFinished, which any entry can turn off.
                        for (DownloadInfo info : DownloadAdapter.getDownloadInfos(adapter).values()) {
                            if (!info.isDone() && !info.isRunning() && !info.isFfmpegConcatRequired(true, true) && !info.isPending()) {
                                canResume = true;
                            }
                            // The first positive size wins, and entries with neither size positive
                            // add nothing. For example, one entry with getLength()=500 and another with
                            // getLength()=0 and getFinished()=200 give a fileSize of 700.
                            if (info.getLength() > 0L) {
                                fileSize += info.getLength();
                            } else if (info.getFinished() > 0L) {
                                fileSize += info.getFinished();
                            }

                            if (info.isDone() && !info.isPrivateFile()) {
                                canShare = true;
                            }

                            if (!info.isTorrent()
                                    && !info.isDone()
                                    && !info.isFfmpegConcatRequired(true, true)
                                    && !info.isRunning()
                                    && !info.isSecureUri()
                                    && !info.isPending()
                                    && !info.isSecureUri()) {
                                canRefreshBrowser = true;
                            }

                            if (!info.isSecureUri())
                                canCopyUrl = true;

                            if (!info.isTorrent()
                                    && !info.isRunning()
                                    && !info.isSplitType()
                                    && !info.isM3u8()) {
                                canRedownload = true;
                            }

                            if (info.isTorrent()) {
                                hasTorrent = true;
                            }

                            // allFinished stays true only if isDone() holds for every entry. An empty
                            // map leaves it true.
                            if (!info.isDone()) {
                                allFinished = false;
                            }

                            if (info.isM3u8KeyReq()) {
                                needsDecryptionKey = true;
                            }
                        }
                        // showSelectAll is recomputed only together with the other totals.
                        // Otherwise the caller's value is used.
                        showSelectAll = adapter.isAllSelected();
                    }

                    MainActivity.getDrawerToggle(activity).setDrawerIndicatorEnabled(false);
                    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    MainActivity.getToolbar(activity).setNavigationIcon(R.drawable.ic_action_back_arrow);
                    // Title reads selected/total, for example "3/10", with the formatted fileSize
                    // as the second line.
                    MainActivity.setToolbarTitle(activity, new TextPair(DbUtils2.styleText(adapter.getSelectedCount() + "/" + adapter.getItemCount(),
                            14), DbUtils2.styleText(DbUtils2.formatSize(false, fileSize), 11)));
                    MainActivity.setPagerVisible(activity, false, notifyDataChange);
                    MainActivity.getBottomBar(activity).setVisibility(View.GONE);
                    MainActivity.setSearchVisible(activity, true);
                    activity.setMainMenuEnabled(false);

                    // Every item whose visibility depends on the selection is hidden or set here
                    // first. The branches below then only reveal items or re-hide them. This block
                    // must stay ahead of them, or items left visible by an earlier call would
                    // persist.
                    MainActivity.findMenuItem(activity, R.id.action_force_recheck).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_seed).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_decrypt).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_login).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_register).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_merge).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_merge_phone_storage).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_force_merge).setVisible(false);
                    // Force start needs a resumable entry and storage that DbUtils2 does not
                    // report as low.
                    MainActivity.findMenuItem(activity, R.id.action_force_start).setVisible(canResume && !DbUtils2.isStorageLow(getActivity()));
                    MainActivity.findMenuItem(activity, R.id.action_add_scheduler).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_remove_scheduler).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_select_all_2).setVisible(showSelectAll);
                    MainActivity.findMenuItem(activity, R.id.action_resume).setVisible(canResume);
                    MainActivity.findMenuItem(activity, R.id.action_export_download).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_copy_move_rename).setVisible(false);
                    // More than one selection uses only the aggregated flags. Per-item actions
                    // such as open, properties and torrent details stay hidden.
                    if (adapter.getSelectedCount() > 1) {
                        MainActivity.findMenuItem(activity, R.id.action_view_torrent_details).setVisible(false);
                        MainActivity.findMenuItem(activity, R.id.action_open).setVisible(false);
                        MainActivity.findMenuItem(activity, R.id.action_share).setVisible(canShare);
                        MainActivity.findMenuItem(activity, R.id.action_open_folder).setVisible(false);
                        MainActivity.findMenuItem(activity, R.id.action_refresh).setVisible(false);
                        MainActivity.findMenuItem(activity, R.id.action_refresh_browser).setVisible(canRefreshBrowser);
                        MainActivity.findMenuItem(activity, R.id.action_copy_url).setVisible(canCopyUrl);
                        MainActivity.findMenuItem(activity, R.id.action_copy_url_and_file_name).setVisible(canCopyUrl);
                        MainActivity.findMenuItem(activity, R.id.action_update_referrer).setVisible(false);
                        MainActivity.findMenuItem(activity, R.id.action_redownload_additional).setVisible(false);
                        MainActivity.findMenuItem(activity, R.id.action_update_decryption_key).setVisible(needsDecryptionKey);
                        MainActivity.findMenuItem(activity, R.id.action_properties).setVisible(false);
                        MainActivity.findMenuItem(activity, R.id.action_redownload).setVisible(canRedownload);
                        // Scheduler items are always offered for multiple selections, even though
                        // they were hidden above.
                        MainActivity.findMenuItem(activity, R.id.action_add_scheduler).setVisible(true);
                        MainActivity.findMenuItem(activity, R.id.action_remove_scheduler).setVisible(true);

                        // Force recheck needs at least one isTorrent() entry and torrent support
                        // enabled. Seeding additionally needs the setting to be on.
                        if (hasTorrent
                                && DbUtils2.isTorrentEnabled()) {
                            MainActivity.findMenuItem(activity, R.id.action_force_recheck).setVisible(true);
                            if (DbUtils2.getSettings(getActivity()).isSeedingEnabled())
                                MainActivity.findMenuItem(activity, R.id.action_seed).setVisible(true);
                        }
                        // Copy/move/rename is offered for several items only when allFinished is
                        // true for all of them.
                        if (allFinished) {
                            MenuItem menuItem = MainActivity.findMenuItem(activity, R.id.action_copy_move_rename);
                            menuItem.setTitle(R.string.copy_move_rename);
                            menuItem.setVisible(true);
                        }
                    } else {
                        try {
                            // Takes the first selected item. If the collection is empty, next()
                            // throws NoSuchElementException, the catch below swallows it, and the
                            // menu keeps the state set above.
                            DownloadInfo selected = adapter.getSelectedItems().iterator().next();
                            if (selected != null) {
                                // These two items start hidden for a single selection, and the
                                // branches below re-enable them where they apply.
                                MainActivity.findMenuItem(activity, R.id.action_refresh_browser).setVisible(false);
                                MainActivity.findMenuItem(activity, R.id.action_change_settings).setVisible(false);
                                MenuItem menuItem = MainActivity.findMenuItem(activity, R.id.action_open_folder);
                                menuItem.setVisible(true);
                                if (selected.isTorrent() && DbUtils2.isTorrentEnabled()) {
                                    MainActivity.findMenuItem(activity, R.id.action_view_torrent_details).setVisible(true);
                                    MainActivity.findMenuItem(activity, R.id.action_force_recheck).setVisible(true);

                                    if (selected.isDone()) {
                                        menuItem = MainActivity.findMenuItem(activity, R.id.action_copy_move_rename);
                                        menuItem.setTitle(R.string.copy_move_rename);
                                        menuItem.setVisible(true);
                                        MainActivity.findMenuItem(activity, R.id.action_open).setVisible(true);
                                        MainActivity.findMenuItem(activity, R.id.action_share).setVisible(!selected.isPrivateFile());
                                        MainActivity.findMenuItem(activity, R.id.action_seed).setVisible(DbUtils2.getSettings(getActivity()).isSeedingEnabled());
                                    } else {
                                        MainActivity.findMenuItem(activity, R.id.action_change_settings).setVisible(true);
                                    }
                                    MainActivity.findMenuItem(activity, R.id.action_redownload).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_redownload_additional).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_refresh).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_update_referrer).setVisible(false);

                                } else {
                                    MainActivity.findMenuItem(activity, R.id.action_view_torrent_details).setVisible(false);
                                    if (!selected.isDone()) {
                                        if (selected.isSecureUri()) {
                                            String decryptionKey = DbUtils2.getSettings(getActivity()).getDecryptionKey();
                                            // The title depends on the stored key: empty fills
                                            // both the login and register titles, while "E" fills
                                            // only the login title.
                                            if (TextUtils.isEmpty(decryptionKey)) {
                                                setFormattedTitle(MainActivity.findMenuItem(activity, R.id.action_login), R.string.login_x_account, "Mega");
                                                setFormattedTitle(MainActivity.findMenuItem(activity, R.id.action_register), R.string.create_x_account, "Mega");
                                            } else if ("E".equals(decryptionKey)) {
                                                setFormattedTitle(MainActivity.findMenuItem(activity, R.id.action_login), R.string.login_x_account, "Mega");
                                            }
                                        }

                                        // isPending() takes precedence over isFfmpegConcatRequired(true, true). Each of
                                        // these two cases hides resume, refresh and
                                        // update-referrer.
                                        if (selected.isPending()) {
                                            MainActivity.findMenuItem(activity, R.id.action_decrypt).setVisible(true);
                                            MainActivity.findMenuItem(activity, R.id.action_resume).setVisible(false);
                                            MainActivity.findMenuItem(activity, R.id.action_refresh).setVisible(false);
                                            MainActivity.findMenuItem(activity, R.id.action_update_referrer).setVisible(false);
                                        } else if (selected.isFfmpegConcatRequired(true, true)) {
                                            MainActivity.findMenuItem(activity, R.id.action_merge).setVisible(true);
                                            // The phone-storage merge item needs both checks to
                                            // pass for this item and the current activity.
                                            if (selected.isDone() && selected.fileExists(getActivity())) {
                                                menuItem = MainActivity.findMenuItem(activity, R.id.action_merge_phone_storage);
                                                menuItem.setTitle(DbUtils2.formatResource(getActivity(), R.string.merge_file_on_x, getString(R.string.phone_storage)));
                                                menuItem.setVisible(true);
                                            }
                                            MainActivity.findMenuItem(activity, R.id.action_resume).setVisible(false);
                                            MainActivity.findMenuItem(activity, R.id.action_refresh).setVisible(false);
                                            MainActivity.findMenuItem(activity, R.id.action_update_referrer).setVisible(false);
                                        } else {
                                            if (selected.isM3u8OrSplit())
                                                MainActivity.findMenuItem(activity, R.id.action_force_merge).setVisible(true);
                                            if (!selected.isRunning()
                                                    && !selected.isM3u8())
                                                MainActivity.findMenuItem(activity, R.id.action_export_download).setVisible(true);
                                            MainActivity.findMenuItem(activity, R.id.action_change_settings).setVisible(true);
                                            // With no positive getFinished(), resume is relabelled "start"
                                            // and redownload is hidden.
                                            if (selected.getFinished() <= 0L) {
                                                MainActivity.findMenuItem(activity, R.id.action_resume).setTitle(getString(R.string.start));
                                                MainActivity.findMenuItem(activity, R.id.action_redownload).setVisible(false);
                                            }
                                            MainActivity.findMenuItem(activity, R.id.action_refresh_browser).setVisible(!selected.isSecureUri() && !selected.isSecureUri());
                                        }

                                        // The rename title is used only when neither isPending() nor
                                        // isTorrent() holds. Torrent items get the copy/move/rename
                                        // title elsewhere.
                                        if (!selected.isPending()
                                                && !selected.isTorrent()) {
                                            menuItem = MainActivity.findMenuItem(activity, R.id.action_copy_move_rename);
                                            menuItem.setTitle(R.string.rename_file);
                                            menuItem.setVisible(true);
                                        }
                                    } else {
                                        menuItem = MainActivity.findMenuItem(activity, R.id.action_copy_move_rename);
                                        menuItem.setTitle(R.string.copy_move_rename);
                                        menuItem.setVisible(true);
                                        MainActivity.findMenuItem(activity, R.id.action_open).setVisible(true);
                                        MainActivity.findMenuItem(activity, R.id.action_share).setVisible(!selected.isPrivateFile());
                                        MainActivity.findMenuItem(activity, R.id.action_refresh).setVisible(false);
                                        MainActivity.findMenuItem(activity, R.id.action_update_referrer).setVisible(false);
                                    }
                                }

                                // Scheduler items are shown only when isStartable() passes, and exactly
                                // one of add/remove is visible, chosen by isScheduled().
                                if (selected.isStartable(getActivity().getApplicationContext())) {
                                    MainActivity.findMenuItem(activity, R.id.action_add_scheduler).setVisible(!selected.isScheduled());

                                    MainActivity.findMenuItem(activity, R.id.action_remove_scheduler).setVisible(selected.isScheduled());
                                }

                                // This runs after the type-specific branches on purpose, so that
                                // isRunning() overrides anything they enabled. Moving it earlier would
                                // let those branches re-show these items.
                                if (selected.isRunning()) {
                                    MainActivity.findMenuItem(activity, R.id.action_force_start).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_refresh).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_refresh_browser).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_update_referrer).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_redownload).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_redownload_additional).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_change_settings).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_add_scheduler).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_remove_scheduler).setVisible(false);
                                }

                                // Overrides any redownload visibility set above when either check
                                // holds.
                                if (selected.isSplitType() || selected.isM3u8()) {
                                    MainActivity.findMenuItem(activity, R.id.action_redownload).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_redownload_additional).setVisible(false);
                                }

                                // Both outcomes are set explicitly, because nothing earlier in the
                                // single-item path resets this item.
                                if (selected.isM3u8KeyReq()) {
                                    MainActivity.findMenuItem(activity, R.id.action_update_decryption_key).setVisible(true);
                                } else {
                                    MainActivity.findMenuItem(activity, R.id.action_update_decryption_key).setVisible(false);
                                }

                                MainActivity.findMenuItem(activity, R.id.action_copy_url).setVisible(!selected.isSecureUri());
                                MainActivity.findMenuItem(activity, R.id.action_copy_url_and_file_name).setVisible(!selected.isSecureUri());
                            } else {
                                MainActivity.findMenuItem(activity, R.id.action_update_decryption_key).setVisible(false);
                            }
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // Leaving selection mode empties the map, so the next entry into selection
                    // mode starts without stale entries.
                    DownloadAdapter.getDownloadInfos(adapter).clear();
                    MainActivity.getDrawerToggle(activity).setDrawerIndicatorEnabled(true);
                    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    MainActivity.resetViewState(activity);
                    MainActivity.setPagerVisible(activity, true, notifyDataChange);
                    MainActivity.getBottomBar(activity).setVisibility(View.VISIBLE);
                    MainActivity.setSearchVisible(activity, false);
                    activity.setMainMenuEnabled(true);
                    // Redraws the list so rows drop their selection state once normal mode is
                    // restored.
                    adapter.notifyDataSetChanged();
                }
                // Reached in both modes, but only if nothing above threw.
                setLoading(activity, false);
            } catch (Throwable e) {
            }
        }

        public final void showDecryptionKeyDialog(DownloadInfo selected) {
            DownloadListFragment fragment = this;
            DownloadDialogs.showDecryptionKeyDialog((MainActivity) getActivity(), selected,
                    decryptionKey -> fragment.onDecryptionKeyEntered(decryptionKey));
        }

        public final void refreshMenu(boolean selectionMode, boolean notifyDataChange) {
            // Asks for a full recount. Every flag starts false and fileSize starts at 0, so the
            // loop alone decides the menu.
            updateMenu(selectionMode, notifyDataChange, true, false, 0L,
                    false, false, false, false, false,
                    false, false, false);
        }

        public final void decryptSelected(Collection<DownloadInfo> infos) {
            // The hosting activity must implement TaskHost, or the cast throws ClassCastException.
            new DecryptionKeyDialogTask(this, (TaskHost) getActivity(), infos).execute();
        }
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
                    MainActivity.setDialogState((MainActivity) getActivity(), new DialogState(downloadInfo.getTag(), name, page, url, path, size, downloaded, speedText, speedLabel, dateCompleted, dateCompletedLabel, dateAdded, activeTime, wifiOn, resumable, hash));
            } catch (Throwable e){}
            resumable.setText(downloadInfo.resumeState().getLabel(getActivity()));
            // The hash row replaces the resume row only when both checks pass. Otherwise the
            // resume row keeps the text set just above.
            if(downloadInfo.isTorrent() && DbUtils.hashEnabled())
            {
                // An empty hash shows "-" and gets no copy menu, so nothing empty reaches the
                // clipboard.
                if(DbUtils.isEmpty(downloadInfo.getHash()))
                    hash.setText("-");
                else
                {
                    hash.setText(downloadInfo.getHash());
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
                                            if(DbUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.getHash()))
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
            if(downloadInfo.isMoveFile())
            {
                // The same isSecureUri() flag hides the page row, replaces the URL text with a fixed
                // message, and keeps the URL copy menu off.
                if(!downloadInfo.isSecureUri())
                {
                    page.setText(downloadInfo.getUrl());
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
                                        startActivity(new Intent(getActivity(), DownloadHelper.getMainClass(getActivity(), false)).putExtra("reordered", true).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_called_from_within_app", true).setData(Uri.parse(downloadInfo.getUrl())));
                                    }
                                    break;
                                    case 2 : {
                                        if(DbUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.getUrl()))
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
            if(!DbUtils.isEmpty(downloadInfo.getFileName()))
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
                                        if(DbUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.getFileName()))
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
            if(!downloadInfo.isSecureUri())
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
                                        if(DbUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.getUrl()))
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
                                    if(DbUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.getFolder()))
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
            additionalMore.setOnClickListener(view -> copyToClipboard(downloadInfo, view));
            name.setText(downloadInfo.getFileName());
            url.setText(downloadInfo.isSecureUri() ? getString(R.string.this_is_secure_url) : downloadInfo.getUrl());
            path.setText(downloadInfo.getFolder());
            long contentLength = downloadInfo.getLength();
            // A positive length shows the formatted size plus the exact byte count, e.g. 1048576
            // is passed to n_bytes as "1048576". A length of zero or less falls back to "part x of
            // y", but only when isM3u8() holds and getPartCount() is above zero. Otherwise it shows unknown.
            size.setText(contentLength > 0 ? (DbUtils.formatSize(false, downloadInfo.getLength()) + " (" + getString(R.string.n_bytes, "" + downloadInfo.getLength()) + ")") : ((downloadInfo.isM3u8() && downloadInfo.getPartCount() > 0) ? getString(R.string.part_x_of_y, downloadInfo.getM3u8PercentCompletion(), downloadInfo.getPartCount()) :  getString(R.string.unknown)));
            downloaded.setText(DbUtils.formatSize(false, downloadInfo.getFinished()) + " (" + getString(R.string.n_bytes, "" + downloadInfo.getFinished()) + ")");
            // Live speed is shown while isRunning() holds. Otherwise the average is shown, with "-" as
            // its fallback text.
            if(downloadInfo.isRunning())
            {
                speedLabel.setText(getString(R.string.speed));
                speedText.setText(downloadInfo.getSpeedText());
            }
            else
            {
                speedLabel.setText(getString(R.string.average_speed));
                speedText.setText(downloadInfo.speedText("-"));
            }
            // The completed date is used when either flag is set. Otherwise the label becomes
            // "date modified" and DownloadHelper fills the value.
            if(downloadInfo.isDone() || downloadInfo.isStopped())
            {
                dateCompletedLabel.setText(getString(R.string.date_completed));
                dateCompleted.setText(DbUtils.formatDate(downloadInfo.completedOnTime(), false));
            }
            else
            {
                dateCompletedLabel.setText(getString(R.string.date_modified));
                DownloadHelper.bindDate(downloadInfo, dateCompleted);
            }
            final Button buttonMD5 = promptsView.findViewById(R.id.calculateMd5), buttonSha256 = promptsView.findViewById(R.id.calculateSha256);
            final TextView md5 = promptsView.findViewById(R.id.md5), sha256 = promptsView.findViewById(R.id.sha256);
            ((TextView)promptsView.findViewById(R.id.sha256_label)).setText(getString(R.string.x_checksum, "SHA-256"));
            dateAdded.setText(DbUtils.formatDate(downloadInfo.addedOnTime(), false));
            // The stored value is divided by 1000.0 before formatting, so fractions survive. For
            // example, 90500 becomes 90.5.
            activeTime.setText(DbUtils.formatDuration(downloadInfo.getActiveTime() / 1000.0, true));
            wifiOn.setText(downloadInfo.isWifiOnly() ? R.string.yes : R.string.no);
            StorageFile downloadFile = new StorageFile(downloadInfo.getFilePath());
            // Unless both checks pass, no checksum can be calculated and no hashing threads are created
            final boolean checksumUnavailable = !(downloadFile.canRead() && downloadFile.canWrite());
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
            // Open and Close appear when isDone() holds, or when bytes were downloaded and isM3u8() is
            // false. Otherwise Close is the positive button and the negative text is null. Share
            // is offered only when isDone() holds and isPrivateFile() does not.
            final AppDialog dialog = new AppDialog.Builder(getActivity()).title(getString(R.string.properties) + "!").customView(promptsView, false).
                    positiveText((downloadInfo.isDone() || (downloadInfo.getFinished() > 0 && !downloadInfo.isM3u8())) ? getString(R.string.action_open) : getString(R.string.close)).negativeText((downloadInfo.isDone() || (downloadInfo.getFinished() > 0 && !downloadInfo.isM3u8())) ? getString(R.string.close) : null).neutralText(downloadInfo.isDone() && !downloadInfo.isPrivateFile() ? getString(R.string.action_share) : null)
                    .onPositive((dialog1, which) -> removeOrRetry(downloadInfo, dialog1, which))
                    .onNegative((dialog1, which) -> dialog1.dismiss())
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
                startHashThread(buttonMD5, md5, thread, downloadInfo, cancelled, (MaterialDialog) dialog, view);
            });
            buttonSha256.setOnClickListener(view -> {
                startHashThread(buttonSha256, sha256, thread2, downloadInfo, cancelled1, (MaterialDialog) dialog, view);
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

        /**
         * Stores the sort order and filter text before the adapter check, so a page that is not
         * set up yet still keeps them. The caller's data list is emptied at the end, so the caller
         * must not reuse it.
         */
        public void updateList(List<DownloadInfo> data, int filterId, int position, String text, boolean isNew, boolean isAdd) {
            this.sortId = position;
            this.filter = text;
            if (adapter == null) {
                return;// page not set up yet
            }
            if (isAdd) {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }
            loading.set(false);

            if (isNew) {
                DownloadAdapter.getSelected(adapter).clear();
            } else {
                // remove selection that has been removed from the list of downloads
                if (DownloadAdapter.getSelected(adapter).size() > 0) {
                    // Copy the selected keys so we can strike off every key still present in data;
                    // whatever remains belongs to downloads that are gone.
                    Set<String> selected = new HashSet<>(DownloadAdapter.getSelected(adapter).keySet());
                    for (DownloadInfo info : data) {
                        // Stop early once every selected key has been found.
                        if (selected.size() <= 0) {
                            break;
                        }
                        selected.remove(info.getTag());// still in the list, keep its selection
                    }
                    if (selected.size() > 0) {// items that have been removed from list
                        for (String key : selected) {
                            DownloadAdapter.getSelected(adapter).remove(key);
                        }
                        selected.clear();
                    }
                }
            }

            adapter.clearItems();
            // With no text filter and filterId 0, every item is added in its given order.
            if (TextUtils.isEmpty(filter) && filterId == 0) {
                adapter.addAll(data);
            } else {
                for (DownloadInfo info : data) {
                    // When a filter text is set, items whose getFileName() is blank are always dropped.
                    // Matching is a substring test against the lower-cased getFileName(); the filter text
                    // is used as given.
                    if (!DbUtils2.isBlank(filter) && (DbUtils2.isBlank(info.getFileName()) || !info.getFileName().toLowerCase().contains(filter))) {
                        continue;
                    }
                    // filterId 0 applies no state filter. With -1, an item is skipped when isTorrent()
                    // holds while wifi is connected, or when getType() is 9 or in 1..6. Any other
                    // value keeps only items whose getType() equals it.
                    if (filterId != 0 && ((filterId == -1) ? ((info.isTorrent() && DbUtils2.isWifiConnected()) || info.getType() == 9 || (info.getType() >= 1 && info.getType() <= 6)) : filterId != info.getType())) {
                        continue;
                    }
                    adapter.add(info);
                }
            }
            data.clear();

            // An empty page shows the action buttons only on page type "1" while settings are not
            // locked. The settings button also needs a non-empty folder path. Sorting is skipped
            // when the list is empty.
            if (adapter.getItemCount() == 0) {
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(((pageType.equals("1"))) && !DbUtils2.getSettings(getActivity()).isLocked() ? View.GONE : View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                addButton.setVisibility(pageType.equals("1") && !DbUtils2.getSettings(getActivity()).isLocked() ? View.VISIBLE : View.GONE);
                settingsButton.setVisibility(pageType.equals("1") && !DbUtils2.getSettings(getActivity()).isLocked() && !TextUtils.isEmpty(DbUtils2.getSettings(getActivity()).getFolderPath()) ? View.VISIBLE : View.GONE);
                linkButton.setVisibility(pageType.equals("1") && !DbUtils2.getSettings(getActivity()).isLocked() ? View.VISIBLE : View.GONE);
                importButton.setVisibility(pageType.equals("1") && !DbUtils2.getSettings(getActivity()).isLocked() ? View.VISIBLE : View.GONE);
            } else {
                // Sort after filtering, so only the visible items are ordered, by the key for the
                // stored sortId.
                adapter.sort(comparator.setSortType(sortId));
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
                settingsButton.setVisibility(View.GONE);
                linkButton.setVisibility(View.GONE);
                importButton.setVisibility(View.GONE);
            }
        }

        /**
         * Any Throwable from the refresh view is swallowed, so this never throws.
         */
        public void setRefreshing(boolean refreash) {
            try {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(refreash);
                }
            } catch (Throwable ignored) {
            }
        }


        /**
         * A null item is ignored; otherwise the item gets the formatted title and is made visible.
         */
        public final void setMenuTitle(final MenuItem item, final int id, final CharSequence... args) {
            if (item != null) {
                item.setTitle(DbUtils2.formatText(getActivity(), id, args));
                item.setVisible(true);
            }
        }

        /**
         * Acts as select-all. Every item where isHidden() or isRunning() holds is deselected; all others are
         * selected. The flags then summarise the items kept.
         */
        public void updateSelectionMenu() {
            if (adapter == null) {
                return;
            }
            // hasOnlyFinish starts true and stays true if no selected item clears it, including
            // when nothing is selected.
            boolean hasResumable = false, hasFinish = false, hasOnlyFinish = true, canReplace = false, canStop = false, canFinish = false, hasNotPaused = false, hasError = false;
            long length = 0L;

            for (int i = 0; i < adapter.getItemCount(); i++) {
                final DownloadInfo info = adapter.getItem(i);
                if (info.isHidden() || info.isRunning()) {
                    DownloadAdapter.getSelected(adapter).remove(info.getTag());
                    continue;
                } else if (!DownloadAdapter.getSelected(adapter).containsKey(info.getTag())) {
                    DownloadAdapter.getSelected(adapter).put(info.getTag(), info);
                }
                if (!info.isDone() && !info.isRunning() && !info.isFfmpegConcatRequired(true, true) && !info.isPending()) {
                    hasResumable = true;
                }
                // Adds getLength() when positive, else getFinished(); items with neither positive add 0.
                // Example: items with (100, -) and (0, 50) give length 150.
                if (info.getLength() > 0) {
                    length += info.getLength();
                } else if (info.getFinished() > 0) {
                    length += info.getFinished();
                }
                if (info.isDone() && !info.isPrivateFile()) {
                    hasFinish = true;
                }
                if (!info.isTorrent() && !info.isDone() && !info.isFfmpegConcatRequired(true, true) && !info.isRunning() && !info.isSecureUri() && !info.isPending() && !info.isSecureUri()) {
                    canReplace = true;
                }
                if (!info.isSecureUri()) {
                    hasNotPaused = true;
                }
                if (!info.isTorrent() && !info.isRunning() && !info.isSplitType() && !info.isM3u8()) {
                    canStop = true;
                }
                if (info.isTorrent()) {
                    canFinish = true;
                }
                if (!info.isDone()) {
                    hasOnlyFinish = false;
                }
                if (info.isM3u8KeyReq()) {
                    hasError = true;
                }

            }
            adapter.notifyDataSetChanged();
            updateMenuState(true, false, false, hasResumable, length, hasFinish, canReplace, hasNotPaused, canStop, canFinish, hasOnlyFinish, false, hasError);
        }

        public final void refreshFromActivity(MainActivity activity, boolean skipReload) {
            try {
                if (!loading.get()) {
                    return;
                }
                // Runs only while a load is in progress; otherwise nothing changes.
                MainActivity.removeTask(activity, com.google.android.material.R.id.custom);
                int itemCount = adapter.getItemCount();
                // renumber positions from the top of the list downwards
                Iterator<DownloadInfo> iterator = DownloadAdapter.getItems(adapter).iterator();
                // The first item gets itemCount and the last gets 1. Example: 3 items are numbered
                // 3, 2, 1.
                int position = itemCount;
                while (iterator.hasNext()) {
                    iterator.next().setOrderNum(position);
                    position--;
                }
                // swap each selected item into the position it now occupies in the list
                for (Map.Entry<Integer, String> entry : adapter.getSelectedPositions(true).entrySet()) {
                    for (DownloadInfo info : DownloadAdapter.getItems(adapter)) {
                        if (info.getTag().equalsIgnoreCase(entry.getValue())) {
                            // target is the number renumbering gave to this index. Swapping with
                            // whichever item holds target keeps the numbers unique. Example:
                            // itemCount 3, index 0 gives target 3.
                            int target = itemCount - entry.getKey();
                            int current = info.getOrderNum();
                            for (DownloadInfo other : DownloadAdapter.getItems(adapter)) {
                                if (other.getOrderNum() == target) {
                                    other.setOrderNum(current);
                                    break;
                                }
                            }
                            info.setOrderNum(target);
                            break;
                        }
                    }
                }
                // Next number handed out is one past the current download count.
                DbUtils2.nextPosition.set(MainActivity.getDownloads(activity).size() + 1);
                // skipReload stops after renumbering, leaving the loading and running flags set.
                if (skipReload) {
                    return;
                }
                // Both flags are cleared before queueing loadDownloads so the new load is not
                // refused as already running. Exceptions anywhere above are swallowed.
                loading.set(false);
                MainActivity.getRunningFlag(activity).set(false);
                MainActivity.getExecutor(activity).execute(() -> loadDownloads());
            } catch (Exception ignored) {
            }
        }


        // ---- Members the list's pages are called by under these names ----

        private boolean active;
        private boolean interactive = true;

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setInteractive(boolean interactive) {
            this.interactive = interactive;
            if (recyclerView != null) recyclerView.setEnabled(interactive);
        }

        /** Shows the activity's downloads filtered and sorted as given. */
        public void filterItems(int sortOrder, int statusFilter, int filterType, String query, boolean dismissProgress) {
            if (!(getActivity() instanceof MainActivity)) return;
            List<DownloadInfo> downloads = new ArrayList<>(((MainActivity) getActivity()).pendingDownloads.values());
            loadDownloads(downloads, filterType, sortOrder, query, true, dismissProgress);
        }

        public void refreshItems(int sortOrder, int statusFilter, int filterType, String query, boolean dismissProgress) {
            filterItems(sortOrder, statusFilter, filterType, query, dismissProgress);
        }

        /** Redraws the rows at positions on the main thread and releases latch. */
        public void refreshItems(List<Integer> positions, CountDownLatch latch) {
            if (getActivity() == null) {
                latch.countDown();
                return;
            }
            getActivity().runOnUiThread(() -> notifyChanged(positions, latch));
        }

        /** Shows the page's downloads again as they stand in memory; the rows still listed stay selected. */
        public void loadDownloads() {
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                loadDownloads(new ArrayList<>(activity.pendingDownloads.values()), activity.filterType, activity.sortOrder, activity.searchQuery, false, true);
            }
        }

        public static void reloadList(MainActivity activity) {
            activity.reloadDownloads();
        }

        public static void reload(DownloadListFragment fragment, boolean reload, boolean dismissProgress) {
            if (reload && fragment.getActivity() instanceof MainActivity) ((MainActivity) fragment.getActivity()).reloadDownloads(true);
            else fragment.loadDownloads();
            if (dismissProgress) fragment.setRefreshing(false);
        }

        public static void refreshList(DownloadListFragment fragment, boolean reload, boolean dismissProgress) {
            reload(fragment, reload, dismissProgress);
        }

        public void refreshView(boolean reload, boolean dismissProgress) {
            reload(this, reload, dismissProgress);
        }

        public void updateActions(boolean selectionMode, boolean notifyDataChange) {
            refreshMenu(selectionMode, notifyDataChange);
        }

        public static void refreshPropertiesState(DownloadListFragment fragment, boolean selectionMode, boolean notifyDataChange) {
            fragment.refreshMenu(selectionMode, notifyDataChange);
        }

        public static void updateSelectionState(DownloadListFragment fragment, boolean selectionMode, boolean notifyDataChange) {
            fragment.refreshMenu(selectionMode, notifyDataChange);
        }

        public void updateMenuState(boolean selectionMode, boolean notifyDataChange, boolean countAll, boolean canResume,
                                    long fileSize, boolean canShare, boolean canRefreshBrowser, boolean canCopyUrl,
                                    boolean canRedownload, boolean hasTorrent, boolean allFinished, boolean showSelectAll,
                                    boolean needsDecryptionKey) {
            updateMenu(selectionMode, notifyDataChange, countAll, canResume, fileSize, canShare, canRefreshBrowser, canCopyUrl,
                    canRedownload, hasTorrent, allFinished, showSelectAll, needsDecryptionKey);
        }

        /** Switches the page into or out of selection mode. */
        public void setSelectionMode(boolean on) {
            if (!on && adapter != null) adapter.getSelectedItems().clear();
            refreshMenu(on, true);
        }

        public static void setSelectionMode(DownloadListFragment fragment, boolean on, boolean notifyDataChange) {
            if (!on && fragment.adapter != null) fragment.adapter.getSelectedItems().clear();
            fragment.refreshMenu(on, notifyDataChange);
        }

        public void clearSelection(boolean notify, boolean updateMenu) {
            if (adapter == null) return;
            adapter.getSelectedItems().clear();
            DownloadAdapter.getSelected(adapter).clear();
            if (notify) adapter.notifyDataSetChanged();
            if (updateMenu) refreshMenu(false, true);
        }

        /** Opens a download's properties; inPieces also shows its parts. */
        public static void openDownload(DownloadListFragment fragment, DownloadInfo info, boolean inPieces) {
            fragment.showProperties(info, inPieces);
        }

        public static void startDownload(DownloadListFragment fragment, DownloadInfo info, boolean resume) {
            fragment.startDownload(info, resume);
        }

        public static void clearSelectionFor(DownloadListFragment fragment, boolean notify, boolean updateMenu) {
            fragment.clearSelection(notify, updateMenu);
        }

        /** True while every download in keys is still on the page. */
        public boolean isSelectionValid(Set keys) {
            if (adapter == null) return false;
            for (Object key : keys) if (!adapter.contains(String.valueOf(key))) return false;
            return true;
        }

        public void onMenuItem(MenuItem item) {
            handleMenuItem(item);
        }

        /** Sorts the page by the sort item chosen in the menu. */
        public void applySort(MenuItem item, int sortId, CharSequence[] options) {
            this.sortId = sortId;
            if (item != null) item.setChecked(true);
            if (adapter != null) {
                adapter.sort(new DownloadComparator(sortId));
                adapter.notifyDataSetChanged();
            }
        }

        public void setVisibleIf(View view, boolean visible) {
            if (view != null) setViewEnabled(view, visible);
        }

        public void setFormattedTitle(MenuItem item, int res, String arg) {
            setMenuTitle(item, res, arg);
        }

        public static void setMenuItemTitle(DownloadListFragment fragment, MenuItem item, int res, CharSequence[] args) {
            fragment.setMenuTitle(item, res, args);
        }

        public static DownloadAdapter adapterOf(DownloadListFragment fragment) {
            return fragment.adapter;
        }

        /** The page's key: the status filter it shows. */
        public static String categoryOf(DownloadListFragment fragment) {
            return fragment.sectionNumber == null ? "" : fragment.sectionNumber;
        }

        /** The order the page's downloads are started in: the page's sort order. */
        public static int queueOf(DownloadListFragment fragment) {
            return fragment.sortId;
        }

        public static int getListener(DownloadListFragment fragment) {
            return fragment.sortId;
        }

        public void resumeSelected(boolean force) {
            if (adapter == null || getActivity() == null) return;
            List<DownloadInfo> items = new ArrayList<>(adapter.getSelectedItems());
            DownloadService.startDownloads(getActivity().getApplicationContext(), items, force, queueOf(this));
            clearSelection(true, true);
        }

        public static void resumeSelectedFor(DownloadListFragment fragment, boolean force) {
            fragment.resumeSelected(force);
        }

        /** Applies the decryption key to the selected downloads. */
        public void onDecryptionKeyEntered(String key) {
            if (adapter == null || android.text.TextUtils.isEmpty(key)) return;
            List<DownloadInfo> selected = new ArrayList<>(adapter.getSelectedItems());
            for (DownloadInfo info : selected) info.setDecryptionInfo(key);
            decryptSelected(selected);
        }

        public void stopVpnService() {
            if (getActivity() != null) DownloadHelper.refreshVpnState(getActivity().getApplicationContext());
        }

        public void onVpnActionFailed(boolean retry) {
            if (getActivity() != null) DbUtils2.showError(getActivity().getApplicationContext(), getString(R.string.some_error_occurred));
        }

        public void updateVpnVisibility(boolean visible) {
            if (vpnLayout != null) vpnLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public void onHideVpnClick(View view) {
            updateVpnVisibility(false);
        }

        public void onVpnClick(View view) {
            onVpnRowActionClick(view);
        }

        public void onWatchTutorialClick(View view) {
            openFaq(view);
        }

        public void onShoppersSearchClick(View view) {
            openReferralPage();
        }

        public void onReadFaqsClick(View view) {
            openFaq(view);
        }

        public void onTipsClick(View view) {
            openFaq(view);
        }

        public boolean canChildScrollUp(SwipeRefreshLayout layout, View child) {
            return canListScrollUp(layout, child);
        }

        public void onRefresh() {
            reload(this, true, true);
        }

        public void setTimeRowsEnabled(View row, boolean enabled) {
            setEnabledRecursive(row, enabled);
        }

        public void onRetryCountInput(MaterialDialog dialog, CharSequence input) {
            onInputChanged(dialog, input);
        }

        public void onSchedulerChanged(View rows, View ringtoneRow, CheckBox sound, View speedLimitRow, CheckBox speedLimit,
                                       CompoundButton button, boolean checked) {
            setVisibilities(rows, ringtoneRow, sound, speedLimitRow, speedLimit, button, checked);
        }

        public void onSpeedLimitChanged(View row, CheckBox enabled, CompoundButton button, boolean checked) {
            registerDayToggle(row, enabled, button, checked);
        }

        public void onSoundChanged(View row, CheckBox enabled, CompoundButton button, boolean checked) {
            registerDayToggle(row, enabled, button, checked);
        }

        public void onSchedulerClick(CheckBox box, View view) {
            toggleCheck(box, view);
        }

        public void onAlarmClockClick(CheckBox box, View view) {
            toggleCheck(box, view);
        }

        public void onWifiClick(CheckBox box, View view) {
            toggleCheck(box, view);
        }

        public void onWifiOnClick(CheckBox box, View view) {
            toggleCheck(box, view);
        }

        public void onWifiOffClick(CheckBox box, View view) {
            toggleCheck(box, view);
        }

        public void onNotificationClick(CheckBox box, View view) {
            toggleCheck(box, view);
            confirmDisableNotification(box, view);
        }

        public void onNotificationChanged(CheckBox box, View view) {
            confirmDisableNotification(box, view);
        }

        public void onVibrateClick(CheckBox box, View view) {
            toggleCheck(box, view);
        }

        public void onSoundClick(CheckBox box, View view) {
            toggleCheck(box, view);
        }

        public void onRingtoneClick(TextView ringtone, View view) {
            pickSound(ringtone, view);
        }

        public void onRetryClick(TextView retryCount, View view) {
            promptRetryCount(retryCount, view);
        }

        public void onStartClick(TextView start, View view) {
            schedulerTime(start, view);
        }

        public void onStopClick(TextView stop, View view) {
            promptSchedulerTime(stop, view);
        }

        public void onFabClick(CheckBox enabled, TextView start, TextView stop, CheckBox alarm, CheckBox wifi, CheckBox wifiOn,
                               CheckBox wifiOff, CheckBox notification, CheckBox vibration, CheckBox sound, TextView ringtone,
                               TextView retryCount, CheckBox speedLimitEnabled, SeekBar speedLimit, View view) {
            applyScheduler(enabled, start, stop, alarm, wifi, wifiOn, wifiOff, notification, vibration, sound, ringtone,
                    retryCount, speedLimitEnabled, speedLimit, view);
        }

        public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder> {
            public final DownloadListFragment fragment = DownloadListFragment.this;
            public final List<DownloadInfo> items;
            public final LinkedHashMap<String, DownloadInfo> selected = new LinkedHashMap<>();
            public final boolean selectable;
            public final LinkedHashMap<String, DownloadInfo> infosByName = selected;
            public final boolean darkTheme;
            /**
             * LinkedHashMap keeps selected rows in the order they were picked, keyed by getTag(). A
             * repeat key replaces the entry rather than adding a second one.
             */
            public final LinkedHashMap<String, DownloadInfo> selectedItems = selected;

            public DownloadAdapter(final List<DownloadInfo> items, final boolean darkTheme) {
                this.items = items;
                // The caller hands the theme here (DbUtils2.isDarkTheme); rows can always be selected.
                this.darkTheme = darkTheme;
                this.selectable = true;
            }

            public static boolean isSelectable(DownloadAdapter adapter) {
                return adapter.selectable;
            }

            public static List<DownloadInfo> getItems(DownloadAdapter adapter) {
                return adapter.items;
            }

            public static LinkedHashMap<String, DownloadInfo> getSelected(DownloadAdapter adapter) {
                return adapter.selected;
            }

            @Override
            public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                return new DownloadViewHolder(layoutInflater.inflate(R.layout.download_row_new, parent, false));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            public boolean hasSelection() {
                return selected.size() > 0;
            }

            /**
             * True if any selected item passes the same five negative checks that getMaxThreads
             * uses.
             */
            public boolean hasFinish() {
                for (DownloadInfo info : selected.values()) {
                    if (!info.isDone() && !info.isRunning() && !info.isFfmpegConcatRequired(true, true) && !info.isTorrent() && !info.isPending()) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * Skips the scan when the counts match. Items where isHidden() or isRunning() holds never count
             * as unselected, matching updateSelectionMenu. Any error yields false.
             */
            public boolean hasUnselect() {
                try {
                    if (getItemCount() != selected.size()) {
                        for (int i = 0; i < getItemCount(); i++) {
                            final DownloadInfo info = getItem(i);
                            if (!info.isHidden() && !info.isRunning() && !selected.containsKey(info.getTag())) {
                                return true;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                return false;
            }

            public boolean hasVerify() {
                for (DownloadInfo info : selected.values()) {
                    if (info.isTorrent()) {
                        return true;
                    }
                }
                return false;
            }


            /**
             * selected keeps insertion order, so this is the most recently inserted key; null when
             * nothing is selected.
             */
            public String getLastKey() {
                String key = null;
                for (String k : selected.keySet()) {
                    key = k;
                }
                return key;
            }

            /**
             * Per item, getThreadCountUser() is used when positive, else getThreadNum(). Example: values 4 and 8 give 8.
             * If no qualifying item has a positive value, the settings default is returned.
             */
            public int getMaxThreads(Context context) {
                int value = 0;
                for (DownloadInfo info : selected.values()) {
                    if (!info.isDone() && !info.isRunning() && !info.isFfmpegConcatRequired(true, true) && !info.isTorrent() && !info.isPending()) {
                        int threads = info.getThreadCountUser() > 0 ? info.getThreadCountUser() : info.getThreadNum();
                        if (threads > value) {
                            value = threads;
                        }
                    }
                }
                return value <= 0 ? DbUtils2.getSettings(context).getDefaultThreadCount() : value;
            }

            /**
             * A new list in selection order; later changes to selected do not affect it.
             */
            public ArrayList<String> getSelectedKeys() {
                return new ArrayList<>(selected.keySet());
            }

            public DownloadInfo getItem(int index) {
                return items.get(index);
            }

            /**
             * Adds what copy(true) returns for each qualifying item, not the selected entry itself.
             */
            public ArrayList<DownloadInfo> getRetryable() {
                ArrayList<DownloadInfo> info = new ArrayList<>(selected.size());
                for (DownloadInfo item : selected.values()) {
                    if (!item.isTorrent() && !item.isDone() && !item.isFfmpegConcatRequired(true, true) && !item.isRunning() && !item.isSecureUri() && !item.isPending() && !item.isSecureUri()) {
                        info.add(item.copy(true));
                    }
                }
                return info;
            }

            /**
             * Keys are list indexes, ascending or, when descending, highest first. Selected keys
             * not in the list are left out. Cost grows with items times selected entries.
             */
            public Map<Integer, String> getSelectedPositions(boolean descending) {
                Map<Integer, String> positions = descending ? new TreeMap<>(Collections.reverseOrder()) : new TreeMap<>();
                for (int i = 0; i < getItemCount(); i++) {
                    for (String key : selected.keySet()) {
                        if (key.equals(getItem(i).getTag())) {
                            positions.put(i, key);
                            break;
                        }
                    }
                }
                return positions;
            }

            public void add(DownloadInfo info) {
                items.add(info);
            }

            public void addAll(Collection<DownloadInfo> info) {
                items.addAll(info);
            }

            public Collection<DownloadInfo> getCompletedItems() {
                List<DownloadInfo> infoList = new ArrayList<>();
                for (DownloadInfo info : selected.values()) {
                    if (info.isDone() && !info.isPrivateFile()) {
                        infoList.add(info);
                    }
                }
                return infoList;
            }

            /**
             * Returns the map's live values view, which follows later selection changes.
             */
            public Collection<DownloadInfo> getSelectedItems() {
                return selected.values();
            }

            public void clearItems() {
                items.clear();
            }

            public int getSelectedCount() {
                return selected.size();
            }

            /**
             * Only deselects and redraws the row; the item stays in the list.
             */
            public void removeItem(int position, String key) {
                selected.remove(key);
                infosByName.remove(key);
                notifyItemChanged(position);
            }

            @Override
            public void onBindViewHolder(@androidx.annotation.NonNull DownloadViewHolder holder, int position) {
                DownloadInfo info = items.get(position);
                // A non-null entry in infosByName under this key switches the row to the selected
                // styling. Any other row takes the normal progress branch.
                DownloadInfo previous = infosByName.get(info.getTag());
                // Selected items show the selection background and a done icon
                if (previous != null) {
                    holder.progressView.setNumPart(1);
                    holder.progressView.setProgressPercent(0.0f);
                    Integer selectionColor = DbUtils2.getSettings(getActivity()).getSelectionColor();
                    // Uses the resource color when no selection color is set.
                    holder.progressView.setBackgroundColor(selectionColor != null ? selectionColor : ContextCompat.getColor(getActivity(), R.color.progressview_selection));
                    if (darkTheme)
                        holder.iconView.setImageResource(R.drawable.ic_action_ic_done_dark);
                    else
                        holder.iconView.setImageResource(R.drawable.ic_action_ic_done_light);
                    holder.actionView.setEnabled(false);
                    holder.moreView.setEnabled(false);
                } else {
                    // Holders are recycled, so the selection background from an earlier bind must
                    // be cleared here. Without it, an unselected row could keep the selection
                    // color.
                    holder.progressView.resetStyle(getActivity());
                    if (info.isFailed()) {
                        holder.progressView.setNumPart(1);
                        holder.progressView.setProgressPercent(1.0f);
                        Integer progressColor = DbUtils2.getSettings(getActivity()).getProgressColor();
                        // Uses a fixed hex color when no progress color is set.
                        holder.progressView.setProgressColor(progressColor != null ? progressColor : Color.parseColor("#f59714"));
                    } else {
                        int totalDownloadThreads = info.getThreadCountUser();
                        if (info.isDone()) {
                            Integer color = DbUtils2.getSettings(getActivity()).getWaitingColor();
                            if (color == null)
                                holder.progressView.resetProgressColor();
                            else
                                holder.progressView.setProgressColor(color);
                        } else if (!info.useDbResume()) {
                            holder.progressView.resetProgressColor();
                        } else {
                            Integer color = DbUtils2.getSettings(getActivity()).getInactiveColor();
                            if (color == null)
                                holder.progressView.resetProgressColor();
                            else
                                holder.progressView.setProgressColor(color);
                        }
                        // Multi-thread disabled or isTorrent() draws one part; otherwise one part per
                        // thread from getThreadCountUser().
                        if (!DbUtils2.getSettings(getActivity()).isMultiThreadEnabled() || info.isTorrent())
                            holder.progressView.setNumPart(1);
                        else
                            holder.progressView.setNumPart(totalDownloadThreads);
                        // Overrides the part count from above, drawing a single full bar.
                        if (info.isDone() || info.isStopped()) {
                            holder.progressView.setNumPart(1);
                            holder.progressView.setProgressPercent(1.0f);
                        } else if (info.isM3u8()) {
                            holder.progressView.setNumPart(1);
                            holder.progressView.setProgressPercent(info.getProgress());
                        } else {
                            // The per-thread recyclerView is used only with more than one thread,
                            // multi-thread enabled and isTorrent() false. In every other case a single
                            // percent is drawn.
                            if (info.isTorrent() || totalDownloadThreads <= 1 || !DbUtils2.getSettings(getActivity()).isMultiThreadEnabled())
                                holder.progressView.setProgressPercent(info.getProgress());
                            else
                                holder.progressView.setListPercentThreadDownload(info.getThreadProgress());
                        }
                    }
                    holder.iconView.setImageResource(DownloadHelper.getIconRes(info.getType(), darkTheme,
                            false, false));
                    // Re-enables the buttons that the selected branch disabled, since the holder
                    // may have shown a selected row before.
                    holder.actionView.setEnabled(true);
                    holder.moreView.setEnabled(true);
                }
                TriState resumeState = info.resumeState();
                // A blank getFileName() falls through to the status text built from getOriginalName() and getReferer().
                if (!DbUtils2.isBlank(info.getFileName())) {
                    if (info.isTorrent() && DbUtils2.isCompactMode()) {
                        holder.nameView.setText(info.getFileName());
                    } else {
                        // With the dark theme or isFailed() the default color variants are used,
                        // otherwise the active ones.
                        if (resumeState == TriState.NO)
                            holder.nameView.setText(Html.fromHtml(info.getFileName() + " (" + getString(R.string.resume) + ": <b><font color='" + (darkTheme || info.isFailed() ? DbUtils2.getNoColorDefault(getActivity().getApplicationContext()) : DbUtils2.getNoColorActive(getActivity().getApplicationContext()))
                                + "'>" + getString(R.string.action_no) + "</font></b>)"));
                        else if (resumeState == TriState.YES)
                            holder.nameView.setText(Html.fromHtml(info.getFileName() + " (" + getString(R.string.resume) + ": <b><font color='" + (darkTheme || info.isFailed() ? DbUtils2.getYesColorDefault(getActivity().getApplicationContext()) : DbUtils2.getYesColorActive(getActivity().getApplicationContext()))
                                + "'>" + getString(R.string.action_yes) + "</font></b>)"));
                        else
                            holder.nameView.setText(Html.fromHtml(info.getFileName() + " (" + getString(R.string.resume) + ": <b>N/A</b>)"));
                    }
                } else {
                    holder.nameView.setText(DbUtils2.buildStatus(info.getOriginalName(), info.getReferer()));
                }
                holder.sizeView.setText(info.getSizeText(getActivity()));
                holder.statusView.setText(info.getSpeedText(getActivity(), false, false));
                holder.etaView.setText(info.getRemainingTimeText(getActivity()));
                // Pause icon while isRunning() holds, start icon otherwise.
                if (info.isRunning()) {
                    if (darkTheme)
                        holder.actionView.setImageResource(R.drawable.ic_action_pause_dark);
                    else
                        holder.actionView.setImageResource(R.drawable.ic_action_pause_light);
                } else {
                    if (darkTheme)
                        holder.actionView.setImageResource(R.drawable.ic_action_start_dark);
                    else
                        holder.actionView.setImageResource(R.drawable.ic_action_start_light);
                }
                // Exactly one of the more and action views is visible at a time.
                if (info.isRangeSupported()) {
                    MyAppCompatActivity.setVisibility(holder.moreView, View.VISIBLE);
                    MyAppCompatActivity.setVisibility(holder.actionView, View.GONE);
                } else {
                    MyAppCompatActivity.setVisibility(holder.moreView, View.GONE);
                    MyAppCompatActivity.setVisibility(holder.actionView, View.VISIBLE);
                }
                // Mode 0 keeps a single line, mode 1 wraps, any other mode follows the global setting
                boolean multiLine = false;
                if (info.getResume() != 0)
                    multiLine = info.getResume() == 1 || DbUtils2.getSettings(getActivity()).isResumeByDefault();
                // Changes single-line state only when it differs, so binds that need no change
                // skip a relayout of both views.
                if (holder.nameView.isSingleLine() == multiLine) {
                    holder.nameView.setSingleLine(!multiLine);
                    holder.statusView.setSingleLine(!multiLine);
                }
            }

            /**
             * Redraws only this position, so the caller must pass the row that holds the key.
             */
            public void putInfo(int position, String key, DownloadInfo downloadInfo) {
                infosByName.put(key, downloadInfo);
                selected.put(key, downloadInfo);
                notifyItemChanged(position);

            }

            /**
             * Sorts items in place and then refreshes everything, because any row may have moved.
             */
            public synchronized void sort(DownloadComparator comparator) {
                Collections.sort(items, comparator);

                notifyDataSetChanged();
            }

            /**
             * Walks only the entries of infosByName, not all items. An empty map gives false.
             */
            public boolean hasActive() {
                for (DownloadInfo info : infosByName.values()) {
                    if (!info.isDone() && !info.isRunning() && !info.isFfmpegConcatRequired(true, true) && info.isWifiOnly() && !info.isPending())
                        return true;
                }
                return false;
            }

            public boolean contains(String key) {
                // A key mapped to null counts as absent.
                return infosByName.get(key) != null;
            }


            // ---- Members the list calls on its adapter under these names ----

            public static List<DownloadInfo> createItems(DownloadAdapter adapter) {
                return new ArrayList<>(adapter.items);
            }

            public static List<DownloadInfo> itemsOf(DownloadAdapter adapter) {
                return adapter.items;
            }

            public List<DownloadInfo> getItems() {
                return items;
            }

            public static LinkedHashMap<String, DownloadInfo> getSelectedItems(DownloadAdapter adapter) {
                return adapter.selectedItems;
            }

            public static LinkedHashMap<String, DownloadInfo> selectedOf(DownloadAdapter adapter) {
                return adapter.selectedItems;
            }

            public static LinkedHashMap<String, DownloadInfo> getItemMap(DownloadAdapter adapter) {
                return adapter.infosByName;
            }

            public static LinkedHashMap<String, DownloadInfo> getDownloadInfos(DownloadAdapter adapter) {
                return adapter.selectedItems;
            }

            public DownloadInfo getDownload(int position) {
                return getItem(position);
            }

            public String getLastSelectedKey() {
                return getLastKey();
            }

            public boolean isSelected(String key) {
                return selectedItems.containsKey(key);
            }

            public boolean isAllSelected() {
                return !items.isEmpty() && selectedItems.size() == items.size();
            }

            public boolean hasTorrentSelected() {
                for (DownloadInfo info : selectedItems.values()) if (info.isTorrent()) return true;
                return false;
            }

            /** The selected downloads that are finished and so can be shared as files. */
            public Collection<DownloadInfo> getShareableItems() {
                List<DownloadInfo> out = new ArrayList<>();
                for (DownloadInfo info : selectedItems.values()) if (info.isDone()) out.add(info);
                return out;
            }

            /** The part count can be changed only while none of the selected downloads is finished. */
            public boolean canChangeThreadCount() {
                for (DownloadInfo info : selectedItems.values()) if (info.isDone()) return false;
                return !selectedItems.isEmpty();
            }

            public boolean hasWifiOnlySelected() {
                for (DownloadInfo info : selectedItems.values()) if (info.isWifiOnly()) return true;
                return false;
            }

            public ArrayList<DownloadInfo> getSelectedList() {
                return new ArrayList<>(selectedItems.values());
            }

            public ArrayList<String> getSelectedIdList() {
                return new ArrayList<>(selectedItems.keySet());
            }

            public class DownloadViewHolder extends RecyclerView.ViewHolder {
                public final DownloadAdapter adapter = DownloadAdapter.this;

                public void onIconClick(View view) {
                    onCheckboxClick(view);
                }

                public void onActionClick(View view) {
                    onStartClick(view);
                }

                public void onMoreClick(View view) {
                    onMenuButtonClick(view);
                }

                public void onItemClick(View view) {
                    onRowClick(view);
                }

                public ProgressView progressView;
                public MyTextView nameView;
                public ImageView iconView;
                public ImageView actionView;
                public ImageView moreView;
                public TextView sizeView;
                public TextView statusView;
                public TextView etaView;

                public DownloadViewHolder(@androidx.annotation.NonNull View itemView) {
                    super(itemView);
                    // Read once per holder, so a later setting change affects only holders created
                    // afterwards.
                    final int paddingProgress = DbUtils2.getSettings(getActivity()).getTopPadding();

                    progressView = itemView.findViewById(R.id.progressView);

                    progressView.setRespectGlobalCustomProgressHeightSettings(true);
                    // A zero or negative value leaves the padding as laid out.
                    if (paddingProgress > 0) {
                        if (DbUtils2.getSettings(getActivity()).isPaddingAtBottom()) {

                            // Bottom placement adds 5dp at the top and the setting plus 5dp at the
                            // bottom.
                            progressView.setPadding(progressView.getLeft() ,
                                    progressView.getTop() + (DbUtils2.dpToPx(getActivity(), 5)),
                                    progressView.getRight(),
                                    progressView.getBottom() + (paddingProgress) + (DbUtils2.dpToPx(getActivity(), 5))
                            );
                        } else {
                            // Top placement adds the setting plus 5dp at the top and 8dp at the
                            // bottom.
                            progressView.setPadding(progressView.getLeft() ,
                                    progressView.getTop() + (paddingProgress) + (DbUtils2.dpToPx(getActivity(), 5)),
                                    progressView.getRight(),
                                    progressView.getBottom() + (DbUtils2.dpToPx(getActivity(), 8)
                                    )
                            );
                        }


                    }

                    Integer trackColor = DbUtils2.getSettings(getActivity()).getTrackColor();
                    Integer selectionColor = DbUtils2.getSettings(getActivity()).getTextColor();

                    // Without a track color the view keeps its own track.
                    if (trackColor != null) progressView.setTrackColor(trackColor, true);

                    nameView = itemView.findViewById(R.id.name);
                    iconView = itemView.findViewById(butterknife.R.id.icon);
                    actionView = itemView.findViewById(R.id.action);
                    moreView = itemView.findViewById(R.id.more);
                    sizeView = itemView.findViewById(R.id.sizeInfo);
                    statusView = itemView.findViewById(R.id.status);
                    etaView = itemView.findViewById(R.id.eta);

                    // A set text color wins over the theme colors and applies to all four text
                    // views.
                    if (selectionColor != null) {
                        nameView.setTextColor(selectionColor);
                        sizeView.setTextColor(selectionColor);
                        statusView.setTextColor(selectionColor);
                        etaView.setTextColor(selectionColor);
                    } else if (darkTheme || DbUtils2.getSettings(getActivity()).getSecondaryTextColor() != null) {
                        int textColor = darkTheme ? getResources().getColor(R.color.ddd) : getResources().getColor(R.color.de000000);
                        nameView.setTextColor(textColor);
                        sizeView.setTextColor(textColor);
                        statusView.setTextColor(textColor);
                        etaView.setTextColor(textColor);
                    }

                    // Any failure here is ignored, so holder setup always finishes.
                    try {
                        int width = Resources.getSystem().getDisplayMetrics().widthPixels;

                        // Never shrinks an existing max width. Example: a 1080 px wide screen
                        // gives 1080 / 2.8 = 385 px after truncation.
                        sizeView.setMaxWidth((int) Math.max(sizeView.getMaxWidth(),width / 2.8));
                        // Integer division: a 1080 px wide screen gives 270 px.
                        etaView.setMaxWidth((int) Math.max(etaView.getMaxWidth(), width / 4));
                    } catch (Throwable ignore) {
                    }


                    // Listeners are set once per holder, not on each bind, so the handlers get the
                    // clicked view rather than a bound item.
                    iconView.setOnClickListener(v -> onIconClick(v));

                    actionView.setOnClickListener(v -> onActionClick(v));

                    moreView.setOnClickListener(v -> onMoreClick(v));

                    itemView.setOnClickListener(v -> onItemClick(v));

                    itemView.setOnLongClickListener(v -> onItemLongClick(v));
                }

                private void onOpenInBrowser(DownloadInfo downloadInfo, AppDialog dialog, Sentiment which) {
                    // The download activity receives a one-element ArrayList under
                    // "extra_download_info_list". Request code 120 lets the result be told apart
                    // from the torrent details result (121). FLAG_ACTIVITY_REORDER_TO_FRONT brings
                    // a running instance forward instead of stacking a new one.
                    getActivity().startActivityForResult(new Intent(getActivity(), DownloadHelper.getDownloadsClass(getActivity(), false)).putExtra("reordered", true).putExtra("extra_called_from_within_app", true).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_download_info_list", new ArrayList<>(Collections.singletonList(downloadInfo.copy(true)))), 120);
                }

                private void onStartConfirmed(DownloadInfo downloadInfo, AppDialog dialog, Sentiment which) {
                    startDownload(DownloadListFragment.this, downloadInfo, false);
                }

                private void onResumeConfirmed(DownloadInfo info, AppDialog dialog, Sentiment which) {
                    DownloadService.pauseDownload(getActivity().getApplicationContext(), info);
                }

                /**
                 * The four icon handlers below all reopen the download with true. The dialog and
                 * view parameters go unused; they only match the click listener signatures.
                 */
                private void onDecryptIconClick(DownloadInfo downloadInfo, AppDialog dialog, View which) {
                    openDownload(DownloadListFragment.this, downloadInfo, true);
                }

                private void onMergeIconClick(DownloadInfo downloadInfo, AppDialog dialog, View which) {
                    openDownload(DownloadListFragment.this, downloadInfo, true);

                }

                private void onRetryIconClick(DownloadInfo downloadInfo, AppDialog dialog, View which) {
                    openDownload(DownloadListFragment.this, downloadInfo, true);
                }

                private void onRestartIconClick(DownloadInfo downloadInfo, AppDialog dialog, View which) {
                    openDownload(DownloadListFragment.this, downloadInfo, true);
                }

                private void onRowClick(View v) {
                    int position = getAdapterPosition();
                    // getAdapterPosition() returns -1 while the holder is unbound or a layout is
                    // pending. The upper bound also rejects a stale position after the list has
                    // shrunk, so getItem() is never called out of range.
                    if (position != -1 && position < getItemCount()) {
                        DownloadInfo downloadInfo = getItem(position);
                        try {
                            // The torrent details screen opens only with no active selection and
                            // torrent support on the device. Otherwise the row falls through to
                            // the normal handling below, so during a selection a click toggles the
                            // row like any other.
                            if (downloadInfo.isTorrent() && !hasSelection() && DbUtils.isTorrentSupported()) {
                                getActivity().startActivityForResult(new Intent(getActivity().getApplicationContext(), TorrentDetails.class).putExtra("extra_title", downloadInfo.getFileName()).putExtra("extra_download_info_uuid", downloadInfo.getTag()), 121);
                            } else if (!downloadInfo.isHidden()) {
                                // isRunning() rows open straight away even during a selection, so they
                                // can never be selected by a click. onCheckboxClick follows the
                                // same rule.
                                if (downloadInfo.isRunning()) {
                                    openDownload(DownloadListFragment.this, downloadInfo, false);
                                } else {
                                    if (hasSelection()) {
                                        if (!isSelected(downloadInfo.getTag())) {
                                            putInfo(position, downloadInfo.getTag(), downloadInfo);
                                        } else {
                                            removeItem(position, downloadInfo.getTag());
                                        }
                                        // Selection mode is refreshed after every toggle. A click
                                        // with nothing selected clears it instead.
                                        setSelectionMode(DownloadListFragment.this, true, false);
                                    } else {
                                        setSelectionMode(DownloadListFragment.this, false, false);
                                        if (downloadInfo.isPending()) {
                                            new AppDialog.Builder(getActivity()).title(getString(R.string.confirm)).setIconWithClick((!DbUtils.isNightMode(getActivity())) ? R.drawable.ic_action_show_property_light : R.drawable.ic_action_show_property_dark, (dialog, which) -> onDecryptIconClick(downloadInfo, dialog, which)).content(getString(R.string.decrypt_file) + "?").positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no)).onPositive(new RemoveDownloadClickListener(this, downloadInfo)).show();
                                        } else if (downloadInfo.isFfmpegConcatRequired(true, true)) {
                                            new AppDialog.Builder(getActivity()).title(getString(R.string.confirm)).setIconWithClick((!DbUtils.isNightMode(getActivity())) ? R.drawable.ic_action_show_property_light : R.drawable.ic_action_show_property_dark, (dialog, which) -> onMergeIconClick(downloadInfo, dialog, which)).content(getString(R.string.merge_file) + "?").positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no)).onPositive(new DeleteFilesClickListener(this, downloadInfo)).show();
                                        } else if (downloadInfo.isDone()) {
                                            DbUtils.openDownloadedFile(getActivity(), downloadInfo);
                                        } else if (!downloadInfo.isRunning()) {
                                            // The restart dialog covers isSecureUri() rows and rows that
                                            // are neither isMoveFile() nor at the values 117 or 127.
                                            // Every other row gets the dialog that adds an
                                            // open-in-browser choice.
                                            if (downloadInfo.isSecureUri() || (!downloadInfo.isMoveFile() && downloadInfo.getStateCode() != 117 && downloadInfo.getStateCode() != 127)) {
                                                // The positive label reads "start" when getFinished() is 0
                                                // or less, otherwise "resume". A null negative text
                                                // drops the redownload button for isSplitType() or isM3u8()
                                                // rows. The row menu hides its redownload items for
                                                // the same rows, so the two stay consistent.
                                                new AppDialog.Builder(getActivity()).title(getString(R.string.confirm)).setIconWithClick((!DbUtils.isNightMode(getActivity())) ? R.drawable.ic_action_show_property_light : R.drawable.ic_action_show_property_dark, (dialog, which) -> onRestartIconClick(downloadInfo, dialog, which)).content(getString(R.string.q_retry_download)).positiveText((downloadInfo.getFinished() <= 0) ? getString(R.string.start) : getString(R.string.resume)).negativeText((downloadInfo.isSplitType() || downloadInfo.isM3u8()) ? null : getString(R.string.redownload)).cancelText(R.string.action_cancel).onPositive((dialog, which) -> onStartAccepted(downloadInfo, dialog, which)).onNegative((dialog, which) -> askRedownload(downloadInfo, dialog, which)).show();
                                            } else {
                                                new AppDialog.Builder(getActivity()).title(getString(R.string.confirm)).setIconWithClick((!DbUtils.isNightMode(getActivity())) ? R.drawable.ic_action_show_property_light : R.drawable.ic_action_show_property_dark, (dialog, which) -> onRetryIconClick(downloadInfo, dialog, which)).content(getString(R.string.q_retry_download)).positiveText((downloadInfo.getFinished() <= 0) ? getString(R.string.start) : getString(R.string.resume)).negativeText((downloadInfo.isSplitType() || downloadInfo.isM3u8()) ? null : getString(R.string.redownload)).neutralText(getString(R.string.open_browser)).onPositive((dialog, which) -> onStartConfirmed(downloadInfo, dialog, which)).onNegative((dialog, which) -> askRedownloadAgain(downloadInfo, dialog, which)).onNeutral((dialog, which) -> onOpenInBrowser(downloadInfo, dialog, which)).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (final Exception ex) {
                            DbUtils.showError(getActivity(), ex.getMessage());
                        }
                    }
                }

                /**
                 * When the selection preference is on, the checkbox toggles selection. When it is
                 * off, it toggles the row's expand state instead.
                 */
                private void onCheckboxClick(View v) {
                    int position = getAdapterPosition();
                    if (position != -1 && position < getItemCount()) {
                        DownloadInfo downloadInfo = getItem(position);
                        if (DbUtils.getPrefs(getActivity()).isSelectionEnabled()) {
                            if (downloadInfo.isHidden()) {
                                return;
                            }
                            if (downloadInfo.isRunning()) {
                                openDownload(DownloadListFragment.this, downloadInfo, false);
                                return;
                            }
                            if (!isSelected(downloadInfo.getTag())) {
                                putInfo(position, downloadInfo.getTag(), downloadInfo);
                            } else {
                                removeItem(position, downloadInfo.getTag());
                            }
                            setSelectionMode(DownloadListFragment.this, true, false);
                        } else {
                            // toggle the row's expand state; an unset state follows the preference
                            if (downloadInfo.getResume() == 0) {
                                downloadInfo.setResume(1);
                            } else if (downloadInfo.getResume() == 1) {
                                downloadInfo.setResume(0);
                            } else {
                                // Any value other than 0 or 1 is resolved from the preference. For
                                // example, with rows not collapsed by default an unset value
                                // becomes 1, and with them collapsed it becomes 0.
                                downloadInfo.setResume(!DbUtils.getPrefs(getActivity()).isCollapsedByDefault() ? 1 : 0);
                            }
                            // Only this row is rebound, so the rest of the list keeps its scroll
                            // and animation state.
                            notifyItemChanged(position);
                        }
                    }
                }

                private void onMenuButtonClick(View v) {
                    int position = getAdapterPosition();
                    if (position != -1 && position < getItemCount()) {
                        DownloadInfo item = getItem(position);
                        // The row menu does not open while the row is part of the selection.
                        if (DownloadAdapter.getSelectedItems(DownloadAdapter.this).get(item.getTag()) != null) {
                            return;
                        }
                        PopupMenu popup = new PopupMenu(getActivity(), v);
                        android.view.MenuInflater inflater = getActivity().getMenuInflater();
                        inflater.inflate(R.menu.menu_download_row, popup.getMenu());

                        // Torrent rows with torrent support never show the redownload, refresh or
                        // referrer actions, whatever their state.
                        if (item.isTorrent() && DbUtils.isTorrentSupported()) {
                            popup.getMenu().findItem(R.id.action_view_torrent_details).setVisible(true);
                            popup.getMenu().findItem(R.id.action_force_recheck).setVisible(true);
                            if (item.isDone()) {
                                popup.getMenu().findItem(R.id.action_copy_move_rename).setVisible(true);
                                popup.getMenu().findItem(R.id.action_resume).setVisible(false);
                                popup.getMenu().findItem(R.id.action_open).setVisible(true);
                                popup.getMenu().findItem(R.id.action_share).setVisible(!item.isPrivateFile());
                                popup.getMenu().findItem(R.id.action_seed).setVisible(DbUtils.getPrefs(getActivity()).isSeedEnabled());
                            } else {
                                popup.getMenu().findItem(R.id.action_change_settings).setVisible(true);
                            }
                            popup.getMenu().findItem(R.id.action_redownload).setVisible(false);
                            popup.getMenu().findItem(R.id.action_redownload_additional).setVisible(false);

                            popup.getMenu().findItem(R.id.action_refresh_browser).setVisible(false);
                            popup.getMenu().findItem(R.id.action_refresh).setVisible(false);
                            popup.getMenu().findItem(R.id.action_update_referrer).setVisible(false);

                        } else {
                            popup.getMenu().findItem(R.id.action_view_torrent_details).setVisible(false);
                            if (!item.isDone()) {
                                if (item.isSecureUri()) {
                                    // update login action title
                                    String megaAccount = DbUtils.getPrefs(getActivity()).getMegaAccount();
                                    // An empty account retitles both the login and register items.
                                    // The value "E" retitles only login, and any other value
                                    // leaves both titles as inflated.
                                    if (TextUtils.isEmpty(megaAccount)) {
                                        setMenuItemTitle(DownloadListFragment.this, popup.getMenu().findItem(R.id.action_login), R.string.login_x_account, new CharSequence[]{"Mega"});
                                        setMenuItemTitle(DownloadListFragment.this, popup.getMenu().findItem(R.id.action_register), R.string.create_x_account, new CharSequence[]{"Mega"});
                                    } else if ("E".equals(megaAccount)) {
                                        setMenuItemTitle(DownloadListFragment.this, popup.getMenu().findItem(R.id.action_login), R.string.login_x_account, new CharSequence[]{"Mega"});
                                    }
                                }
                                if (item.isPending()) {
                                    popup.getMenu().findItem(R.id.action_decrypt).setVisible(true);
                                    popup.getMenu().findItem(R.id.action_resume).setVisible(false);
                                    popup.getMenu().findItem(R.id.action_refresh).setVisible(false);
                                    popup.getMenu().findItem(R.id.action_update_referrer).setVisible(false);

                                } else {
                                    if (item.isFfmpegConcatRequired(true, true)) {
                                        popup.getMenu().findItem(R.id.action_merge).setVisible(true);

                                        // The phone storage merge item needs both isDone() and fileExists()
                                        // to hold for this activity.
                                        if (item.isDone() && item.fileExists(getActivity())) {
                                            MenuItem menuItem = popup.getMenu().findItem(R.id.action_merge_phone_storage);
                                            menuItem.setTitle(DbUtils.getFormattedString(getActivity(), R.string.merge_file_on_x, getString(R.string.phone_storage)));
                                            menuItem.setVisible(true);
                                        }
                                        popup.getMenu().findItem(R.id.action_resume).setVisible(false);
                                        popup.getMenu().findItem(R.id.action_refresh).setVisible(false);
                                        popup.getMenu().findItem(R.id.action_update_referrer).setVisible(false);

                                    } else {
                                        if (item.isM3u8OrSplit()) {
                                            popup.getMenu().findItem(R.id.action_force_merge).setVisible(true);
                                        }
                                        popup.getMenu().findItem(R.id.action_change_settings).setVisible(true);

                                        if (!item.isRunning() && !item.isM3u8()) {
                                            popup.getMenu().findItem(R.id.action_export_download).setVisible(true);
                                        }
                                        // This is the same threshold as the dialog labels: at 0 or
                                        // less, resume becomes "start" and redownload is hidden.
                                        if (item.getFinished() <= 0) {
                                            popup.getMenu().findItem(R.id.action_resume).setTitle(getString(R.string.start));
                                            popup.getMenu().findItem(R.id.action_redownload).setVisible(false);
                                        }
                                        popup.getMenu().findItem(R.id.action_refresh_browser).setVisible(!item.isSecureUri() && !item.isSecureUri());


                                    }
                                }
                                if (!item.isPending() && !item.isTorrent()) {
                                    MenuItem m = popup.getMenu().findItem(R.id.action_copy_move_rename);
                                    m.setTitle(R.string.rename_file);
                                    m.setVisible(true);
                                }
                            } else {
                                popup.getMenu().findItem(R.id.action_copy_move_rename).setVisible(true);
                                popup.getMenu().findItem(R.id.action_open).setVisible(true);
                                popup.getMenu().findItem(R.id.action_share).setVisible(!item.isPrivateFile());
                                popup.getMenu().findItem(R.id.action_resume).setVisible(false);
                                popup.getMenu().findItem(R.id.action_refresh).setVisible(false);
                                popup.getMenu().findItem(R.id.action_update_referrer).setVisible(false);

                            }
                        }
                        // Force start is computed after the branches above. It stays hidden for
                        // any row that is isDone(), isRunning(), isPending(), or mergeable, and whenever force
                        // start is blocked.
                        popup.getMenu().findItem(R.id.action_force_start).setVisible(item.isWifiOnly() && !item.isDone() && !item.isRunning() && !item.isFfmpegConcatRequired(true, true) && !item.isPending() && !DbUtils.isForceStartBlocked(getActivity().getApplicationContext()));
                        // The add and remove scheduler items are mutually exclusive and are only
                        // touched when isStartable() holds. Otherwise they keep their inflated visibility.
                        if (item.isStartable(getActivity().getApplicationContext())) {
                            popup.getMenu().findItem(R.id.action_add_scheduler).setVisible(!item.isScheduled());
                            popup.getMenu().findItem(R.id.action_remove_scheduler).setVisible(item.isScheduled());
                        }
                        // This block runs after every earlier visibility change, so a isRunning() row
                        // ends with these items hidden. Moving it above the branches would let
                        // them show again.
                        if (item.isRunning()) {
                            popup.getMenu().findItem(R.id.action_force_start).setVisible(false);
                            popup.getMenu().findItem(R.id.action_resume).setVisible(false);
                            popup.getMenu().findItem(R.id.action_refresh).setVisible(false);
                            popup.getMenu().findItem(R.id.action_refresh_browser).setVisible(false);
                            popup.getMenu().findItem(R.id.action_update_referrer).setVisible(false);

                            popup.getMenu().findItem(R.id.action_redownload).setVisible(false);
                            popup.getMenu().findItem(R.id.action_redownload_additional).setVisible(false);
                            popup.getMenu().findItem(R.id.action_change_settings).setVisible(false);
                            popup.getMenu().findItem(R.id.action_add_scheduler).setVisible(false);
                            popup.getMenu().findItem(R.id.action_remove_scheduler).setVisible(false);
                        }
                        // These items are hidden last for isSplitType() or isM3u8() rows, overriding any
                        // branch that showed them.
                        if (item.isSplitType() || item.isM3u8()) {
                            popup.getMenu().findItem(R.id.action_redownload).setVisible(false);
                            popup.getMenu().findItem(R.id.action_redownload_additional).setVisible(false);
                        }
                        if (item.isM3u8KeyReq()) {
                            popup.getMenu().findItem(R.id.action_update_decryption_key).setVisible(true);
                        } else {
                            popup.getMenu().findItem(R.id.action_update_decryption_key).setVisible(false);
                        }
                        if (item.isSecureUri()) {
                            popup.getMenu().findItem(R.id.action_copy_url).setVisible(false);
                        } else {
                            popup.getMenu().findItem(R.id.action_copy_url).setVisible(true);
                        }
                        // The listener always returns true, so the popup treats every item click
                        // as handled.
                        popup.setOnMenuItemClickListener(item1 -> onPopupMenuItemClick(item, item1));
                        popup.show();
                    }
                }

                private void onStartClick(View v) {
                    int position = getAdapterPosition();
                    if (position != -1 && position < getItemCount()) {
                        DownloadInfo item = getItem(position);
                        if (!item.isHidden()) {
                            if (item.isRunning()) {
                                if (!item.isTorrent() && item.resumeState() == TriState.NO) {
                                    // The warning appears only for rows that are not isTorrent() and
                                    // report TriState.NO. Any other TriState value pauses without
                                    // asking.
                                    new AppDialog.Builder(getActivity()).title(getString(R.string.confirm)).setIconWithClick(DbUtils.isNightMode(getActivity()) ? R.drawable.ic_action_show_property_dark : R.drawable.ic_action_show_property_light, (id, which) -> onOpenClicked(item, id, which)).content(getString(R.string.warn_resume_not_supported)).positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no)).onPositive((id, which) -> onResumeConfirmed(item, id, which)).show();
                                } else {
                                    DownloadService.pauseDownload(getActivity().getApplicationContext(), item);
                                }
                            } else {
                                // Rows that are not isRunning() go through startDownload with false
                                // instead of the resume path.
                                startDownload(DownloadListFragment.this, item, false);
                            }
                        }
                    }
                }

                private boolean onPopupMenuItemClick(DownloadInfo item, MenuItem menuItem) {
                    onDownloadMenuItem(item, menuItem);
                    return true;
                }
                private void askRedownload(DownloadInfo info, MaterialDialog dialog, Sentiment which) {
                    // An outside touch does not close this dialog. Only the positive answer acts,
                    // starting the download with the flag set to true.
                    new MaterialDialog.Builder(DownloadListFragment.this.getActivity()).canceledOnTouchOutside(false)
                            .title(DownloadListFragment.this.getString(R.string.confirm))
                            .content(DownloadListFragment.this.getString(R.string.q_redownload_selected_files))
                            .positiveText(DownloadListFragment.this.getString(R.string.action_yes))
                            .negativeText(DownloadListFragment.this.getString(R.string.action_no))
                            .onPositive((positiveDialog, positiveWhich) -> onRedownloadAccepted(info, positiveDialog, positiveWhich))
                            .show();
                }

                private void askRedownloadAgain(DownloadInfo info, MaterialDialog dialog, Sentiment which) {
                    new MaterialDialog.Builder(DownloadListFragment.this.getActivity()).canceledOnTouchOutside(false)
                            .title(DownloadListFragment.this.getString(R.string.confirm))
                            .content(DownloadListFragment.this.getString(R.string.q_redownload_selected_files))
                            .positiveText(DownloadListFragment.this.getString(R.string.action_yes))
                            .negativeText(DownloadListFragment.this.getString(R.string.action_no))
                            .onPositive((positiveDialog, positiveWhich) -> onRedownloadAgainAccepted(info, positiveDialog, positiveWhich))
                            .show();
                }

                private boolean onItemLongClick(View view) {
                    int adapterPosition = getAdapterPosition();
                    // -1 is RecyclerView.NO_POSITION. The upper bound also rejects a position that
                    // no longer exists after the data shrank.
                    if (adapterPosition != -1 && adapterPosition < DownloadAdapter.this.getItemCount()) {
                        int size = DownloadAdapter.selectedOf(DownloadAdapter.this).size();
                        if (size > 0) {
                            try {
                                DownloadInfo info = DownloadAdapter.this.getDownload(adapterPosition);
                                // Range selection runs only when both isHidden() and isRunning() are false
                                // for this row and it is not already the sole selected item.
                                // Otherwise the long click is consumed with no change.
                                if (!info.isHidden() && !info.isRunning()
                                        && (size != 1 || !DownloadAdapter.selectedOf(DownloadAdapter.this).containsKey(info.getTag()))) {
                                    // Extend the selection from the last selected item to this one
                                    String lastKey = DownloadAdapter.this.getLastSelectedKey();
                                    // Look backward first for the last selected key. A match at
                                    // index k gives the range k..adapterPosition, so a long click
                                    // at 7 with the last selection at 3 selects 3..7.
                                    int anchor = adapterPosition - 1;
                                    int end;
                                    while (true) {
                                        if (anchor < 0) {
                                            anchor = -1;
                                            end = -1;
                                            break;
                                        }
                                        if (DownloadAdapter.this.getDownload(anchor).getTag().equals(lastKey)) {
                                            end = adapterPosition;
                                            break;
                                        }
                                        anchor--;
                                    }
                                    // The forward search runs only when the backward one fails. A
                                    // match at index i gives adapterPosition..i, so a click at 2
                                    // with the last selection at 6 selects 2..6. If neither search
                                    // matches, the start becomes -1 and nothing is selected.
                                    searchForward: {
                                        if (anchor == -1) {
                                            for (int i = adapterPosition + 1; i < DownloadAdapter.this.getItemCount(); i++) {
                                                if (DownloadAdapter.this.getDownload(i).getTag().equals(lastKey)) {
                                                    end = i;
                                                    break searchForward;
                                                }
                                            }
                                        }
                                        // This is reached on a backward match, where the start
                                        // moves to the anchor, or when the forward search also
                                        // fails, where the start becomes -1.
                                        adapterPosition = anchor;
                                    }
                                    if (adapterPosition != -1 && end != -1) {
                                        // Rows in the range that fail the same two checks are
                                        // taken out of the selection rather than skipped, so a
                                        // range never leaves them selected.
                                        for (int i = adapterPosition; i <= end; i++) {
                                            DownloadInfo item = DownloadAdapter.this.getDownload(i);
                                            if (!item.isHidden() && !item.isRunning()) {
                                                DownloadAdapter.selectedOf(DownloadAdapter.this).put(item.getTag(), item);
                                            } else {
                                                DownloadAdapter.selectedOf(DownloadAdapter.this).remove(item.getTag());
                                            }
                                        }
                                        DownloadAdapter.selectedOf(DownloadAdapter.this).put(info.getTag(), info);
                                        // The count is inclusive, so the range 3..7 refreshes 5
                                        // rows.
                                        DownloadAdapter.this.notifyItemRangeChanged(adapterPosition, end - adapterPosition + 1);
                                        DownloadListFragment.updateSelectionState(DownloadListFragment.this, true, false);
                                    }
                                    return true;
                                }
                                return true;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                        // With nothing selected, the outcome depends on isHidden() and isRunning(): the long
                        // click is ignored, the download is opened, or a selection starts with
                        // this single row.
                        DownloadInfo info = DownloadAdapter.this.getDownload(adapterPosition);
                        if (info.isHidden()) {
                            return true;
                        }
                        if (info.isRunning()) {
                            DownloadListFragment.openDownload(DownloadListFragment.this, info, false);
                            return true;
                        }
                        DownloadAdapter.this.putInfo(adapterPosition, info.getTag(), info);
                        DownloadListFragment.updateSelectionState(DownloadListFragment.this, true, false);
                    }
                    // Every path returns true, including after a caught failure.
                    return true;
                }

                private void onStartAccepted(DownloadInfo info, MaterialDialog dialog, Sentiment which) {
                    // The false flag here differs from both redownload paths, which pass true.
                    DownloadListFragment.startDownload(DownloadListFragment.this, info, false);
                }

                private void onRedownloadAgainAccepted(DownloadInfo info, MaterialDialog dialog, Sentiment which) {
                    DownloadListFragment.startDownload(DownloadListFragment.this, info, true);
                }

                private void onOpenClicked(DownloadInfo info, MaterialDialog dialog, View view) {
                    DownloadListFragment.openDownload(DownloadListFragment.this, info, false);
                }

                private void onRedownloadAccepted(DownloadInfo info, MaterialDialog dialog, Sentiment which) {
                    DownloadListFragment.startDownload(DownloadListFragment.this, info, true);
                }
            }}}

    public class DownloadServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                // The old reference is cleared before the new binding is stored, so if converting
                // the binder throws, no earlier service reference remains.
                MainActivity.setDownloadService(MainActivity.this, null);
                MainActivity.setDownloadService(MainActivity.this, DownloadService2.Stub.asService(iBinder));
                // A failed remote list fetch is ignored and leaves the service in place. Only
                // other failures reach the outer handler.
                try {
                    MainActivity activity = MainActivity.this;
                    MainActivity.setDownloadList(activity, MainActivity.getDownloadService(activity).getDownloadList());
                } catch (RemoteException ignore) {
                    //Ignore
                }
            } catch (Throwable e) {
                e.getMessage();
                // After a connection failure the activity closes only while the device is
                // connected. Offline, it stays open with no service.
                if (DbUtils2.isConnected(MainActivity.this.getApplicationContext())) {
                    DbUtils2.showToast(MainActivity.this.getApplicationContext(),
                            MainActivity.this.getString(R.string.some_error_occurred));
                    MainActivity.this.finish();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("PollServiceConnection", "onServiceDisconnected");
            // Cleared so later callers see null instead of a dead binder.
            MainActivity.setDownloadService(MainActivity.this, null);
        }

    }

    /**
     * Lists torrent files and folders under path off the UI thread and fills the adapter. The path
     * builder is shared with the caller and may be rewritten in place. The task drops its view
     * references when done, so each instance runs once.
     */
    public class FolderLoadTask extends BackgroundTask<Void> {

        public List<FileEntry> entries = new ArrayList<>();
        public boolean useStorageRoot;
        public View rootView;
        public FolderAdapter adapter;
        public MaterialProgressBar progressBar;
        public StringBuilder path;

        public FolderLoadTask(StringBuilder path, boolean useStorageRoot,
                              View rootView,
                              FolderAdapter adapter) {
            this.useStorageRoot = useStorageRoot;
            this.rootView = rootView;
            this.adapter = adapter;
            this.progressBar = rootView.findViewById(R.id.progressWheel);
            this.path = path;
        }

        public static boolean isTorrentOrFolder(File file) {
            // The extension check ignores case, so "A.TORRENT" passes. Folders pass whatever their
            // name.
            return file.isDirectory() || file.isFile() && file.getName().toLowerCase().endsWith(".torrent");
        }

        /**
         * A comparison failure counts as equal. Since Collections.sort is stable, such entries
         * keep their listing order.
         */
        public static int compareByName(NaturalOrderComparator comparator, FileEntry first, FileEntry second) {
            try {
                return comparator.compare(first.getName(), second.getName());
            } catch (Exception ignore) {
                return 0;
            }
        }

        @Override
        public Void doInBackground() {
            //Generate file list
            final List<FileEntry> files = new ArrayList<>();

            FileFilter fileFilter = pathname -> isTorrentOrFolder(pathname);

            File[] childFiles = new File(path.toString()).listFiles(fileFilter);

            // An empty listing is handled the same way as a failed one, where listFiles returns
            // null.
            if (childFiles == null || (childFiles.length == 0)) {
                // "/storage/emulated" is rewritten in place to "/storage" or "/storage/emulated/0"
                // depending on useStorageRoot. The caller's builder then holds the new path, which
                // is also the one shown.
                if (path.toString().equals("/storage/emulated")) {
                    path.setLength(0);
                    if (useStorageRoot) {
                        path.append("/storage");
                    } else {
                        path.append("/storage/emulated/0");
                    }
                    //List the replacement path
                    childFiles = new File(path.toString()).listFiles(fileFilter);

                } else {
                    try {
                        // For "/" a fixed set of roots stands in for the listing: /cache and /data
                        // always, and /mnt and /storage only if they exist. These entries do not
                        // pass through the file filter.
                        if (path.toString().equals("/")) {
                            final List<File> roots = new ArrayList<>();
                            roots.add(new File("/cache"));
                            roots.add(new File("/data"));
                            final File mnt = new File("/mnt");
                            if (mnt.exists()) {
                                roots.add(mnt);
                            }
                            final File storage = new File("/storage");
                            if (storage.exists()) {
                                roots.add(storage);
                            }
                            childFiles = roots.toArray(new File[0]);
                            try {
                                roots.clear();
                            } catch (Throwable e) {
                                e.getMessage();
                            }
                        }
                    } catch (Throwable e) {
                        e.getMessage();
                    }
                }
            }


            if ((childFiles != null) && (childFiles.length != 0)) {
                for (File file : childFiles) {
                    // A file is kept only if libtorrent parses it as valid and DbUtils2.isListed
                    // is false for its info hash. Unreadable or invalid torrents are dropped
                    // silently.
                    if (file.isFile()) {
                        //First ensure valid torrents
                        boolean legit = true;
                        try {
                            TorrentInfo torrentInfo = new TorrentInfo(file);
                            if (torrentInfo.isValid()) {
                                if (DbUtils2.isListed(torrentInfo.infoHash().toString())) {
                                    legit = false;
                                }
                                if (legit) {
                                    final FileEntry fileEntry =
                                            new FileEntry(file.getName(), torrentInfo.infoHash().toString(), true, false);
                                    files.add(fileEntry);
                                }
                            }
                        } catch (Throwable ignore) {
                            //Ignore
                        }

                    } else if (file.isDirectory()) {
                        // Folders carry an empty info hash.
                        final FileEntry fileEntry = new FileEntry(file.getName(), "", false, false);
                        files.add(fileEntry);
                    }
                }
            }

            //Now sort list
            final NaturalOrderComparator noc = new NaturalOrderComparator();
            Collections.sort(files, (first, second) -> compareByName(noc, first, second));

            // The final order is "../" first, then torrents by natural name order, then folders by
            // natural name order. The "../" entry is left out when the path, with a trailing "/",
            // is listed.
            if (!DbUtils2.isListed(DbUtils2.withSuffix(path.toString(), "/"))) {
                final FileEntry folderUp = new FileEntry("../", "", false, false);
                entries.add(folderUp);
            }

//Now add torrent files in order
            for (FileEntry item : files) {
                try {
                    if (item.isTorrent()) {
                        entries.add(new FileEntry(item.getName(), item.getInfoHash(), true, false));
                    }
                } catch (Exception ignore) {
                    //Ignore
                }
            }

//Now add folders in order
            for (FileEntry item : files) {
                try {
                    if (!item.isTorrent()) {
                        entries.add(new FileEntry(item.getName(), item.getInfoHash(), false, false));
                    }
                } catch (Exception ignore) {
                    //Ignore
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // The adapter is emptied and refilled from entries. Then entries is cleared so the
            // list is not held twice.
            adapter.clear();
            for (FileEntry item : entries) {
                adapter.add(item);
            }
            entries.clear();

            ((MyTextView) rootView.findViewById(R.id.folderPath)).
                    setText(getString(R.string.path) + ": " + path.toString());

            adapter.notifyDataSetChanged();

            rootView.findViewById(R.id.dummy).setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            rootView.findViewById(R.id.folder_list_container).setVisibility(View.VISIBLE);

            // References are dropped after use. Running onPreExecute or onPostExecute again on
            // this instance would throw NullPointerException, so each listing needs a new task.
            adapter = null;
            rootView = null;
            path = null;
            progressBar = null;
        }

        @Override
        public void onPreExecute() {
            // Progress is shown and the list hidden until onPostExecute reverses both.
            progressBar.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.dummy).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.folder_list_container).setVisibility(View.GONE);
        }
    }

    public static class FolderRowHolder {
        public ImageView icon;
        public MyTextView nameView;
        public CheckBox checkBox;
    }

    public class FolderAdapter extends ArrayAdapter<FileEntry> {

        public FolderAdapter(Context context, List<FileEntry> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FileEntry item = getItem(position);
            final FolderRowHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.torrent_picker_row, null, false);
                holder = new FolderRowHolder();
                holder.nameView = convertView.findViewById(R.id.folderName);
                holder.icon = convertView.findViewById(R.id.folderIcon);
                holder.checkBox = convertView.findViewById(R.id.selection);
                // The checkbox takes no taps itself; it only displays FileEntry.isSelected().
                holder.checkBox.setClickable(false);
                convertView.setTag(holder);
            } else {
                holder = (FolderRowHolder) convertView.getTag();
            }
            // Recycled rows keep their old state, so the checkbox visibility, checked state and
            // icon are set on every call.
            holder.nameView.setText(item.getName());

            if (item.isTorrent()) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            // Folders get their checked state set too, though their checkbox is hidden.
            holder.checkBox.setChecked(item.isSelected());

            if (isDarkTheme()) {
                // The "../" name is tested before isTorrent, so the up entry always gets the up
                // icon.
                if (item.getName().equals("../")) {
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.folder_up_dark));
                } else if (item.isTorrent()) {
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.torrent_file_dark));
                } else {
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.folder_dark));
                }
            } else {
                if (item.getName().equals("../")) {
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.folder_up_light));
                } else if (item.isTorrent()) {
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.torrent_file_light));
                } else {
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.folder_light));
                }
            }

            return convertView;
        }

        /**
         * Only torrents are counted; folders and "../" never count, even if marked selected.
         */
        public int countSelectedFiles() {
            int count = 0;
            for (int i = 0; i < getCount(); i++) {
                final FileEntry file = getItem(i);
                if (file.isTorrent() && file.isSelected()) {
                    count++;
                }
            }
            return count;
        }

        public List<FileEntry> getSelectedFiles() {
            final List<FileEntry> result = new LinkedList<>();
            for (int i = 0; i < getCount(); i++) {
                final FileEntry file = getItem(i);
                if (file.isTorrent() && file.isSelected()) {
                    result.add(file);
                }
            }
            return result;
        }

        /**
         * Only torrents change. With an empty list no change notification is sent.
         */
        public void setAllSelected(boolean selected) {
            if (getCount() > 0) {
                for (int i = 0; i < getCount(); i++) {
                    final FileEntry file = getItem(i);
                    if (file.isTorrent()) {
                        file.setSelected(selected);
                    }
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Row model for the folder picker. infoHash is empty for folders and "../".
     */
    public static class FileEntry {

        public String name;
        public String infoHash;
        public boolean torrent;
        public boolean selected;

        public FileEntry(String name, String infoHash, boolean torrent, boolean selected) {
            this.name = name;
            this.infoHash = infoHash;
            this.torrent = torrent;
            this.selected = selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        public String getName() {
            return name;
        }

        public String getInfoHash() {
            return infoHash;
        }

        public boolean isTorrent() {
            return torrent;
        }
    }

    /**
     * Turns a list of links into download entries. Links already in knownUrls are skipped,
     * torrents are matched by hash, names are made unique per folder, and the rows are written in
     * one transaction. With includeExisting set, the entries are also started.
     */
    public class ImportTask extends BackgroundTask<Void> {
        private final AtomicBoolean cancelledFlag = new AtomicBoolean(false);

        /** Set when the import is cancelled; the download being prepared checks it. */
        public AtomicBoolean getCancelledFlag() {
            if (isCancelled()) cancelledFlag.set(true);
            return cancelledFlag;
        }
        public String url;
        public String label;
        public MaterialDialog progressDialog;
        public final AtomicReference<BackgroundTask2> pendingTask = new AtomicReference<>();
        public int progress = 0;
        public int category;
        public boolean folderMode;
        public List<LinkItem> items;
        public Set<String> selectedKeys;
        public boolean overwrite;
        public boolean autoStart;
        public String folderPath;
        public boolean downloadMode;
        public MaterialDialog.Builder builder;

        public final AtomicReference<BackgroundTask2> downloadRef = new AtomicReference<>();

        public List<LinkItem> links;

        public Set<String> knownUrls;

        public String folder;

        public boolean deepScan;

        public boolean prepareOnly;

        public boolean silent;

        public boolean includeExisting;

        public int sortMode;

        public int importedCount = 0;

        public AppDialog.Builder dialogBuilder;

        public AppDialog progressDialog_30;

        public String errorMessage;

        public String successMessage;


        public ImportTask(boolean folderMode, int category, Set<String> selectedKeys, List<LinkItem> items,
                          boolean overwrite, boolean autoStart, String folderPath, boolean downloadMode) {
            this.sortMode = category;
            this.silent = folderMode;
            this.links = items;
            this.knownUrls = selectedKeys;
            this.deepScan = overwrite;
            this.prepareOnly = autoStart;
            // The folderPath argument is resolved against the download directory from the current
            // settings before it is stored.
            this.folder = DbUtils2.resolveDownloadPath(folderPath,
                    DbUtils2.getDownloadSettings(getApplicationContext()).getDownloadDirectory());
            this.includeExisting = downloadMode;
            // The dialog cannot be dismissed by back or an outside touch, so its button is the
            // only way to close it.
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(MainActivity.this).cancelable(false).indeterminate(false).progress(true, 0);

            this.builder = dialogBuilder.title(getString(downloadMode ? R.string.downloading : R.string.importing))
                    .content(getString(R.string.please_wait))
                    .positiveText(getString(R.string.action_cancel))
                    .onPositive((dialog, which) -> {
                        // Cancels this task and any pending follow-up task. A failure while
                        // cancelling the follow-up is ignored, and the dialog is dismissed either
                        // way.
                        ImportTask.this.cancel();
                        try {
                            BackgroundTask2 task = pendingTask.get();
                            if (task != null) {
                                task.cancel();
                            }
                        } catch (Throwable ignore) {
                            //ignore
                        }
                        dialog.dismiss();
                    });
        }

        @Override
        public Void doInBackground() {

            try {

                final List<DownloadItem2> items = new ArrayList<>();

                // Each link gets tick++ passed to setStartTime, so values rise in link order: three links
                // read at time t get t, t+1 and t+2.
                long tick = System.currentTimeMillis();

                // Do deeper scan if enabled
                if (deepScan) {

                    // Cancellation is checked before each link. A cancel ends the loop, and the
                    // check before the write step then discards everything collected.
                    for (final LinkItem item : links) {

                        if (isCancelled()) {
                            break;
                        }

                        // A URL already in knownUrls produces no entry at all, not even with
                        // includeExisting.
                        if (knownUrls.contains(item.url)) {
                            continue;
                        }

                        final DownloadInfo info = new DownloadInfo(true)
                                .setUrl(item.url)
                                .setFileName(item.name)
                                .setFolder(DbUtils2.resolveFolder(getApplicationContext(), folder, 7, false));

                        info.setThreadNum(DbUtils2.getSettings(getApplicationContext(), false).getThreadCount())
                                .setRetry(DbUtils2.getSettings(getApplicationContext(), false).getRetryCount())
                                .setStartTime(tick++)
                                .setMaxRetries(DbUtils2.getSettings(getApplicationContext(), false).getBufferSize())
                                .setTimeout(DbUtils2.getSettings(getApplicationContext(), false).getTimeout())
                                .setAdditionalFields(DbUtils2.getSettings(getApplicationContext(), false).getUserAgent(), true)
                                .applyDefaults(getApplicationContext());

                        // Any Throwable in this block is swallowed, and the link then falls
                        // through to the plain download path below.
                        try {

                            if (DbUtils2.isTorrentSupported()) {

                                StorageFile storageFile = new StorageFile(item.url);

                                // A valid torrent file never reaches the plain download path:
                                // every branch inside ends in continue.
                                if (storageFile.isValid() && storageFile.isTorrent()) {

                                    final TorrentInfo ti = new TorrentInfo(new File(item.url));

                                    // An invalid file, or one whose hash is already in this batch,
                                    // is dropped without an entry.
                                    if (ti.isValid() && !containsHash(items, ti.infoHash().toString())) {

                                        DownloadInfo dinfo = DownloadTaskManager.getInstance().getStore().findTorrentDownload(ti.infoHash().toString());
                                        // A hash already in the store is not imported again. With
                                        // includeExisting, the stored entry is queued instead so
                                        // it can be started.
                                        if (dinfo != null) {
                                            if (includeExisting && !isCancelled()) {
                                                items.add(new DownloadItem2(dinfo, null));
                                            }
                                            continue;
                                        }

                                        Torrent torrent = new Torrent();

                                        torrent.setHash(ti.infoHash().toString());

                                        info.setFileName(ti.name());
                                        info.setLength(ti.totalSize());
                                        torrent.setSavePath(DbUtils2.getPrefs(getApplicationContext()).getTorrentDir());
                                        info.setFolder(DbUtils2.resolveFolder(getApplicationContext(), folder, 8, false));
                                        info.setTorrent(torrent);

                                        // continue rather than break: the loop head sees the
                                        // cancel and breaks there.
                                        if (isCancelled()) {
                                            continue;
                                        }

                                        items.add(new DownloadItem2(info, null));

                                        // Runs only after the entry is added, so a cancelled link
                                        // never gets its torrent saved.
                                        DbUtils2.saveTorrent(storageFile, torrent.ۦۗۘ());
                                    }
                                    continue;
                                } else {

                                    Uri uri = Uri.parse(item.url);
                                    // The scheme check ignores case, so "MAGNET:" and "magnet:"
                                    // are both treated as magnet links.
                                    if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet")) {

                                        Torrent torrent = new Torrent();

                                        info.setTorrent(torrent);

                                        // Must run before the hash checks, since they read getHash
                                        // after this call.
                                        DbUtils2.resolveMagnet(info);

                                        if (!containsHash(items, info.getHash())) {

                                            DownloadInfo dinfo = DownloadTaskManager.getInstance().getStore().findTorrentDownload(info.getHash());
                                            if (dinfo != null) {
                                                if (includeExisting && !isCancelled()) {
                                                    items.add(new DownloadItem2(dinfo, null));
                                                }
                                                continue;
                                            }

                                            torrent.setSavePath(DbUtils2.getPrefs(getApplicationContext()).getTorrentDir());

                                            info.setFolder(DbUtils2.resolveFolder(getApplicationContext(), folder, 8, false));

                                            if (isCancelled()) {
                                                continue;
                                            }

                                            items.add(new DownloadItem2(info, null));
                                        }
                                        // Magnet links never reach the plain download path unless
                                        // something above throws.
                                        continue;
                                    }
                                }

                            }

                        } catch (Throwable e) {
                            // Ignore any error
                        }

                        // prepareOnly only wraps the info; otherwise createDownload gets a fresh
                        // AtomicBoolean, the task's cancel flag and downloadRef.
                        DownloadItem2 item2 = (prepareOnly ? new DownloadItem2(info, null) : DownloadHelper.createDownload(getApplicationContext(), info, folder, new AtomicBoolean(), getCancelledFlag(), downloadRef));

                        if (!DbUtils2.getPrefs(getApplicationContext()).isAutoFolder()) {
                            // Reassign folder by category
                            item2.getInfo().setFolder(DbUtils2.resolveFolder(getApplicationContext(), folder, item2.getInfo().getType(), false));
                        }

                        // An entry built while a cancel arrived is dropped, even if createDownload
                        // already ran.
                        if (!isCancelled()) {
                            items.add(item2);
                        }
                    }

                } else {

                    // Same per-link steps as the branch above.
                    for (final LinkItem item : links) {

                        if (isCancelled()) {
                            break;
                        }

                        final DownloadInfo info = new DownloadInfo(true)
                                .setUrl(item.url)
                                .setFileName(item.name)
                                .setFolder(DbUtils2.resolveFolder(getApplicationContext(), folder, 7, false));

                        info.setThreadNum(DbUtils2.getSettings(getApplicationContext(), false).getThreadCount())
                                .setRetry(DbUtils2.getSettings(getApplicationContext(), false).getRetryCount())
                                .setStartTime(tick++)
                                .setMaxRetries(DbUtils2.getSettings(getApplicationContext(), false).getBufferSize())
                                .setTimeout(DbUtils2.getSettings(getApplicationContext(), false).getTimeout())
                                .setAdditionalFields(DbUtils2.getSettings(getApplicationContext(), false).getUserAgent(), true)
                                .applyDefaults(getApplicationContext());

                        try {

                            if (DbUtils2.isTorrentSupported()) {

                                StorageFile storageFile = new StorageFile(item.url);

                                if (storageFile.isValid() && storageFile.isTorrent()) {

                                    final TorrentInfo ti = new TorrentInfo(new File(item.url));

                                    if (ti.isValid() && !containsHash(items, ti.infoHash().toString())) {

                                        DownloadInfo dinfo = DownloadTaskManager.getInstance().getStore().findTorrentDownload(ti.infoHash().toString());
                                        if (dinfo != null) {
                                            if (includeExisting && !isCancelled()) {
                                                items.add(new DownloadItem2(dinfo, null));
                                            }
                                            continue;
                                        }

                                        Torrent torrent = new Torrent();

                                        torrent.setHash(ti.infoHash().toString());

                                        info.setFileName(ti.name());
                                        info.setLength(ti.totalSize());
                                        torrent.setSavePath(DbUtils2.getPrefs(getApplicationContext()).getTorrentDir());
                                        info.setFolder(DbUtils2.resolveFolder(getApplicationContext(), folder, 8, false));
                                        info.setTorrent(torrent);

                                        if (isCancelled()) {
                                            continue;
                                        }

                                        items.add(new DownloadItem2(info, null));

                                        DbUtils2.saveTorrent(storageFile, torrent.ۦۗۘ());
                                    }
                                    continue;
                                } else {

                                    Uri uri = Uri.parse(item.url);
                                    if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet")) {

                                        Torrent torrent = new Torrent();

                                        info.setTorrent(torrent);

                                        DbUtils2.resolveMagnet(info);

                                        if (!containsHash(items, info.getHash())) {

                                            DownloadInfo dinfo = DownloadTaskManager.getInstance().getStore().findTorrentDownload(info.getHash());
                                            if (dinfo != null) {
                                                if (includeExisting && !isCancelled()) {
                                                    items.add(new DownloadItem2(dinfo, null));
                                                }
                                                continue;
                                            }

                                            torrent.setSavePath(DbUtils2.getPrefs(getApplicationContext()).getTorrentDir());

                                            info.setFolder(DbUtils2.resolveFolder(getApplicationContext(), folder, 8, false));

                                            if (isCancelled()) {
                                                continue;
                                            }

                                            items.add(new DownloadItem2(info, null));
                                        }
                                        continue;
                                    }
                                }

                            }

                        } catch (Throwable e) {
                            // Ignore it
                        }

                        DownloadItem2 downloadItem = (prepareOnly ? new DownloadItem2(info, null) : DownloadHelper.createDownload(getApplicationContext(), info, folder, new AtomicBoolean(), getCancelledFlag(), downloadRef));

                        if (!DbUtils2.getPrefs(getApplicationContext()).isAutoFolder()) {
                            // Reassign folder by category
                            downloadItem.getInfo().setFolder(DbUtils2.resolveFolder(getApplicationContext(), folder, downloadItem.getInfo().getType(), false));
                        }

                        if (!isCancelled()) {
                            items.add(downloadItem);
                        }
                    }

                }

                if (!isCancelled()) {
                    // If found files with same name then rename it uniquely
                    TreeMap<String, Set<String>> maps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    try {
                        for (DownloadItem2 stat : items) {
                            Set<String> map = maps.get(stat.getInfo().getFolder());
                            if (map == null) {
                                // Each folder's set is filled once, from the database names plus
                                // the entries already on disk. Names assigned later in this batch
                                // are added to the same set, so two links cannot get the same
                                // name.
                                map = DownloadDatabase.getInstance(getApplicationContext()).getCategories(stat.getInfo().getFolder(), null);
                                maps.put(stat.getInfo().getFolder(), map);
                                map.addAll(new StorageFile(stat.getInfo().getFolder()).listEntries());
                            }
                            // It should have unique name
                            stat.getInfo().setFileName(DbUtils2.uniqueName(getApplicationContext(), stat.getInfo(), false, map));
                            // Always use normalize name for putting / getting
                            map.add(DbUtils2.normalizeHash(stat.getInfo().getFileName()));
                        }
                    } finally {
                        maps.clear();
                    }

                    // Apply sort mode
                    if (sortMode >= 0) {
                        Collections.sort(items, new StringSortComparator(sortMode));

                        // Correct creation time after sort
                        try {
                            // Stamps are reissued in sorted order so stored order follows the
                            // sort: four items sorted at time t get t through t+3.
                            long time = System.currentTimeMillis();
                            for (DownloadItem2 item : items) {
                                item.getInfo().setStartTime(time++);
                            }
                        } catch (Throwable ignore) {
                            // Ignore it
                        }
                    }

                    // Infos to start right away when existing ones are included
                    final List<DownloadInfo> added = new ArrayList<>(includeExisting ? items.size() : 0);

                    SQLiteDatabase db = null;
                    try {

                        db = DownloadDatabase.getInstance(getApplicationContext()).getWritableDatabase();
                        // All batch writes share one transaction, so they commit or roll back
                        // together.
                        db.beginTransaction();

                        DownloadBatch batch = new DownloadBatch(true, this);

                        for (DownloadItem2 item : items) {
                            batch.add(item);
                            if (includeExisting) {
                                added.add(item.getInfo());
                            }
                        }

                        batch.flush();

                        // A cancel that arrives before this point leaves the transaction unmarked,
                        // and endTransaction rolls back every row of the batch.
                        if (!isCancelled()) {
                            db.setTransactionSuccessful();
                        }

                        importedCount = items.size();

                    } finally {
                        if (db != null) {
                            try {
                                // Failures while ending the transaction are ignored so items is
                                // still cleared.
                                db.endTransaction();
                            } catch (Throwable ignore) {
                                // Ignore it
                            }
                        }
                        items.clear();
                    }

                    // Start the collected downloads
                    if (added.size() > 0) {
                        // Started with R.id.date_asc, after the transaction has ended.
                        DownloadService.startDownloads(getApplicationContext(), added, false, R.id.date_asc);
                        added.clear();
                    }
                }

                if (importedCount == 0) {
                    // A cancelled import leaves errorMessage null, so no "nothing imported" toast
                    // appears.
                    errorMessage = (isCancelled() ? null : getString(R.string.no_link_imported));
                } else {
                    successMessage = getString(R.string.total_links_imported, "" + importedCount);
                }

            } catch (Throwable error) {
                // Any failure ends the import; its message, which may be null, is what the user
                // sees.
                errorMessage = error.getMessage();
            }

            return null;
        }

        @Override
        public void onPreExecute() {
            // Built before the background work starts and dismissed in onPostExecute.
            progressDialog = builder.show();
        }

        @Override
        public void onPostExecute(Void aVoid) {
            try {
                // Dismiss can fail if the window is already gone; that must not stop the list
                // refresh below.
                progressDialog.dismiss();
            } catch (Throwable ignore) {
                // Ignore any exception
            }

            if (!silent) {
                if (!DbUtils2.isEmpty(errorMessage)) {
                    DbUtils2.showToast(getApplicationContext(), errorMessage);
                } else {
                    // With includeExisting, downloads start at once, so the success message is
                    // left out.
                    if (!includeExisting) {
                        if (!DbUtils2.isEmpty(successMessage)) {
                            DbUtils2.showMessage(getApplicationContext(), successMessage);
                        } else if (!isCancelled()) {
                            DbUtils2.showMessage(getApplicationContext(), getString(R.string.import_complete));
                        }
                    }
                }
            }

            // The list is always reloaded after a completed import, including one with zero links.
            new ListLoadTask(false).execute();
        }

        @Override
        public void onCancelled(Void fetchData, Throwable error) {
            if (!silent) {
                if (!DbUtils2.isEmpty(errorMessage)) {
                    DbUtils2.showToast(getApplicationContext(), errorMessage);
                } else {
                    if (!includeExisting) {
                        if (!DbUtils2.isEmpty(successMessage)) {
                            DbUtils2.showMessage(getApplicationContext(), successMessage);
                        } else if (!isCancelled()) {
                            DbUtils2.showMessage(getApplicationContext(), getString(R.string.import_complete));
                        }
                    }
                }
            }

            // After a cancel, the list is reloaded only when rows may have been written and
            // nothing was started.
            if (!includeExisting && importedCount > 0) {
                new ListLoadTask(false).execute();
            }
        }

        /**
         * Linear scan, so checking every link costs about n squared comparisons for n links. Only
         * entries with non-null info and a true isTorrent() are compared, using DbUtils2.sameHash.
         */
        public final boolean containsHash(List<DownloadItem2> items, String hash) {
            for (DownloadItem2 item : items) {
                if (item.getInfo() != null && item.getInfo().isTorrent() && DbUtils2.sameHash(item.getInfo().getHash(), hash)) {
                    return true;
                }
            }
            return false;
        }}

    public static class ViewHolder {

        public MyTextView titleView;

        public MyTextView pathView;

        public EProgressBar progressBar;

        public MyTextView detailsView;
    }

    /**
     * Rows for the storage list, reusing inflated views through ViewHolder.
     */
    public class StorageAdapter extends ArrayAdapter<StorageInfo> {

        public StorageAdapter(List<StorageInfo> storages) {
            super(MainActivity.this, 0, storages);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ViewHolder holder = null;

            StorageInfo storage = getItem(position);

            if (view == null) {
                // Inflated with no parent. The holder is stored in the tag so recycled rows skip
                // the findViewById calls.
                view = getLayoutInflater().inflate(R.layout.stat_row, null, false);

                holder = new ViewHolder();

                holder.titleView = view.findViewById(R.id.title);
                holder.pathView = view.findViewById(R.id.path);
                holder.progressBar = view.findViewById(R.id.progress);
                holder.detailsView = view.findViewById(R.id.details);

                view.setTag(holder);

            } else {
                holder = (ViewHolder)view.getTag();
            }

            // Only the free part is bold, for example "Internal (<b>42% free</b>)"; the name goes
            // in as HTML.
            holder.titleView.setText(Html.fromHtml(storage.getName() + " (<b>" + storage.getPercentFree() + "% " + getString(R.string.free) + "</b>)"));

            // The FS suffix is added only when the storage reports a file system.
            holder.pathView.setText(Html.fromHtml(storage.getPath() + (DbUtils2.isEmpty(storage.getMountDescription()) ? "" : " (<b>FS: " + storage.getMountDescription() + "</b>)")));

            holder.progressBar.setProgress(storage.getPercentUsed());

            // Total, used and free, in that order, each formatted with DbUtils2.formatSize and a
            // third argument of 1.
            holder.detailsView.setText(getString(R.string.storage_details, DbUtils2.formatSize(false, storage.getTotalBytes(), 1), DbUtils2.formatSize(false, storage.getUsedBytes(), 1), DbUtils2.formatSize(false, storage.getFreeBytes(), 1)));

            return view;
        }

    }
    // ---- Accessors the list, its tasks and the receivers use to reach the activity's state ----

    public static MenuItem findMenuItem(MainActivity activity, int id) {
        return activity.findMenuItem(id);
    }

    public static MenuItem getMenuItem(MainActivity activity, int id) {
        return activity.findMenuItem(id);
    }

    public static ConcurrentHashMap<String, DownloadInfo> getDownloadInfos(MainActivity activity) {
        return activity.pendingDownloads;
    }

    public static ConcurrentHashMap<String, DownloadInfo> downloadInfoMap(MainActivity activity) {
        return activity.pendingDownloads;
    }

    public static ConcurrentHashMap<String, DownloadInfo> getDownloadsMap(MainActivity activity) {
        return activity.pendingDownloads;
    }

    public static ConcurrentHashMap<String, DownloadInfo> getDownloads(MainActivity activity) {
        return activity.pendingDownloads;
    }

    public static ConcurrentHashMap<Integer, IntegerPair> getStateMap(MainActivity activity) {
        return activity.pairMap;
    }

    public static ConcurrentHashMap<Integer, IntegerPair> getPairs(MainActivity activity) {
        return activity.pairMap;
    }

    public static DownloadPagerAdapter getPagerAdapter(MainActivity activity) {
        return activity.pagerAdapter;
    }

    public static ViewPager getViewPager(MainActivity activity) {
        return activity.viewPager;
    }

    public static AtomicBoolean getLoadingState(MainActivity activity) {
        return activity.loading;
    }

    public static void setLoadingState(MainActivity activity, boolean value) {
        activity.loading.set(value);
    }

    public static void setLoading(MainActivity activity, boolean value) {
        activity.loading.set(value);
    }

    public static void setCurrentPage(MainActivity activity, int position) {
        activity.selectedIndex = position;
        activity.updateActionsVisibility(position);
    }

    public static void selectPage(MainActivity activity, int position) {
        if (activity.tabLayout != null && position >= 0 && position < activity.tabLayout.getTabCount()) {
            TabLayout.Tab tab = activity.tabLayout.getTabAt(position);
            if (tab != null) tab.select();
        }
        setCurrentPage(activity, position);
    }

    public static DownloadListFragment currentFragment(MainActivity activity) {
        return activity.pagerAdapter == null || activity.viewPager == null ? null
                : activity.pagerAdapter.getFragment(activity.viewPager.getCurrentItem());
    }

    public static DownloadListFragment getCurrentFragment(MainActivity activity) {
        return currentFragment(activity);
    }

    public static DownloadListFragment getDownloadFragment(MainActivity activity) {
        return currentFragment(activity);
    }

    public static int sortOrderValue(MainActivity activity) {
        return activity.sortOrder;
    }

    public static int getSortOrder(MainActivity activity) {
        return activity.sortOrder;
    }

    public static int getFilterStatus(MainActivity activity) {
        return activity.statusFilter;
    }

    public static int getFilterType(MainActivity activity) {
        return activity.filterType;
    }

    public static String getSearchQuery(MainActivity activity) {
        return activity.searchQuery;
    }

    public static void setSearchQuery(MainActivity activity, String query) {
        activity.searchQuery = query;
    }

    public static void resetSearch(MainActivity activity) {
        activity.searchQuery = null;
    }

    public static void resetList(MainActivity activity) {
        activity.searchQuery = null;
        if (activity.pagerAdapter != null) {
            activity.pagerAdapter.load(activity.dateRange, activity.filterType, activity.sortOrder, null, true);
        }
    }

    public static void setDialogShown(MainActivity activity, boolean shown) {
        activity.dialogShown = shown;
    }

    public static ExecutorService getTaskExecutor(MainActivity activity) {
        return activity.serialExecutor;
    }

    public static ExecutorService getExecutor(MainActivity activity) {
        return activity.backgroundExecutor;
    }

    public static AtomicBoolean getRunningFlag(MainActivity activity) {
        return activity.running;
    }

    public static DownloadService2 getService(MainActivity activity) {
        return activity.downloadService;
    }

    public static DownloadService2 getDownloadService(MainActivity activity) {
        return activity.downloadService;
    }

    public static DownloadService2 getServiceConnection(MainActivity activity) {
        return activity.downloadService;
    }

    public static void setDownloadService(MainActivity activity, DownloadService2 service) {
        activity.downloadService = service;
    }

    public static void clearServiceConnection(MainActivity activity, DownloadService2 service) {
        activity.downloadService = service;
    }

    /** Binds the activity to the running download service; the connection stores the binder. */
    public static void bindService(MainActivity activity) {
        if (activity.serviceConnection == null) activity.serviceConnection = activity.new DownloadServiceConnection();
        activity.bindService(new Intent(activity, DownloadService.class), activity.serviceConnection, 0);
        activity.isBound = true;
    }

    public static void startDownloadService(MainActivity activity) {
        bindService(activity);
    }

    public static void setDownloadList(MainActivity activity, List<DownloadInfo> downloads) {
        activity.applyDownloadUpdates(downloads);
    }

    public static void updateProgress(MainActivity activity, List<DownloadInfo> downloads) {
        activity.runOnUiThread(() -> activity.applyDownloadUpdates(downloads));
    }

    public static AtomicBoolean getReloadFlag(MainActivity activity) {
        return activity.pendingReload;
    }

    public static void reloadDownloads(MainActivity activity) {
        activity.reloadDownloads();
    }

    public static void reloadDownloads(MainActivity activity, boolean force, boolean dismissProgress, String query) {
        if (query != null) activity.searchQuery = query;
        if (force) activity.reloadDownloads(true);
        else if (activity.pagerAdapter != null)
            activity.pagerAdapter.load(activity.dateRange, activity.filterType, activity.sortOrder, activity.searchQuery, dismissProgress);
    }

    public static CleanupHelper getCleanupHelper(MainActivity activity) {
        return activity.cleanupHelper;
    }

    public static RefreshTask getRefreshTask(MainActivity activity) {
        return activity.refreshTask;
    }

    public static View getOverlayView(MainActivity activity) {
        return activity.overlayView;
    }

    public static boolean isInBackground(MainActivity activity) {
        return activity.isPaused;
    }

    public static void setInBackground(MainActivity activity, boolean value) {
        activity.isPaused = value;
    }

    public static void prepareLoading(MainActivity activity) {
        activity.loading.set(true);
    }

    public static void onLoadStarted(MainActivity activity) {
        activity.loading.set(true);
    }

    public static MaterialProgressBar getLoadingView(MainActivity activity) {
        return activity.progressBar;
    }

    public static TabLayout getTabContainer(MainActivity activity) {
        return activity.tabLayout;
    }

    public static View getFooterView(MainActivity activity) {
        return activity.fabMenu;
    }

    public static void showEmpty(MainActivity activity) {
        if (activity.emptyView != null) activity.emptyView.setVisibility(View.VISIBLE);
    }

    /** The pages of the list as "key:title": key is the status filter the page shows. */
    public static String[] getTabTitles(MainActivity activity) {
        return new String[]{"0:" + activity.getString(R.string.all), "1:" + activity.getString(R.string.downloading),
                "2:" + activity.getString(R.string.queued), "6:" + activity.getString(R.string.completed),
                "5:" + activity.getString(R.string.not_completed), "10:" + activity.getString(R.string.scheduler)};
    }

    public static int[] getTabIcons(MainActivity activity) {
        return new int[getTabTitles(activity).length];
    }

    public static int[] getTabColors(MainActivity activity) {
        return new int[getTabTitles(activity).length];
    }

    public static int getTabPadding(MainActivity activity) {
        return 0;
    }

    public static boolean hasStoragePermission(MainActivity activity) {
        return activity.hasStoragePermission;
    }

    public static boolean hasPendingSave(MainActivity activity) {
        return activity.pendingStorage;
    }

    public static void setPendingPermission(MainActivity activity, boolean value) {
        activity.permissionRequested = value;
    }

    public static void setRetry(MainActivity activity, boolean value) {
        activity.retryStorage = value;
    }

    public static NavigationAdapter getNavigationController(MainActivity activity) {
        return activity.navigationAdapter;
    }

    /** What shows the screen's busy state (the VPN row's actions): the activity's progress wheel. */
    public static MainActivity getNavigator(MainActivity activity) {
        return activity;
    }

    public final void setProgressVisible(boolean visible) {
        if (progressBar != null) progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The add dialog's error line, tapped: the whole message in a dialog of its own. */
    private void onShowErrorDetails(TextView errorView, DownloadInfo downloadInfo, MaterialEditText locationEdit, MaterialBetterSpinner category, MaterialEditText locationField, FileNameView fileNameView, CheckBox cbWifi, CheckBox cbRetry, CheckBox cbAdvanceDownload, CheckBox disableFileMove, CheckBox cbProxy, SeekBar threadSeekBar, SeekBar speedSeekBar, MaterialEditText user, MaterialEditText pass, MaterialDialog dialog, View v) {
        CharSequence message = errorView.getText();
        if (DbUtils2.isEmpty(message == null ? null : message.toString())) return;
        new MaterialDialog.Builder(this).title(getString(R.string.title_error) + "!").content(message.toString())
                .positiveText(getString(R.string.action_ok)).show();
    }

    /** The import/export choice closed: the screen holds nothing for these dialogs. */
    private void onImportDismissed(DialogInterface dialog) {
    }

    private void onExportDismiss(DialogInterface dialog) {
    }

    /** The batch dialog closed: its input is gone and the list is free again. */
    private void onBatchDismiss(DialogInterface dialog) {
        batchInput = null;
        busyFlag.set(false);
    }

    /**
     * After the torrent/magnet check of startDownload: the download is started at once when asked
     * to without options, else the add dialog shows it (a checked torrent or magnet with its
     * torrent options, resolved only when it is a remote link).
     */
    private void onDownloadChecked(DownloadInfo info, List<ThreadInfo> threadInfos, String downloadDir, boolean doDownload, boolean showOptions, String referer, AtomicBoolean magnetUrl, boolean isLocal, boolean deleteLocal, AtomicBoolean success) {
        if (!DbUtils2.isEmpty(downloadDir)) info.setFolder(downloadDir);
        if (doDownload && !showOptions) {
            DownloadService.startDownload(getApplicationContext(), info, false);
        } else {
            showDownloadDialog(info, threadInfos, null, false, false, null, success, false, !isLocal && !magnetUrl.get(), new AtomicBoolean(true));
        }
    }

    /** The drawer's upgrade row: the app's store page. */
    private void onUpgradeClick(View v) {
        if (drawerLayout != null) drawerLayout.closeDrawers();
        DbUtils2.openReferralPage(getApplicationContext(), DbUtils2.getInstance(this).getReferralCode(), "referrer=utm_source%3D1DM%26utm_medium%3DApp%26utm_campaign%3DUpgrade");
    }

    /** Scoped storage note, yes: a folder the app may write to is chosen now. */
    private void onScopedStorageConfirmed(String downloadDir, boolean doCopy, MaterialDialog dialog, Sentiment action) {
        dialog.dismiss();
        showDownloadLocation(true, doCopy);
    }

    private void onScopedStorageDeclined(boolean doCopy, MaterialDialog dialog, Sentiment action) {
        dialog.dismiss();
    }

    public static int getCountActive(MainActivity activity) {
        return countState(activity, 1);
    }

    public static int getCountDone(MainActivity activity) {
        return countState(activity, 6);
    }

    public static int getCountFailed(MainActivity activity) {
        return countState(activity, 5);
    }

    public static int getCountQueued(MainActivity activity) {
        return countState(activity, 2);
    }

    /** How many rows of the state map hold the given state code. */
    private static int countState(MainActivity activity, int state) {
        int n = 0;
        for (IntegerPair pair : activity.pairMap.values()) {
            if (pair.getStateCode() == state) n++;
        }
        return n;
    }

    public static AtomicBoolean getReorderFlag(MainActivity activity) {
        return activity.pendingUpdate;
    }

    /** Saves the list's order (and sort) when it changed, on the activity's serial queue. */
    public static void saveOrder(MainActivity activity, boolean force) {
        if (force || activity.pendingUpdate.getAndSet(false)) {
            activity.serialExecutor.execute(activity::refreshDownloads);
        }
    }

    public static ActionBarDrawerToggle getDrawerToggle(MainActivity activity) {
        return activity.drawerToggle;
    }

    public static Toolbar getToolbar(MainActivity activity) {
        return activity.toolbar;
    }

    public static void setToolbarTitle(MainActivity activity, TextPair title) {
        activity.updateTitleViews(title);
    }

    public static void resetViewState(MainActivity activity) {
        activity.updateTitle();
    }

    public static void setPagerVisible(MainActivity activity, boolean visible, boolean notifyDataChange) {
        if (activity.tabLayout != null && activity.pagerAdapter != null && activity.pagerAdapter.getCount() > 1)
            activity.tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (notifyDataChange && activity.pagerAdapter != null) activity.pagerAdapter.refresh();
    }

    public static View getBottomBar(MainActivity activity) {
        return activity.fabMenu;
    }

    public static void setSearchVisible(MainActivity activity, boolean hidden) {
        MenuItem search = activity.findMenuItem(R.id.action_search);
        if (search != null) search.setVisible(!hidden);
    }

    public static void setDialogState(MainActivity activity, DialogState state) {
        activity.dialogState = state;
    }

    public static void removeTask(MainActivity activity, int id) {
        activity.pairMap.remove(id);
    }

    public static void exitApp(MainActivity activity, boolean force) {
        activity.exitApp(force);
    }

    public static void onHelpShown(MainActivity activity) {
        activity.showHelpPending = false;
    }

    public static void clearMainDialog(MainActivity activity, MaterialDialog dialog) {
        activity.dialogShowing.set(dialog != null);
    }

    public static void clearLinkState(MainActivity activity, MaterialEditText input) {
        activity.linkInput = input;
    }

    public static DownloadItem2 parseInfo(MainActivity activity, DocumentBuilder builder, String xml, boolean flag) throws Exception {
        return activity.parseDownloadItem(builder, xml, flag);
    }

    public static void setTorrentVisible(MainActivity activity, MenuItem item, boolean hidden) {
        if (item != null) item.setVisible(!hidden);
    }

    public static void refreshScheduler(MainActivity activity) {
        if (activity.pagerAdapter != null) activity.pagerAdapter.refresh();
    }

    // ---- Instance members other parts of the activity call under these names ----

    public final void exitApp(boolean force) {
        if (force || !isFinishing()) {
            appClosing.set(true);
            finish();
        }
    }

    public final void closeApp(boolean force) {
        exitApp(force);
    }

    public final void finishApp(boolean force) {
        exitApp(force);
    }

    public final void navigateBack() {
        onNavigationClick(null, null);
    }

    public final void reloadList(boolean force) {
        new ReloadTask(force).execute();
    }

    public final void refreshList(boolean reload, boolean dismissProgress) {
        if (reload) reloadDownloads(true);
        else if (pagerAdapter != null) pagerAdapter.reload(dismissProgress);
    }

    public final void refreshList() {
        refreshList(false, false);
    }

    public final void refreshView() {
        refreshUi();
    }

    public final void refreshViews(boolean reload, boolean dismissProgress) {
        refreshList(reload, dismissProgress);
    }

    public final void notifyDataChanged() {
        if (pagerAdapter != null) pagerAdapter.refresh();
    }

    public final void updateEmptyView() {
        if (emptyView != null && pagerAdapter != null) emptyView.setVisibility(pagerAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public final void setLoading(boolean value) {
        loading.set(value);
        if (progressBar != null) progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public final void setImporting(boolean value) {
        importing = value;
    }

    public final void updateTabs() {
        if (pagerAdapter != null) pagerAdapter.setTabs(getTabTitles(this), getTabIcons(this), getTabColors(this), getTabPadding(this), true);
    }

    public final void updateMenuItem(MenuItem item, boolean enabled) {
        setMenuEnabled(item, enabled);
    }

    public final void setMenuItemEnabled(MenuItem item, boolean enabled) {
        setMenuEnabled(item, enabled);
    }

    /** Shows or hides a menu item (the main items or the selection's, see setMainMenuEnabled). */
    public final void setMenuEnabled(MenuItem item, boolean enabled) {
        if (item == null) return;
        item.setVisible(enabled);
        if (item.getIcon() != null) item.getIcon().mutate().setAlpha(enabled ? 255 : 100);
    }

    public final void handleSelection(int position) {
        selectPage(this, position);
    }

    public final void handleDownloads(Collection<DownloadInfo> downloads) {
        applyDownloadUpdates(downloads == null ? null : new java.util.ArrayList<>(downloads));
    }

    public final void showMessage(int code, String message) {
        if (code == 0) DbUtils2.showMessage(getApplicationContext(), message);
        else DbUtils2.showError(getApplicationContext(), message);
    }

    public final DownloadItem2 parseXml(DocumentBuilder builder, String xml, boolean flag) throws IOException, SAXException {
        return parseDownloadItem(builder, xml, flag);
    }

    public final void showFabOptions() {
        if (fabMenu != null) fabMenu.expand();
    }

    public final boolean isDarkTheme() {
        return DbUtils2.getSettings(getApplicationContext()).isDarkTheme();
    }

    public final CharSequence getBoldString(int res, CharSequence... args) {
        Object[] bold = new Object[args.length];
        for (int i = 0; i < args.length; i++) bold[i] = "<b>" + android.text.TextUtils.htmlEncode(String.valueOf(args[i])) + "</b>";
        return android.text.Html.fromHtml(getString(res, bold));
    }

    public final CharSequence getBoldStringNewLineSupport(int res, CharSequence... args) {
        return android.text.Html.fromHtml(getBoldString(res, args).toString().replace("\n", "<br>"));
    }


    public static String getInputText(EditText editText) {
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    public final int getInt(Element element, String name, int def) {
        return readInt(element, name, def);
    }

    public final long getLong(Element element, String name, long def) {
        return readLong(element, name, def);
    }

    public final boolean getBoolean(Element element, String name, boolean def) {
        return readBoolean(element, name, def);
    }

    public final double getDouble(Element element, String name, double def) {
        return readDouble(element, name, def);
    }

    public final String getString(Element element, String name, String def) {
        org.w3c.dom.NodeList list = element.getElementsByTagName(name);
        return list.getLength() > 0 ? list.item(0).getTextContent() : def;
    }

    public final void addElement(Document document, Element parent, String name, String value) {
        addTextElement(document, parent, name, value);
    }

    public final void onAddLinkClick(View view) {
        onNewDownloadClick(view);
    }

    public final void onAddClipboardClick(View view) {
        onPasteUrlClick(view);
    }

    public final void onOverlayClick(View view) {
        if (fabMenu != null) fabMenu.collapse();
    }

    public RefreshTask refreshTask;

    /** A refresh of the navigation and the list that can be held back while the drawer is open. */
    public class RefreshTask extends LocationTask {
        private boolean pending;

        public RefreshTask(boolean loadItems) {
            this(loadItems, false);
        }

        public RefreshTask(boolean loadItems, boolean refreshAll) {
            super(loadItems, refreshAll);
            refreshTask = this;
        }

        public boolean isPending() {
            return pending;
        }

        public void setPending(boolean pending) {
            this.pending = pending;
        }
    }

    /**
     * Runs a refresh of the list's pages that was asked for while the list changed, at most once
     * per burst of changes; held back while the activity is paused.
     */
    public class CleanupHelper {
        private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        private final Runnable task = this::cleanup;
        private boolean paused;
        private boolean pending;

        public CleanupHelper(Object unused) {
        }

        public void scheduleCleanup() {
            pending = true;
            handler.removeCallbacks(task);
            if (!paused) handler.postDelayed(task, 300L);
        }

        public void cleanup() {
            handler.removeCallbacks(task);
            if (pending && !paused) {
                pending = false;
                if (pagerAdapter != null) pagerAdapter.refresh();
            }
        }

        public void pause() {
            paused = true;
            handler.removeCallbacks(task);
        }

        public void resume() {
            paused = false;
            if (pending) cleanup();
        }
    }

    /** Reloads the list when another screen tells it that the downloads changed. */
    public class UpdateReceiver extends android.content.BroadcastReceiver {
        public UpdateReceiver(Object unused) {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            pendingReload.set(true);
        }
    }

    // ---- Hooks of the screen's views and life cycle ----

    public final boolean ۦۖ۬() {
        return !menuItems.isEmpty();
    }

    public static void setMenuEnabled(MainActivity activity, MenuItem item, boolean enabled) {
        activity.setMenuEnabled(item, enabled);
    }

    public final void loadDownloads(boolean reload, boolean dismissProgress) {
        if (reload) reloadDownloads(true);
        else if (pagerAdapter != null) pagerAdapter.reload(dismissProgress);
    }

    public final void refreshDownloads(boolean reload) {
        refreshDownloads();
        if (reload) reloadDownloads(true);
        else if (pagerAdapter != null) pagerAdapter.refresh();
    }

    public final void refreshView(boolean reload, boolean dismissProgress) {
        refreshList(reload, dismissProgress);
    }

    public final void showLoginPrompt() {
        startActivity(new Intent(this, IDMSettingsActivity.class));
    }

    public final void onSettingsClosed() {
        closeDrawer();
    }

    public final void beginLayoutTransition(boolean animate, boolean delayed, Transition transition) {
        if (animate && transitionRoot != null) TransitionManager.beginDelayedTransition(transitionRoot, transition);
    }

    /** Asks for the storage permission the download folder needs. */
    public final void requestStorageAccess(boolean darkTheme) {
        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE}, 149);
    }

    public final void requestStorage(boolean force, boolean interaction) {
        if (force || !hasStoragePermission) requestStorageAccess(isDarkTheme());
        pendingStorage = false;
    }

    public final void onRecentClick(MaterialEditText locationEdit, View anchor) {
        showSuggestionPopup(locationEdit, anchor);
    }

    public final void onCopyLink(MaterialEditText linkField, View view) {
        copyLink(linkField, view);
    }

    public final void onShareLink(MaterialEditText linkField, View view) {
        String link = getInputText(linkField);
        if (link.isEmpty()) return;
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link), getString(R.string.share)));
    }

    public final void initStartup() {
        DbUtils2.getSettings(getApplicationContext());
    }

    public final void onWriteAccessNoteClick(View view) {
        requestStorageAccess(isDarkTheme());
    }

    public final void onToolbarPermissionClick(View view) {
        requestStorageAccess(isDarkTheme());
    }

    public final void onToolbarFolderClick(View view) {
        showDownloadLocation(true, false);
    }

    public final DrawerHelper createDrawerHelper(String title) {
        return new DrawerHelper(title);
    }

    /** The app name the drawer shows. */
    public static class DrawerHelper {
        public final String title;

        public DrawerHelper(String title) {
            this.title = title;
        }
    }

    public final void initServices() {
        if (DownloadHelper.isServiceRunning(getApplicationContext())) bindService(this);
    }

    public final void onNavigationClick(View.OnClickListener toggleListener, View view) {
        DownloadListFragment fragment = currentFragment(this);
        if (fragment != null && fragment.adapter != null && fragment.adapter.getSelectedCount() > 0) {
            fragment.clearSelection(true, true);
        } else if (toggleListener != null) {
            toggleListener.onClick(view);
        }
    }

    public final void onSwitchBrowserClick(View view) {
        startActivity(new Intent(this, DownloadHelper.getBrowserActivityClass(this, false)));
    }

    public final boolean onSwitchBrowserLongClick(View view) {
        DbUtils2.showToast(getApplicationContext(), getString(R.string.open_browser));
        return true;
    }

    /** Adds a download from a .torrent or link file picked on the device. */
    public final void onAddFileClick(View view) {
        if (fabMenu != null) fabMenu.collapse();
        startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", FolderPicker.TYPE_PICK_FILE), 114);
    }

    public final void initTabs() {
        // The pager and the tabs were joined in onCreate; the tabs follow the adapter's pages.
        pagerAdapter.setTabs(getTabTitles(this), getTabIcons(this), getTabColors(this), getTabPadding(this), true);
        viewPager.setOffscreenPageLimit(Math.max(1, pagerAdapter.getCount()));
        tabLayout.setVisibility(pagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
    }

    /** Opens the add dialog for the link the app was started with, once. */
    public final void startAutoDownload() {
        if (autoDownloadStarted) return;
        autoDownloadStarted = true;
        String url = DbUtils.getInstance(getApplicationContext()).getStartUrl();
        if (!android.text.TextUtils.isEmpty(url)) {
            DownloadDialogs.showAddDownload(this, false, url, null, null, DbUtils2.getSettings(getApplicationContext()).getDownloadFolder(),
                    null, null, false, false, null, this::addDownload, false, DbUtils2.getSettings(getApplicationContext()).isPrivateMode());
        }
    }

    /** Opens the add dialog for a download prepared from a link. */
    public final void addDownload(DownloadInfo info) {
        showAddDownloadDialog(info, new AtomicBoolean(true), false, null, null);
    }

    /** The add-download dialog: urlValid false marks the link as invalid and shows error; only a valid link is fetched at once. */
    public final void showAddDownloadDialog(DownloadInfo info, AtomicBoolean urlValid, boolean readOnly, String error,
                                            List<ThreadInfo> threadInfos) {
        showDownloadDialog(info, threadInfos, error, readOnly, false, null, urlValid, false, urlValid.get(), new AtomicBoolean(urlValid.get()));
    }

    public final void registerBus() {
        acr.browser.lightning.app.BrowserApp.getBus(this).register(this);
    }

    public final void unregisterBus() {
        acr.browser.lightning.app.BrowserApp.getBus(this).unregister(this);
    }

    public final void updateMenuItems() {
        updateActionItems();
    }

    public final boolean isUpdateNeeded() {
        return updateAvailable;
    }

    public final boolean canUpdateApp() {
        return updateAvailable;
    }

    public final void onSearchIconClick(MenuItem searchItem, View view) {
        resetList(this);
        searchItem.collapseActionView();
    }

    public final void setActionsVisible(boolean visible, boolean animate) {
        if (fabMenu != null) fabMenu.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void setHomeEnabled(boolean enabled) {
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        if (drawerToggle != null) drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    public final void stopBackgroundTasks() {
        timer.cancel();
        serialExecutor.shutdownNow();
        backgroundExecutor.shutdownNow();
    }

    public final void handleIntent(Intent intent) {
        handleIncomingIntent(intent);
    }

    public final void loadFolders(boolean force, boolean interaction) {
        new LocationTask(true, force).execute();
    }

    public final void resetStorage(boolean reload) {
        pendingStorage = false;
        if (reload) reloadDownloads(true);
    }

    public final void refreshNavigation() {
        if (navigationAdapter != null) navigationAdapter.notifyDataSetChanged();
    }

    public final void updateNavigationTitle(boolean withCount) {
        updateTitle();
    }

    public final void startActivitySuper(Intent intent) {
        super.startActivity(intent);
    }

    /** A link the preview page started to download goes to the add dialog. */
    public final void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long size) {
        DownloadDialogs.openDownloader(this, false, url, null, userAgent, null, null, null, false, false);
    }

    /** True when the list holds exactly the downloads keyed by keys. */
    public final boolean isSameSet(Set<String> keys) {
        return pendingDownloads.keySet().equals(keys);
    }

    public final void onAllDownloadsLoaded() {
        firstLoadDone = true;
        if (pagerAdapter != null) pagerAdapter.refresh();
    }

    public final void showGrabber() {
        startActivity(new Intent(this, acr.browser.lightning.activity.GrabberActivity.class));
    }

    public final void showStorageInfo() {
        loadStorageInfo();
    }

    public final void showDownloadLocation(boolean interaction, boolean force) {
        startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", 116)
                .putExtra("path", DbUtils2.getSettings(getApplicationContext()).getDownloadFolder()), 116);
    }

    public final void applyFilter() {
        if (pagerAdapter != null) pagerAdapter.load(dateRange, filterType, sortOrder, searchQuery, true);
    }

    public final void onBatchCancel() {
        busyFlag.set(false);
    }

    public final void handleDialogAction(MaterialDialog dialog, Sentiment which) {
        dialog.dismiss();
    }

    /** Starts the download that waited for the service. */
    public final void processPendingStart() {
        for (DownloadInfo info : pendingDownloads.values()) {
            if (info.getStateCode() == 0) DownloadService.startDownload(getApplicationContext(), info, false);
        }
    }

    public final boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public final boolean destroyed() {
        return destroyed || isDestroyed();
    }

    /** True (and sets missing) when a configured external download folder is gone. */
    public final boolean hasExternalFolderMissing(AtomicBoolean missing) {
        String external = DbUtils2.getSettings(getApplicationContext()).getExternalFolder(true);
        boolean gone = !android.text.TextUtils.isEmpty(external) && !new java.io.File(external).exists();
        missing.set(gone);
        return gone;
    }

    public static void updateForStorage(MainActivity activity, boolean available) {
        activity.hasFolderAccess = available;
    }

    public final void onNavItemClick(Transition transition, View view) {
        beginLayoutTransition(true, false, transition);
        if (drawerLayout != null) drawerLayout.closeDrawers();
    }

    /**
     * The list load (ListLoadTask) under the name the start, the import and the reloads use: its
     * arguments are the same, setQuiet asks for the app-version check and setShowDialog for the
     * permission request and tip.
     */
    public class ReloadTask extends ListLoadTask {
        public ReloadTask(boolean hasStorage) {
            super(hasStorage);
        }

        public ReloadTask(boolean hasStorage, boolean showFolderDialog) {
            super(hasStorage, showFolderDialog);
        }

        public ReloadTask setQuiet(boolean checkVersion) {
            withVersionCheck(checkVersion);
            return this;
        }

        public ReloadTask setShowDialog(boolean interaction) {
            withPermissionRequest(interaction);
            return this;
        }
    }

    /**
     * The add dialog as the connection listeners open it once a link's details are known: it
     * probes the link only when ready is set, so a chosen stream keeps its parts.
     */
    public final void showAddDownloadDialog(DownloadInfo info, List<ThreadInfo> threadInfos, AtomicBoolean ready, boolean silent,
                                            String error, String secondaryName, boolean retry, boolean readOnly, boolean resolve) {
        showDownloadDialog(info, threadInfos, error, readOnly, retry, secondaryName, ready, silent, resolve, new AtomicBoolean(ready.get()));
    }

    /** The result of asking for access to the download folder (request 150 or 151). */
    public final void onPermissionResult(int requestCode, Boolean granted) {
        hasFolderAccess = granted != null && granted;
        if (hasFolderAccess) resetStorage(requestCode == 151);
        else DbUtils2.showError(getApplicationContext(), getString(R.string.err_permission_denied));
    }

    public static DownloadService2 getTorrentHandler(MainActivity activity) {
        return activity.downloadService;
    }

    /**
     * A file picked to add downloads from (the add-file button): a .torrent file is added as a
     * torrent download; any other file is read as text and its links are imported (one link goes
     * to the add dialog, several to the import list).
     */
    public class ResultPathTask extends BackgroundTask<Void> {
        public final String path;
        private boolean torrent;
        private Collection<String> urls;
        private String error;

        public ResultPathTask(String path) {
            this.path = path;
        }

        @Override
        public Void doInBackground() {
            try {
                torrent = path.toLowerCase(java.util.Locale.ROOT).endsWith(".torrent");
                if (!torrent) {
                    String text = new String(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath()),
                            java.nio.charset.StandardCharsets.UTF_8);
                    urls = DbUtils2.extractUrls(text, false, false, true, new AtomicBoolean(false));
                }
            } catch (Throwable e) {
                error = e.getMessage();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            String folder = DbUtils2.getSettings(getApplicationContext()).getDownloadFolder();
            boolean privateMode = DbUtils2.getSettings(getApplicationContext()).isPrivateMode();
            if (error != null) {
                DbUtils2.showError(getApplicationContext(), error);
            } else if (torrent) {
                DownloadDialogs.showAddDownload(MainActivity.this, false, android.net.Uri.fromFile(new java.io.File(path)).toString(),
                        null, null, folder, null, null, false, false, null, MainActivity.this::addDownload, false, privateMode);
            } else if (urls == null || urls.isEmpty()) {
                DbUtils2.showError(getApplicationContext(), getString(R.string.err_invalid_url));
            } else if (urls.size() == 1) {
                DownloadDialogs.showAddDownload(MainActivity.this, false, urls.iterator().next(), null, null, folder, null, null,
                        false, false, null, MainActivity.this::addDownload, false, privateMode);
            } else {
                new ImportLinksTask(urls).execute();
            }
        }
    }

    /** Lets DialogShowListener wire the add dialog's buttons once it is shown. */
    public static void onDialogShow(MainActivity activity, AppCompatButton applyButton, DownloadInfo info, TextView tryDownloadButton,
                                    AppCompatButton button, View view, MaterialEditText linkInput, View view2,
                                    MaterialDialog dialog, DialogInterface dialogInterface) {
        activity.bindDialogButtons(applyButton, info, tryDownloadButton, button, view, linkInput, view2, dialog, dialogInterface);
    }

    public static DownloadItem2 parseDownloadItem(MainActivity activity, DocumentBuilder builder, String xml, boolean postDownload) throws Exception {
        return activity.parseDownloadItem(builder, xml, postDownload);
    }

    /** The first-start language list: any language may be picked; OK applies it. */
    public final boolean onLanguageItemSelected(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        return true;
    }

    /** Opens the add dialog for a download handed to the screen (shared link, intent): title is its name hint. */
    public final void startDownload(DownloadInfo info, AtomicBoolean urlValid, boolean readOnly, String error, String title) {
        showDownloadDialog(info, null, error, readOnly, false, title, urlValid, false, urlValid.get(), new AtomicBoolean(true));
    }

    /** Set once the user changed the save path of the add dialog (typed it or picked a suggestion). */
    public final AtomicBoolean pathEdited = new AtomicBoolean(false);

    public static AtomicBoolean getPathEditedFlag(MainActivity activity) {
        return activity.pathEdited;
    }

    public static AtomicBoolean getModifiedFlag(MainActivity activity) {
        return activity.pathEdited;
    }

    public static String getKeyText(MaterialEditText keyField) {
        return getInputText(keyField);
    }

    public static String getIvText(MaterialEditText ivField) {
        return getInputText(ivField);
    }

    /** Shows a download's part details in the add dialog's two rows. */
    public static void updateDownloadViews(MainActivity activity, View view, View childView, DownloadInfo info, ThreadInfo threadInfo) {
        callBindThreadView(activity, view, childView, info, threadInfo);
    }

    public static void showThreadInfo(MainActivity activity, View view, View childView, DownloadInfo info, ThreadInfo threadInfo) {
        callBindThreadView(activity, view, childView, info, threadInfo);
    }

    /** The add dialog that is open, or null once it closed. */
    public MaterialDialog activeDialog;

    public static void setActiveDialog(MainActivity activity, MaterialDialog dialog) {
        activity.activeDialog = dialog;
    }

    /** Shows the list again after a cancelled add: the navigation counts and the pages. */
    public static void refreshState(MainActivity activity) {
        activity.runOnUiThread(() -> {
            activity.refreshNavigation();
            if (activity.pagerAdapter != null) activity.pagerAdapter.refresh();
        });
    }
}
