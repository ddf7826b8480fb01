/*
 * Records the pending download as a fresh entry. On the background thread it rebuilds the thread
 * infos, stores the file name that call returns, removes any task with the same tag and saves the
 * download with its threads. Afterwards, on the UI thread, it clears the captured page URL from
 * the current tab, broadcasts the download, may show an "added" message and closes both dialogs.
 */
package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

class NewDownloadTask extends DialogAsyncTask
   {
      final NewDownloadListener parent;
      final MaterialDialog      dialog;
      
      public NewDownloadTask(NewDownloadListener o, Activity activity, MaterialDialog n)
         {
            super(activity);
            parent = o;
            dialog = n;
         }
      
      @Override
      public Void doInBackground()
         {
            // createThreadInfos returns the file name to use, so it must be set before saving and
            // before the message reads it; StartDownloadTask passes false where this passes true.
            parent.parent.buttonListener.downloadInfo.setFileName(DbUtils2.createThreadInfos(parent.parent.buttonListener.activity.getApplicationContext(), 
               parent.parent.buttonListener.downloadInfo, true));
            // Any throwable from removeTask is swallowed so the save below still runs.
            try
            {
               DownloadTaskManager.getInstance().removeTask(parent.parent.buttonListener.downloadInfo.getTag());
            } catch (Throwable e)
            {}
            DownloadTaskManager.getInstance().getDownloadDatabase().saveDownload(parent.parent.buttonListener.downloadInfo,parent.parent.buttonListener.threadInfos);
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
            dialog.dismiss();
            parent.parent.buttonListener.mainDialog.dismiss();
         }
   }
