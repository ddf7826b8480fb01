/*
 * Receives connection callbacks from a download job for the add-download dialog and mirrors each
 * outcome onto that dialog's widgets and its DownloadInfo. The callbacks that change views post
 * their work through runOnUiThread to private update methods; these return early when the dialog
 * is null or no longer showing, and they swallow any Throwable. onConnecting sets the DownloadInfo
 * secure-URI flag, and the failed, canceled, paused, m3u8 and connected callbacks clear it.
 * updateFailedUi and startCapturedLinksDialog read that flag. The caller owns threadInfoList, and
 * a successful connect refills it while the failure and pause paths show its first entry.
 * torrentTaskRef keeps the latest torrent resolve task so that a repeated connect can cancel it.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.view.FileNameView;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.CapturedLinksDialog;
import app.download.DbUtils2;
import app.download.MaterialDialog;
import app.download.DownloadError;
import app.download.DownloadException;
import app.download.DownloadJob;
import app.download.DownloadTask3;
import app.download.TorrentFetchCallback;
import app.download.TorrentResolveTask;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Holds references to the add dialog's widgets and shared state, all passed in once by the
 * constructor. The callbacks that touch views post their work with runOnUiThread, so the job can
 * deliver them from a worker thread.
 */
public class DownloadConnectionListener implements DownloadJob.DownloadListener2 {
   public final MainActivity mainActivity;
   public final DownloadInfo downloadInfo;
   public final MaterialDialog dialog;
   /**
    * Shared flag owned by the caller. onM3u8Connected sets it to false once the m3u8 result has
    * arrived.
    */
   public final AtomicBoolean m3u8Pending;
   public final String url;
   public final CheckBox option1CheckBox;
   public final CheckBox option2CheckBox;
   public final CheckBox option3CheckBox;
   public final CheckBox option4CheckBox;
   public final CheckBox option5CheckBox;
   public final android.widget.SeekBar threadCountBar;
   public final com.rengwuxian.materialedittext.MaterialEditText nameEdit;
   public final com.rengwuxian.materialedittext.MaterialEditText fileNameEdit;
   public final android.view.View panelView;
   public final androidx.appcompat.widget.AppCompatButton primaryButton;
   public final androidx.appcompat.widget.AppCompatButton secondaryButton;
   /**
    * Its current text is passed to DbUtils2.readTorrentName when a torrent link is recognised for
    * the first time.
    */
   public final StringBuilder pathBuilder;
   public final com.rengwuxian.materialedittext.MaterialEditText torrentNameEdit;
   public final android.widget.SeekBar torrentSeekBar;
   public final android.widget.LinearLayout torrentLayout;
   public final CheckBox torrentCheckBox;
   public final FileNameView fileNameView;
   public final android.widget.TextView optionsTextView;
   public final com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner typeSpinner;
   public final android.widget.LinearLayout secondaryLayout;
   public final android.widget.LinearLayout tertiaryLayout;
   /**
    * Holds the most recent TorrentResolveTask or null. updateConnectedUi cancels the old task
    * before it stores a new one, so at most one of them is meant to stay active.
    */
   public final AtomicReference torrentTaskRef;
   public final TorrentFetchCallback torrentFetchCallback;
   public final ExecutorService executor;
   /**
    * Passed as the second argument of setAutoStart after a successful, non-torrent connect.
    */
   public final boolean autoStart;
   public final android.widget.TextView resumeTextView;
   public final me.zhanghai.android.materialprogressbar.MaterialProgressBar progressBar;
   public final android.widget.TextView errorTextView;
   /**
    * Caller-owned raw list of ThreadInfo. updateConnectedUi clears and refills it. The pause and
    * failure paths display only its first element, or nothing when it is empty or null.
    */
   public final List threadInfoList;
   public final android.widget.TextView infoTextView;
   public final android.view.View threadRowView;
   public final android.view.View threadRowDetailView;

