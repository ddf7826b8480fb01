package idm.internet.download.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The notification side of {@link DownloadHelper} (it shares its app state): the channel, the
 * service start calls and small text helpers of the log and page screens.
 */
public class NotificationHelper extends DownloadHelper {
    /** Screens of the add-download flow that are open. */
    public static final AtomicInteger runningCount = new AtomicInteger();
    public static volatile boolean mainAppStopped = false;
    public static volatile String storage;

    public static boolean isChannelCreated(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return true;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && manager.getNotificationChannel(CHANNEL_ID) != null;
    }

    public static void initChannels() {
        initOnce();
    }

    public static void startServiceIntent(Context context, Intent intent) {
        startService(context, intent);
    }

    public static void updateStorage(Context context, String path) {
        storage = path;
    }

    /** A random tag name of the given length, used to mark injected elements. */
    public static String getLabel(int length) {
        return randomTagName(length);
    }

    public static void injectScript(WebView view, String script) {
        evaluateJs(view, script);
    }

    /** The log text with a header line naming the app. */
    public static CharSequence format(Context context, String text) {
        return context.getPackageName() + "\n" + (text == null ? "" : text) + "\n";
    }

    public static CharSequence format(Locale locale, Calendar calendar) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(calendar.getTime()) + "\n";
    }

    /** The page's cosmetic filters as (CSS script, scriptlet script), as getCssInjection. */
    public static com.aspsine.multithreaddownload.StringPair buildPair(acr.browser.lightning.utils.AdBlock adBlock, String url, int mode, String tagName) {
        return getCssInjection(adBlock, url, mode, tagName);
    }
}
