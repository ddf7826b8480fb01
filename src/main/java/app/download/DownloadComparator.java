package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.clone.internet.download.manager.pro.R;

import java.util.Comparator;

public class DownloadComparator implements Comparator<DownloadInfo> {

    public final NaturalOrderComparator nameComparator;
    public int sortType = R.id.name_asc;

    public DownloadComparator(int sortType) {
        this.nameComparator = new NaturalOrderComparator();
        this.sortType = sortType;
    }

    public DownloadComparator setSortType(int type) {
        sortType = type;
        return this;
    }

    /**
     * Any exception, such as from a null item, makes the pair compare as equal.
     */
    @Override
    public int compare(final DownloadInfo file1,
                       final DownloadInfo file2) {
        try {
            switch (this.sortType) {
                case R.id.name_asc:
                    return this.nameComparator.compare(file1.ۦۘۖ(), file2.ۦۘۖ());
                case R.id.name_desc:
                    return this.nameComparator.compare(file2.ۦۘۖ(), file1.ۦۘۖ());
                case R.id.date_asc:
                    return Double.compare(file1.ۦۖۘ(), file2.ۦۖۘ());
                case R.id.size_asc:
                    return Double.compare(file1.ۦۘۛ(), file2.ۦۘۛ());
                case R.id.size_desc:
                    return Double.compare(file2.ۦۘۛ(), file1.ۦۘۛ());
                case com.google.android.material.R.id.custom:
                    // Higher value first; ties and unset values fall back to newest first
                    if (file2.ۦۙۦ() <= 0 && file1.ۦۙۦ() <= 0) {
                        return Double.compare(file2.ۦۖۘ(), file1.ۦۖۘ());
                    }
                    if (file2.ۦۙۦ() == file1.ۦۙۦ()) {
                        return Double.compare(file2.ۦۖۘ(), file1.ۦۖۘ());
                    }
                    return Double.compare(file2.ۦۙۦ(), file1.ۦۙۦ());
            }
            // Unlisted sort ids land here, descending by ۦۖۘ().
            return Double.compare(file2.ۦۖۘ(), file1.ۦۖۘ());
        } catch (final Exception e) {
            return 0;
        }
    }
}