   /**
    * Only stores the references. It does not copy or check them, so a widget the caller changes
    * later is the same object this listener changes.
    */
   public DownloadConnectionListener(
         final MainActivity mainActivity,
         final DownloadInfo downloadInfo,
         final MaterialDialog dialog,
         final AtomicBoolean m3u8Pending,
         String url,
         CheckBox option1CheckBox,
         CheckBox option2CheckBox,
         CheckBox option3CheckBox,
         CheckBox option4CheckBox,
         CheckBox option5CheckBox,
         android.widget.SeekBar threadCountBar,
         final com.rengwuxian.materialedittext.MaterialEditText nameEdit,
         final com.rengwuxian.materialedittext.MaterialEditText fileNameEdit,
         final android.view.View panelView,
         final androidx.appcompat.widget.AppCompatButton primaryButton,
         final androidx.appcompat.widget.AppCompatButton secondaryButton,
         final StringBuilder pathBuilder,
         final com.rengwuxian.materialedittext.MaterialEditText torrentNameEdit,
         final android.widget.SeekBar torrentSeekBar,
         final android.widget.LinearLayout torrentLayout,
         final CheckBox torrentCheckBox,
         final FileNameView fileNameView,
         final android.widget.TextView optionsTextView,
         final com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner typeSpinner,
         final android.widget.LinearLayout secondaryLayout,
         final android.widget.LinearLayout tertiaryLayout,
         final AtomicReference torrentTaskRef,
         final TorrentFetchCallback torrentFetchCallback,
         final ExecutorService executor,
         boolean autoStart,
         final android.widget.TextView resumeTextView,
         final me.zhanghai.android.materialprogressbar.MaterialProgressBar progressBar,
         final android.widget.TextView errorTextView,
         final List threadInfoList,
         final android.widget.TextView infoTextView,
         final android.view.View threadRowView,
         final android.view.View threadRowDetailView
   ) {
      this.mainActivity = mainActivity;
      this.downloadInfo = downloadInfo;
      this.dialog = dialog;
      this.m3u8Pending = m3u8Pending;
      this.url = url;
      this.option1CheckBox = option1CheckBox;
      this.option2CheckBox = option2CheckBox;
      this.option3CheckBox = option3CheckBox;
      this.option4CheckBox = option4CheckBox;
      this.option5CheckBox = option5CheckBox;
      this.threadCountBar = threadCountBar;
      this.nameEdit = nameEdit;
      this.fileNameEdit = fileNameEdit;
      this.panelView = panelView;
      this.primaryButton = primaryButton;
      this.secondaryButton = secondaryButton;
      this.pathBuilder = pathBuilder;
      this.torrentNameEdit = torrentNameEdit;
      this.torrentSeekBar = torrentSeekBar;
      this.torrentLayout = torrentLayout;
      this.torrentCheckBox = torrentCheckBox;
      this.fileNameView = fileNameView;
      this.optionsTextView = optionsTextView;
      this.typeSpinner = typeSpinner;
      this.secondaryLayout = secondaryLayout;
      this.tertiaryLayout = tertiaryLayout;
      this.torrentTaskRef = torrentTaskRef;
      this.torrentFetchCallback = torrentFetchCallback;
      this.executor = executor;
      this.autoStart = autoStart;
      this.resumeTextView = resumeTextView;
      this.progressBar = progressBar;
      this.errorTextView = errorTextView;
      this.threadInfoList = threadInfoList;
      this.infoTextView = infoTextView;
      this.threadRowView = threadRowView;
      this.threadRowDetailView = threadRowDetailView;
   }

   @Override
   public void onConnectFailed(DownloadException error, int errorCode, long size) {
      // Clears the flag before the UI work is posted. updateFailedUi reads it to choose the
      // message format, so the order of these two steps matters.
      this.downloadInfo.setSecureUri(false);
      Activity activity = mainActivity;
      // The lambda captures errorCode, error and size from this call. Everything else comes from
      // the fields.
      activity.runOnUiThread(() -> updateFailedUi(this.dialog, this.fileNameEdit, this.nameEdit, this.progressBar, errorCode, this.downloadInfo, this.errorTextView, error, size, this.primaryButton, this.secondaryButton, this.threadRowView, this.threadRowDetailView, this.threadInfoList));
   }

   @Override
   public void onConnectCanceled() {
      // A cancel resets only the flag. No view changes, so the dialog keeps whatever state it
      // showed.
      this.downloadInfo.setSecureUri(false);
   }

   @Override
   public void onConnectPaused() {
      this.downloadInfo.setSecureUri(false);
      // View changes have to run on the UI thread, so the pause update is posted instead of run
      // inline.
      mainActivity.runOnUiThread(() -> {
         updatePausedUi(dialog, fileNameEdit, nameEdit,
               progressBar, errorTextView, primaryButton, secondaryButton,
               threadRowView, threadRowDetailView, downloadInfo, threadInfoList);
      });
   }

