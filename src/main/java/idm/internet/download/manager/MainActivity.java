package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.dialog.MultiPostSocialMediaDownloadDialog;
import acr.browser.lightning.utils.ProxyUtils;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.download.DialogAsyncTask;
import app.download.DownloadDatabase;
import app.download.DownloadService2;
import app.download.DbUtils2;
import app.download.LinkSource;
import app.download.MaterialDialog;
import app.download.Sentiment;
import app.download.StorageFile;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import toan.android.floatingactionmenu.FloatingActionButton;
import toan.android.floatingactionmenu.FloatingActionsMenu;

public class MainActivity extends MyAppCompatActivity implements NavigationAdapter.NavigationListener,
        MegaFolderDialog.FilesLoadedListener {

	/**
	 * Holds one or two texts. With the one-argument constructor, second stays null.
	 */
	public static class TextPair {
		public CharSequence first;
		public CharSequence second;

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
	}

	public MaterialEditText linkInput;
	public MaterialProgressBar progressBar;
	public FloatingActionsMenu fabMenu;
	public String currentFolder;
	public MaterialEditText searchInput;
	public FloatingActionButton fab;
	public TabLayout tabLayout;
	public Toolbar toolbar;
	public DownloadPagerAdapter pagerAdapter;
	public ViewPager viewPager;
	public DownloadServiceConnection serviceConnection;
	public DownloadService2 downloadService;
	public TextPair pendingText;
	public androidx.appcompat.app.a drawerToggle;
	public View contentView;
	public DrawerLayout drawerLayout;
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
	public final ConcurrentHashMap<String, DownloadInfo> pendingDownloads = new ConcurrentHashMap<>();
	public final ConcurrentHashMap<Integer, IntegerPair> pairMap = new ConcurrentHashMap<>();
	public int pendingCount = 0;
	public int selectedIndex = -1;
	/**
	 * Volatile because the sort order may be read from background loaders.
	 */
	public volatile int sortOrder = R.id.date_desc;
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
	public volatile boolean stopped = false;
	public boolean dialogShown = false;
	public final UpdateReceiver updateReceiver = new UpdateReceiver(null);
	public final Timer timer = new Timer();
	public final AtomicBoolean timerScheduled = new AtomicBoolean(false);
	public StorageFile lastFile = null;
	public boolean permissionRequested = false;
	public final AtomicBoolean pendingRefresh = new AtomicBoolean(false);
	public final AtomicBoolean pendingReload = new AtomicBoolean(false);
	public final AtomicBoolean pendingUpdate = new AtomicBoolean(false);
	public final Map<Integer, MenuItem> menuItems = new HashMap<>();
	public final AtomicBoolean menuCreated = new AtomicBoolean(false);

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
				.ۦۤۖ(DbUtils2.getCategoryFolder(getApplicationContext(),
						DbUtils2.getSettings(getApplicationContext()).getDownloadFolder(), 7, false));
		info.ۦۧۧ(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultThreads())
				.ۦۧۖ(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultSpeedLimit())
				.ۦۦۜ(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultRetries())
				.ۦۥۤ(DbUtils2.getDownloadDefaults(getApplicationContext(), false).isPrivateMode())
				.ۦۨ۠(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultOptions(), true)
				.ۦۤۘ(getApplicationContext());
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
				new MegaFolderDialog(this, url, privateMode, this).load();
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
					.ۦۤۖ(DbUtils2.getCategoryFolder(getApplicationContext(),
							DbUtils2.getSettings(getApplicationContext()).getDownloadFolder(), 7, false));
			info.ۦۧۧ(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultThreads()).ۦۨۗ(link)
					.ۦۧۖ(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultSpeedLimit())
					.ۦۦۜ(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultRetries()).ۦۥۤ(privateMode)
					.ۦۨ۠(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultOptions(), true)
					.ۦۤۘ(getApplicationContext());
			urlValid = new AtomicBoolean(true);
			error = null;
		} else {
			// An invalid clipboard still opens the add dialog, with defaults filled in, the URL
			// marked invalid and an error line shown.
			info = new DownloadInfo(true)
					.ۦۤۖ(DbUtils2.getCategoryFolder(getApplicationContext(),
							DbUtils2.getSettings(getApplicationContext()).getDownloadFolder(), 7, false));
			info.ۦۧۧ(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultThreads())
					.ۦۧۖ(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultSpeedLimit())
					.ۦۦۜ(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultRetries()).ۦۥۤ(privateMode)
					.ۦۨ۠(DbUtils2.getDownloadDefaults(getApplicationContext(), false).getDefaultOptions(), true)
					.ۦۤۘ(getApplicationContext());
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

	public static void dismissDialog(MaterialDialog dialog, Sentiment action) {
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
}
