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
        return DownloadDatabase.getInstance(context).getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        return DownloadDatabase.getInstance(context).getReadableDatabase();
    }
}
