/*
 * Blocks ads inside a WebView by routing its resource requests and navigations through an AdBlock
 * instance while the shared AtomicBoolean is true. Each intercepted request is checked against a
 * referer resolved from the page last reported by onPageStarted. A blocked third-party request
 * gets an HTML notice page, a redirect rule gets the rule's own response, and any other blocked
 * request gets an empty body plus injected JavaScript that hides matching elements. The notice
 * page links through the adblockwebsitewhitelist: scheme, which handleUrlLoading catches to turn
 * blocking off and reload the real address.
 */
package idm.internet.download.manager;

import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.Utils;
import acr.browser.lightning.view.PinchWebview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.download.AdBlockResponse;
import app.download.ByteUtils;
import app.download.DbUtils2;
import app.download.FilterRequest;
import app.download.FilterType;
import app.download.RequestType;

import idm.clone.internet.download.manager.pro.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class AdBlockWebViewClient extends WebViewClient {

    public final AdBlock val$adBlock;
    public final String val$baseUrl;
    /**
     * Shared switch read on each interception and navigation; handleUrlLoading sets it to false
     * when the whitelist link is followed, and being shared, other holders may also change it.
     */
    public final AtomicBoolean val$enabled;
    public final String val$referer;
    /**
     * This class only ever clears it, at each page start, and never reads it.
     */
    public final AtomicReference val$pending;
    /**
     * When false, each page start injects a script that makes the page body transparent.
     */
    public final boolean val$keepBackground;
    public final PinchWebview val$webview;
    public final MaterialProgressBar val$progressBar;
    public final SwipeRefreshLayout val$refreshLayout;
    /**
     * Last URL passed to onPageStarted; getInterceptResponse combines it with the base URL through
     * DbUtils2.resolveUrl to form the referer for each intercepted request.
     */
    public String currentUrl;

    public AdBlockWebViewClient(AdBlock paramAdBlock, String paramString1, AtomicBoolean paramAtomicBoolean, String paramString2, AtomicReference paramAtomicReference, boolean paramBoolean, PinchWebview paramPinchWebview, MaterialProgressBar paramMaterialProgressBar, SwipeRefreshLayout paramSwipeRefreshLayout) {
        val$adBlock = paramAdBlock;
        val$baseUrl = paramString1;
        val$enabled = paramAtomicBoolean;
        val$referer = paramString2;
        val$pending = paramAtomicReference;
        val$keepBackground = paramBoolean;
        val$webview = paramPinchWebview;
        val$progressBar = paramMaterialProgressBar;
        val$refreshLayout = paramSwipeRefreshLayout;
    }

    /**
     * Static so the delayed lambda in onPageStarted can call it with only the webview.
     */
    public static void showWebView(PinchWebview param) {
        param.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        try {
            val$progressBar.setVisibility(View.GONE);
        }
        catch (Exception e) {
        }
        try {
            val$refreshLayout.setRefreshing(false);
        }
        catch (Throwable e2) {
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Stored first so that requests intercepted for the new page already use it as their
        // referer.
        this.currentUrl = url;
        val$pending.set(null);
        super.onPageStarted(view, url, favicon);
        if(!val$keepBackground) {
            // The script clears the body background only when the document has an img, audio or
            // video element and no div; any error inside it is caught by the script itself.
            DownloadHelper.runScript(view, "(function(){try {if(document) {if(document.querySelector('img, audio, video') !== null && document.querySelector('div') === null) {var body = document.querySelector('body');body.style.backgroundColor = '#00000000';}}} catch(err13){} })();");
        }
        PinchWebview wv = val$webview;
        // The webview is made visible 50 ms later through its own message queue rather than at
        // once.
        wv.postDelayed(() -> showWebView(wv), 50);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest wrr) {
        // Returning null lets the WebView load the request normally, which happens whenever
        // blocking is off or getInterceptResponse finds nothing to block.
        return val$enabled.get() ? getInterceptResponse(view, wrr.getUrl().toString(), wrr.getRequestHeaders()) : null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Older overload with no request headers; AdBlock then gets null for them.
        return val$enabled.get() ? getInterceptResponse(view, url, null) : null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads return true to stop the WebView from loading the URL itself.
        return handleUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrlLoading(view, url);
    }

    /**
     * Hides page elements whose source ends with the blocked resource's path and then returns the
     * given response unchanged. The script is run only when cosmetic filtering is on for the
     * request's domain and the request type is image, media, sub_frame, object or other. Any
     * exception is swallowed, so the caller still gets its response.
     */
    public final WebResourceResponse applyCosmeticFilter(WebView view, FilterRequest request, WebResourceResponse response) {
        try {
            if (!val$adBlock.isCosmeticFilterEnabled(request.getDomain())) {
                return response;
            }
            if (request.getType() == RequestType.image || request.getType() == RequestType.media
                    || request.getType() == RequestType.sub_frame || request.getType() == RequestType.object
                    || request.getType() == RequestType.other) {
                // The leading slash is dropped and the rest escaped for a CSS attribute selector
                // inside a single-quoted JavaScript string; for example the path /ads/b.gif
                // becomes ads/b.gif, and img[src$="ads/b.gif"] then matches any src ending with
                // it.
                String path = ByteUtils.getPath(request.getUrl());
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                path = cssStringInScript(path);
                StringBuilder script = new StringBuilder("if (document) {");
                script.append("document.querySelectorAll('");
                script.append("img[src$=\"");
                script.append(path);
                script.append("\"], img[srcset$=\"");
                script.append(path);
                // Frame and iframe selectors are added only for sub_frame requests.
                if (request.getType() == RequestType.sub_frame) {
                    script.append("\"], iframe[src$=\"");
                    script.append(path);
                    script.append("\"], frame[src$=\"");
                    script.append(path);
                }
                script.append("\"], picture > source[src$=\"");
                script.append(path);
                script.append("\"], picture > source[srcset$=\"");
                script.append(path);
                script.append("\"], video > source[src$=\"");
                script.append(path);
                script.append("\"], video > source[srcset$=\"");
                script.append(path);
                script.append("\"], ");
                script.append("audio > source[src$=\"");
                script.append(path);
                script.append("\"], audio > source[srcset$=\"");
                script.append(path);
                script.append("\"]");
                // Matched frame elements are made invisible with visibility hidden, while every
                // other match is removed from layout with display none; both use important
                // priority so page styles cannot override them.
                script.append("').forEach(el => {if(el.localName === \"frame\"){el.style.setProperty(\"visibility\", \"hidden\", \"important\");} else {el.style.setProperty(\"display\", \"none\", \"important\");}});}");
                // The same script runs now and again after 200 ms, so matching elements added to
                // the page in between are hidden too.
                DownloadHelper.runScript(view, "(function() {" + script.toString() + "})();");
                DownloadHelper.runScript(view, "(function() {setTimeout(() => {" + script.toString() + "}, 200);})();");
            }
        }
        catch (Throwable e) {
        }
        return response;
    }

    /**
     * Keeps ASCII letters, digits and the characters / . - _ and turns every other code point into
     * a CSS hex escape followed by a space. The backslash is doubled so that after JavaScript
     * string parsing CSS sees a single one; for example a space (hex 20) becomes two backslashes,
     * 20 and a space, which the browser reads as the CSS escape for a space. Walking by code point
     * keeps a surrogate pair together as one escape.
     */
    private static String cssStringInScript(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ) {
            int cp = value.codePointAt(i);
            if ((cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z') || (cp >= '0' && cp <= '9')
                    || cp == '/' || cp == '.' || cp == '-' || cp == '_') {
                sb.appendCodePoint(cp);
            } else {
                sb.append("\\\\").append(Integer.toHexString(cp)).append(' ');
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /**
     * Wraps text in a bold, centered div; buildBlockedPage htmlEncodes the text before passing it
     * here.
     */
    public final String centered(String paramString) {
        return (new StringBuilder()).append("<br /><div style='text-align: center; margin-top:10px;'><b>").append(paramString).append("</b></div>").toString();
    }

    /**
     * Passes TRUE as the third-party argument for third-party requests and null otherwise. A null
     * or invalid answer returns null so the WebView loads the request. Otherwise a redirect rule
     * returns its built response, a third-party block returns the notice page, and a same-party
     * block returns an empty CORS-wrapped text body after cosmetic filtering. Any exception also
     * returns null, so a failure lets the request through.
     */
    public final WebResourceResponse getInterceptResponse(WebView view, String url, Map<String, String> headers) {
        try {
            String referer = DbUtils2.resolveUrl(currentUrl, val$baseUrl);
            boolean isThirdParty = DbUtils2.isThirdParty(referer, url);
            AdBlockResponse response = val$adBlock.getNetworkResponse(true, 0, referer, url, false, val$adBlock.isBlockAd(referer), headers, isThirdParty ? true : null, null, null);
            if (response == null || !response.isValid()) {
                return null;
            }
            if (response.shouldRedirect()) {
                return response.buildResponse();
            } else if (isThirdParty) {
                return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(buildBlockedPage(view.getContext(), response).getBytes()));
            }
            return applyCosmeticFilter(view, response.getRequest(), Utils.getCorsWebResourceResponse(new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0])), false));
        }
        catch (Throwable e) {
            return null;
        }
    }

    /**
     * Handles the notice page's whitelist link, and otherwise, while blocking is on, cancels a
     * navigation for which AdBlock gives a valid answer. Every other case, including an exception
     * from AdBlock, returns false so the WebView navigates as usual.
     */
    public boolean handleUrlLoading(WebView view, String url) {
        if (url.startsWith("adblockwebsitewhitelist:")) {
            // Turned off before loading so that neither the reload nor its resources are
            // intercepted.
            val$enabled.set(false);
            // 24 is the length of the adblockwebsitewhitelist: prefix, so
            // adblockwebsitewhitelist:X yields X.
            String realUrl = url.substring(24);
            // The stored referer is sent as a header only when it is non-empty.
            if (!TextUtils.isEmpty(val$referer)) {
                Map<String, String> headers = new HashMap(1);
                headers.put("Referer", val$referer);
                view.loadUrl(realUrl, headers);
            } else {
                view.loadUrl(realUrl);
            }
            return true;
        }
        if (val$enabled.get()) {
            try {
                AdBlockResponse response = val$adBlock.getLoadUrlResponse(true, 0, view.getUrl(), url, true);
                if (response != null && response.isValid()) {
                    return true;
                }
            }
            catch (Throwable e) {
            }
        }
        return false;
    }

    /**
     * Builds the notice page that replaces a blocked third-party resource. The localized message
     * shows the blocked URL in bold and, centered below it, the host for HOSTS filters or the
     * matching rule otherwise. The button links back through the whitelist scheme. resolveFilters
     * runs before the rule or host is read, and every value placed in the HTML is htmlEncoded
     * first.
     */
    public final String buildBlockedPage(Context context, final AdBlockResponse response) {
        response.resolveFilters(context);
        return "<!DOCTYPE html><html><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"><body style='margin: 10px 10px 10px 15px;'>" +
                "<head><style type=\"text/css\">" +
                ".btn_whitelist { border: none; border-radius: 2px; padding: 6px 18px 6px 0px; cursor: pointer; color: white; background-color: #2196f3; " +
                "box-shadow: 0 0 4px #999; outline: none; text-decoration: none; background-position: center; transition: background 0.8s;}" +
                " .btn_whitelist .click { height: 16px; width: 16px; margin: 0px 10px 0px 10px; background-size: cover; display: inline-block; vertical-align: text-top; background-image: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAB5klEQVRIS+3VS4iPYRTH8c8Ryp2UrCgLkoUNKxKKpVsI2TGjlMLCig0Ll3JLVi5l4RIjt4WysFEWZCMUGzWJpIaIcuvRMz1T/6Z53/lfts7mfXt6zvk+z/k955xQYSmlkViMbZiLPtzC1Yj4UuU3eD1qAEuwBpfwAlOxAbOxPyK+NQOpA1zAWTzH+vJ9jQN4HBEPOgXkdGzEDpzBfWzFPMyIiMudAnKQ3pTScezFU6wuWoyNiM8dAQacBwMi4kMzgQf2VGrwH9BKik5gTxE5F90RvMQhTMcovImIP0Np04wGjYArOIl3WFcq+y+WYiZmoScivrZ7gx4cxUd04S4S5pc6mYItEXFnSEBKaRwWYDSeRURfSqnxBjdLij5hF66VQMvxsPx3RcT5KsBC5BYwCddL7vdhN96XnrQSv/CkNMMcKxdh9s3WHRHnqgDTyqmW4TdOFyFzi8iW0zGcbrWA7NxdhBzTSsU27K0G9B8xpfz07hUt2mHUAwpkUx4s7USv1aCh/+RUPcKiNiDVr6gxWEppBW6UF9UKZ3tE5GHVb3UTbSLyxjzNWrFVEZE1rAcULdbiIiY3SejNbSMi3jYLGI/D2IkRw0B+4CBORcTPpgDlFhOwuVTznCFAuYu+wjHcjojvjQf5B+NrthllYmJpAAAAAElFTkSuQmCC');" +
                "}</style></head>" +
                "<br /><div style='word-wrap: break-word;'>" + context.getString(R.string.url_x_blocked_by_adblocker, bold(TextUtils.htmlEncode(String.valueOf(response.getRequest().getUrl()))), centered(TextUtils.htmlEncode(String.valueOf(response.getFilterType() == FilterType.HOSTS ? response.getRequest().getHost() : response.getRule())))) + "</div><br />" +
                "<a class='btn_whitelist' href='" + "adblockwebsitewhitelist:" + TextUtils.htmlEncode(String.valueOf(response.getRequest().getUrl())) + "'>" +
                "<i class='click'></i>" + context.getString(R.string.disable_adblocker_reload) + "</a>" +
                "</body></html>";
    }

    /**
     * Wraps the text in a b element; the caller encodes it beforehand.
     */
    public final String bold(String str) {
        return TextUtils.concat("<b>", str, "</b>").toString();
    }
}
