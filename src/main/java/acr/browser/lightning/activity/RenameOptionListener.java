/*
 * Handles the choice made in a dialog about a file name already in use, by selected index. Index 0
 * hands the dialog to the callback, and indexes 1 and 2 start a ReplaceExistingTask. Index 3
 * starts an UpdateExistingTask only when more than four options exist. Anything else closes this
 * dialog and the main one, and throwables are reported through the activity.
 */
package acr.browser.lightning.activity;

import app.download.DialogCallback;
import app.download.DbUtils2;
import app.download.MaterialDialog;
import app.download.Sentiment;

class RenameOptionListener implements MaterialDialog.ButtonClickListener
   {
      
      final DownloadPrepareTask parent;
      final DialogCallback      callback;
      /**
       * Only its length is read, to decide whether index 3 means update.
       */
      final String[]            options;
      
      public RenameOptionListener(DownloadPrepareTask o, DialogCallback d, String options[])
         {
            parent = o;
            callback = d;
            this.options = options;
         }
      
      @Override
      public void onClick(MaterialDialog dialog, Sentiment which)
         {
            try
            {
               if (dialog.getSelectedIndex() == 0)
                  callback.onResult(dialog);
               else if (dialog.getSelectedIndex() == 1 || dialog.getSelectedIndex() == 2)
                  new ReplaceExistingTask(this, parent.buttonListener.activity, dialog).execute();
               else
                  // the update option only exists when more than four options are shown
                  if (options.length > 4 && dialog.getSelectedIndex() == 3)
                     new UpdateExistingTask(this, parent.buttonListener.activity, dialog).execute();
                  else
                     {
                        // With four options, index 3 lands here and only closes both dialogs; with
                        // five, index 4 does.
                        dialog.dismiss();
                        parent.buttonListener.mainDialog.dismiss();
                     }
            } catch (Throwable e)
            {
               DbUtils2.showError(parent.buttonListener.activity, e.getMessage());
            }
         }
   }
