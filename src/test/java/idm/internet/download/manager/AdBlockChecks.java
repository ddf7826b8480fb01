package idm.internet.download.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import acr.browser.lightning.view.LightningView;

import app.download.AppDialog;
import app.download.Sentiment;

import com.sun.net.httpserver.HttpServer;

import idm.clone.internet.download.manager.pro.R;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the ad-block tests share: a server of lists on 127.0.0.1, the browser opened on a page and
 * its web client's answer for a request. Each of those tests is a class of its own, as the app's
 * component (and its ad blocker) lives once a process.
 */
final class AdBlockChecks {

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Serves text at path on 127.0.0.1. */
    static HttpServer serve(String path, String text) throws Exception {
        byte[] body = text.getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String link(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The browser, started on a page as a link opens it; its current tab. */
    static LightningView browse(String page) {
        acr.browser.lightning.activity.MainActivity browser = Robolectric.buildActivity(
                acr.browser.lightning.activity.MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return browser.mTabsManager.getCurrentTab();
    }

    /** What the tab's WebView asks its client for a request of its page: an (empty) answer blocks it. */
    static boolean blocked(LightningView tab, String url) {
        WebView view = tab.getWebView();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request) != null;
    }

    /** Types into the input dialog shown last and presses its positive button. */
    static AppDialog typeInto(String text) {
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        dialog.getInputField().setText(text);
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        return dialog;
    }

    /** The screen's own menu item, as its toolbar shows it. */
    static MenuItem toolbarItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }
}
