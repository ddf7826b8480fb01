package idm.internet.download.manager;

import acr.browser.lightning.activity.AdblockerSourceManagementActivity;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.bottomsheets.PreviewBottomSheet;
import acr.browser.lightning.utils.ProxyUtils;
import acr.browser.lightning.view.DismissListener;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;

import common.AppDialog;
import app.download.DbUtils2;
import common.DialogButton;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class MainActivity extends MyAppCompatActivity implements
   NavigationController.OnDownloadActionListener,
   DialogCallbacks.OnMenuActionListener {

  /**
   * Keyed by DownloadInfo.ۦۛ۟(). Entries are merged in place by applyDownloadUpdates.
   */
  public final ConcurrentHashMap<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();

  /**
   * Keyed by DownloadInfo.ۦۘۥ(). Only existing keys are updated; applyDownloadUpdates never adds
   * rows.
   */
  public final ConcurrentHashMap<Integer, IntegerPair> rowHolders = new ConcurrentHashMap<>();

  /**
   * 0 means all types, -1 "others", and 1–9 a specific type as set in selectNavigationItem.
   */
  public int filterType = 0;

  /**
   * -1 means no date filter; 0–4 are set by the date group in selectNavigationItem.
   */
  public int dateRange = -1;

  public TextView titleView;
  public TextView subtitleView;

  public volatile int sortOrder = R.id.date_desc;

  public final AtomicBoolean busyFlag = new AtomicBoolean(false);
  
  public final AtomicBoolean loadingFlag = new AtomicBoolean(false);

  public boolean pendingReload = false;

  public DownloadPagerAdapter pagerAdapter;

  public String searchQuery;

  public TextPair titlePair;

  public DrawerLayout drawerLayout;

  public NavigationController navigationController;

  public ETextView messageView;

  public MaterialEditText batchInput, searchInput;

  public ExecutorService executor;

  @Inject
  public ProxyUtils proxyUtils;

  public final CleanupHelper cleanupHelper = new CleanupHelper(null);

  public final AtomicBoolean refreshing = new AtomicBoolean(false);

  public final AtomicBoolean syncing = new AtomicBoolean(false);

  public static class TextPair {
    public CharSequence title;
    public CharSequence subtitle;

    public TextPair(CharSequence title) {
      this.title = title;
    }

    public TextPair(CharSequence title, CharSequence subtitle) {
      this.title = title;
      this.subtitle = subtitle;
    }

    public CharSequence getTitle() {
      return title;
    }

    public CharSequence getSubtitle() {
      return subtitle;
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
        .onDismiss(di -> onPreviewDismissed(webView,url,di)).onNeutral((dlg, action) -> onPreviewBack(webView,dlg,action)).onPositive((dlg, action) -> onPreviewClose(dlg,action))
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
   * Merges a batch of updates into rowHolders and downloadInfos. A null or empty list does
   * nothing. Any exception inside a pass is swallowed, so merges already made before the throw
   * stay applied.
   */
  public final void applyDownloadUpdates(List<DownloadInfo> list) {
    if (list != null && list.size() != 0) {
      try {
        for (DownloadInfo info : list) {
          // Entries whose ۦۚۨ() is 107 or 113 never touch a row. Other entries update only rows
          // already registered under ۦۘۥ().
          if (info.ۦۚۨ() != 107
              && info.ۦۚۨ() != 113
              && rowHolders.containsKey(info.ۦۘۥ())) {
            rowHolders.get(info.ۦۘۥ()).setStatus(info.ۦۚۨ()).setProgress(info.ۦۙۗ());
          }
        }
      }catch(Throwable e){}
      
      boolean changed = false;
      Set<String> updatedUrls = new HashSet<>(list.size());

      try {
        for (DownloadInfo info : list) {
          // This runs on every incoming entry, including ones that are later dropped.
          info.ۦۦۖ(false);
          DownloadInfo oldInfo = downloadInfos.get(info.ۦۛ۟());

          if (oldInfo != null) {
            // With 107, an existing entry is removed. With 113, an existing entry is still merged;
            // only the insertion below excludes it.
            if (info.ۦۚۨ() == 107) {
              downloadInfos.remove(info.ۦۛ۟());
              changed = true;
            } else {
              // Name (via isSameName), ۦۘۛ() and ۦۖۘ() must all match for the update to count as
              // unchanged. Any difference marks the batch as changed.
              if (DbUtils2.isSameName(oldInfo.ۦۘۖ(), info.ۦۘۖ()) &&
                  oldInfo.ۦۘۛ() == info.ۦۘۛ() && oldInfo.ۦۖۘ() == info.ۦۖۘ()) {
                updatedUrls.add(info.ۦۛ۟());
              } else {
                changed = true;
              }
              // The stored object is updated in place, so references already held to it see the
              // new values.
              oldInfo.ۦۖۢ(info,true);
            }

          } else if (info.ۦۚۨ() != 107
              && info.ۦۚۨ() != 113) {
            downloadInfos.put(info.ۦۛ۟(), info);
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


	  // group 1 selects a file type filter, group 2 a date filter, anything else runs a menu action
	  public final void selectNavigationItem(String selection, int group, boolean restart, boolean setTitle) {
	    int title = -1;

	    if (group == 1) {
	      filterType = 0;
	      dateRange = -1;
	      if(setTitle)navigationController.select(selection);	      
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
	      
	      updateTitle(formatTitle(getString(title)));
	      String str2 = searchQuery;
	      
	      // The snapshot is taken after updateTitle, so it holds the title just set.
	      titlePair = new TextPair(titleView.getText(), subtitleView.getText());
	      pagerAdapter.load(-1, filterType, sortOrder, str2, true);
	      refreshDownloads(false);
	    }

	    else if (group == 2) {
	      filterType = 0;
	      dateRange = -1;
	      if(setTitle)navigationController.select(selection);	    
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
	      updateTitle(formatTitle(getString(title)));
	      String query = searchQuery;	      
	      titlePair = new TextPair(titleView.getText(), subtitleView.getText());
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
      }, (dlg, indices, texts) -> onExportChoices(dlg, indices, texts))
      .cancelText(getString(R.string.action_cancel)).positiveText(getString(R.string.export))
      .onNegative((dlg, action) -> onExportCancel(dlg,action)).onPositive((dlg, action) -> onExportConfirm(keys,dlg,action)).onDismiss(di -> onExportDismiss(di))
      .show();
  }

  public void queueDownload(final DownloadInfo info, final AtomicBoolean busyFlag, final boolean singleGroup, final String linksGroup, final String referer) {
    // This is the same as queueDownloadWithOption with est false.
    startDownload(info, null, busyFlag, singleGroup, linksGroup, referer, false, false, false);
  }

  public void queueDownloadWithOption(final DownloadInfo info, final AtomicBoolean busyFlag, final boolean singleGroup, final String linksGroup, final String referer,final boolean est) {
    startDownload(info, null, busyFlag, singleGroup, linksGroup, referer, est, false, false);
  }
  
}
