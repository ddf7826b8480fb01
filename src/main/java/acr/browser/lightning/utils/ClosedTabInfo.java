/*
 * Keeps a snapshot of a tab taken when it is closed, so the tab can be rebuilt later. The
 * constructor reads the tab's position, URL, title, download info, lazy-load bundle, desktop-mode
 * flag, opener id and order id. The getters then return these values, and none of them can change
 * afterwards.
 */
package acr.browser.lightning.utils;

import acr.browser.lightning.view.LightningView;

import android.os.Bundle;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DbUtils2;

public class ClosedTabInfo {

    private final int position;
    private final String url;
    private final String title;
    private final DownloadInfo downloadInfo;
    private final Bundle lazyLoadBundle;
    private final boolean desktopMode;
    private final int openerTabId;
    private final int orderId;

    public ClosedTabInfo(String url, String title, int index, LightningView tab) {
        this.url = url;
        // The title goes through DbUtils2.titleOrUrl together with the URL, so getTitle returns
        // that result and not the raw title.
        this.title = DbUtils2.titleOrUrl(title, url);
        this.position = index;
        this.downloadInfo = tab.getDownloadInfo();
        this.lazyLoadBundle = tab.getLazyLoadBundle();
        // Desktop mode is read by calling isDesktopMode with a null first argument and false.
        this.desktopMode = tab.isDesktopMode(null, false);
        this.openerTabId = tab.getOpenerTabId();
        this.orderId = tab.getOrderId();
    }

    public int getPosition() {
        return position;
    }

    public String getUrl() {
        return url;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public Bundle getLazyLoadBundle() {
        return lazyLoadBundle;
    }

    public boolean isDesktopMode() {
        return desktopMode;
    }

    public int getOpenerTabId() {
        return openerTabId;
    }

    public int getOrderId() {
        return orderId;
    }

    public String getTitle() {
        return title;
    }
}
