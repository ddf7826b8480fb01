package app.download;

/** Held by BrowserSettings (field BrowserProfile); nothing reads it yet. */
public class BrowserProfile {
}