   @Override
   public void onConnecting() {
      // The flag is true only from this point until the next outcome callback clears it. The
      // buttons are relabelled Start and Add while the connection is in progress.
      this.downloadInfo.setSecureUri(true);
      this.dialog.setPositiveText(this.mainActivity.getString(R.string.start)).setNegativeText(this.mainActivity.getString(R.string.add));
   }

   @Override
   public void onCreateFile(long fileLength, long freeSpace) {}

   @Override
   public void onM3u8Connected(List<DownloadTask3> items, long length, int connections, String pageTitle, int minSize, int maxSize) {
      this.downloadInfo.setSecureUri(false);
      // Cleared before the captured-links dialog is scheduled, so the caller's flag reads false as
      // soon as the m3u8 result is delivered.
      this.m3u8Pending.set(false);
      Activity activity = this.mainActivity;
      // Hands the m3u8 items and the current option widgets to the captured-links dialog. The
      // current dialog is passed too, so that it can be dismissed once the new one is shown.
      Runnable task = () -> startCapturedLinksDialog(items, this.downloadInfo, this.url, this.option1CheckBox, this.option2CheckBox, this.option3CheckBox, this.option4CheckBox, this.option5CheckBox, this.threadCountBar, connections, pageTitle, minSize, maxSize, this.dialog);
      activity.runOnUiThread(task);
   }

   @Override
   public void onPotentialM3u8AesKey(int index, String keyUrl, String method, String iv, String segmentUrl) {}

   @Override
   public void onResourcesNotFetched(int count, Set<String> resources, boolean partial) {}

   @Override
   public void onResponse(String url, int responseCode, int connections, int timeout, String contentType, String etag, String disposition, String referrer, String fileName, String mimeType, long fileLength, boolean resumable, String cookies, String userAgent, List<DownloadTask3> m3u8Items, String folderPath, boolean gzip, String authorization, int threadCount, int minSize, int maxSize, String pageTitle, boolean secure, String proxy, String title) {}

   @Override
   public boolean isLowBattery(Context context) {
      // Returns false without checking the device, whatever context is passed.
      return false;
   }

   @Override
   public boolean isDataUsageExceededLimitInCurrentSession() {
      // Returns false without checking any usage counter.
      return false;
   }

   @Override
   public void onConnectTorrent(String torrentUrl) {}

   @Override
   public void onConnected(String url, String etag, String disposition, long contentLength, long fileLength, boolean resumable, String fileName, int threadCount, String mimeType, String referrer, ArrayList<ThreadInfo> threadInfos, boolean interrupted, String folderPath, int connections, String contentType, int timeout, int retryCount, String title, boolean resumeEnabled, double autoRetry, boolean chunked, boolean writeTime, boolean notEnoughSpaceAlertShown, int priority, String cookies, String userAgent, boolean readTime, String authorization, String proxy) {
      // Resets the flag before posting, in the same way as the other outcome callbacks.
      this.downloadInfo.setSecureUri(false);
      Activity activity = this.mainActivity;
      // Arguments are matched by position, not by name. fileName arrives as readPerformanceBounds,
      // mimeType as elapsedTime, fileNameEdit as fileReadTime, panelView as fileWriteTime, the two
      // buttons as connectTime and readBytes, pathBuilder as writeBytes, torrentNameEdit as
      // uiCallbackLock and torrentSeekBar as isSingleConnection. Reordering either list silently
      // changes which value reaches which widget.
      Runnable task = () -> updateConnectedUi(this.dialog, this.downloadInfo, url, contentType, etag, disposition, referrer, folderPath, this.nameEdit, connections, timeout, retryCount, resumeEnabled, autoRetry, interrupted, cookies, userAgent, readTime, authorization, proxy, writeTime, notEnoughSpaceAlertShown, priority, this.fileNameEdit, this.panelView, this.primaryButton, this.secondaryButton, fileName, mimeType, this.pathBuilder, this.torrentNameEdit, this.torrentSeekBar, this.torrentLayout, this.torrentCheckBox, this.fileNameView, this.option3CheckBox, this.option5CheckBox, this.optionsTextView, this.typeSpinner, this.secondaryLayout, this.tertiaryLayout, this.torrentTaskRef, this.torrentFetchCallback, this.executor, this.autoStart, resumable, fileLength, threadCount, this.resumeTextView, this.progressBar, this.errorTextView, this.threadInfoList, threadInfos, this.infoTextView, this.threadRowView, this.threadRowDetailView);
      activity.runOnUiThread(task);
   }

