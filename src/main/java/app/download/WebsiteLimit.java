package app.download;


/**
 * How many downloads a website may run at once, and whether the limit counts its download links and the links it refers to. A row of website_download_limit.
 */
public class WebsiteLimit {
    public long id;
    public String domain;
    public int limit;
    public boolean downloadLink;
    public boolean refererLink;

    public WebsiteLimit(long id, String domain, int limit, boolean downloadLink, boolean refererLink) {
        this.id = id;
        this.domain = domain;
        this.limit = limit;
        this.downloadLink = downloadLink;
        this.refererLink = refererLink;
    }

    public long getId() {
        return id;
    }

    public WebsiteLimit setId(long value) {
        this.id = value;
        return this;
    }

    public String getDomain() {
        return domain;
    }

    public int getLimit() {
        return limit;
    }

    public int getDownloadLimit() {
        return limit;
    }

    public boolean isDownloadLink() {
        return downloadLink;
    }

    public boolean isRefererLink() {
        return refererLink;
    }

    public boolean isReferrerLink() {
        return refererLink;
    }
}
