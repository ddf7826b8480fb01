package idm.internet.download.manager;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.utils.ProxyChangeEvent;
import acr.browser.lightning.utils.ProxyUtils;
import acr.browser.lightning.utils.RecreateDownloadListEvent;
import acr.browser.lightning.utils.Refresh1DMSettingsEvent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.ETextView;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;
import app.download.MethodAnnotation;
import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainActivity extends MyAppCompatActivity implements
NavigationController.OnDownloadActionListener, DialogCallbacks.OnMenuActionListener {
  public TabLayout tabLayout;
  public Toolbar toolbar;
  public DownloadPagerAdapter pagerAdapter;
  public ViewPager viewPager;
  public View drawerView;
  public DrawerLayout drawerLayout;
  public NavigationController navigationController;
  @Inject
  public ProxyUtils proxyUtils;
  public ViewGroup transitionRoot;
  public ETextView filterView;
  public final DownloadReceiver2 downloadReceiver = new DownloadReceiver2();
  public final ConcurrentHashMap<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
  public boolean pendingStorage = false;
  public final CleanupHelper cleanupHelper = new CleanupHelper(null);
  public boolean retryStorage = false;
  public final AtomicBoolean reloadRequested = new AtomicBoolean(false);
  public final AtomicBoolean refreshRequested = new AtomicBoolean(false);
  public final AtomicBoolean recreateRequested = new AtomicBoolean(false);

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
    addDownload(info, threads, new AtomicBoolean(true), false, null, fileName, false, true, empty);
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
    navigationController.setFilterExpanded(expanded, hideFilterMenu, false);

    // When the panel is collapsed, a file-type (1) or time (2) selection falls back to
    // "nav_all_selection" if its section or its own item preference is off. Any error is swallowed
    // so collapsing still completes.
    if (!expanded) {
      try {
        if (!TextUtils.isEmpty(navigationController.getSelectedKey())
        && !"nav_all_selection".equals(navigationController.getSelectedKey())) {
          int type = navTypeOf(navigationController.getSelectedKey());
          if (type == 1) {
            if (!navigationController.isPreferenceEnabled("idm_pref_show_file_types_filter")
            || !navigationController.isPreferenceEnabled(navigationController.getSelectedKey())) {
              selectNavItem(navigationController.resolveNavKey("nav_all_selection"),
                      type, false, false);
            }
          } else if (type == 2) {
            if (!navigationController.isPreferenceEnabled("idm_pref_show_time_filter")
            || !navigationController.isPreferenceEnabled(navigationController.getSelectedKey())) {
              selectNavItem(navigationController.resolveNavKey("nav_all_selection"),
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

    navigationController.notifyDataSetChanged();
  }

  @Override
  public void onNavItemClick(NavigationController adapter, PreferenceItem item) {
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
  public boolean onSeekBarTouch(NavigationController adapter, SeekBar seekBar, MotionEvent event) {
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
  public void onPreferenceBind(NavigationController adapter, PreferenceItem item, TextView holder) {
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
  public void onSpinnerChanged(NavigationController adapter, PreferenceItem item,
  MaterialBetterSpinner spinner) {
    // A theme or language change reapplies the theme and then calls DownloadHelper.restart.
    if ("idm_pref_theme".equals(item.getPrefKey()) || "idm_pref_language".equals(item.getPrefKey())) {
      DbUtils2.applyTheme(getApplicationContext(), true);
      DownloadHelper.restart(getApplicationContext());
    }
  }

  @Override
  public void onPreferenceClick(NavigationController adapter, PreferenceItem item) {
    int type = navTypeOf(item.getKey());
    selectNavItem(item.getKey(), type, true, true);
  }

  @Override
  public void onPreferenceChanged(NavigationController adapter, PreferenceItem item) {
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
        if (adapter.isNavVisible("nav_torrent_selection", true)) {
          // If the torrent view is selected while torrents are being disabled, selection first
          // moves to all items.
          if ("nav_torrent_selection".equals(navigationController.getSelectedKey())) {
            selectNavItem(navigationController.resolveNavKey("nav_all_selection"), 1,
                    false, false);
          }
          adapter.notifyDataSetChanged();
        }
      } else {
        // Re-enabling builds the torrent nav item again, with its summary taken from the current
        // downloads. Its checked state comes from the filter store and defaults to true.
        PreferenceItem navItem = PreferenceItem.create("nav_torrent_selection",
                buildTorrentSummary(getString(R.string.torrents),
                        filterTorrents(downloadInfos.values(), 8)),
                isDarkTheme() ? R.drawable.ic_action_torrent_file_format_dark :
                        R.drawable.ic_action_torrent_file_format_light);
        navItem.setChecked(DbUtils2.getFilterStore(getApplicationContext())
                .getFilterValue(navItem.getKey(), true));
        adapter.insertItem("idm_pref_show_file_types_filter", "nav_all_selection", navItem,
                true);
      }
      // These preferences follow the torrent switch. The upload limit additionally needs
      // isTorrentUpSpeedAllowed.
      adapter.setPreferenceChecked("seed_finished_torrent", !item.isChecked());
      adapter.setPreferenceChecked("sequential_download", !item.isChecked());
      adapter.setPreferenceChecked("folder_view_default", !item.isChecked());
      adapter.setPreferenceChecked("idm_pref_up_speed_limit", !item.isChecked()
              && DbUtils2.getSettings(getApplicationContext()).isTorrentUpSpeedAllowed());
      setNavigationTitle();
    } else if ("idm_pref_speed_limiter".equals(item.getPrefKey())) {
      DbUtils2.getSettings(getApplicationContext()).setSpeedLimiterEnabled(item.isChecked());
      adapter.setPreferenceChecked("idm_pref_speed_limit", item.isChecked());
      // The upload limit needs both the limiter and the separate upload limit flag.
      adapter.setPreferenceChecked("idm_pref_up_speed_limit",
              item.isChecked() && DbUtils2.isUpSpeedLimitEnabled());
      adapter.setPreferenceChecked("idm_pref_speed_limiter_cascade", item.isChecked());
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

}