      /**
       * Puts the dialog back into a state where it can be edited again. It unlocks both name
       * edits, hides the progress bar, the error text and both buttons, shows the first thread's
       * details, and relabels the positive action as Connect so that the user can retry.
       */
      private void updatePausedUi(
            MaterialDialog dialog,
            com.rengwuxian.materialedittext.MaterialEditText fileNameEdit,
            com.rengwuxian.materialedittext.MaterialEditText nameEdit,
            me.zhanghai.android.materialprogressbar.MaterialProgressBar progressBar,
            android.widget.TextView errorTextView,
            androidx.appcompat.widget.AppCompatButton primaryButton,
            androidx.appcompat.widget.AppCompatButton secondaryButton,
            View threadRowView,
            View threadRowDetailView,
            DownloadInfo downloadInfo,
            List threadInfoList) {
         // Any Throwable is swallowed, so a failing widget call ends the update quietly and leaves
         // the dialog only partly updated.
         try {
            // The dialog may have been closed between posting and running, and then no widget is
            // touched.
            if (dialog == null || !dialog.isShowing()) {
               return ;
            }
            fileNameEdit.setEnabled(true);
            nameEdit.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            errorTextView.setText("");
            // The tag is cleared along with the text, so a "-9999" marker left by updateFailedUi
            // does not outlive its message.
            errorTextView.setTag("");
            errorTextView.setVisibility(View.GONE);
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            // Passes the first thread info, or null when the list is null or empty. Example: an
            // empty list shows thread details with null.
            MainActivity.showThreadInfo(this.mainActivity, threadRowView, threadRowDetailView, downloadInfo, threadInfoList != null && threadInfoList.size() > 0 ? (ThreadInfo)threadInfoList.get(0) : null);
            // The positive action becomes Connect, so the next press starts a new connection
            // instead of a download.
            dialog.setPositiveText(this.mainActivity.getString(R.string.connect)).setNegativeText(this.mainActivity.getString(R.string.add));
         }  catch (Throwable throwable) {
         }
      }

      /** Run by ProgressUpdater on the UI thread: shows a failed connection in the add dialog. */
      public static void updateProgress(DownloadConnectionListener listener, MaterialDialog dialog,
            com.rengwuxian.materialedittext.MaterialEditText fileNameEdit, com.rengwuxian.materialedittext.MaterialEditText nameEdit,
            me.zhanghai.android.materialprogressbar.MaterialProgressBar progressBar, int errorCode, DownloadInfo downloadInfo,
            android.widget.TextView errorTextView, DownloadException error, long size, androidx.appcompat.widget.AppCompatButton primaryButton,
            androidx.appcompat.widget.AppCompatButton secondaryButton, View threadRowView, View threadRowDetailView, List threadInfoList) {
         // Calls updateFailedUi directly without posting it, so the caller must already be on the
         // UI thread.
         listener.updateFailedUi(dialog, fileNameEdit, nameEdit, progressBar, errorCode, downloadInfo, errorTextView, error, size,
               primaryButton, secondaryButton, threadRowView, threadRowDetailView, threadInfoList);
      }

