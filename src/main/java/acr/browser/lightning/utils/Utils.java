package acr.browser.lightning.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.download.DbUtils2;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

/**
 * Small helpers of the browser side.
 */
public final class Utils {
    private static ShortcutMenuStrip shortcutMenuStrip;
    private static volatile boolean refreshToolbarShortcuts;

    private Utils() {
    }

    /**
     * The shortcut menu strip of the browser toolbars, one for the process: its settings as saved
     * under "sc_menu_strip" (ShortcutMenuStripSettingsActivity), its items loaded by the browser.
     */
    public static synchronized ShortcutMenuStrip getShortcutMenuStrip() {
        if (shortcutMenuStrip == null) {
            shortcutMenuStrip = DbUtils2.getAppContext() == null ? ShortcutMenuStrip.newInstance()
                    : ShortcutMenuStrip.newInstance(DbUtils2.getPrefs(DbUtils2.getAppContext()).readString("sc_menu_strip"));
        }
        return shortcutMenuStrip;
    }

    /**
     * Marks the toolbar shortcuts as changed, so that each browser rebuilds them when it next shows
     * its toolbar; an activity given here rebuilds its own at once.
     */
    public static void setRefreshToolbarShortcuts(Activity activity, boolean refresh) {
        refreshToolbarShortcuts = refresh;
        if (activity != null && refresh) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Lets pages of any origin read the response: adds the CORS headers to it. A null response
     * stays null.
     */
    public static WebResourceResponse getCorsWebResourceResponse(WebResourceResponse response, boolean ok) {
        if (response == null) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        if (response.getResponseHeaders() != null) {
            headers.putAll(response.getResponseHeaders());
        }
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Allow-Credentials", "true");
        response.setResponseHeaders(headers);
        if (ok) {
            response.setStatusCodeAndReasonPhrase(200, "OK");
        }
        return response;
    }

    /**
     * Puts a favicon on a white rounded square with a margin, so that icons of any shape line up
     * in the lists. A null icon gives null.
     */
    public static Bitmap padFavicon(Bitmap icon) {
        if (icon == null) {
            return null;
        }
        int padding = dpToPx(4.0f);
        int size = Math.max(icon.getWidth(), icon.getHeight()) + padding * 2;
        Bitmap padded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(padded);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(0, 0, size, size, padding, padding, paint);
        canvas.drawBitmap(icon, (size - icon.getWidth()) / 2f, (size - icon.getHeight()) / 2f, null);
        return padded;
    }

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /** Whether WebView.loadUrl(url, headers) sends the extra headers: it does on every supported release. */
    public static boolean doesSupportHeaders() {
        return true;
    }

    /**
     * Shows the text of a fetched subtitle; its button starts the download of it.
     */
    public static void showSubtitlePreView(Activity activity, byte[] subtitle, Runnable download) {
        new MaterialDialog.MaterialDialogBuilder(activity)
                .content(new String(subtitle, StandardCharsets.UTF_8))
                .positiveText(activity.getString(R.string.action_download))
                .onPositive((dialog, which) -> download.run())
                .negativeText(activity.getString(R.string.action_cancel))
                .show();
    }

    /** An intent that opens the mail app on a message with these fields filled in. */
    public static Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        return intent;
    }
}
