/*
 * Captures every argument needed to show a download dialog and defers the call until run, so it
 * can be handed to any thread or queue and executed later. All fields are final and set once in
 * the constructor. run passes them unchanged to DownloadDialogs.showDownloadDialog, in the same
 * order the constructor takes them.
 */
package app.download;

import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.view.IDMDownloadListener;

import android.app.Activity;

import idm.internet.download.manager.DownloadDialogs;

import java.util.Map;

public final class DownloadRunnable implements Runnable {

    public final String url, userAgent, contentDisposition, mimeType, cookies;
    public final AdBlock adBlock;
    public final Activity activity;
    public final IDMDownloadListener listener;
    public final boolean enabled, resumable, showDialog, forceStart;
    /**
     * Raw Map, passed through as is; its key and value types are not checked here.
     */
    public final Map headers;
    public final String fileName;
    public final RequestType requestType;
    public final DialogCallback dialogCallback;

    public DownloadRunnable(boolean enabled, String url, String userAgent, String contentDisposition, String mimeType, String fileName, Map headers, RequestType requestType, boolean resumable, String cookies, DialogCallback dialogCallback, Activity activity, IDMDownloadListener listener, AdBlock adBlock, boolean showDialog, boolean forceStart) {

        this.enabled = enabled;
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.headers = headers;
        this.requestType = requestType;
        this.resumable = resumable;
        this.cookies = cookies;
        this.dialogCallback = dialogCallback;
        this.activity = activity;
        this.listener = listener;
        this.adBlock = adBlock;
        this.showDialog = showDialog;
        this.forceStart = forceStart;
    }

    @Override
    public final void run() {
        // The argument order must match showDownloadDialog's parameter list. Several booleans and
        // Strings sit next to each other, so swapping two of them still compiles.
        DownloadDialogs.showDownloadDialog(enabled, url, userAgent, contentDisposition, mimeType, fileName, headers, requestType, resumable, cookies, dialogCallback, activity, listener, adBlock, showDialog, forceStart);
    }
}
