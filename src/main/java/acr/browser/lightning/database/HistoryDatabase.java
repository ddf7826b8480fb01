/*
 * Stores visited pages in one SQLite table of id, url, title and visit time. The constructor
 * starts opening a writable handle on a background executor. Every read, write and delete then
 * goes through openIfNecessary, which reopens the shared mDatabase field when it is null or
 * closed. Visits update the existing row for a URL or insert a new one, and data: URLs are
 * skipped. Reads build SQL from an optional date range, text filter, sort mode and row cap, and
 * turn rows into BookMarkItem suggestions or HistoryRecord lists or maps with day headers.
 * setTransactionSuccessful and endTransaction expect beginTransaction to have opened the handle
 * first.
 */
package acr.browser.lightning.database;

import app.download.DbUtils;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.download.Cancelable;
import app.download.DbUtils2;
import app.download.TaskExecutor;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injected as a single instance, so all callers share the one mDatabase handle that these methods
 * open, reassign and close.
 */
@Singleton
public class HistoryDatabase extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 6;

    // Database Name
    private static final String DATABASE_NAME = "historyManager";

    // History table name
    private static final String TABLE_HISTORY = "history";

    // History table column names
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_URL = "url";
    private static final String KEY_TIME_VISITED = "time";

    /**
     * Stays null until the background open finishes, and becomes null again after close;
     * openIfNecessary repairs either state on the next call.
     */
    private SQLiteDatabase mDatabase;

    @Inject
    public HistoryDatabase(Context context) {
        // The application context is used so this long-lived helper does not keep a shorter-lived
        // context alive.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        initialize();
    }

    private void initialize() {
        // Opening runs off the calling thread because getWritableDatabase may create or upgrade
        // the file. A failure is only logged, and the next openIfNecessary call tries again.
        TaskExecutor.getInstance().execute(() -> {
            try {
                mDatabase = getWritableDatabase();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * If reopening throws, the error is logged and the old value, possibly null, is returned. The
     * caller's next call on it then throws; most callers catch that, but deleteHistoryItems and
     * the transaction methods do not.
     */
    private SQLiteDatabase openIfNecessary() {
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDatabase();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return mDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns are created in the order id, url, title, time. findItemsContaining reads SELECT
        // * results by positions 0 to 3, so reordering these columns would scramble its results.
        String CREATE_HISTORY_TABLE = "CREATE TABLE " + TABLE_HISTORY + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_URL + " TEXT,"
                + KEY_TITLE + " TEXT," + KEY_TIME_VISITED + " INTEGER" + ")";

        db.execSQL(CREATE_HISTORY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Applies only when upgrading from a version below 6. It deletes stored data: URLs,
        // matching the skip in visitHistoryItem, and logs errors so the upgrade still completes.
        if (oldVersion < 6) {
            try {
                db.delete(TABLE_HISTORY, KEY_URL + " like 'data:%'", null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns up to six rows whose title or URL contains the text, newest visit first. An empty
     * list comes back for null or empty text, or when any step throws.
     */
    public List<BookMarkItem> findItemsContaining(String text) {
        List<BookMarkItem> list = new ArrayList<>(6);
        if (text == null || text.length() == 0) {
            return list;
        }
        Cursor cursor = null;
        try {
            mDatabase = openIfNecessary();

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(TABLE_HISTORY);
            sb.append(" WHERE ");
            sb.append(KEY_TITLE);
            sb.append(" LIKE ");

            text = "%" + text + "%";
            // sqlEscapeString adds the surrounding quotes and doubles inner single quotes; for
            // example, go becomes '%go%', which is then matched against both title and url.
            text = DatabaseUtils.sqlEscapeString(text);
            sb.append(text);
            sb.append(" OR ");
            sb.append(KEY_URL);
            sb.append(" LIKE ");
            sb.append(text);
            sb.append(" ORDER BY ");
            sb.append(KEY_TIME_VISITED);
            sb.append(" DESC");
            sb.append(" LIMIT 6");

            cursor = mDatabase.rawQuery(sb.toString(), null);
            while (cursor.moveToNext()) {
                BookMarkItem bookmark = new BookMarkItem();
                bookmark.setId(cursor.getLong(0));
                bookmark.setUrl(cursor.getString(1));
                bookmark.setTitle(cursor.getString(2));
                bookmark.setModifiedDate(cursor.getLong(3));
                // Every suggestion gets the history icon, which sets these results apart from
                // bookmark entries.
                bookmark.setImageId(R.drawable.ic_history);

                list.add(bookmark);
            }
        } catch (Throwable e) {
        }
        // Runs after the catch, so the cursor is also closed when the query fails.
        closeCursor(cursor);

        return list;
    }

    /**
     * Add a new history entry.
     *
     * @param title The title of the page.
     */

    public void visitHistoryItem(String url, String title, long recordTime) {
        try {
            // URLs that DbUtils2.startsWith reports as beginning with data: are never recorded.
            if (DbUtils2.startsWith(url, "data:")) {
                return;
            }
            mDatabase = openIfNecessary();

            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_TITLE, title != null ? title : "");
            // A null title is stored as an empty string, and a recordTime of zero or less is
            // replaced by the current time.
            contentValues.put(KEY_TIME_VISITED, recordTime > 0 ? recordTime : System.currentTimeMillis());

            Cursor cursor = null;
            String id = null;
            try {
                // Finds at most one row whose url matches exactly, using a bound argument.
                cursor = mDatabase.query(false, TABLE_HISTORY, new String[]{KEY_ID},
                        KEY_URL + " = ?", new String[]{url}, null, null, null, "1");
                if (cursor.moveToFirst()) {
                    id = cursor.getString(0);
                }
            } finally {
                closeCursor(cursor);
            }
            // A match updates only the title and time, keeping the id and url, so each URL written
            // here keeps a single row. Any exception is swallowed, and the visit is then silently
            // not saved.
            if (!TextUtils.isEmpty(id)) {
                mDatabase.update(
                        TABLE_HISTORY,
                        contentValues,
                        KEY_ID + " = ?",
                        new String[]{id});
            } else {
                contentValues.put(KEY_URL, url);
                mDatabase.insert(TABLE_HISTORY, null, contentValues);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Accepts null and ignores close errors, so callers can call it unconditionally on every exit
     * path.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts a transaction unless one is already running.
     *
     * @return whether a new transaction was started
     */
    public boolean beginTransaction() {
        mDatabase = openIfNecessary();
        // A false result means an outer transaction is already running, and the caller that
        // received true is the one that ends it.
        if (mDatabase.inTransaction()) {
            return false;
        } else {
            mDatabase.beginTransaction();
            return true;
        }
    }

    /**
     * Uses mDatabase without reopening it, so it relies on a beginTransaction call having opened
     * the same handle first.
     */
    public void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDatabase.endTransaction();
    }

    @Override
    public void close() {
        try {
            if (mDatabase != null) {
                // The field is cleared so the next call reopens the database; super.close then
                // closes the helper's own cached handle.
                mDatabase.close();
                mDatabase = null;
            }
        } catch (Throwable e) {
        }
        super.close();
    }

    /**
     * Returns the number of history items in the database.
     */
    public int getHistoryItemsCount() {
        int count = 0;
        Cursor mCursor = null;
        try {
            mDatabase = openIfNecessary();
            // count(1) counts every row, and 0 is returned if opening or querying fails.
            mCursor = mDatabase.rawQuery("SELECT count(1) FROM " + TABLE_HISTORY, null);
            if (mCursor.moveToNext()) {
                count = mCursor.getInt(0);
            }
        } catch (Throwable ignore) {
        }
        closeCursor(mCursor);
        return count;
    }

    public List<HistoryRecord> getAllHistoryRecords(Context context, String text, long from, long to, int sort, int offset, Cancelable cancelable) {
        // Both public readers delegate to the internal method, and the hashMap flag decides which
        // container type the cast receives.
        return (List<HistoryRecord>) getAllHistoryRecordsInternal(context, false, text, from, to, sort, offset, cancelable);
    }

    public LinkedHashMap<Long, HistoryRecord> getAllHistoryRecordMap(Context context, String text, long from, long to, int sort, int offset, Cancelable cancelable) {
        return (LinkedHashMap<Long, HistoryRecord>) getAllHistoryRecordsInternal(context, true, text, from, to, sort, offset, cancelable);
    }

    /**
     * Unlike the other readers, this method has no catch, so query errors reach the caller; the
     * finally block still closes the cursor.
     */
    public Object getAllHistoryRecordsInternal(Context context, boolean hashMap, String text, long from, long to, int sort, int offset, Cancelable cancelable) {
        Object list = null;
        Cursor c = null;
        try {
            mDatabase = openIfNecessary();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append(KEY_ID);
            sql.append(", ");
            sql.append(KEY_URL);
            sql.append(", ");
            sql.append(KEY_TITLE);
            sql.append(", ");
            sql.append(KEY_TIME_VISITED);
            sql.append(" FROM ");
            sql.append(TABLE_HISTORY);

            {
                StringBuilder whereClause = new StringBuilder();
                // Both bounds positive gives an inclusive range, for example from 1000 and to 2000
                // gives time between 1000 and 2000. A single positive bound gives a one-sided
                // filter, and no positive bound gives no date filter.
                if (from > 0 && to > 0) {
                    whereClause.append(KEY_TIME_VISITED).append(" between ").append(from).append(" and ").append(to);
                } else if (from > 0) {
                    whereClause.append(KEY_TIME_VISITED).append(" >= ").append(from);
                } else if (to > 0) {
                    whereClause.append(KEY_TIME_VISITED).append(" <= ").append(to);
                }

                if (!TextUtils.isEmpty(text)) {
                    // Matching is case-insensitive because both sides are uppercased. Quotes are
                    // doubled, a backslash is doubled and each % gets a backslash before it, e.g.
                    // it's 50% becomes IT''S 50\%. An existing \% is first reduced to % so it isn't
                    // prefixed twice.
                    String s = text.toUpperCase().replaceAll("'", "''").replaceAll("\\\\%", "%").replace("\\", "\\\\").replaceAll("%", "\\\\%");
                    if (whereClause.length() > 0) {
                        whereClause.append(" and ");
                    }
                    // The title and URL tests are wrapped in parentheses so their or cannot bypass
                    // the date condition, for example time >= 1000 and (upper(title) like '%GO%'
                    // escape '\' or upper(url) like '%GO%' escape '\').
                    whereClause.append("(upper(").append(KEY_TITLE).append(") like '%").append(s).append("%' escape '\\'");
                    whereClause.append(" or ");
                    whereClause.append("upper(").append(KEY_URL).append(") like '%").append(s).append("%' escape '\\')");
                }

                if (whereClause.length() > 0) {
                    sql.append(" where ");
                    sql.append(whereClause);
                }
            }

            // 3: title ascending, 2: title descending, 1: oldest first, otherwise newest first
            if (sort == 2) {
                sql.append(" order by upper(").append(KEY_TITLE).append(") desc");
            } else if (sort == 3) {
                sql.append(" order by upper(").append(KEY_TITLE).append(")");
            } else if (sort == 1) {
                sql.append(" order by ").append(KEY_TIME_VISITED);
            } else {
                sql.append(" order by ").append(KEY_TIME_VISITED).append(" desc");
            }

            // offset works as a row cap from the start: a value of 50 gives limit 0, 50, the first
            // 50 rows, and zero or less returns all rows.
            if (offset > 0) {
                sql.append(" limit 0, ").append(offset);
            }
            c = mDatabase.rawQuery(sql.toString(), null);
            if (c.moveToFirst()) {
                list = hashMap ? new LinkedHashMap<Long, HistoryRecord>(c.getCount()) : new ArrayList<HistoryRecord>(c.getCount());

                Calendar now = Calendar.getInstance();
                Calendar firstDate = null;

                do {
                    // Cancellation is checked before each row and returns a new empty container of
                    // the requested type, dropping the rows already read.
                    if (cancelable.isCancelled()) {
                        return hashMap ? new LinkedHashMap<Long, HistoryRecord>(0) : new ArrayList<HistoryRecord>(0);
                    }
                    final HistoryRecord record = new HistoryRecord();
                    record.setId(c.getLong(0));
                    record.setUrl(c.getString(1));
                    record.setTitle(c.getString(2));
                    record.setModifiedDate(c.getLong(3));
                    record.setDomain(DbUtils.extractDomain(record.getUrl()));

                    {
                        // Cloning keeps now unchanged while giving each row its own calendar with
                        // the same time zone and locale.
                        Calendar calendar = (Calendar) now.clone();
                        calendar.setTimeInMillis(record.getModifiedDate());
                        // Title sorts do not group rows by date, so those rows get only a short
                        // time and no header.
                        if (sort == 3 || sort == 2) {
                            record.setTime(DownloadHelper.formatShortTime(context, calendar));
                        } else {
                            // firstDate holds the previous row's calendar, so a header appears on
                            // the first row and whenever the day or year changes. For example,
                            // rows at 10:00 and 09:00 today followed by a row from yesterday get
                            // headers on the first and third rows only.
                            if (firstDate == null || firstDate.get(Calendar.DAY_OF_YEAR) != calendar.get(Calendar.DAY_OF_YEAR) || firstDate.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
                                CharSequence header = DownloadHelper.formatHeader(context, calendar, now);
                                record.setHeader(header);
                            }
                            firstDate = calendar;
                            CharSequence time = DownloadHelper.formatTime(context, firstDate);
                            record.setTime(time);
                        }
                    }
                    // The LinkedHashMap is keyed by id and keeps the query's sort order.
                    if (hashMap) {
                        ((LinkedHashMap<Long, HistoryRecord>) list).put(record.getId(), record);
                    } else {
                        ((ArrayList<HistoryRecord>) list).add(record);
                    }
                } while (c.moveToNext());
            } else {
                list = hashMap ? new LinkedHashMap<Long, HistoryRecord>(0) : new ArrayList<HistoryRecord>(0);
            }

        } finally {
            closeCursor(c);
        }
        return list;
    }

    public List<HistoryRecord> getAllHistoryRecordsForExport(Cancelable cancelable) {
        List<HistoryRecord> list = new ArrayList<>();
        Cursor c = null;
        try {
            mDatabase = openIfNecessary();
            // Reads only url, title and time, ordered by id, so the export records leave id,
            // domain, header and time text unset.
            c = mDatabase.rawQuery("SELECT " + KEY_URL + ", " + KEY_TITLE + ", " + KEY_TIME_VISITED + " FROM " + TABLE_HISTORY + " ORDER BY " + KEY_ID, null);
            if (c.moveToFirst()) {
                do {
                    if (cancelable.isCancelled()) {
                        // Closed here because this early return skips the close call after the
                        // try.
                        closeCursor(c);
                        return new ArrayList<>(0);
                    }
                    final HistoryRecord record = new HistoryRecord();
                    record.setUrl(c.getString(0));
                    record.setTitle(c.getString(1));
                    record.setModifiedDate(c.getLong(2));
                    list.add(record);
                } while (c.moveToNext());
            }
        } catch (Throwable e) {
        }
        // A failure partway through is swallowed, and the rows read before it are still returned.
        closeCursor(c);
        return list;
    }

    public void deleteHistoryItems(Set<String> idList) {
        if (idList != null && idList.size() > 0) {
            mDatabase = openIfNecessary();
            // Builds a where clause with DbUtils2.createWhereIn sized to the set and binds the ids
            // as strings. A null or empty set deletes nothing, and errors are not caught here.
            mDatabase.delete(TABLE_HISTORY, DbUtils2.createWhereIn(KEY_ID, idList.size()), idList.toArray(new String[]{}));
        }
    }

    public void deleteHistory(long from, long to) {
        try {
            mDatabase = openIfNecessary();
            // Uses the same bound rules as the date filter when reading; deleteHistory(0, 0)
            // matches no bound and empties the whole table.
            if (from > 0 && to > 0) {
                mDatabase.delete(TABLE_HISTORY, KEY_TIME_VISITED + " between ? and ?", new String[]{String.valueOf(from), String.valueOf(to)});
            } else if (from > 0) {
                mDatabase.delete(TABLE_HISTORY, KEY_TIME_VISITED + " >= ?", new String[]{String.valueOf(from)});
            } else if (to > 0) {
                mDatabase.delete(TABLE_HISTORY, KEY_TIME_VISITED + " <= ?", new String[]{String.valueOf(to)});
            } else {
                mDatabase.delete(TABLE_HISTORY, null, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
