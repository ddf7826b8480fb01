package app.download;


/**
 * A link found on a page: the link, the page it came from (the referer) and a title.
 */
public class LinkInfo {
    public String url;
    public String referer;
    public String title;

    public LinkInfo(String url, String referer, String title) {
        this.url = url;
        this.referer = referer;
        this.title = title;
    }

    /** The last path segment of the link, without its query. */
    public String getFileName() {
        if (url == null) return null;
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    public String getUrl() {
        return url;
    }

    public String getLink() {
        return url;
    }

    public String getName() {
        return url;
    }

    public String getPath() {
        return url;
    }

    public String getReferer() {
        return referer;
    }

    public String getTitle() {
        return title;
    }
}
