/*
 * Orders DownloadInfo entries by a sort id taken from the app's resources, set at construction or
 * through the chaining setSortType. Names go through a natural-order comparator, and sizes and
 * added times through Double.compare. The custom order ranks entries by their order number.
 */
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

    @Override
    public int compare(final DownloadInfo file1,
                       final DownloadInfo file2) {
        try {
            switch (this.sortType) {
                case R.id.name_asc:
                    // Descending name order swaps the arguments rather than negating the result.
                    return this.nameComparator.compare(file1.getFileName(), file2.getFileName());
                case R.id.name_desc:
                    return this.nameComparator.compare(file2.getFileName(), file1.getFileName());
                case R.id.date_asc:
                    return Double.compare(file1.addedOnTime(), file2.addedOnTime());
                case R.id.size_asc:
                    return Double.compare(file1.getLength(), file2.getLength());
                case R.id.size_desc:
                    return Double.compare(file2.getLength(), file1.getLength());
                case com.google.android.material.R.id.custom:
                    // Higher value first; ties and unset values fall back to newest first
                    if (file2.getOrderNum() <= 0 && file1.getOrderNum() <= 0) {
                        return Double.compare(file2.addedOnTime(), file1.addedOnTime());
                    }
                    if (file2.getOrderNum() == file1.getOrderNum()) {
                        return Double.compare(file2.addedOnTime(), file1.addedOnTime());
                    }
                    // Example: order numbers 3 and 0 give Double.compare(0, 3) = -1, so the entry
                    // with 3 sorts first. Any positive number ranks ahead of an unset one.
                    return Double.compare(file2.getOrderNum(), file1.getOrderNum());
            }
            // Unlisted sort ids land here, descending by addedOnTime().
            return Double.compare(file2.addedOnTime(), file1.addedOnTime());
        } catch (final Exception e) {
            // Any exception while reading the entries makes the pair compare as equal, which
            // leaves their relative order to the sorting algorithm.
            return 0;
        }
    }
}
