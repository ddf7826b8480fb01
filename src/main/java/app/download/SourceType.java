package app.download;

public enum SourceType {
    NONE, WEB, LOCAL, MANUAL, ONLINE, FILE, INTERNAL
}
