package app;

import com.aspsine.multithreaddownload.DownloadInfo;

/**
 * A finished download that may be the same file as the one whose link is being refreshed: the
 * download and the name it is listed under (its toString, as the picker shows it).
 */
public class MatchingLink {
    private final DownloadInfo info;
    private final String name;

    public MatchingLink(DownloadInfo info, String name) {
        this.info = info;
        this.name = name;
    }

    public DownloadInfo getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
