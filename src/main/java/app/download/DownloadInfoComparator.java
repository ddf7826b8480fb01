/*
 * Orders DownloadItem2 entries by a sort id taken from resource ids, comparing names naturally,
 * lengths, add times or custom order numbers.
 */
package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.clone.internet.download.manager.pro.R;

import java.util.Comparator;

public class DownloadInfoComparator implements Comparator<DownloadItem2> {
    /**
     * The constructor always overwrites this, and the value it is given decides which branch
     * compare takes.
     */
    public int sortOrder = R.id.name_asc;
    public final NaturalOrderComparator comparator = new NaturalOrderComparator();

    public DownloadInfoComparator(int sorder) {
        sortOrder = sorder;
    }

    @Override
    public int compare(DownloadItem2 lhs, DownloadItem2 rhs) {
        try {
            // An item without info is compared as a fresh placeholder with an empty file name
            // instead of causing an exception.
            DownloadInfo f1 = lhs.getInfo() != null ? lhs.getInfo() : new DownloadInfo(true).setFileName("");
            DownloadInfo f2 = rhs.getInfo() != null ? rhs.getInfo() : new DownloadInfo(true).setFileName("");
            switch (sortOrder) {
                case R.id.name_asc:
                    return comparator.compare(f1.getFileName(), f2.getFileName());
                case R.id.name_desc:
                    // Descending orders swap the arguments instead of negating the result.
                    return comparator.compare(f2.getFileName(), f1.getFileName());
                case R.id.size_asc:
                    return Double.compare(f1.getLength(), f2.getLength());
                case R.id.size_desc:
                    return Double.compare(f2.getLength(), f1.getLength());
                case R.id.date_asc:
                    return Double.compare(f1.addedOnTime(), f2.addedOnTime());
                // This branch covers the custom order and every unrecognised id. Both fall back to
                // addedOnTime in descending order.
                default:
                    // The custom id belongs to the Material library's R class, so it is tested
                    // here rather than as a switch case. Example: lhs order 3 against rhs order 0
                    // gives Double.compare(0, 3) = -1, so lhs sorts first.
                    if (com.google.android.material.R.id.custom == sortOrder) {
                        // In custom order, a positive getOrderNum on either side sorts by getOrderNum descending.
                        // Ties sort by addedOnTime descending.
                        if (f2.getOrderNum() > 0 || f1.getOrderNum() > 0) {
                            if (f2.getOrderNum() != f1.getOrderNum())
                                return Double.compare(f2.getOrderNum(), f1.getOrderNum());
                            else return Double.compare(f2.addedOnTime(), f1.addedOnTime());
                        }
                    }
                    return Double.compare(f2.addedOnTime(), f1.addedOnTime());
            }
        } catch (final Exception ex) {
            // Any exception thrown while comparing makes the two items compare as equal.
            return 0;
        }

    }
}
