package app.download;

/**
 * Chooses the children DownloadFile.listFilteredChildren returns.
 */
public interface FileFilter2 {
    boolean accept(DownloadFile file);
}
