package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;

/**
 * Saves the owner's download in the background, then closes the callback's dialog.
 */
class StartDownloadTask extends DialogAsyncTask
   {
      final DuplicateCheckCallback parent;
      
      public StartDownloadTask(DuplicateCheckCallback o, Activity activity)
         {
            super(activity);
            parent = o;
         }
      
      @Override
      public Void doInBackground()
         {
            try
            {
               // Unlike the other tasks, this removes the task before the thread infos are
               // rebuilt, and the rebuild passes false rather than true.
               DownloadTaskManager.getInstance().removeTask(parent.owner.downloadInfo.ۦۛ۟());
            } catch (Throwable e)
            {}
            parent.owner.downloadInfo.ۦۥۨ(DbUtils2.createThreadInfos(parent.owner.browser.getApplicationContext(), parent.owner.downloadInfo, false));
            DownloadTaskManager.getInstance().getDownloadDatabase().saveDownload(parent.owner.downloadInfo, parent.owner.threadInfos);
            return null;
         }
      
      @Override
      public void onPostExecute(Void v)
         {
            super.onPostExecute(v);
            parent.owner.browser.removeCapturedUrl(parent.owner.downloadInfo.ۦۙۢ(), parent.owner.browser.mTabsManager.getCurrentTab());
            parent.owner.browser.sendBroadCast(parent.owner.downloadInfo);
            if (!DbUtils2.getSettings(parent.owner.browser.getApplicationContext()).isShowAddedMessage())
               DbUtils2.showMessage(parent.owner.browser.getApplicationContext(), parent.owner.browser.getString(R.string.added_file, parent.owner.downloadInfo
                  .ۦۘۖ()));
            // Only parent.dialog is closed here, and no owner main dialog is dismissed.
            parent.dialog.dismiss();
         }
   }
