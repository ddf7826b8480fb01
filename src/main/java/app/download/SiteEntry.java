package app.download;

/** An entry of DownloadUtils.siteEntries (lists by site); nothing in the first commit reads one. */
public class SiteEntry {
}
