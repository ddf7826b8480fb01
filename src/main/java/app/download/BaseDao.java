package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the data access objects: they all work on the app's one download database
 * (DownloadDatabase), opened on first use. T is the record type the DAO mainly handles.
 */
public abstract class BaseDao<T> {
    public final Context context;

    public BaseDao(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return DownloadDatabase.openHelper(context).getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        return DownloadDatabase.openHelper(context).getReadableDatabase();
    }

    // Other names the DAO's pieces use for the same two databases.

    public SQLiteDatabase getWritableDb() {
        return getWritableDatabase();
    }

    public SQLiteDatabase getDb() {
        return getWritableDatabase();
    }

    public SQLiteDatabase database() {
        return getWritableDatabase();
    }

    public SQLiteDatabase getReadableDb() {
        return getReadableDatabase();
    }

    public SQLiteDatabase readableDatabase() {
        return getReadableDatabase();
    }
}
