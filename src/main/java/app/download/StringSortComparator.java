/*
 * Orders download items by their entry's rate, title or progress, picked by sortType.
 */
package app.download;

import java.util.Comparator;

public class StringSortComparator implements Comparator<DownloadItem2> {
    public int sortType = 2;
    public final NaturalOrderComparator naturalOrder = new NaturalOrderComparator();

    public StringSortComparator(int sortType) {
        this.sortType = sortType;
    }

    @Override
    public int compare(DownloadItem2 o1, DownloadItem2 o2) {
        try {
            // Type 1 sorts rate high to low, 2 and 3 sort titles in natural order up and down, and
            // 4 and 5 sort progress up and down; any other type sorts rate low to high.
            switch(sortType) {
                case 1:
                    return Double.compare(o2.getEntry().getRate(), o1.getEntry().getRate());
                case 2:
                    return naturalOrder.compare(o1.getEntry().getTitle(), o2.getEntry().getTitle());
                case 3:
                    return naturalOrder.compare(o2.getEntry().getTitle(), o1.getEntry().getTitle());
                case 4:
                    return Double.compare(o1.getEntry().getProgress(), o2.getEntry().getProgress());
                case 5:
                    return Double.compare(o2.getEntry().getProgress(), o1.getEntry().getProgress());
                default:
                    return Double.compare(o1.getEntry().getRate(), o2.getEntry().getRate());
            }
        } catch (Exception e) {
            // Any exception, such as a null entry, makes the pair compare equal.
            return 0;
        }
    }
}