      /**
       * Shows a failed connection. It unlocks the name edits, hides the progress bar and both
       * buttons, and fills the error text by error code, marking the browser-hint case with the
       * tag "-9999". It then relabels the positive action as Connect and, except for codes 117 and
       * 127, keeps Add as the negative action.
       */
      private void updateFailedUi(
            MaterialDialog dialog,
            com.rengwuxian.materialedittext.MaterialEditText fileNameEdit,
            com.rengwuxian.materialedittext.MaterialEditText nameEdit,
            me.zhanghai.android.materialprogressbar.MaterialProgressBar progressBar,
            int errorCode,
            DownloadInfo downloadInfo,
            android.widget.TextView errorTextView,
            DownloadException error,
            long size,
            androidx.appcompat.widget.AppCompatButton primaryButton,
            androidx.appcompat.widget.AppCompatButton secondaryButton,
            View threadRowView,
            View threadRowDetailView,
            List threadInfoList) {
         try {
            if (dialog == null || !dialog.isShowing()) {
               return ;
            }
            fileNameEdit.setEnabled(true);
            nameEdit.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            // for these error codes the message may offer opening the link in the browser
            if (DbUtils2.isErrorCodeIn(errorCode, 109, 108, 110, 117, 121, 122, 127, 157)) {
               // When isSecureUri() is false, one trailing period is removed from the description and the
               // browser hint is appended. For example, "Timed out." becomes "<title_error>: Timed
               // out (<tap_open_browser>)".
               if (!downloadInfo.isSecureUri()) {
                  errorTextView.setText(Html.fromHtml(TextUtils.concat(mainActivity.getString(R.string.title_error), ": ", DbUtils2.removeSuffix(error.describe(mainActivity, false, size, downloadInfo).trim(), ".").trim(), " (", mainActivity.getString(R.string.tap_open_browser), ")").toString()));
                  // This tag marks the message that carries the browser hint. The other branches
                  // set an empty tag.
                  errorTextView.setTag("-9999");
               }  else  {
                  // When the flag is set, the full description is shown without the hint, passing
                  // false as describe's second argument.
                  errorTextView.setText(Html.fromHtml(TextUtils.concat(mainActivity.getString(R.string.title_error), ": ", error.describe(mainActivity, false, size, downloadInfo)).toString()));
                  errorTextView.setTag("");
               }
            }  else  {
               // Every other code passes true as describe's second argument and appends the result
               // to the error title.
               errorTextView.setText(Html.fromHtml((mainActivity.getString(R.string.title_error) + ": ") + error.describe(mainActivity, true, size, downloadInfo)));
               errorTextView.setTag("");
            }
            errorTextView.setVisibility(View.VISIBLE);
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            // Same first-or-null choice as the pause path. An empty or null list shows no
            // particular thread.
            MainActivity.showThreadInfo(mainActivity, threadRowView, threadRowDetailView, downloadInfo, threadInfoList != null && threadInfoList.size() > 0 ? (ThreadInfo)threadInfoList.get(0) : null);
            dialog.setPositiveText(mainActivity.getString(R.string.connect));
            // Codes 117 and 127 clear the negative text, and every other code keeps Add. Example:
            // code 109 leaves Add available, but code 127 removes it.
            if (errorCode == 117 || errorCode == 127) {
               dialog.setNegativeText(null);
            }  else  {
               dialog.setNegativeText(mainActivity.getString(R.string.add));
            }
            return ;
         }  catch (Throwable throwable) {
            // A Throwable from any widget call ends the update here, and the steps already done
            // stay in place.
            return ;
         }
      }

