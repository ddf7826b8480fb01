package app.download;

/**
 * Holder for one download's name, path, URL, mime type, cookie, user agent, size, state and
 * progress.
 */
public class DownloadEntry {
    public String name, path, mimeType, url, cookie, userAgent;
    public int index;
    public long size;
    public int state;
    /**
     * New entries start enabled. fromUrl sets hasUrl, while the seven-argument constructor leaves
     * it false even when given a URL.
     */
    public boolean enabled = true, hasUrl = false;

    public int percent;

    public DownloadEntry() {
    }

    public DownloadEntry (String name, String path, String url, String mimeType, long size, String cookie, String userAgent) {
        this.name = name;
        this.path = path;
        this.url = url;
        this.mimeType = mimeType;
        this.size = size;
        this.cookie = cookie;
        this.userAgent = userAgent;
    }

    /**
     * Entry with only the URL set. Other fields keep their defaults, null or zero, and enabled
     * stays true.
     */
    public static DownloadEntry fromUrl(final String url) {
        DownloadEntry entry = new DownloadEntry();
        entry.url = url;
        entry.hasUrl = true;
        return entry;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public boolean hasUrl() {
        return hasUrl;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getUrl() {
        return url;
    }

    public int getPercent() {
        return percent;
    }

    public String getCookie() {
        return cookie;
    }

    public String getPath() {
        return path;
    }

    public int getIndex() {
        return index;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public long getSize() {
        return size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getState() {
        return state;
    }
}
