/*
 * Sorts DownloadTask3 items with priority tasks first; among priority tasks, non-deferred ones
 * come before deferred ones. Remaining ties fall back to sort time, larger first, and a null on
 * either side compares as equal.
 */
package app.download;

import java.util.Comparator;

public class TaskOrderComparator implements Comparator<DownloadTask3> {
    @Override
    public int compare(DownloadTask3 a, DownloadTask3 b) {
        if (a == null || b == null) {
            return 0;
        }

        if (a.isPriority()) {
            if (!b.isPriority()) {
                return -1;
            }

            if (a.isDeferred() == b.isDeferred()) {
                // Reversed operands sort descending: times 5 and 3 give Double.compare(3, 5) = -1,
                // which puts a first.
                return Double.compare(b.getSortTime(), a.getSortTime());
            } else {
                return a.isDeferred() ? 1 : -1;
            }

        } else if (b.isPriority()) {

            return 1;
        } else {

            return Double.compare(b.getSortTime(), a.getSortTime());
        }
    }
}
