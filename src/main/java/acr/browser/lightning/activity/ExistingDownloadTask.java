/*
 * Points an already-stored download at the new download info and thread list, then finishes on the
 * UI thread. The stored entry is found by the existing download's file path. Once updated, it
 * clears the captured page URL from the current tab, broadcasts the download, may show an "added"
 * message and closes both dialogs. All shared state is reached through the NewDownloadListener and
 * its DownloadPrepareTask parent.
 */
package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

class ExistingDownloadTask extends DialogAsyncTask
   {
      final NewDownloadListener parent;
      final MaterialDialog      dialog;
      
      public ExistingDownloadTask(NewDownloadListener o, Activity activity, MaterialDialog n)
         {
            super(activity);
            parent = o;
            dialog = n;
         }
      
      @Override
      public Void doInBackground()
         {
            // The existing file path is the key given to updateDownload, where NewDownloadTask
            // calls saveDownload instead, and no new file name is computed first.
            DownloadTaskManager.getInstance().getDownloadDatabase().updateDownload(parent.parent.existingDownload.getFilePath(), parent.parent.buttonListener.downloadInfo,
               parent.parent.buttonListener.threadInfos);
            return null;
         }
      
      @Override
      public void onPostExecute(Void v)
         {
            super.onPostExecute(v);
            parent.parent.buttonListener.activity.removeCapturedUrl(parent.parent.buttonListener.downloadInfo.getPageUrl(), parent.parent.buttonListener.activity.mTabsManager.getCurrentTab());
            parent.parent.buttonListener.activity.sendBroadCast(parent.parent.buttonListener.downloadInfo);
            // The message appears only when isShowAddedMessage returns false.
            if (!DbUtils2.getSettings(parent.parent.buttonListener.activity.getApplicationContext()).isShowAddedMessage())
               DbUtils2.showMessage(parent.parent.buttonListener.activity.getApplicationContext(), parent.parent.buttonListener.activity.getString(R.string.added_file, parent.parent.buttonListener
                  .downloadInfo.getFileName()));
            // The choice dialog is closed first, then the main download dialog it was opened from.
            dialog.dismiss();
            parent.parent.buttonListener.mainDialog.dismiss();
         }
   }
