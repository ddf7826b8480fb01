/*
 * Shows a confirmation dialog that lets the user stop one kind of notification, named by the
 * notification_code and notification_name extras, and then finishes. onCreate sets up the shared
 * helpers and picks the dark dialog theme. When DownloadHelper.activityCount is zero or less, it
 * also registers checkReceiver and tells the download service the app started; onDestroy sends the
 * matching stop under the same test. handleIntent chooses between the dialog, a toast or an error,
 * and onOptOut writes the "noo_" flag that handleIntent reads on later launches. The destroyed
 * flag is what the receiver reports to senders asking whether the app is running.
 */
package idm.internet.download.manager;

import acr.browser.lightning.app.BrowserApp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.download.DbUtils2;
import app.download.MaterialDialog;
import app.download.Sentiment;
import app.download.TaskExecutor;
import app.download.ThemeAware;

import idm.clone.internet.download.manager.pro.R;

public class NotificationOptOutActivity extends AppCompatActivity implements ThemeAware {

    /**
     * Read by checkReceiver through isDestroyed. It is false from onCreate and turns true as
     * onDestroy begins, and it is volatile so any reading thread sees the latest write.
     */
    public volatile boolean destroyed = false;

    /**
     * Kept as a field so onCreate can add the foreground and download-location actions before
     * registering. The media actions get their own filter because a filter with a data scheme only
     * matches intents that carry matching data.
     */
    public final IntentFilter filter = new IntentFilter("idm.internet.download.manager.plus:action_check_app_running_state");

    /**
     * Answers ordered broadcasts through its result code. The running-state check gets RESULT_OK
     * unless this activity is destroyed, the foreground query mirrors DownloadHelper.foreground,
     * and media mount changes only hand a check to TaskExecutor.
     */
    public final BroadcastReceiver checkReceiver = new BroadcastReceiver() {
        public static void checkRunning(final Context context) {
            DbUtils2.scheduleCheck(context);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                final String action = intent.getAction();

                // Actions that DbUtils2 flags as ignored leave the result code as the sender set
                // it.
                if (DbUtils2.isIgnoredAction(action)) {
                    return;
                }

                // Only this branch reaches the RESULT_OK at the end, and only while the activity
                // is alive; a destroyed activity answers RESULT_CANCELED.
                if (action.compareTo("idm.internet.download.manager.plus:action_check_app_running_state") == 0) {
                    if (isDestroyed(NotificationOptOutActivity.this)) {
                        setResultCode(Activity.RESULT_CANCELED);

                        return;
                    }
                } else if (DbUtils2.isMediaAction(action)) {
                    // Media actions return before any result code is set.
                    TaskExecutor.getInstance().execute(() -> checkRunning(context));
                    return;
                } else {
                    // Any other action, including the download-location one added in onCreate,
                    // returns without touching the result unless it is the foreground query.
                    if (action.compareTo("idm.internet.download.manager.plus:ACTION_APP_IN_FOREGROUND") == 0) {
                        setResultCode(DownloadHelper.foreground.get() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                    }

                    return;
                }

                setResultCode(Activity.RESULT_OK);
            } catch (final Throwable e) {
            }
        }
    };

    /**
     * Stays null until isDarkTheme first reads the settings; after that, the same answer is reused
     * for the activity's lifetime.
     */
    public Boolean darkThemeCache;

    private void onOptOut(final String code, final MaterialDialog dialog, final Sentiment sentiment) {
        // Writes the same "noo_" + code key that handleIntent checks, so a later launch with this
        // code shows only the success toast.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("noo_" + code, true).apply();

        DbUtils2.showToast(this, getString(R.string.success_action));
    }

    private void onDismissed(final DialogInterface dialog) {
        // The dialog path in handleIntent returns without finishing, so the dialog's dismissal is
        // what closes the activity there.
        finish();
    }

    public static boolean isDestroyed(final NotificationOptOutActivity activity) {
        return activity.destroyed;
    }

    @Override
    public boolean isDarkTheme() {
        if (darkThemeCache == null) {
            darkThemeCache = DbUtils2.getSettings(this).isDarkTheme();
        }

        return darkThemeCache;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DownloadHelper.init();
        BrowserApp.initApp(getApplication(), getApplicationContext());

        // The theme has to be set before super.onCreate so the window is built with the dark
        // dialog style.
        if (isDarkTheme()) {
            setTheme(R.style.DialogDark);
        }

        super.onCreate(savedInstanceState);

        destroyed = false;

        // Registration, the start message to the service and the refresh happen only when
        // activityCount is zero or less.
        if (DownloadHelper.activityCount.get() <= 0) {
            filter.addAction("idm.internet.download.manager.plus:ACTION_APP_IN_FOREGROUND");
            filter.addAction("intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED");

            registerReceiver(checkReceiver, filter);
            IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // With a file scheme this filter matches only intents carrying file data, which is why
            // these actions are kept off the main filter.
            mediaFilter.addDataScheme("file");
            registerReceiver(checkReceiver, mediaFilter);

            if (DownloadHelper.isServiceEnabled(getApplicationContext())) {
                DownloadHelper.sendToService(getApplicationContext(), new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.plus:action_main_app_started"));
            }

            DbUtils2.scheduleRefresh(getApplicationContext());
        }

        setTitle("");

        DbUtils2.saveLastTick(System.currentTimeMillis());

        handleIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        destroyed = true;

        super.onDestroy();

        try {
            // unregisterReceiver throws when onCreate skipped registration because activityCount
            // was positive; the catch absorbs that.
            unregisterReceiver(checkReceiver);
        } catch (final Throwable e) {
        }

        // The stop message is skipped while DownloadHelper.stopped is set, and send failures are
        // swallowed.
        if (DownloadHelper.activityCount.get() <= 0 && !DownloadHelper.stopped) {
            try {
                if (DownloadHelper.isServiceEnabled(getApplicationContext())) {
                    DownloadHelper.sendToService(getApplicationContext(), new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.plus:action_main_app_stopped"));
                }
            } catch (final Exception e) {
            }
        }
    }

    public final void handleIntent(final Intent intent) {
        try {
            if (intent != null) {
                final String code = intent.getStringExtra("notification_code");
                final String name = intent.getStringExtra("notification_name");

                // Both extras must be non-empty; otherwise an invalid-request error is shown and
                // the activity finishes.
                if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(name)) {
                    if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("noo_" + code, false)) {
                        new MaterialDialog.MaterialDialogBuilder(this)
                                .title(R.string.confirm)
                                .cancelable(false)
                                .content(DbUtils2.formatString(this, R.string.q_opt_out_x_notification, name, name))
                                .positiveText(DownloadHelper.getLocalizedString(this, R.string.opt_out))
                                .negativeText(R.string.action_cancel)
                                .onPositive((dialog, sentiment) -> NotificationOptOutActivity.this.onOptOut(code, dialog, sentiment))
                                .onDismiss(dialog -> NotificationOptOutActivity.this.onDismissed(dialog)).show();

                        // Returning here leaves finishing to onDismissed, so the activity stays up
                        // while the dialog is visible.
                        return;
                    } else {
                        // The code is already opted out, so the success toast is shown without
                        // asking again.
                        DbUtils2.showToast(this, getString(R.string.success_action));
                    }
                } else {
                    DbUtils2.showError(this, getString(R.string.invalid_request));
                }
            }

            finish();
        } catch (final Throwable e) {
            // Any exception shows its message, and the activity still finishes.
            DbUtils2.showError(this, e.getMessage());

            finish();
        }
    }
}
