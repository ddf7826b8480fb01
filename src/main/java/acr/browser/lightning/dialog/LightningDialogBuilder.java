package acr.browser.lightning.dialog;

import acr.browser.lightning.view.LightningView;

import android.app.Activity;
import android.text.TextUtils;

import app.download.DbUtils2;
import app.download.MaterialDialog;
import app.download.TaskHost;
import app.download.Triple;

import idm.clone.internet.download.manager.pro.R;

/**
 * The browser's link dialogs: the download of a long-pressed link and the choice of how pages
 * with DRM-protected video are handled.
 */
public class LightningDialogBuilder {

    /**
     * The drm_protected_video_handling choices: 0 block, 1 allow, 2 always ask, 3 ask once a
     * session, 4 ask and remember per site.
     */
    public static void openDrmProtectionHandlePicker(Activity activity) {
        final String key = "drm_protected_video_handling";
        int current = DbUtils2.getPreferences(activity).getInt(key, 2);
        String[] choices = {activity.getString(R.string.action_block), activity.getString(R.string.action_allow),
                activity.getString(R.string.always_ask), activity.getString(R.string.ask_once_per_session),
                activity.getString(R.string.remember_my_choice_for_this_website)};
        new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.drm_protected_video_handling))
                .items(choices)
                .itemsCallbackSingleChoice(Math.max(0, Math.min(current, choices.length - 1)), (dialog, view, which, text) -> true)
                .positiveText(activity.getString(R.string.action_ok))
                .negativeText(activity.getString(R.string.action_cancel))
                .onPositive((dialog, sentiment) -> {
                    DbUtils2.getPreferences(activity).putInt(key, dialog.getSelectedIndex());
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * The download of a link of the page (url, the page it is on, the user agent, the file name
     * and the mime type) through the tab's download listener, as if the page had started it; the
     * choice made in the dialog before (value) may replace the file name (second) and the mime
     * type (third).
     */
    public static void show(LightningDialogBuilder builder, boolean background, TaskHost host, String url, String pageUrl,
                            Activity activity, String userAgent, String fileName, String mime, LightningView view,
                            Triple value) {
        if (view == null || TextUtils.isEmpty(url)) {
            return;
        }
        String name = value != null && value.second instanceof String && !TextUtils.isEmpty((String) value.second) ? (String) value.second : fileName;
        String type = value != null && value.third instanceof String && !TextUtils.isEmpty((String) value.third) ? (String) value.third : mime;
        String disposition = TextUtils.isEmpty(name) ? null : "attachment; filename=\"" + name + "\"";
        view.getDownloadListener().onDownloadStart(url, TextUtils.isEmpty(pageUrl) ? view.getReferer(url) : pageUrl,
                TextUtils.isEmpty(userAgent) ? view.getUserAgent() : userAgent, disposition, type, 0, false,
                view.getAdditionalHeaders(url));
    }
}
