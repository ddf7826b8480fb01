/*
 * Follows the same save path as NewDownloadTask but works on a DownloadInfo and thread list handed
 * to its constructor, not the ones held by the button listener. The background step rebuilds the
 * thread infos and file name, removes any task with the same tag, then saves. The UI step clears
 * the captured URL, broadcasts, may show the added message and closes its dialogs, including an
 * optional progress dialog.
 */
package acr.browser.lightning.activity;

import android.app.Activity;
import android.app.Dialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;

class OverwriteDownloadTask extends DialogAsyncTask
   {
   
      final DownloadPrepareTask parent;
      final DownloadInfo        downloadInfo;
      /**
       * Raw list of thread entries, passed unchanged to saveDownload.
       */
      final List                threadInfos;
      final Dialog              progressDialog;
      final MaterialDialog      mainDialog;
      
      public OverwriteDownloadTask(DownloadPrepareTask o, Activity activity, DownloadInfo info, List list, Dialog dialog, MaterialDialog n)
         {
            super(activity);
            parent = o;
            downloadInfo = info;
            threadInfos = list;
            progressDialog = dialog;
            mainDialog = n;
         }
      
      @Override
      public Void doInBackground()
         {
            // The returned file name is set before saving so the stored record and the "added"
            // message both use it.
            downloadInfo.setFileName(DbUtils2.createThreadInfos(parent.buttonListener.activity.getApplicationContext(), downloadInfo, true));
            try
            {
               DownloadTaskManager.getInstance().removeTask(downloadInfo.getTag());
            } catch (Throwable e)
            {}
            DownloadTaskManager.getInstance().getDownloadDatabase().saveDownload(downloadInfo, threadInfos);
            return null;
         }
      
      @Override
      public void onPostExecute(Void v)
         {
            super.onPostExecute(v);
            parent.buttonListener.activity.removeCapturedUrl(downloadInfo.getPageUrl(), parent.buttonListener.activity.mTabsManager.getCurrentTab());
            parent.buttonListener.activity.sendBroadCast(downloadInfo);
            
            // The message appears only when isShowAddedMessage returns false.
            if (!DbUtils2.getSettings(parent.buttonListener.activity.getApplicationContext()).isShowAddedMessage())
               DbUtils2.showMessage(parent.buttonListener.activity.getApplicationContext(), parent.buttonListener.activity.getString(R.string.added_file, downloadInfo.getFileName()));
            // The progress dialog is optional and checked for null, while mainDialog is dismissed
            // without a check.
            if (progressDialog != null)
               progressDialog.dismiss();
            mainDialog.dismiss();
         }
   }
