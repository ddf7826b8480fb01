/*
 * Acts on the user's choice in a download dialog by its selected index. Index 0 starts a
 * NewDownloadTask and index 1 starts an ExistingDownloadTask. Any other index just closes this
 * dialog and the main one.
 */
package acr.browser.lightning.activity;

import app.download.DbUtils2;
import app.download.MaterialDialog;
import app.download.Sentiment;

class NewDownloadListener implements MaterialDialog.ButtonClickListener
   {
      
      final DownloadPrepareTask parent;
      
      public NewDownloadListener(DownloadPrepareTask o)
         {
            parent = o;
         }
      
      @Override
      public void onClick(MaterialDialog dialog, Sentiment which)
         {
            try
            {
               if (dialog.getSelectedIndex() == 0)
                  new NewDownloadTask(this, parent.buttonListener.activity, dialog).execute();
               else if (dialog.getSelectedIndex() == 1)
                  new ExistingDownloadTask(this, parent.buttonListener.activity, dialog).execute();
               else
                  {
                     dialog.dismiss();
                     parent.buttonListener.mainDialog.dismiss();
                  }
            } catch (Throwable e)
            {
               // Any throwable raised while choosing or starting a task is shown in the activity
               // with its message, which may be null.
               DbUtils2.showError(parent.buttonListener.activity, e.getMessage());
            }
         }
   }
