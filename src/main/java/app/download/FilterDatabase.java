/*
 * Keeps filter rules in a local SQLite database with three tables: filters, read here only by id;
 * bad_filters, holding ids and texts marked to skip; and manual_filters, holding hand-added rules
 * with a parsed type. Bulk writes pack many rows into "insert … select … union all select …"
 * statements. They join a transaction the caller already has open, and open and commit their own
 * only when none is open. beginTransaction, markTransactionSuccessful and endTransaction let
 * callers group several writes. Readers copy cursor rows into new collections and close the cursor
 * in finally. The one-line methods at the end forward to the main methods under other names.
 */
package app.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FilterDatabase extends SQLiteOpenHelper {

    public FilterDatabase(Context context) {
        // The application context keeps the helper from holding a shorter-lived context; the
        // schema is at version 1.
        super(context.getApplicationContext(), "filterManager", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table filters(_id INTEGER UNIQUE, filter text)");
        db.execSQL("create table bad_filters(_id INTEGER UNIQUE, filter text)");
        // Autoincrement makes SQLite track the last id in sqlite_sequence, and the clear methods
        // delete that row to restart numbering at 1.
        db.execSQL("create table manual_filters(_id INTEGER PRIMARY KEY autoincrement, type INTEGER, filter text)");
        db.execSQL("CREATE INDEX manual_filters_filter_idx ON manual_filters(filter)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns DbUtils2's manual filter timestamp after the write. Null entries and entries parsed
     * as NOT_SUPPORTED are skipped. HOSTS entries store the text parseFilterType placed in
     * hostBuffer instead of the raw line.
     */
    public long updateManualFilters(Collection<String> filters, boolean clearFirst) {
        SQLiteDatabase db = null;
        boolean ownTransaction = false;
        Boolean closeTransaction = null;
        try {
            db = getWritableDatabase();
            // When a caller's transaction is already open, these writes join it and this method
            // neither commits nor ends it.
            if (!db.inTransaction()) {
                db.beginTransaction();
                ownTransaction = true;
            }

            if (clearFirst) {
                db.delete("manual_filters", null, null);
                try {
                    // A failure here is only printed, so the rows deleted above stay deleted.
                    db.execSQL("delete from sqlite_sequence where name='manual_filters'");
                } catch (Throwable all) {
                    all.printStackTrace();
                }
            }

            if (filters != null && filters.size() > 0) {
                StringBuilder hostBuffer = new StringBuilder();
                StringBuilder statement = new StringBuilder("insert into manual_filters(type, filter) select ");
                int counter = 0;
                Iterator<String> iterator = filters.iterator();
                while (true) {
                    if (!iterator.hasNext())
                        break;
                    String filter = iterator.next();
                    if (filter == null)
                        continue;
                    FilterType type = ByteUtils.parseFilterType(filter, hostBuffer);
                    if (type == FilterType.NOT_SUPPORTED)
                        continue;
                    statement.append(type.getId());
                    statement.append(" as type, '");
                    // Single quotes are doubled to escape them inside the SQL literal, so it's is
                    // stored from it''s.
                    statement.append(type == FilterType.HOSTS ? hostBuffer : filter.replace("'", "''"));
                    // Every row ends with this text so the next row can follow it; the dangling
                    // tail is cut off before running the statement.
                    statement.append("' as filter union all select ");
                    counter++;
                    // Flush the batch and start a new insert statement
                    if (counter > 450) {
                        closeTransaction = true;
                        // The 18 characters cut are " union all select ". A batch runs after its
                        // 451st row, so 1000 valid filters run as statements of 451, 451 and 98
                        // rows.
                        db.execSQL(statement.substring(0, statement.length() - 18));
                        statement.setLength(0);
                        statement.append("insert into manual_filters(type, filter) select ");
                        counter = 0;
                    } else
                        closeTransaction = false;
                }
                // closeTransaction is null when no row was appended and true when the last row
                // triggered a flush; only false means rows are still pending. This keeps an empty
                // statement from running.
                if (closeTransaction != null && !closeTransaction)
                    db.execSQL(statement.substring(0, statement.length() - 18));
                // The timestamp moves whenever any filters were passed, even if every one was
                // skipped.
                DbUtils2.setManualFiltersTimestamp(System.currentTimeMillis());
            } else if (clearFirst)
                DbUtils2.setManualFiltersTimestamp(System.currentTimeMillis());
            // Only a transaction opened here is committed here; a caller that owns the transaction
            // marks it through markTransactionSuccessful.
            if (ownTransaction)
                db.setTransactionSuccessful();
            // The changed flag is set on every call that gets this far, including one that wrote
            // nothing.
            DbUtils2.setFiltersChanged(true);
            long result = DbUtils2.manualFiltersTimestamp;
            return result;
        } catch (Throwable all) {
            all.printStackTrace();
            // After printing, the error is rethrown, and finally ends an owned transaction without
            // marking it successful, so its writes roll back.
            throw all;
        } finally {
            if (db != null && ownTransaction)
                try {
                    db.endTransaction();
                } catch (Throwable ignored) {
                }
        }
    }

    public void markTransactionSuccessful(boolean doMark) {
        // Pass the value beginTransaction returned, so only the code that opened the transaction
        // marks it.
        if (doMark)
            getWritableDatabase().setTransactionSuccessful();
    }

    /**
     * Batches rows into bad_filters the same way updateManualFilters does: _id comes from getCount
     * and the text from getLabel. Errors are printed and not rethrown. A duplicate _id breaks the
     * UNIQUE constraint, and an owned transaction then rolls back.
     */
    public void updateBadFilters(Collection<LabeledCount> badFilters) {
        SQLiteDatabase db = null;
        boolean transactionOwned = false;
        try {
            db = getWritableDatabase();
            if (!db.inTransaction()) {
                db.beginTransaction();
                transactionOwned = true;
            }
            if (badFilters != null && badFilters.size() > 0) {
                StringBuilder statement = new StringBuilder("insert into bad_filters(_id, filter) select ");
                int count = 0;
                Boolean flushed = null;
                for (LabeledCount filter : badFilters) {
                    if (filter == null || filter.getLabel() == null)
                        continue;
                    statement.append(filter.getCount());
                    statement.append(" as _id, '");
                    statement.append(filter.getLabel().replace("'", "''"));
                    statement.append("' as filter union all select ");
                    if (++count > 450) {
                        flushed = true;
                        db.execSQL(statement.substring(0, statement.length() - 18));
                        statement.setLength(0);
                        statement.append("insert into bad_filters(_id, filter) select ");
                        count = 0;
                    } else {
                        flushed = false;
                    }
                }
                // As in updateManualFilters, only false means rows are still waiting after the
                // last flush.
                if (flushed != null && !flushed) {
                    db.execSQL(statement.substring(0, statement.length() - 18));
                }
            }
            if (transactionOwned) {
                db.setTransactionSuccessful();
            }
        } catch (Throwable all) {
            all.printStackTrace();
        } finally {
            if (db != null && transactionOwned) {
                try {
                    db.endTransaction();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public List<ManualFilter> getManualFilters() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Ordering by autoincrement id returns the filters in the order they were inserted.
            cursor = db.rawQuery("select _id, filter from manual_filters order by _id", null);
            if (cursor.getCount() > 0) {
                List<ManualFilter> result = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    result.add(new ManualFilter(cursor.getInt(0), cursor.getString(1)));
                }
                List<ManualFilter> list = result;
                return list;
            }
            // With no rows, a new empty list is returned rather than null.
            return new ArrayList<>(0);
        }catch (Throwable all) {
            all.printStackTrace();
            throw all;
        }finally {
            DbUtils2.closeQuietly(cursor);
        }
    }

    public Set<Integer> getManualFilterHashes() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select filter from manual_filters", null);
            if (cursor.getCount() > 0) {
                Set<Integer> result = new HashSet<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    // Texts are upper-cased before hashing, so filters that differ only in case
                    // give the same hash.
                    result.add(cursor.getString(0).toUpperCase().hashCode());
                }
                return result;

            }
            return new HashSet<>(0);
        } catch (Throwable all) {
            all.printStackTrace();
            throw all;
        } finally {
            DbUtils2.closeQuietly(cursor);
        }
    }

    public String getFilterText(int id) {
        Cursor cursor = null;
        String filter = null;
        try {
            // This reads the filters table, not manual_filters. It returns null both when the id
            // is missing and on any error.
            cursor = getReadableDatabase().rawQuery("select filter from filters where _id = ? limit 1", new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                filter = cursor.getString(0);
            }
        } catch (Throwable throwable) {
            return null;
        } finally {
            DbUtils2.closeQuietly(cursor);
        }
        return filter;
    }

    public int getManualFilterCount() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select count(1) from manual_filters", null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                return count;
            }
            return 0;
        } finally {
            DbUtils2.closeQuietly(cursor);
        }
    }

    public long addManualFilter(String filter) {
        // Adds one filter without clearing, so it goes through the same parsing, skipping and
        // timestamp steps as a batch of one.
        return updateManualFilters(Collections.singletonList(filter), false);
    }

    public void loadFilters(FilterListener listener, Cancelable cancelable) throws IOException {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select type, filter from manual_filters order by _id", null);
            // totalCount gets the full row count before any row is processed, even if the load is
            // then cancelled.
            listener.totalCount(cursor.getCount());
            // moveToNext runs before the cancel check, so cancellation stops the loop before the
            // newly reached row is processed.
            while (cursor.moveToNext() && !cancelable.isCancelled()) {
                FilterType filterType = FilterType.fromId(cursor.getInt(0));
                // Rows of any other type are read but passed to no listener method.
                if (filterType == FilterType.NETWORK) {
                    listener.processNetworkFilter(cursor.getString(1));
                } else if (filterType == FilterType.HOSTS) {
                    listener.processNetworkHost(cursor.getString(1));
                } else if (filterType == FilterType.COSMETIC) {
                    listener.processCosmeticFilter(cursor.getString(1));
                }
            }
        } finally {
            DbUtils2.closeQuietly(cursor);
        }
    }

    public void removeBadFilters(Collection<LabeledCount> filters) {
        if (filters == null || filters.size() == 0) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // Ids go into a set, so a repeated id is deleted once and counts once toward the batch
        // size.
        Set<String> ids = new HashSet<>(filters.size());
        for (LabeledCount filter : filters) {
            if (filter == null) {
                continue;
            }
            ids.add(String.valueOf(filter.getCount()));
            // Deletes run in batches of 100 ids. For example, 250 distinct ids give deletes of
            // 100, 100 and then 50 in the final block.
            if (ids.size() > 99) {
                String inClause = DbUtils2.buildInClause("_id", ids.size());
                db.delete("bad_filters", inClause, ids.toArray(new String[0]));
                ids.clear();
            }
        }
        if (ids.size() > 0) {
            String inClause = DbUtils2.buildInClause("_id", ids.size());
            db.delete("bad_filters", inClause, ids.toArray(new String[0]));
            ids.clear();
        }
    }

    public void removeManualFilters(Collection<ManualFilter> filters) {
        if (filters == null || filters.size() == 0) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        Set<String> ids = new HashSet<>(filters.size());
        for (ManualFilter filter : filters) {
            // Null filters and ids of zero or below are skipped and never reach a delete.
            if (filter == null || filter.getId() <= 0) {
                continue;
            }
            ids.add(String.valueOf(filter.getId()));
            if (ids.size() > 99) {
                String inClause = DbUtils2.buildInClause("_id", ids.size());
                db.delete("manual_filters", inClause, ids.toArray(new String[0]));
                ids.clear();
            }
        }
        if (ids.size() > 0) {
            db.delete("manual_filters", DbUtils2.buildInClause("_id", ids.size()), ids.toArray(new String[0]));
            ids.clear();
        }
    }

    /**
     * Unlike updateManualFilters with clearFirst, this opens no transaction and updates neither
     * the timestamp nor the changed flag.
     */
    public void clearManualFilters() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("manual_filters", null, null);
        try {
            db.execSQL("delete from sqlite_sequence where name='manual_filters'");
        } catch (Throwable all) {
            all.printStackTrace();

        }
    }

    public Set<Integer> getBadFilterIds() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select _id from bad_filters", null);
            Set<Integer> result;
            if (cursor.getCount() > 0) {
                result = new HashSet<>(cursor.getCount());
                while (cursor.moveToNext())
                    result.add(cursor.getInt(0));
            } else {
                result = new HashSet<>(0);
            }
            return result;
        } catch (Throwable all) {
            all.printStackTrace();
            throw all;
        } finally {
            DbUtils2.closeQuietly(cursor);
        }
    }

    public List<LabeledCount> getBadFilters() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select _id, filter from bad_filters", null);
            if (cursor.getCount() > 0) {
                List<LabeledCount> result = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext())
                    result.add(new LabeledCount(cursor.getInt(0), cursor.getString(1)));
                List<LabeledCount> list = result;
                return list;
            }
            return new ArrayList<>(0);
        } catch (Throwable all) {
            all.printStackTrace();
            throw all;
        } finally {
            DbUtils2.closeQuietly(cursor);
        }
    }

    public boolean isManualFilter(String filter) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Both sides are upper-cased, so the match ignores case; the count is turned into a
            // yes or no.
            cursor = db.rawQuery("select count(1) from manual_filters where upper(filter) = ? limit 1 collate nocase", new String[]{filter.toUpperCase()});
            if (cursor.moveToNext()) {
                boolean found = cursor.getInt(0) > 0;
                return found;
            }
            return false;

        } finally {
            DbUtils2.closeQuietly(cursor);

        }
    }

    public void endTransaction(boolean doEnd) {
        if (doEnd) {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * Returns true only when this call opened the transaction. Callers pass that value to
     * markTransactionSuccessful and endTransaction, so only the opener commits and ends it; the
     * write methods in between join it.
     */
    public boolean beginTransaction() {
        SQLiteDatabase db = getWritableDatabase();
        if (!db.inTransaction()) {
            db.beginTransaction();
            return true;
        } else {
            return false;
        }
    }

    public void addBadFilter(int id, String filter) {
        // Insert or ignore keeps the existing row when the id is already present, so the first
        // text stays and no error is raised.
        getWritableDatabase().execSQL("insert or ignore into bad_filters(_id, filter) values(?, ?)", new Object[]{id, filter});
    }

    public void clearBadFilters() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("bad_filters", null, null);
        try {
            db.execSQL("delete from sqlite_sequence where name='bad_filters'");
        } catch (Throwable all) {
            all.printStackTrace();
        }
    }

    public void updateFilterText(int id, String filter) {
        // Only the text changes; the type column keeps the value parsed at insert time.
        getWritableDatabase().execSQL("update manual_filters set filter = ? where _id = ?", new Object[]{filter, id});
    }

    /**
     * Maps each host added by hand (manual filters of type HOSTS) through the given hash.
     */
    public Set<Integer> mapHashes(java.util.function.Function<String, Integer> hash) {
        // Rows of other types are left out, and filters that map to the same hash count once in
        // the set.
        Set<Integer> result = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select filter from manual_filters where type = ?",
                    new String[]{String.valueOf(FilterType.HOSTS.getId())});
            while (cursor.moveToNext()) {
                result.add(hash.apply(cursor.getString(0)));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    // The names the screens call the manual and bad filter tables by.
    public long addFilter(String filter) {
        return addManualFilter(filter);
    }

    public long insert(String filter) {
        return addManualFilter(filter);
    }

    public boolean contains(String filter) {
        return isManualFilter(filter);
    }

    public boolean hasFilter(String filter) {
        return isManualFilter(filter);
    }

    public int getCount() {
        return getManualFilterCount();
    }

    public List<ManualFilter> getAllFilters() {
        return getManualFilters();
    }

    public long writeFilters(Collection<String> filters, boolean clearFirst) {
        return updateManualFilters(filters, clearFirst);
    }

    public long addFilters(Collection<String> filters, boolean clearFirst) {
        return updateManualFilters(filters, clearFirst);
    }

    public long insertFilterPatterns(Collection<String> filters, boolean clearFirst) {
        return updateManualFilters(filters, clearFirst);
    }

    public void deleteFilters(Collection<ManualFilter> filters) {
        removeManualFilters(filters);
    }

    public void clearFilters() {
        clearManualFilters();
    }

    public Set<Integer> getHashes() {
        return getManualFilterHashes();
    }

    public Set<Integer> getIgnoredHashes() {
        // This returns the same manual_filters hashes as getHashes, not anything from bad_filters.
        return getManualFilterHashes();
    }

    public Set<Integer> getIgnoredIds() {
        // Returns the ids stored in bad_filters.
        return getBadFilterIds();
    }

    public void insertLabeledCounts(Collection<LabeledCount> badFilters) {
        // Writes to bad_filters through updateBadFilters, so it gets the same batching and error
        // handling.
        updateBadFilters(badFilters);
    }

    /**
     * Turning a filter off marks it bad, so the engine skips it.
     */
    public void disableFilter(int id, String filter) {
        addBadFilter(id, filter);
    }

    public void readFilters(FilterListener listener, Cancelable cancelable) throws IOException {
        loadFilters(listener, cancelable);
    }

    public void updateFilter(int id, String filter) {
        updateFilterText(id, filter);
    }
}
