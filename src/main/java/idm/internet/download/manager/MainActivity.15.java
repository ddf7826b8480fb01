package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.download.BackgroundTask;
import core.DbUtils;
import core.DownloadDatabase;
import app.download.DownloadTaskManager;
import core.PermissionHelper;
import app.download.StorageFile;
import app.download.TaskExecutor;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Tracker;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rengwuxian.materialedittext.MaterialEditText;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import toan.android.floatingactionmenu.FloatingActionButton;

public class MainActivity extends MyAppCompatActivity implements
		NavigationController.OnDownloadActionListener,
		DialogCallbacks.OnMenuActionListener {

	public String savedQuery;
	public MaterialEditText urlInput;
	public FloatingActionButton fabMenu;
	public TabLayout tabLayout;
	public Toolbar toolbar;
	public DownloadPagerAdapter pagerAdapter;
	public ViewPager viewPager;
	public TextView emptyText;
	public RecyclerView recyclerView;
	public final DownloadReceiver downloadReceiver = new DownloadReceiver();
	public int pendingState = -1;
	public final AtomicBoolean loading = new AtomicBoolean(false);
	public boolean needsRefresh = false;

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
						MainActivity.getDownloadInfos(MainActivity.this).get(uuid).ۦۚۘ()
								.ۦۚۢ(trackers.toArray(new Tracker[0]));
					}
				} else if (action.compareTo("idm.internet.download.manager.plus:ACTION_DOWNLOAD_ROW_INSERTED") == 0)
					new FetchTask(false, false).execute();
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
							// The state map and the download map use different keys (ۦۘۥ and ۦۛ۟).
							// Codes 107 and 113 never reach the state map, and only entries
							// already in it are updated; unknown ids are never added.
							if (info.ۦۚۨ() != 107 && info.ۦۚۨ() != 113
									&& MainActivity.getStateMap(MainActivity.this).containsKey(info.ۦۘۥ()))
								MainActivity.getStateMap(MainActivity.this).get(info.ۦۘۥ())
										.setStateCode(info.ۦۚۨ()).setProgress(info.ۦۙۗ());
						}
					} catch (Throwable t) {
					}

					// Each pass has its own catch, so a failure while updating states still lets
					// the download map be updated.
					try {
						for (DownloadInfo info : infos) {
							info.ۦۦۖ(false);

							if (MainActivity.getDownloadInfos(MainActivity.this).containsKey(info.ۦۛ۟())) {

								// For a known download, code 107 removes the entry and any other
								// code merges into the existing object. An unknown download is
								// added only when its code is neither 107 nor 113, so a removal
								// for an unknown id is a no-op.
								if (info.ۦۚۨ() == 107)
									MainActivity.getDownloadInfos(MainActivity.this).remove(info.ۦۛ۟());
								else MainActivity.getDownloadInfos(MainActivity.this).get(info.ۦۛ۟()).ۦۖۢ(info, true);
							} else {

								if (info.ۦۚۨ() != 107 && info.ۦۚۨ() != 113)
									MainActivity.getDownloadInfos(MainActivity.this).put(info.ۦۛ۟(), info);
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
						if (info.ۦۚۨ() != 107 && info.ۦۚۨ() != 113
								&& MainActivity.getStateMap(MainActivity.this).containsKey(info.ۦۘۥ()))
							MainActivity.getStateMap(MainActivity.this).get(info.ۦۘۥ())
									.setStateCode(info.ۦۚۨ()).setProgress(info.ۦۙۗ());
					} catch (Throwable t) {
					}

					try {
						info.ۦۦۖ(false);

						if (MainActivity.getDownloadInfos(MainActivity.this).containsKey(info.ۦۛ۟())) {
							if (info.ۦۚۨ() == 107)
								MainActivity.getDownloadInfos(MainActivity.this).remove(info.ۦۛ۟());
							else MainActivity.getDownloadInfos(MainActivity.this).get(info.ۦۛ۟()).ۦۖۢ(info, true);
						} else {
							if (info.ۦۚۨ() != 107 && info.ۦۚۨ() != 113)
								MainActivity.getDownloadInfos(MainActivity.this).put(info.ۦۛ۟(), info);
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

					new FetchTask(false, false)
							.execute();

				} else if (action.compareTo("idm.internet.download.manager.plus:action_download_state_broad_cast_minimal") == 0) {

					HashMap<Integer, IntegerPair> map = DownloadHelper.stateMapFrom(intent);
					if (map != null) {
						MainActivity.getStateMap(MainActivity.this).clear();
						MainActivity.getStateMap(MainActivity.this).putAll(map);

						// This variant copies state and progress onto the loaded infos and
						// refreshes the list, instead of reloading everything with a FetchTask.
						for (DownloadInfo info : MainActivity.getDownloadInfos(MainActivity.this).values()) {
							if (map.containsKey(info.ۦۘۥ())) {
								info.ۦۦۦ(map.get(info.ۦۘۥ()).getStateCode());
								info.ۦۧۘ(map.get(info.ۦۘۥ()).getProgress());
							}
						}
					}

					MainActivity.currentFragment(MainActivity.this).refreshList();

				} else if (action.compareTo("idm.internet.download.manager.plus:action_service_stopped") == 0) {
					boolean closeApp = intent.getBooleanExtra("close_app", false);
					if (closeApp) MainActivity.exitApp(MainActivity.this, true);
					else {
						MainActivity.getStateMap(MainActivity.this).clear();
						new FetchTask(false).execute();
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

	public class FetchTask extends BackgroundTask<Void> {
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
		public FetchTask(boolean isPermissionContext) {
			this.hasStorage = isPermissionContext;
		}

		public FetchTask(boolean newPage, boolean isPermission) {
			this.hasStorage = newPage;
			this.showFolderDialog = isPermission;
		}

		public FetchTask withPermissionRequest(boolean value) {
			this.interaction = value;
			return this;
		}

		public FetchTask withVersionCheck(boolean value) {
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

						IntegerPair pair = MainActivity.getStateMap(MainActivity.this).get(info.ۦۘۥ());
						if (pair != null)
							info.ۦۦۦ(pair.getStateCode()).ۦۧۘ(pair.getProgress());

						// An entry is left out only when ۦۜۘ() is true and live state exists for
						// it.
						if (info.ۦۜۘ() && pair != null) continue;
						MainActivity.getDownloadInfos(MainActivity.this).put(info.ۦۛ۟(), info);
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

			if (folderMissing) emptyText.setVisibility(View.VISIBLE);
			else emptyText.setVisibility(View.GONE);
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
						.navigate("nav_download_location_selection", DownloadHelper.defaultLocation(MainActivity.this));
			}

			// interaction may already have been cleared by a permission or save request above.
			if (interaction && DbUtils.settings(MainActivity.this.getApplicationContext()).shouldShowTip()) {

				MainActivity.setPendingPermission(MainActivity.this, true);
				MainActivity.setRetry(MainActivity.this, false);
			}
		}
	}
}
