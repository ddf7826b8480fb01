package app.download;

/** The type of DownloadUtils.sharedRegistry; nothing in the first commit calls a member of it. */
public class SharedRegistry {
}
