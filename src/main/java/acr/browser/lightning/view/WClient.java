/*
 * Declares the events a browser tab reports to a listener, each identified by an int tab id. Only
 * onLoadResource and onPageLoadStart also pass the WebView itself.
 */
package acr.browser.lightning.view;

import android.webkit.WebView;

import app.download.DownloadTask3;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface WClient {
    void onDownloadStart(int tabId, String url);

    void onLoadResource(WebView view, int tabId, String url, String method, String pageUrl, String userAgent, int type, Map<String, String> headers);

    void onPageLoadStart(WebView view, String url, int tabId, boolean reload);

    void onPotentialM3u8AesKey(int tabId, String keyUrl, String playlistUrl, String referer, String cookies);

    void onResourcesNotFetched(int tabId, Set<String> resources, boolean complete);

    /**
     * Delivers one response together with its request context, the page URL and title, a list of
     * DownloadTask3, and media details such as width, height, duration and quality.
     */
    void onResponse(int tabId, String url, int statusCode, String contentType, String contentDisposition, String fileName, String referer, String userAgent, String cookies, long contentLength, boolean resumable, String pageUrl, String pageTitle, List<DownloadTask3> tasks, String mimeType, boolean isStream, String method, int width, int height, int duration, String quality, boolean audioOnly, String postData, String extra);
}
