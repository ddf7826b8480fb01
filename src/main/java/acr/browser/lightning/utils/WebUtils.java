package acr.browser.lightning.utils;

import acr.browser.lightning.database.HistoryDatabase;

import android.content.Context;
import android.webkit.WebViewDatabase;

/**
 * Clearing what browsing leaves behind.
 */
public final class WebUtils {

    private WebUtils() {
    }

    /**
     * Deletes the visits between from and to (a bound of 0 or less is open); clearing all of the
     * history also forgets the web views' saved HTTP logins and form data.
     */
    public static void clearHistory(Context context, HistoryDatabase historyDatabase, long from, long to) {
        historyDatabase.deleteHistory(from, to);
        if (from <= 0 && to <= 0) {
            WebViewDatabase database = WebViewDatabase.getInstance(context);
            database.clearFormData();
            database.clearHttpAuthUsernamePassword();
        }
    }
}
