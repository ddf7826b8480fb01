package app.download;

/** The type of DownloadUtils.downloadHandler; nothing in the first commit calls a member of it. */
public class DownloadHandler {
}
