package app.download;

/** Held by BrowserSettings (field PageInfo); nothing reads it yet. */
public class PageInfo {
}
