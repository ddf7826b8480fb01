/*
 * Works like ExistingDownloadTask but is started from RenameOptionListener's index 3. It updates
 * the record stored under the existing download's file path with the new download info and thread
 * list. It then clears the captured URL, broadcasts, may show the added message and dismisses both
 * dialogs.
 */
package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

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
            // No new file name is computed here, so the message uses whatever name downloadInfo
            // already carries.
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
            // The rename-choice dialog is closed first, then the main download dialog.
            dialog.dismiss();
            parent.parent.buttonListener.mainDialog.dismiss();
         }
   }
