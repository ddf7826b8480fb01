package app.download;

/** An entry of DownloadUtils.itemsByKey (lists by key); nothing in the first commit reads one. */
public class Item {
}
