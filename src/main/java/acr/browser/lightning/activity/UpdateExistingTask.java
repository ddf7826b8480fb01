package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

/**
 * Handles option 3 of the rename chooser by updating the record of the existing download instead
 * of saving a new one.
 */
class UpdateExistingTask extends DialogAsyncTask
   {
      final RenameOptionListener parent;
      final MaterialDialog      dialog;
      
      public UpdateExistingTask(RenameOptionListener o, Activity activity, MaterialDialog n)
         {
            super(activity);
            parent = o;
            dialog = n;
         }
      
      @Override
      public Void doInBackground()
         {
            // The existing record is found by its file path. Unlike the save tasks, this one
            // rebuilds no thread infos and removes no task.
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
            // The added message is shown only when isShowAddedMessage is false.
            if (!DbUtils2.getSettings(parent.parent.owner.browser.getApplicationContext()).isShowAddedMessage())
               DbUtils2.showMessage(parent.parent.owner.browser.getApplicationContext(), parent.parent.owner.browser.getString(R.string.added_file, parent.parent.owner
                  .downloadInfo.ۦۘۖ()));
            dialog.dismiss();
            parent.parent.owner.mainDialog.dismiss();
         }
   }
