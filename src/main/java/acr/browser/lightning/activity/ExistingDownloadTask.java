package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

/**
 * Handles option 1 of the new-download chooser by updating the existing download's record.
 */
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
            // The record is looked up by the existing download's file path. No thread infos are
            // rebuilt and no task is removed here.
            DownloadTaskManager.getInstance().getDownloadDatabase().updateDownload(parent.parent.existingDownload.getFilePath(), parent.parent.owner.downloadInfo,
               parent.parent.owner.threadInfos);
            return null;
         }
      
      @Override
      public void onPostExecute(Void v)
         {
            super.onPostExecute(v);
            parent.parent.owner.browser.removeCapturedUrl(parent.parent.owner.downloadInfo.ۦۙۢ(), parent.parent.owner.browser.mTabsManager.getCurrentTab());
            parent.parent.owner.browser.sendBroadCast(parent.parent.owner.downloadInfo);
            // The added message appears only when the setting returns false.
            if (!DbUtils2.getSettings(parent.parent.owner.browser.getApplicationContext()).isShowAddedMessage())
               DbUtils2.showMessage(parent.parent.owner.browser.getApplicationContext(), parent.parent.owner.browser.getString(R.string.added_file, parent.parent.owner
                  .downloadInfo.ۦۘۖ()));
            dialog.dismiss();
            parent.parent.owner.mainDialog.dismiss();
         }
   }