      /**
       * Applies a successful connection answer. It fills downloadInfo and the name fields, and
       * then takes one of two paths. A link recognised as a torrent (when torrents are supported)
       * hides the ordinary options and starts a background resolve task. Any other link shows the
       * ordinary options again, records length, type and resumability, settles the file name,
       * refills threadInfoList and relabels the buttons Start and Add.
       */
      private void updateConnectedUi(
            MaterialDialog dialog,
            DownloadInfo downloadInfo,
            String url,
            String contentType,
            String etag,
            String disposition,
            String referrer,
            String folderPath,
            com.rengwuxian.materialedittext.MaterialEditText nameEdit,
            int connections,
            int timeout,
            int retryCount,
            boolean resumeEnabled,
            double autoRetry,
            boolean interrupted,
            String cookies,
            String userAgent,
            boolean readTime,
            String authorization,
            String proxy,
            boolean writeTime,
            boolean notEnoughSpaceAlertShown,
            int priority,
            com.rengwuxian.materialedittext.MaterialEditText fileReadTime,
            View fileWriteTime,
            androidx.appcompat.widget.AppCompatButton connectTime,
            androidx.appcompat.widget.AppCompatButton readBytes,
            String readPerformanceBounds,
            String elapsedTime,
            StringBuilder writeBytes,
            com.rengwuxian.materialedittext.MaterialEditText uiCallbackLock,
            android.widget.SeekBar isSingleConnection,
            android.widget.LinearLayout torrentLayout,
            CheckBox torrentCheckBox,
            FileNameView fileNameView,
            CheckBox option3CheckBox,
            CheckBox option5CheckBox,
            android.widget.TextView optionsTextView,
            com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner typeSpinner,
            android.widget.LinearLayout secondaryLayout,
            android.widget.LinearLayout tertiaryLayout,
            AtomicReference torrentTaskRef,
            TorrentFetchCallback torrentFetchCallback,
            ExecutorService executor,
            boolean autoStart,
            boolean resumable,
            long fileLength,
            int threadCount,
            android.widget.TextView resumeTextView,
            me.zhanghai.android.materialprogressbar.MaterialProgressBar progressBar,
            android.widget.TextView errorTextView,
            List threadInfoList,
            ArrayList threadInfos,
            android.widget.TextView infoTextView,
            View threadRowView,
            View threadRowDetailView) {
         try {
            if (dialog == null || !dialog.isShowing()) {
               // A dismissed dialog makes the whole update a no-op, including the writes to
               // downloadInfo.
               return ;
            }
            // Steps 390 to 399 copy the answer into downloadInfo through chained setters. Each
            // setter receives the parameter in its position, so the pairing depends on the
            // caller's argument order.
            downloadInfo.setUrl(url).setCookies(contentType);
            downloadInfo.setAudioUri(etag);
            downloadInfo.setUserAgent(disposition);
            downloadInfo.setContentEncoding(referrer);
            // An empty or null folderPath leaves the previous referer and nameEdit text unchanged.
            if (!TextUtils.isEmpty(folderPath)) {
               downloadInfo.setReferer(folderPath);
               nameEdit.setTextProgrammatically(folderPath);
            }
            downloadInfo.setUseReferer(connections).setLinkType(timeout).setSpecialType(retryCount).setConversionNeeded(resumeEnabled).setRuntime(autoRetry).setM3u8(interrupted).setIdentifier(cookies).setAdditionalHeaders(userAgent).setM3u8KeyReq(readTime).setInitialUrl(authorization).setAdditionalFields(proxy);
            downloadInfo.setM3u8Encrypted(writeTime).setSplitType(notEnoughSpaceAlertShown).setPartCount(priority);
            // The URL from the answer replaces the text of fileReadTime.
            fileReadTime.setTextProgrammatically(url);
            // Visibility follows isM3u8KeyReq, which step 398 has just set from readTime. Moving
            // this line above 398 would make it read the old value.
            MyAppCompatActivity.setVisibility(fileWriteTime, downloadInfo.isM3u8KeyReq() ? View.VISIBLE : View.GONE);
            connectTime.setVisibility(View.GONE);
            readBytes.setVisibility(View.GONE);
            if (DbUtils2.isTorrentSupported()) {
               // torrent links are resolved in the background instead of being connected directly
               if ((!DbUtils2.isEmpty(readPerformanceBounds) && readPerformanceBounds.toLowerCase().endsWith(".torrent")) || (!DbUtils2.isEmpty(elapsedTime) && elapsedTime.equalsIgnoreCase("application/x-bittorrent"))) {
                  // A new Torrent is built only when isTorrent() is false, so a repeated connect keeps
                  // the existing one.
                  if (!downloadInfo.isTorrent()) {
                     Torrent torrent = new Torrent();
                     torrent.setSavePath(DbUtils2.getTorrentConfig(this.mainActivity.getApplicationContext()).getTrackers());
                     // The name is read from the text currently in writeBytes, with 8 and false
                     // passed as they stand. It is stored as the folder and shown in
                     // uiCallbackLock.
                     String readTorrentName = DbUtils2.readTorrentName(this.mainActivity.getApplicationContext(), writeBytes.toString(), 8, false);
                     downloadInfo.setFolder(readTorrentName);
                     uiCallbackLock.setTextProgrammatically(downloadInfo.getFolder());
                     downloadInfo.setTorrent(torrent);
                     // The seek bar position comes from the upload limit through
                     // DbUtils2.toProgress, and it is set only when a new Torrent is built.
                     isSingleConnection.setProgress(DbUtils2.toProgress(downloadInfo.getTorrentUpLimit(), true));
                     torrentLayout.setVisibility(View.VISIBLE);
                     torrentCheckBox.setChecked(downloadInfo.getTorrent().isSequential());
                     torrentCheckBox.setVisibility(View.VISIBLE);
                  }

                  // The options that apply only to ordinary downloads are hidden and the file name
                  // is locked. The ordinary path below turns them back on.
                  fileNameView.setEnabled(false);
                  option3CheckBox.setVisibility(View.GONE);
                  option5CheckBox.setVisibility(View.GONE);
                  optionsTextView.setVisibility(View.GONE);
                  typeSpinner.setVisibility(View.GONE);
                  secondaryLayout.setVisibility(View.GONE);
                  tertiaryLayout.setVisibility(View.GONE);
                  // Cancels the previous resolve task before replacing it, so a second connect
                  // does not leave two tasks reporting to the same callback.
                  if (torrentTaskRef.get() != null) {
                     ((TorrentResolveTask)torrentTaskRef.get()).cancel();
                  }

                  TorrentResolveTask resolveTask = new TorrentResolveTask(this.mainActivity, downloadInfo.getUrl(), downloadInfo.getReferer(), downloadInfo.getTorrent().ۦۗۘ(), torrentFetchCallback, downloadInfo.isProxy());
                  // Stored before execute, so the reference is in place even if the executor
                  // refuses the task.
                  torrentTaskRef.set(resolveTask);

                  try {
                     // An executor that rejects the task throws, and the message is shown as a
                     // toast only while the dialog has not been dismissed.
                     executor.execute(resolveTask);
                  } catch (Throwable throwable) {
                     if (!dialog.isDismissed()) {
                        DbUtils2.showToast(mainActivity.getApplicationContext(), throwable.getMessage());
                     }
                  }

                  // Returns before the ordinary setup. For torrents, fetched, length, file name
                  // and thread list are not set here, and the button labels keep the values
                  // onConnecting gave them.
                  return;
               }
            }

            // Undoes what an earlier torrent pass may have hidden or disabled, so the dialog is
            // correct even when the same dialog sees a torrent answer first and an ordinary answer
            // later.
            torrentLayout.setVisibility(View.GONE);
            torrentCheckBox.setVisibility(View.GONE);
            fileNameView.setEnabled(true);
            option3CheckBox.setVisibility(View.VISIBLE);
            option5CheckBox.setVisibility(View.VISIBLE);
            optionsTextView.setVisibility(View.VISIBLE);
            typeSpinner.setVisibility(View.VISIBLE);
            secondaryLayout.setVisibility(View.VISIBLE);
            tertiaryLayout.setVisibility(View.VISIBLE);
            fileReadTime.setEnabled(true);
            nameEdit.setEnabled(true);
            // The first argument is always true here. The second is the autoStart value the caller
            // supplied.
            downloadInfo.setAutoStart(true, autoStart);
            downloadInfo.setFetched(true);
            downloadInfo.setResumable(resumable);
            downloadInfo.setLength(fileLength);
            // Range support is recorded from the same resumable value as the resumable flag.
            downloadInfo.setRangeSupported(resumable);
            downloadInfo.setContentType(elapsedTime);
            downloadInfo.setType(threadCount);
            // The kind the answer gave is the category the dialog stores.
            typeSpinner.setTag(threadCount);
            // Wraps Yes or No in a font tag with the resume or no-resume colour and passes it into
            // the link_resume string. Example: resumable true gives that string with a coloured
            // Yes.
            resumeTextView.setText(resumable ? Html.fromHtml(this.mainActivity.getString(R.string.link_resume, (("<font color='" + DbUtils2.getResumeColor(this.mainActivity.getApplicationContext())) + "'>") + this.mainActivity.getString(R.string.action_yes) + "</font>")) : Html.fromHtml(this.mainActivity.getString(R.string.link_resume, (("<font color='" + DbUtils2.getNoResumeColor(this.mainActivity.getApplicationContext())) + "'>") + this.mainActivity.getString(R.string.action_no) + "</font>")));
            progressBar.setVisibility(8);
            errorTextView.setText("");
            errorTextView.setTag("");
            errorTextView.setVisibility(8);
            String fileNameWithExtension = fileNameView.getFileNameWithExtension();
            // An empty name takes the server's name whole. A name without a dot gains the server
            // name's extension. Example: "video" together with "clip.mp4" becomes "video.mp4",
            // while "video.webm" stays as it is.
            if (fileNameWithExtension.length() <= 0) {
               fileNameView.setFileName(readPerformanceBounds);
            }  else if (!fileNameWithExtension.contains(".") && readPerformanceBounds != null && readPerformanceBounds.contains(".")) {
               fileNameWithExtension += readPerformanceBounds.substring(readPerformanceBounds.lastIndexOf(46));
               fileNameView.setFileName(fileNameWithExtension);
            }

            // The stored name is the cleaned form of whatever the view now holds, not the raw
            // text.
            downloadInfo.setFileName(DbUtils2.cleanFileName(fileNameView.getFileNameWithExtension()));
            // Cleared first, so the list holds only this answer's threads. A null threadInfos
            // leaves it empty.
            threadInfoList.clear();
            if (threadInfos != null) {
               Iterator iterator = threadInfos.iterator();

               while(iterator.hasNext()) {
                  ThreadInfo threadInfo = (ThreadInfo)iterator.next();
                  // Each thread info gets getTag() from downloadInfo before it is added.
                  threadInfo.ۦۗۦ(downloadInfo.getTag());
                  threadInfoList.add(threadInfo);
               }
            }

            // The summary uses the stored length, the bytes downloaded according to threadInfos,
            // the number of threads (0 when threadInfos is null) and the runtime value set at step
            // 398.
            DownloadHelper.showDownloadInfo(infoTextView, downloadInfo.getLength(), downloadInfo.getDownloadedBytes(threadInfos), threadInfos != null ? threadInfos.size() : 0, downloadInfo.getRuntime());
            // The first thread from this answer, or null when there are none. It is read from
            // threadInfos rather than from the refilled list.
            ThreadInfo firstThreadInfo = threadInfos == null ? null : (threadInfos.size() > 0 ? (ThreadInfo)threadInfos.get(0) : null);
            MainActivity.showThreadInfo(this.mainActivity, threadRowView, threadRowDetailView, downloadInfo, firstThreadInfo);
            // Start and Add are offered only after a non-torrent answer has been applied in full.
            dialog.setPositiveText(this.mainActivity.getString(R.string.start)).setNegativeText(this.mainActivity.getString(R.string.add));
            return ;
         }  catch (Throwable throwable) {
            // A Throwable stops the update silently, and any widget or field already changed stays
            // changed.
            return ;
         }
      }

