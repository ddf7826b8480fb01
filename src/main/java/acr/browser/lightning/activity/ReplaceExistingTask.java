/*
 * Replaces a download whose file name clashes. The background step runs DbUtils2.prepareDownload
 * on the download info and, for option 2, also deletes the stored record matching its folder and
 * file name. It then removes any task with the same tag and saves the download with its threads.
 * The UI step clears the captured URL from the current tab, broadcasts, may show the added message
 * and dismisses both dialogs; the selected index is read from the dialog the listener received.
 */
package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

class ReplaceExistingTask extends DialogAsyncTask
   {
      final RenameOptionListener parent;
      final MaterialDialog      dialog;
      
      public ReplaceExistingTask(RenameOptionListener o, Activity activity, MaterialDialog n)
         {
            super(activity);
            parent = o;
            dialog = n;
         }
      
      @Override
      public Void doInBackground()
         {
            // Unlike the other tasks, it calls prepareDownload here rather than createThreadInfos,
            // and its return value is not used to set the file name.
            DbUtils2.prepareDownload(parent.parent.buttonListener.activity.getApplicationContext(), parent.parent.buttonListener.downloadInfo, true);
            // option 2 also drops the record of the file already in the folder
            if (dialog.getSelectedIndex() == 2)
               DownloadTaskManager.getInstance().getDownloadDatabase().deleteFileRecord(parent.parent.buttonListener.downloadInfo.getFolder(), parent.parent.buttonListener.downloadInfo
                  .getFileName());
            // Any throwable from removeTask is swallowed so the save below still runs.
            try
            {
               DownloadTaskManager.getInstance().removeTask(parent.parent.buttonListener.downloadInfo.getTag());
            } catch (Throwable e)
            {}
            // Saved as a new record, while option 3 in the listener updates the existing one
            // instead.
            DownloadTaskManager.getInstance().getDownloadDatabase().saveDownload(parent.parent.buttonListener.downloadInfo, parent.parent.buttonListener.threadInfos);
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
