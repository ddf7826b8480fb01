package app.download;

import com.aspsine.multithreaddownload.db.ThreadInfo;

/**
 * What the probe of an HLS playlist's first media segment found (DownloadUtils.resolveStream):
 * the probed segment (its id, its size and the address it ended at), the stream's mime and
 * media type, its size, the file name the download takes, and whether the server serves it in
 * ranges (seekable).
 */
public class StreamInfo2 {
    private final ThreadInfo threadInfo;
    private final String mimeType;
    private final DownloadTask3.MediaType mediaType;
    private final long fileSize;
    private final String fileName;
    private final boolean seekable;

    public StreamInfo2(ThreadInfo threadInfo, String mimeType, DownloadTask3.MediaType mediaType, long fileSize,
            String fileName, boolean seekable) {
        this.threadInfo = threadInfo;
        this.mimeType = mimeType;
        this.mediaType = mediaType;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.seekable = seekable;
    }

    public ThreadInfo getThreadInfo() {
        return threadInfo;
    }

    public String getMimeType() {
        return mimeType;
    }

    public DownloadTask3.MediaType getMediaType() {
        return mediaType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isSeekable() {
        return seekable;
    }
}
