/*
 * Supplies the comparators for bookmark lists and picks one from an index kept in preferences.
 * Index 1 sorts by name descending, 2 by date descending, 3 by date ascending and 4 by custom
 * order; any other value, 0 included, sorts by name ascending. The name and date comparators
 * compare titles or dates only between items of the same kind. They put folders before or after
 * plain bookmarks according to the folders-on-top setting, which is read again at each such
 * comparison. Constructors are private, so within this class only sort creates instances.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.database.BookMarkItem;

import android.content.Context;

import app.download.DbUtils2;
import app.download.NaturalOrderComparator;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookmarkSort {
    public static class SortIgnoreCaseAsc implements Comparator<BookMarkItem> {
        final NaturalOrderComparator alphanumComparator = new NaturalOrderComparator();

        private SortIgnoreCaseAsc(){

        }

        @Override
        public int compare(BookMarkItem lhs, BookMarkItem rhs) {
            // A null on either side compares as equal to anything.
            if (lhs == null || rhs == null) return 0;
            // Folder against bookmark with folders on top gives -1 when lhs is the folder and 1
            // when it is the bookmark, so folders come first; with the setting off, the signs
            // flip.
            if (lhs.isFolder() == rhs.isFolder()) return alphanumComparator.compare(lhs.getTitle(), rhs.getTitle());
            else if (lhs.isFolder()) return DbUtils2.getSettings(DbUtils2.getAppContext()).isFoldersOnTop() ? -1 : 1;
            else return DbUtils2.getSettings(DbUtils2.getAppContext()).isFoldersOnTop() ? 1 : -1;
        }
    }

    public static class SortIgnoreCaseDesc implements Comparator<BookMarkItem> {
        final NaturalOrderComparator alphanumComparator = new NaturalOrderComparator();

        private SortIgnoreCaseDesc(){

        }

        @Override
        public int compare(BookMarkItem lhs, BookMarkItem rhs) {
            if (lhs == null || rhs == null) return 0;
            // Titles are swapped for descending order, but folder placement is not, so the
            // folders-on-top rule holds in both directions.
            if (lhs.isFolder() == rhs.isFolder()) return alphanumComparator.compare(rhs.getTitle(), lhs.getTitle());
            else if (lhs.isFolder()) return DbUtils2.getSettings(DbUtils2.getAppContext()).isFoldersOnTop() ? -1 : 1;
            else return DbUtils2.getSettings(DbUtils2.getAppContext()).isFoldersOnTop() ? 1 : -1;
        }
    }

    public static class SortDateDesc implements Comparator<BookMarkItem> {
        private SortDateDesc(){

        }

        @Override
        public int compare(BookMarkItem lhs, BookMarkItem rhs) {
            if (lhs == null || rhs == null) return 0;
            // rhs comes first, so a larger modified date (newer) sorts earlier.
            if (lhs.isFolder() == rhs.isFolder()) return Long.compare(rhs.getModifiedDate(), lhs.getModifiedDate());
            else if (lhs.isFolder()) return DbUtils2.getSettings(DbUtils2.getAppContext()).isFoldersOnTop() ? -1 : 1;
            else return DbUtils2.getSettings(DbUtils2.getAppContext()).isFoldersOnTop() ? 1 : -1;
        }
    }

    public static class SortDateAsc implements Comparator<BookMarkItem> {
        private SortDateAsc(){

        }

        @Override
        public int compare(BookMarkItem lhs, BookMarkItem rhs) {
            if (lhs == null || rhs == null) return 0;
            // Oldest first among items of the same kind.
            if (lhs.isFolder() == rhs.isFolder()) return Long.compare(lhs.getModifiedDate(), rhs.getModifiedDate());
            else if (lhs.isFolder()) return DbUtils2.getSettings(DbUtils2.getAppContext()).isFoldersOnTop() ? -1 : 1;
            else return DbUtils2.getSettings(DbUtils2.getAppContext()).isFoldersOnTop() ? 1 : -1;
        }
    }

    public static class CustomOrder implements Comparator<BookMarkItem> {
        private CustomOrder(){

        }

        @Override
        public int compare(BookMarkItem lhs, BookMarkItem rhs) {
            // Unlike the other comparators, this one does not separate folders from bookmarks.
            if (lhs == null || rhs == null) return 0;
            long a, b;
            // Equal order ids, or two negative ids, fall back to modified date with newest first.
            // Otherwise a negative id sorts after any non-negative one; for example, ids -1 and 3
            // put the item with 3 first. Two non-negative ids sort ascending.
            if (lhs.getOrderId() == rhs.getOrderId() || (lhs.getOrderId() < 0 && rhs.getOrderId() < 0)){
                a = rhs.getModifiedDate();
                b = lhs.getModifiedDate();
            } else {
                if (lhs.getOrderId() < 0) return 1;
                if (rhs.getOrderId() < 0) return -1;
                a = lhs.getOrderId();
                b = rhs.getOrderId();
            }
            return Long.compare(a, b);
        }
    }

    public static void sort(Context context, List<BookMarkItem> list){
        // The index comes from the bookmark_sort_index preference.
        sort(context, list, DbUtils2.getPreferences(context).getInt("bookmark_sort_index"));
    }

    public static void sort(Context context, List<BookMarkItem> list, int sortIndex) {
        // Collections.sort is stable, so items the chosen comparator calls equal keep their list
        // order.
        Collections.sort(list,
                sortIndex == 4 ?     new CustomOrder()
                :sortIndex == 3 ?     new SortDateAsc()
                :sortIndex == 2 ?    new SortDateDesc()
                :sortIndex == 1 ?    new SortIgnoreCaseDesc()
                :                    new SortIgnoreCaseAsc());
    }
}
