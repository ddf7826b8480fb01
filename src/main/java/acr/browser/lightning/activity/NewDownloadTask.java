package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

/**
 * Handles option 0 of the new-download chooser by saving the download as a new entry.
 */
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
            // Thread infos are rebuilt with the flag true before the old task is removed.
            parent.parent.owner.downloadInfo.ۦۥۨ(DbUtils2.createThreadInfos(parent.parent.owner.browser.getApplicationContext(), 
               parent.parent.owner.downloadInfo, true));
            // A failing removeTask is ignored so the download is still saved.
            try
            {
               DownloadTaskManager.getInstance().removeTask(parent.parent.owner.downloadInfo.ۦۛ۟());
            } catch (Throwable e)
            {}
            DownloadTaskManager.getInstance().getDownloadDatabase().saveDownload(parent.parent.owner.downloadInfo,parent.parent.owner.threadInfos);
            return null;
         }
      
      @Override
      public void onPostExecute(Void v)
         {
            super.onPostExecute(v);
            parent.parent.owner.browser.removeCapturedUrl(parent.parent.owner.downloadInfo.ۦۙۢ(), parent.parent.owner.browser.mTabsManager.getCurrentTab());
            parent.parent.owner.browser.sendBroadCast(parent.parent.owner.downloadInfo);
            
            // The added message is shown only when isShowAddedMessage returns false.
            if (!DbUtils2.getSettings(parent.parent.owner.browser.getApplicationContext()).isShowAddedMessage())
               DbUtils2.showMessage(parent.parent.owner.browser.getApplicationContext(), parent.parent.owner.browser.getString(R.string.added_file, parent.parent.owner
                  .downloadInfo.ۦۘۖ()));
            // The chooser closes before the owner's main dialog.
            dialog.dismiss();
            parent.parent.owner.mainDialog.dismiss();
         }
   }
