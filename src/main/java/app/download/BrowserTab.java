package app.download;

/** A browser tab as stored to be reopened: its id, address, title, desktop mode and place. A row of browser_tab_urls. */
public class BrowserTab {
    public final int tabId;
    public final String url;
    public final String title;
    public final boolean dMode;
    public final int orderId;

    public BrowserTab(int tabId, String url, String title, boolean dMode, int orderId) {
        this.tabId = tabId;
        this.url = url;
        this.title = title;
        this.dMode = dMode;
        this.orderId = orderId;
    }

    public int getTabId() {
        return tabId;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDMode() {
        return dMode;
    }

    public int getOrderId() {
        return orderId;
    }
}
