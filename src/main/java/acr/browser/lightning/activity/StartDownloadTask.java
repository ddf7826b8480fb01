/*
 * Starts a download without asking the user about a conflict. In the background it removes any
 * task sharing the download's tag, rebuilds the thread infos with the false flag, stores the
 * returned file name and saves the download. On the UI thread it clears the captured URL,
 * broadcasts, may show the added message and dismisses the prepare task's dialog.
 */
package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;

class StartDownloadTask extends DialogAsyncTask
   {
      final DownloadPrepareTask parent;
      
      public StartDownloadTask(DownloadPrepareTask o, Activity activity)
         {
            super(activity);
            parent = o;
         }
      
      @Override
      public Void doInBackground()
         {
            // The old task is removed before the thread infos are built, the reverse of the order
            // in NewDownloadTask, and its failures are ignored.
            try
            {
               DownloadTaskManager.getInstance().removeTask(parent.buttonListener.downloadInfo.getTag());
            } catch (Throwable e)
            {}
            // The file name returned here is what the record and the "added" message use.
            parent.buttonListener.downloadInfo.setFileName(DbUtils2.createThreadInfos(parent.buttonListener.activity.getApplicationContext(), parent.buttonListener.downloadInfo, false));
            DownloadTaskManager.getInstance().getDownloadDatabase().saveDownload(parent.buttonListener.downloadInfo, parent.buttonListener.threadInfos);
            return null;
         }
      
      @Override
      public void onPostExecute(Void v)
         {
            super.onPostExecute(v);
            parent.buttonListener.activity.removeCapturedUrl(parent.buttonListener.downloadInfo.getPageUrl(), parent.buttonListener.activity.mTabsManager.getCurrentTab());
            parent.buttonListener.activity.sendBroadCast(parent.buttonListener.downloadInfo);
            if (!DbUtils2.getSettings(parent.buttonListener.activity.getApplicationContext()).isShowAddedMessage())
               DbUtils2.showMessage(parent.buttonListener.activity.getApplicationContext(), parent.buttonListener.activity.getString(R.string.added_file, parent.buttonListener.downloadInfo
                  .getFileName()));
            // Only the prepare task's dialog is closed, as no separate choice dialog is involved
            // in this path.
            parent.dialog.dismiss();
         }
   }