      /** Run by DownloadTaskRunnable on the UI thread: the captured media links of the page. */
      public static void showChoiceDialog(DownloadConnectionListener listener, List items, DownloadInfo downloadInfo, String url,
            CheckBox option1, CheckBox option2, CheckBox option3, CheckBox option4, CheckBox option5, SeekBar threadCountBar,
            int connections, String pageTitle, int minSize, int maxSize, app.download.ChoiceDialog dialog) {
         // The ChoiceDialog is cast to MaterialDialog, so the caller must pass one. The work then
         // runs on the caller's thread.
         listener.startCapturedLinksDialog(items, downloadInfo, url, option1, option2, option3, option4, option5, threadCountBar,
               connections, pageTitle, minSize, maxSize, (MaterialDialog) dialog);
      }

      /**
       * Opens the captured-links dialog for the page's media items. It passes a folder path built
       * from the referer and the URL, the user agent, the referer, the five option states, the
       * thread count, the page values and the secure flag, with an AddDownloadDialogListener
       * wrapping this listener. The thread count is the seek bar progress plus one, so progress 0
       * gives 1 and progress 7 gives 8.
       */
      private void startCapturedLinksDialog(
            final List items,
            final DownloadInfo downloadInfo,
            String url,
            CheckBox option1CheckBox,
            CheckBox option2CheckBox,
            CheckBox option3CheckBox,
            CheckBox option4CheckBox,
            CheckBox option5CheckBox,
            SeekBar threadCountBar,
            int connections,
            String pageTitle,
            int minSize,
            int maxSize,
            MaterialDialog dialog) {
         (new CapturedLinksDialog(mainActivity, items, DbUtils2.buildFolderPath(downloadInfo.getReferer(),
               url), downloadInfo.getUserAgent(), downloadInfo.getReferer(),
               option1CheckBox.isChecked(), option2CheckBox.isChecked(),
               option3CheckBox.isChecked(), option4CheckBox.isChecked(),
               option5CheckBox.isChecked(),
               threadCountBar.getProgress() + 1, connections, pageTitle,
               minSize, maxSize, downloadInfo.isSecureUri(),
               new AddDownloadDialogListener(this))).showLinks();
         // The add dialog is dismissed only after the new dialog has been shown. A null dialog is
         // skipped, and a failure while dismissing is ignored.
         if (dialog != null) {
            try {
               dialog.dismiss();
            } catch (Throwable throwable) {
            }
         }
      }
}
