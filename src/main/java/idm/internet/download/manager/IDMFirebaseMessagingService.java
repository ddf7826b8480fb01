/*
 * Handles push messages by their "cmd" data key, with an optional "data" payload that is trimmed
 * and ignored when empty. "rf_config" applies a remote configuration and reloads settings.
 * "show_notification" turns JSON into a notification with up to three buttons. "set_settings"
 * writes remote preference values. Unknown commands do nothing, and any throwable raised while
 * handling is printed instead of being propagated. createPendingIntent turns a url/package/class
 * triple into the tap target for the notification body and for each button.
 */
package idm.internet.download.manager;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.view.BannerManager;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.download.DbUtils2;
import app.download.DownloadManager;
import app.download.NotificationHelper;
import app.download.NotificationInfo;
import app.download.PreferenceStore2;
import app.download.RemoteSetting;
import app.download.TaskExecutor;
import com.google.gson.reflect.TypeToken;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;
import java.util.Map;

public class IDMFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onCreate() {
        super.onCreate();
        BrowserApp.initApp(getApplication(), getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        try {
            Map<String, String> data = msg.getData();
            String cmd = data.get("cmd");
            // A missing or empty command ends handling. The checks below ignore case, so
            // "RF_CONFIG" matches as well.
            if (TextUtils.isEmpty(cmd)) {
                return;
            }
            if (cmd.equalsIgnoreCase("rf_config")) {
                String json_data = data.get("data");
                // Trimming first means a payload of only whitespace counts as empty and goes
                // straight to the reset below.
                if (json_data != null) json_data = json_data.trim();
                if (!TextUtils.isEmpty(json_data)) {
                    try {
                        // When the parsed map is empty, the banner save is skipped, but settings
                        // are still reloaded and the method still returns. A throw from parsing
                        // falls to the inner catch and then to the reset.
                        Map<String, String> config = DbUtils2.parseConfig(getApplicationContext(), 30234, json_data);
                        if (config.size() > 0) {
                            // The four banner lists are read from the config by key. A key that is
                            // absent passes null to save.
                            BannerManager.getInstance().save(config.get("b_i_list"),
                                    config.get("b_e_list"), config.get("b_d_list"), config.get("b_r_list"));
                        }
                        // A reload failure is only printed. The return below still runs, so the
                        // server-check reset is skipped.
                        try {
                            DownloadHelper.reloadSettings(getApplicationContext());
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        return;
                    } catch (Throwable ignored) {
                        // config could not be applied, fall through to reset the server check
                    }
                }
                // no usable config: let the next server check run again
                DbUtils2.getPrefs(getApplicationContext()).remove("server_check_day");
                return;
            } else if (cmd.equalsIgnoreCase("show_notification")) {
                String json_data = data.get("data");
                if (json_data != null) json_data = json_data.trim();
                if (!TextUtils.isEmpty(json_data)) {
                    // Malformed JSON throws here into the outer catch, so no notification is
                    // posted.
                    final NotificationInfo notificationInfo = TaskExecutor.getGson().fromJson(json_data, NotificationInfo.class);
                    if (notificationInfo.shouldShow(getApplicationContext())) {
                        NotificationHelper notificationHelper = NotificationHelper.getInstance(getApplicationContext());
                        // The record works as a notification builder. Its id string is the same
                        // for every server notification.
                        final DownloadManager.DownloadRecord downloadRecord = new DownloadManager.DownloadRecord(getApplicationContext(),
                                "idm_plus_svr_notification");
                        downloadRecord.setWhen(System.currentTimeMillis());
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                        // The notification is ongoing and not auto-cancelled, so tapping it does
                        // not remove it. It alerts only on its first post under a given id.
                        downloadRecord.setContentTitle(notificationInfo.getTitle()).setContentText(notificationInfo.getText()).setLargeIcon(bitmap)
                                .setSmallIcon(R.drawable.idm_notification_white).setAutoCancel(false)
                                .setOngoing(true).setOnlyAlertOnce(true);
                        // A null bitmap (no image, or a failed load) selects the big-text style
                        // instead of the picture style.
                        Bitmap image = DbUtils2.loadBitmap(notificationInfo.getImageUrl());
                        DownloadManager.Style style;
                        if (image != null) {
                            DownloadManager.PictureStyle pictureStyle = new DownloadManager.PictureStyle().setTitle(notificationInfo.getTitle()).setBigPicture(image).setLargeIcon(bitmap);
                            style = pictureStyle;
                            // Summary text is set only when the body text is non-empty, in both
                            // styles.
                            if (!TextUtils.isEmpty(notificationInfo.getText()))
                                pictureStyle.setSummaryText(notificationInfo.getText());
                        } else {
                            DownloadManager.TextStyle singleTextStyle = new DownloadManager.TextStyle().setBigText(notificationInfo.getText()).setTitle(notificationInfo.getTitle());
                            style = singleTextStyle;
                            if (!TextUtils.isEmpty(notificationInfo.getText()))
                                singleTextStyle.setSummaryText(notificationInfo.getText());
                        }
                        downloadRecord.setStyle(style);
                        // Request codes 50 to 53 keep the body and the three button targets from
                        // being treated as the same PendingIntent when their intents would
                        // otherwise match. A null result leaves the notification with no tap
                        // action.
                        final PendingIntent contentIntent = createPendingIntent(notificationInfo.getUrl(), notificationInfo.getPackage(), notificationInfo.getClassName(), 50, notificationInfo);
                        if (contentIntent != null) downloadRecord.setContentIntent(contentIntent);

                        // A button is added only when it has text and a PendingIntent could be
                        // built. Each one is given icon 0.
                        if (!TextUtils.isEmpty(notificationInfo.getButton1Text())) {
                            final PendingIntent button1Intent = createPendingIntent(notificationInfo.getButton1Url(), notificationInfo.getButton1Package(), notificationInfo.getButton1Class(), 51, notificationInfo);
                            if (button1Intent != null) {
                                downloadRecord.addAction(new DownloadManager.Action(0, notificationInfo.getButton1Text(), button1Intent));
                            }
                        }
                        if (!TextUtils.isEmpty(notificationInfo.getButton2Text())) {
                            final PendingIntent button2Intent = createPendingIntent(notificationInfo.getButton2Url(), notificationInfo.getButton2Package(), notificationInfo.getButton2Class(), 52, notificationInfo);
                            if (button2Intent != null) {
                                downloadRecord.addAction(new DownloadManager.Action(0, notificationInfo.getButton2Text(), button2Intent));
                            }
                        }
                        if (!TextUtils.isEmpty(notificationInfo.getButton3Text())) {
                            final PendingIntent button3Intent = createPendingIntent(notificationInfo.getButton3Url(), notificationInfo.getButton3Package(), notificationInfo.getButton3Class(), 53, notificationInfo);
                            if (button3Intent != null) {
                                downloadRecord.addAction(new DownloadManager.Action(0, notificationInfo.getButton3Text(), button3Intent));
                            }
                        }
                        // The shared counter gives each message a new id, so a new server
                        // notification does not replace one that is still showing.
                        final int notificationId = DownloadHelper.notificationIds.getAndIncrement();
                        notificationHelper.notify(notificationId, downloadRecord.build());
                    }
                }
            } else if (cmd.equalsIgnoreCase("set_settings")) {
                String json_data = data.get("data");
                if (json_data != null) json_data = json_data.trim();
                if (!TextUtils.isEmpty(json_data)) {
                    // The payload is a JSON array of RemoteSetting objects. Each one is applied
                    // only when appliesTo accepts it for this context.
                    final List<RemoteSetting> settings = TaskExecutor.getGson().fromJson(json_data, new TypeToken<List<RemoteSetting>>() {
                    }.getType());
                    final PreferenceStore2 prefs = DbUtils2.getPrefs(getApplicationContext());
                    boolean should_reload_settings = false;
                    for (RemoteSetting setting : settings) {
                        if (setting.appliesTo(getApplicationContext())) {
                            Map<String, String> values = setting.getValues();
                            for (Map.Entry<String, String> entry : values.entrySet()) {
                                // Empty keys and keys that DbUtils2 reports as read-only are
                                // skipped. Settings are applied in list order, so a later value
                                // for the same key overwrites an earlier one.
                                if (!TextUtils.isEmpty(entry.getKey()) && !DbUtils2.isReadOnlyKey(entry.getKey())) {
                                    prefs.putString(entry.getKey(), entry.getValue());
                                    should_reload_settings = true;
                                }
                            }
                        }
                    }
                    // Settings are marked changed and reloaded only when at least one value was
                    // actually written.
                    if (should_reload_settings) {
                        DbUtils2.markSettingsChanged(getApplicationContext(), true);
                        try {
                            DownloadHelper.reloadSettings(getApplicationContext());
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable t2) {
            t2.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    /**
     * Returns null when url, package and class are all empty. The package or class is applied only
     * if that package is installed. Otherwise the intent is a plain ACTION_VIEW on the url, for
     * example a url with an uninstalled package opens through whatever handles that url. With an
     * empty url as well, the intent has no data at all.
     */
    public final PendingIntent createPendingIntent(final String url, final String packageName, final String className, final int requestCode, NotificationInfo notificationInfo) {
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(packageName) && TextUtils.isEmpty(className)) {
            return null;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        if (!TextUtils.isEmpty(packageName)) {
            if (DbUtils2.isPackageInstalled(getApplicationContext(), packageName)) {
                if (!TextUtils.isEmpty(className)) {
                    intent.setComponent(new ComponentName(packageName, className));
                } else {
                    intent.setPackage(packageName);
                }
            }
        }
        if (!TextUtils.isEmpty(url)) {
            intent.setData(Uri.parse(url));
        }
        // The opt-out extras depend only on the className argument. They are attached even when
        // the package check left no component set.
        if (NotificationOptOutActivity.class.getName().equals(className)) {
            if (notificationInfo != null) {
                intent.putExtra("notification_code", notificationInfo.getExtraCode());
                intent.putExtra("notification_name", notificationInfo.getExtraName());
            }
        }
        // FLAG_UPDATE_CURRENT is passed through DbUtils2.pendingFlags. A matching existing
        // PendingIntent therefore takes this intent's extras.
        return PendingIntent.getActivity(this, requestCode,
                intent,
                DbUtils2.pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
