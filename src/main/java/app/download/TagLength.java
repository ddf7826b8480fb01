package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;

/**
 * A download already stored for a link: its tag, file name, folder, length and state, to tell whether a new download of the link would repeat it.
 */
public class TagLength {
    public String tag;
    public String fileName;
    public String folder;
    public long length;
    public int state;

    public TagLength() {
    }

    public TagLength(String tag, String fileName, String folder, long length, int state) {
        this.tag = tag;
        this.fileName = fileName;
        this.folder = folder;
        this.length = length;
        this.state = state;
    }

    /** A stored download was found (it has a tag): same folder and name as info (when given), and the same length when both are known. */
    public boolean matches(DownloadInfo info, long length) {
        if (tag == null) return false;
        if (info != null) {
            if (info.folder != null && folder != null && !info.folder.equals(folder)) return false;
            if (info.fileName != null && fileName != null && !info.fileName.equals(fileName)) return false;
        }
        return length <= 0 || this.length <= 0 || this.length == length;
    }

    public boolean hasExistingDownload(DownloadInfo info, long length) {
        return matches(info, length);
    }

    /** Matches and is not finished, so it can be carried on. */
    public boolean matchesExisting(DownloadInfo info, long length) {
        return matches(info, length) && state != DownloadInfo.STATE_FINISHED;
    }

    public String getKey() {
        return tag;
    }

    public String getId() {
        return tag;
    }

    public String getDownloadId() {
        return tag;
    }

    public String getFileName() {
        return fileName;
    }

    public String getName() {
        return fileName;
    }

    public String getFolder() {
        return folder;
    }

    public long getLength() {
        return length;
    }

    public int getState() {
        return state;
    }

    public String getFilePath() {
        return folder == null ? fileName : new java.io.File(folder, fileName == null ? "" : fileName).getPath();
    }

    public String getTag() {
        return tag;
    }
}
