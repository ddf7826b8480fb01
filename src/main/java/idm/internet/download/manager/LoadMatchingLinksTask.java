/*
 * Finds completed downloads that could share a link with the selected one and lets the user pick
 * one. doInBackground reads every download from DownloadDatabase, drops unsuitable ones, applies
 * hash or size rules, and sorts the rest by name key. onSuccess2 shows either an information
 * dialog or a single-choice list. Pressing Update on the list opens a confirm dialog that starts
 * UpdateLinkTask (neutral button) or LinksStartDownloadTask (positive button). Both tasks get this
 * task, the chosen existing download, the selected download, the downloads list and three dialogs.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.MatchingLink;
import app.download.MaterialDialog;
import app.download.Sentiment;
import app.download.Snackbar2;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoadMatchingLinksTask extends BackgroundTask3<List<MatchingLink>> {
  private final Activity activity;
  private final DownloadInfo selected;
  private final boolean useHash;
  /**
   * Not read here; it is only forwarded to the follow-up tasks.
   */
  private final List downloads;
  /**
   * Forwarded to the follow-up tasks as the third dialog, after the confirm dialog and the list
   * dialog.
   */
  private final MaterialDialog dialog;

  public LoadMatchingLinksTask(TaskHost host, Activity activity, DownloadInfo selected, boolean useHash, List downloads, MaterialDialog dialog) {
    super(host);
    this.activity = activity;
    this.selected = selected;
    this.useHash = useHash;
    this.downloads = downloads;
    this.dialog = dialog;
  }

  @Override
  public List<MatchingLink> doInBackground() {
    List<DownloadInfo> allDownloads = DownloadDatabase.getInstance(activity).getAllDownloads();
    // Capacity is set to the full count because no more than that many can match.
    List<MatchingLink> links = new ArrayList<>(allDownloads.size());
    MatchingLink link;
    for (DownloadInfo info :
            allDownloads) {
      // Skips unfinished, failed and hidden downloads, and the selected download itself.
      if (!info.isDone() || info.isFailed() || info.isHidden() || DbUtils2.isSameId(selected.getId(), info.getId()))
        continue;
      // With hashing, two resumable downloads match when the candidate has no hash or its hash
      // matches the selected one. Any other pair goes through the size rule.
      if (useHash) {
        if (selected.isResumable() && info.isResumable()) {
          if (TextUtils.isEmpty(info.getHash())) {
            link = new MatchingLink(info, info.getName());
          } else if (DbUtils2.matchesName(info.getHash(), selected.getHash())) {
            link = new MatchingLink(info, info.getName());
          } else continue;
        } else {
          // fall back to comparing sizes
          if (selected.getSize() > 0 && info.getSize() > 0 && !selected.isResumable()) {
            if (selected.getSize() == info.getSize()) {
              link = new MatchingLink(info, info.getName());
            } else continue;
          } else {
            link = new MatchingLink(info, info.getName());
          }
        }
      } else {
        // if hashing is not allowed
        if (selected.getSize() > 0 && info.getSize() > 0 && !selected.isResumable() && !info.isResumable()) {
          if (selected.getSize() == info.getSize()) {
            link = new MatchingLink(info, info.getName());
          } else continue;
        } else {
          link = new MatchingLink(info, info.getName());
        }
      }
      links.add(link);
    }
    // Orders the links by DbUtils2.sortKey of each name, so row positions follow this sorted list.
    Collections.sort(links, (o1, o2) -> compareLinks(o1, o2));
    return links;
  }

  @Override
  public void onSuccess2(List<MatchingLink> links) {
    MaterialDialog.Builder builder;
    // With no matches, only an informational dialog with OK is shown.
    if (links.size() == 0) {
      builder = new MaterialDialog.Builder(activity)
              .setTitle(R.string.information)
              .setContent(R.string.no_matching_link_found)
              .setPositiveText(R.string.action_ok);
    } else {
      // With auto-dismiss off, Cancel closes the list through dismissOnUpdate, and Update leaves
      // the list open so a missing choice can be reported. The -1 initial choice means no row
      // starts selected, which onLinkSelected checks for.
      builder = new MaterialDialog.Builder(activity)
              .setCancelable(false)
              .setTitle(R.string.refresh_link)
              .setAutoDismiss(false)
              .setItems(links)
              .setItemsCallbackSingleChoice(-1, (MaterialDialog dialog1, View view, int which, CharSequence text) -> allowSelection(dialog1, view, which, text))
              .setNegativeText(R.string.action_cancel)
              .setPositiveText(R.string.update)
              .onNegative((dialog13, which3) -> dismissOnUpdate(dialog13, which3))
              .onPositive((dialog12, which2) -> onLinkSelected(links, activity, selected, downloads, dialog, dialog12, which2));
    }
    builder.show();
  }

  private void onLinkSelected(List links, Activity activity, DownloadInfo selected, List downloads, MaterialDialog dialog, MaterialDialog dialog1, Sentiment which2) {
    // With no row chosen, a hint is shown and the list stays open.
    if (dialog1.getSelectedIndex() == -1) {
      Snackbar2.make(dialog1.getContext(), R.string.select_an_option, -1).show();
    } else {
      // The selected index points into the same sorted list that was shown.
      DownloadInfo existing = ((MatchingLink) links.get(dialog1.getSelectedIndex())).getInfo();
      // Cancel closes only this confirm dialog, and the list stays open.
      MaterialDialog.Builder builder2 = new MaterialDialog.Builder(activity)
              .setCanceledOnTouchOutside(false)
              .setTitle(R.string.confirm)
              .setContentText(DbUtils2.formatString(activity, R.string.q_confirm_x, activity.getString(R.string.update_existing_link)))
              .setNegativeText(R.string.action_cancel)
              .setNeutralText(R.string.update)
              .setPositiveText(R.string.update_download)
              .onNegative((dialog14, which4) -> dismissDialog(dialog14, which4))
              .onPositive((dialog15, which5) -> startDownload(activity, existing, selected, downloads, dialog1, dialog, dialog15, which5))
              .onNeutral((dialog16, which6) -> updateLink(activity, existing, selected, downloads, dialog1, dialog, dialog16, which6));
      builder2.show();
    }
  }

  private void startDownload(Activity activity, DownloadInfo existing, DownloadInfo selected, List downloads, MaterialDialog firstDialog, MaterialDialog secondDialog, MaterialDialog dialog, Sentiment sentiment) {
    // Dialogs are passed in the order confirm dialog, list dialog, then this task's own dialog.
    new LinksStartDownloadTask(this, activity, existing, selected, downloads, dialog, firstDialog, secondDialog).execute();
  }

  /**
   * Accepts every click, so any row can become the selection.
   */
  public static boolean allowSelection(MaterialDialog dialog, View view, int which, CharSequence charSequence) {
    return true;
  }

  private void updateLink(Activity activity, DownloadInfo existing, DownloadInfo selected, List downloads, MaterialDialog firstDialog, MaterialDialog secondDialog, MaterialDialog dialog, Sentiment sentiment) {
    new UpdateLinkTask(this, activity, existing, selected, downloads, dialog, firstDialog, secondDialog).execute();
  }

  public static void dismissDialog(MaterialDialog dialog, Sentiment sentiment) {
    dialog.dismiss();
  }

  /**
   * Compares by DbUtils2 sort keys built from the display names.
   */
  public static int compareLinks(MatchingLink o1, MatchingLink o2) {
    String key1 = DbUtils2.sortKey(o1.getName());
    String key2 = DbUtils2.sortKey(o2.getName());
    return DbUtils2.compareKeys(key1, key2);
  }

  /**
   * Closes the list dialog when Cancel is pressed, because auto-dismiss is off.
   */
  public static void dismissOnUpdate(MaterialDialog dialog, Sentiment sentiment) {
    dialog.dismiss();
  }

}
