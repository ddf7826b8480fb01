package acr.browser.lightning.activity;

import app.download.DbUtils2;
import app.download.MaterialDialog;
import app.download.Sentiment;

class NewDownloadListener implements MaterialDialog.ButtonClickListener
   {
      
      final DuplicateCheckCallback parent;
      
      public NewDownloadListener(DuplicateCheckCallback o)
         {
            parent = o;
         }
      
      @Override
      public void onClick(MaterialDialog dialog, Sentiment which)
         {
            try
            {
               // Index 0 saves a new entry and index 1 updates the existing one. Any other index
               // only closes both dialogs.
               if (dialog.getSelectedIndex() == 0)
                  new NewDownloadTask(this, parent.owner.browser, dialog).execute();
               else if (dialog.getSelectedIndex() == 1)
                  new ExistingDownloadTask(this, parent.owner.browser, dialog).execute();
               else
                  {
                     dialog.dismiss();
                     parent.owner.mainDialog.dismiss();
                  }
            } catch (Throwable e)
            {
               // This catches only errors raised while starting a task here, and the message shown
               // may be null.
               DbUtils2.showError(parent.owner.browser, e.getMessage());
            }
         }
   }
