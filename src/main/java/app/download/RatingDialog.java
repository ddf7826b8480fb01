/*
 * Keeps its state in a private preferences file under four keys: "since" (start of the current
 * wait), "launches" (starts counted in it), "later" (whether the remind thresholds apply) and
 * "done" (stop for good). Each show() reads and updates these keys before it decides, so texts and
 * thresholds must be set first.
 */
package app.download;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app, once it has been used enough: at least minLaunches starts and
 * minDays days after the first start; "later" asks again after remindLaunches more starts and
 * remindDays more days; "never" and rating stop it for good. show() counts one start.
 */
public class RatingDialog {
    private static final String PREFS = "rating_dialog";
    private final Activity activity;
    /**
     * These defaults apply until setThresholds replaces them; the day counts become milliseconds
     * only inside show().
     */
    private int minLaunches = 10, minDays = 4, remindLaunches = 20, remindDays = 7;
    private CharSequence title, message, positiveText, laterText, neverText;

    public RatingDialog(Activity activity) {
        this.activity = activity;
    }

    public void setThresholds(int minLaunches, int minDays, int remindLaunches, int remindDays) {
        this.minLaunches = minLaunches;
        this.minDays = minDays;
        this.remindLaunches = remindLaunches;
        this.remindDays = remindDays;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setPositiveText(CharSequence text) {
        this.positiveText = text;
    }

    public void setLaterText(CharSequence text) {
        this.laterText = text;
    }

    public void setNeverText(CharSequence text) {
        this.neverText = text;
    }

    public void show() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        if (prefs.getBoolean("done", false)) return;
        long now = System.currentTimeMillis();
        long since = prefs.getLong("since", 0L);
        // The first counted call stores its own time as the start, so the days run from the first
        // show().
        if (since == 0L) prefs.edit().putLong("since", since = now).apply();
        // Every call that passes the done check counts a start, including the call that opens the
        // dialog.
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putInt("launches", launches).apply();
        boolean reminded = prefs.getBoolean("later", false);
        int needLaunches = reminded ? remindLaunches : minLaunches;
        // With minDays 4 this is 4 × 86,400,000 = 345,600,000 ms; the long literals keep the
        // product from overflowing int.
        long needMillis = (reminded ? remindDays : minDays) * 24L * 60L * 60L * 1000L;
        // Both limits must be reached: with the defaults, the tenth start on the third day still
        // returns without a dialog.
        if (launches < needLaunches || now - since < needMillis) return;
        new MaterialDialog.Builder(activity)
                .title(title)
                .content(message)
                .positiveText(positiveText)
                .neutralText(laterText)
                .negativeText(neverText)
                .onPositive((dialog, which) -> {
                    // Marking done before opening the store means a return to the app gives no
                    // further prompt.
                    prefs.edit().putBoolean("done", true).apply();
                    openStore();
                })
                .onNeutral((dialog, which) -> prefs.edit().putBoolean("later", true).putInt("launches", 0)
                        .putLong("since", System.currentTimeMillis()).apply())
                .onNegative((dialog, which) -> prefs.edit().putBoolean("done", true).apply())
                .show();
    }

    private void openStore() {
        String pkg = activity.getPackageName();
        try {
            // Tries the store app's market: link first; when no activity can handle it, opens the
            // store's web page instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }
}
