package app.download;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The database helpers; the general helpers the code also reaches under this name are DbUtils2's
 * (one utility class under two names).
 */
public class DbUtils extends DbUtils2 {
    /**
     * Returns 1 after an insert, 0 after an update, and -1 when there is no database or the insert
     * fails.
     */
    public static int insertOrUpdate(SQLiteDatabase sQLiteDatabase, String str, String str2, String[] strArr, ContentValues contentValues, String[] strArr2) {
        if (sQLiteDatabase == null) {
            return -1;
        }
        if (DatabaseUtils.queryNumEntries(sQLiteDatabase, str, str2, strArr) == 0) {
            return sQLiteDatabase.insert(str, null, contentValues) == -1 ? -1 : 1;
        }
        // Columns in strArr2 are dropped only on the update path, so an existing row keeps them
        // and an insert still writes them. This also changes the caller's ContentValues.
        if (strArr2 != null) {
            for (String str3 : strArr2) {
                contentValues.remove(str3);
            }
        }
        sQLiteDatabase.update(str, contentValues, str2, strArr);
        return 0;
    }

    /**
     * A null list hands back strArr itself, which may be null. Otherwise the result is a new array
     * with strArr first.
     */
    public static String[] appendArgs(String[] strArr, List<String> list) {
        if (list == null) {
            return strArr;
        }
        if (strArr != null) {
            List<String> list2 = new ArrayList<>(Arrays.asList(strArr));
            list2.addAll(list);
            return list2.toArray(new String[list2.size()]);
        }
        return list.toArray(new String[list.size()]);
    }

    public static String joinSelections(String str, String str2) {
        if (TextUtils.isEmpty(str)) {
            return str2;
        }
        // The parentheses stop an OR inside either selection from binding across the AND.
        return TextUtils.isEmpty(str2) ? str : "(" + str + ") AND (" + str2 + ")";
    }

    public static String[] concatArgs(String[] strArr, String[] strArr2) {
        if (strArr2 == null) {
            return strArr;
        }
        return appendArgs(strArr, Arrays.asList(strArr2));
    }

    public static Context getContext() {
        return getAppContext();
    }

    /** A stored path as a file-system path: a file:// or content:// uri is turned into its path. */
    public static String convertPath(String path) {
        if (TextUtils.isEmpty(path) || !path.contains("://")) return path;
        return StorageFile.getPathFromUri(getAppContext(), Uri.parse(path));
    }

    public static boolean pathExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
}
