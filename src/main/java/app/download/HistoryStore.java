package app.download;

/** Held by BrowserSettings (field HistoryStore); nothing reads it yet. */
public class HistoryStore {
}
