/*
 * Handles the positive button of the add and edit dialog. It trims the input, rejects empty text
 * with an error dialog, and otherwise starts SaveHostTask. The dialog stays open so the task can
 * close it on success.
 */
package idm.internet.download.manager;

import app.download.AppDialog;
import app.download.DbUtils;
import app.download.Sentiment;
import app.download.SelectionItem;

import idm.clone.internet.download.manager.pro.R;

import java.util.Arrays;
import java.util.HashSet;

public class SaveHostClickListener implements AppDialog.ButtonClickListener {
    public final HostsSourceManagement management;
    public final boolean multiLine;
    public final SelectionItem item;
    public final int position;

    public SaveHostClickListener(HostsSourceManagement management,
                                 boolean multiLine, SelectionItem item, int position) {
        this.management = management;
        this.multiLine = multiLine;
        this.item = item;
        this.position = position;
    }


    @Override
    public void onClick(AppDialog dialog,
                        Sentiment which) {
        String url = dialog.getInputField().getText().toString().trim();
        if (url.length() > 0) {
            // In multi-line mode the text is split on line breaks, with or without a carriage
            // return, and the set drops repeated lines; for example, "a\na\nb" becomes {a, b}.
            // Blank lines remain as empty strings until containsUrl skips them.
            HashSet<String> urls = new HashSet<>(Arrays.asList(multiLine ? url.split("\r?\n") : new String[]{url}));
            // An edit whose URL matches the current one by isSameUrl just closes the dialog, with
            // no database write.
            if (item != null && DbUtils.isSameUrl(url, item.getUrl())) {
                dialog.dismiss();
            } else {
                new SaveHostTask(this, management, urls, url, dialog).execute();
            }
        } else {
            new AppDialog
                    .MaterialDialogBuilder(management)
                    .title(management.getString(R.string.title_error) + "!")
                    .content(management.getString(R.string.invalid_url))
                    .positiveText(management.getString(R.string.action_ok))
                    .show();

        }
    }
}
