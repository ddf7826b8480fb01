package idm.internet.download.manager;

import app.download.MaterialDialog;
import app.download.Sentiment;

/**
 * OK of the "link already known" prompt: 0 adds a new download, 1 gives the known download the
 * new link, anything else closes both dialogs.
 */
public class ExistingLinkActionCallback implements MaterialDialog.ButtonClickListener {
    public final PrepareDownloadTask prepare;

    public ExistingLinkActionCallback(PrepareDownloadTask prepare) {
        this.prepare = prepare;
    }

    @Override
    public void onClick(MaterialDialog dialog, Sentiment which) {
        int choice = dialog.getSelectedIndex();
        if (choice == 0) {
            dialog.dismiss();
            new AddPreparedDownloadTask(prepare, prepare.listener.activity).execute();
        } else if (choice == 1) {
            new UpdateExistingLinkTask(prepare, prepare.listener.activity, prepare.downloadInfo, prepare.threadInfos,
                    dialog, prepare.parentDialog).execute();
        } else {
            dialog.dismiss();
            if (prepare.parentDialog != null) prepare.parentDialog.dismiss();
        }
    }
}
