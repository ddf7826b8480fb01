/*
 * Holds the details of one download thread: its ThreadInfo, source url, target file path and name,
 * whether it can resume, and its DownloadTask3.MediaType. Values are set in the constructor and
 * read through getters, though the public non-final fields can also be changed directly.
 */
package app.download;

import com.aspsine.multithreaddownload.db.ThreadInfo;

public class DownloadTaskInfo {
    public ThreadInfo threadInfo;
    public String url;
    public DownloadTask3.MediaType mediaType;
    public String filePath;
    public boolean resumable;
    public String fileName;

    /**
     * The parameter order differs from the field order: fileName comes before resumable, and
     * mediaType is last.
     */
    public DownloadTaskInfo(ThreadInfo threadInfo, String url, String filePath, String fileName, boolean resumable, DownloadTask3.MediaType mediaType) {

        this.threadInfo = threadInfo;
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
        this.resumable = resumable;
        this.mediaType = mediaType;
    }

    public DownloadTask3.MediaType getMediaType() {
        return mediaType;
    }

    public boolean isResumable() {
        return resumable;
    }

    public ThreadInfo getThreadInfo() {
        return threadInfo;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }
}
