/*
 * Validates the file name the user confirms in a rename dialog and applies it. Each check that
 * fails puts an error on the name view and leaves the dialog open. The checks reject forbidden
 * characters, an empty name, a name equal to the current one, and a name over 230 bytes. A name
 * that passes is checked against existing files in a background task. If one already exists, the
 * user must confirm an overwrite. Then the dialog is dismissed and a ResolveNameTask passes the
 * resolved name to the callback.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.app.Activity;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.DialogCallback;
import app.download.NameResolver;
import app.download.Sentiment;
import app.download.TaskHost;

import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

import java.util.HashSet;
import java.util.Set;

public class FileNameOkListener implements MaterialDialog.ButtonClickListener {

    private final DownloadInfo info;
    private final FileNameView nameView;
    private final Activity activity;
    private final TaskHost host;
    private final NameResolver resolver;
    private final DialogCallback callback;

    public FileNameOkListener(FileNameView nameView, Activity activity, DownloadInfo info,
                              TaskHost host,
                              NameResolver resolver,
                              DialogCallback callback) {
        this.nameView = nameView;
        this.activity = activity;
        this.info = info;
        this.host = host;
        this.resolver = resolver;
        this.callback = callback;
    }

    /**
     * Each call builds a new ResolveNameTask. The name is set through withName before execute, so
     * the background step sees it.
     */
    private void resolveName(TaskHost host, final NameResolver resolver, final DialogCallback callback, final String string) {
        new ResolveNameTask(this, host, resolver, callback).withName(string).execute();
    }

    @Override
    public void onClick(MaterialDialog dialog, Sentiment which) {

        final String name = nameView.getFileName();

        // Using a set reports each forbidden character once, so "a??b:" lists "?" and ":" only. A
        // HashSet does not guarantee the order in the message.
        Set<String> set = new HashSet<>();
        final String sc = "|\\?*\":/'!“”‘’<>";
        for (int i = 0; i < name.length(); i++) {
            // The inner loop stops at the first match, because one hit is enough for that
            // character.
            for (int j = 0; j < sc.length(); j++) {
                if (name.charAt(i) == sc.charAt(j)) {
                    set.add(Character.toString(sc.charAt(j)));
                    break;
                }
            }
        }
        if (set.size() > 0) {
            // The offending characters are joined with spaces and padded with two spaces on each
            // side, so they stand out in the error text.
            nameView.setError(activity.getString(R.string.characters_x_not_allowed_file_name, TextUtils.concat("  ", TextUtils.join(" ", set), "  ")));
            return;
        }

        // The forbidden-character scan used the bare name. The remaining checks use the name with
        // its extension.
        final String string = nameView.getFileNameWithExtension();
        if (string.length() > 0) {

            // The comparison ignores case, so "Movie.MP4" against a current "movie.mp4" is
            // reported as no change.
            if (!string.equalsIgnoreCase(info.getFileName())) {

                try {
                    // The limit is in bytes of the default charset, not in characters. On Android
                    // that charset is UTF-8, so 100 three-byte characters give 300 bytes and are
                    // rejected. If encoding throws, the check is skipped.
                    if (string.getBytes().length > 230) {
                        nameView.setError(activity.getString(R.string.err_length_more_than_x, 230));
                        return;
                    }
                } catch (Throwable ignored) {
                }

                // The rename is wrapped in a Runnable so that both the overwrite path and the
                // direct path run the same step.
                final Runnable action = () -> {
                    resolveName(host, resolver, callback, string);
                };

                // The existence check of the target name in the download folder runs as a
                // background task bound to host.
                new BackgroundTask3<Boolean>(host) {
                    @Override
                    public Boolean doInBackground() {
                        return DbUtils2.checkExists(info.getFolder(), string);
                    }

                    @Override
                    public void onSuccess2(Boolean result) {
                        // A result reporting an existing file opens a warning that cannot be
                        // cancelled by tapping outside. Only its positive button continues with
                        // the rename.
                        if (DbUtils2.isTrue(result)) {
                            new MaterialDialog.Builder(activity)
                                    .cancelable(false)
                                    .title(R.string.title_warning)
                                    .content(R.string.file_exists)
                                    .positiveText(R.string.overwrite_file)
                                    .negativeText(R.string.action_cancel)
                                    .onPositive((dialog1, which1) -> dismissAndRun(dialog, action, dialog1, which1)).show();
                        } else {
                            // The rename dialog is dismissed before resolution starts, matching
                            // the order used in dismissAndRun.
                            dialog.dismiss();
                            action.run();
                        }
                    }
                }.execute();
            } else {
                nameView.setError(activity.getString(R.string.no_change_made));
            }
        } else {
            nameView.setError(activity.getString(R.string.please_enter_valid_x, activity.getString(R.string.file_name).toLowerCase()));
        }
    }

    /**
     * Dismisses the original rename dialog, not the warning, and then runs the deferred rename.
     */
    private static void dismissAndRun(MaterialDialog dialog, Runnable action, MaterialDialog dialog1, Sentiment which1) {
        dialog.dismiss();
        action.run();
    }
}
