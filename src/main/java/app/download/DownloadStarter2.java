/*
 * Wraps one download request in a Runnable. The constructor only stores its eighteen arguments in
 * public final fields. run() hands them, unchanged and in the same order, to DownloadDialogs.show,
 * so the request can be built now and handed to whatever executes Runnables later. Nothing is
 * validated, copied or defaulted, so the headers map, listener, AdBlock and Activity stay the same
 * objects the caller passed until run() uses them.
 */
package app.download;

import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.view.IDMDownloadListener;

import android.app.Activity;

import idm.internet.download.manager.DownloadDialogs;

import java.util.Map;

public final class DownloadStarter2 implements Runnable{
    public final boolean privateMode;
    public final String userAgent;
    public final String url;
    public final String contentDisposition;
    public final String mimeType;
    /**
     * A raw Map, kept by reference; anything that changes it before run() changes what show()
     * receives.
     */
    public final Map headers;
    public final String fileName;
    public final String cookies;
    public final boolean showFileInfo;
    /**
     * isSniffed comes from the sniffed argument and is a separate flag from fromSniffer; both are
     * passed on as given.
     */
    public final boolean isSniffed;
    public final RequestType requestType;
    public final DialogCallback positiveCallback, negativeCallback;
    public final IDMDownloadListener listener;
    public final AdBlock adBlock;
    public final boolean fromSniffer;
    public final boolean isBackground;
    public final Activity activity;

    /**
     * Parameters are listed in the same order show() takes them, so a new parameter has to be
     * added at the matching position in both places.
     */
    public DownloadStarter2(boolean privateBrowsing, String url, String userAgent, String contentDisposition,
                            String mimeType, String fileName, Map headers, RequestType requestType,
                            boolean showFileInfo, String cookies, DialogCallback positiveCallback,
                            DialogCallback negativeCallback, boolean sniffed, IDMDownloadListener listener,
                            AdBlock adBlock, boolean fromSniffer, boolean isBackground, Activity activity) {
        this.privateMode = privateBrowsing;
        this.userAgent = userAgent;
        this.url = url;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.headers = headers;
        this.requestType = requestType;
        this.showFileInfo = showFileInfo;
        this.cookies = cookies;
        this.positiveCallback = positiveCallback;
        this.negativeCallback = negativeCallback;
        this.isSniffed = sniffed;
        this.listener = listener;
        this.adBlock = adBlock;
        this.fromSniffer = fromSniffer;
        this.isBackground = isBackground;
        this.activity = activity;
    }
    @Override
    public final void run() {
        // Each call passes the current field values, so running the same instance twice shows the
        // dialog twice with identical data.
        DownloadDialogs.show(privateMode, url, userAgent, contentDisposition, mimeType,
                fileName, headers, requestType, showFileInfo, cookies, positiveCallback, negativeCallback, isSniffed,
                listener, adBlock, fromSniffer, isBackground, activity);
    }
}
