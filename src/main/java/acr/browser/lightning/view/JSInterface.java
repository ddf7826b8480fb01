package acr.browser.lightning.view;

import acr.browser.lightning.utils.UrlUtils;

import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;

import app.download.StorageFile;

import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * The object pages reach as window.JSInterface: the injected click script reports the anchor or
 * image under the pointer, site scripts hand over download links, and the blob script hands over
 * the content of a blob: URL as a data URL, which is written to the download's file.
 */
public class JSInterface {

    /**
     * A video (or subtitle) file name ending inside a page's text.
     */
    public static final Pattern mVideoExtensionsWithSubtitles = Pattern.compile(
            "\\.(mp4|m4v|webm|mkv|mov|avi|flv|3gp|wmv|mpg|mpeg|ts|m3u8|mpd|ogv|vtt|srt|ass)(?=[\"'\\s?#&<>),;]|$)",
            Pattern.CASE_INSENSITIVE);

    private static final String URL_STOP_CHARS = "\"'<>()[]{}\\ \t\r\n,;";

    public interface IBlobDownloadListener {
        void onError(String error);

        void onFinished();
    }

    private final LightningView mLightningView;
    private final Set<Long> blobs = ConcurrentHashMap.newKeySet();
    private volatile IBlobDownloadListener blobDownloadListener;
    private volatile String blobPath;

    public JSInterface(LightningView lightningView) {
        this.mLightningView = lightningView;
    }

    /**
     * The link around a video extension found at matchStart in text: it runs back to the last
     * quote, bracket or blank before it and on to the first after it (end holds the match end and
     * receives the link's end). A relative link is resolved against pageUrl; none gives "".
     */
    public static String getGenericVideoLink(String pageUrl, String text, int matchStart, AtomicInteger end) {
        int start = matchStart;
        while (start > 0 && URL_STOP_CHARS.indexOf(text.charAt(start - 1)) == -1) {
            start--;
        }
        int stop = end.get();
        while (stop < text.length() && URL_STOP_CHARS.indexOf(text.charAt(stop)) == -1) {
            stop++;
        }
        end.set(Math.max(stop, matchStart + 1));
        String link = text.substring(start, stop).replace("\\/", "/").replace("&amp;", "&");
        if (link.startsWith("//")) {
            link = (pageUrl != null && pageUrl.startsWith("http:") ? "http:" : "https:") + link;
        }
        if (URLUtil.isNetworkUrl(link)) {
            return link;
        }
        return TextUtils.isEmpty(pageUrl) ? "" : UrlUtils.resolve(pageUrl, link);
    }

    /**
     * The download waiting for a blob, and the file (path) it goes to: saveBlob writes to no other.
     */
    public void setBlobDownloadListener(IBlobDownloadListener listener, String path) {
        this.blobDownloadListener = listener;
        this.blobPath = path;
    }

    /**
     * Whether the page already handed over the blob tagged with hash.
     */
    public boolean hasBlob(long hash) {
        return blobs.contains(hash);
    }

    /**
     * A new page in the tab: blobs of the old one are forgotten.
     */
    public void pageStarted() {
        blobs.clear();
    }

    @JavascriptInterface
    public void saveBlob(long hash, String path, String dataUrl) {
        blobs.add(hash);
        IBlobDownloadListener listener = blobDownloadListener;
        try {
            int comma = dataUrl == null ? -1 : dataUrl.indexOf(',');
            if (comma == -1) {
                throw new IllegalArgumentException("Invalid data url");
            }
            if (blobPath == null || !blobPath.equals(path)) {
                throw new IllegalArgumentException("Not the download's file: " + path);
            }
            String header = dataUrl.substring(0, comma);
            String body = dataUrl.substring(comma + 1);
            byte[] data = header.endsWith(";base64") ? Base64.decode(body, Base64.DEFAULT)
                    : java.net.URLDecoder.decode(body, "UTF-8").getBytes("UTF-8");
            try (OutputStream out = new StorageFile(path).openOutputStream()) {
                out.write(data);
            }
            if (listener != null) {
                listener.onFinished();
            }
        } catch (Throwable th) {
            if (listener != null) {
                listener.onError(th.getMessage() != null ? th.getMessage() : th.toString());
            }
        }
    }

    /**
     * From the injected click script: the link and image under the pointer (all empty when there
     * is none), kept as the tab's click hit result.
     */
    @JavascriptInterface
    public void logAnchorOrImageHit(String pageUrl, String url, String src, String style, String title, boolean anchorClick) {
        HitResult hitResult = mLightningView.getClickHitResult();
        if (anchorClick) {
            if (!TextUtils.isEmpty(url)) {
                hitResult.setUrl(url);
            }
            return;
        }
        hitResult.setUrl(url);
        hitResult.setSrc(!TextUtils.isEmpty(src) ? src : extractStyleUrl(style));
        hitResult.setTitle(title);
    }

    /**
     * From a site's script rule: a download link found on the page, handed to the tab's
     * download listener as if the page had started it.
     */
    @JavascriptInterface
    public void grabDownloadLink(String url, String fileName, String referer, String mime, String userAgent) {
        startDownload(url, fileName, referer, mime, userAgent);
    }

    /**
     * The same as grabDownloadLink, from the scripts of the social media sites.
     */
    @JavascriptInterface
    public void grabDownloadLinkSM(String url, String fileName, String referer, String mime, String userAgent) {
        startDownload(url, fileName, referer, mime, userAgent);
    }

    /**
     * From a site's script rule: a flag for the page, such as "disable_new_window".
     */
    @JavascriptInterface
    public void setBooleanData(String key, boolean value) {
        mLightningView.getLightningWebClient().setJavascriptBooleanData(key, value);
    }

    private void startDownload(String url, String fileName, String referer, String mime, String userAgent) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final String disposition = TextUtils.isEmpty(fileName) ? null : "attachment; filename=\"" + fileName + "\"";
        final String ref = TextUtils.isEmpty(referer) ? mLightningView.getReferer(url) : referer;
        final String ua = TextUtils.isEmpty(userAgent) ? mLightningView.getUserAgent() : userAgent;
        mLightningView.getAppActivity().runOnUiThread(() -> mLightningView.getDownloadListener()
                .onDownloadStart(url, ref, ua, disposition, mime, 0, false, mLightningView.getAdditionalHeaders(url)));
    }

    private static String extractStyleUrl(String style) {
        if (TextUtils.isEmpty(style)) {
            return null;
        }
        int start = style.indexOf("url(");
        if (start == -1) {
            return null;
        }
        int end = style.indexOf(')', start);
        if (end == -1) {
            return null;
        }
        return style.substring(start + 4, end).replace("\"", "").replace("'", "").trim();
    }
}
