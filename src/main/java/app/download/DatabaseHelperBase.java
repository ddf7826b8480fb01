package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A versioned settings store over the app's default preferences: on opening, a store never
 * opened before runs onCreate, one opened at a lower version runs onUpgrade, and the version is
 * recorded (in the "settings_versions" preferences, under the store's name).
 */
public class DatabaseHelperBase {
    /** The store's state while settings are copied in. */
    public static class Database {
        private volatile boolean migrating = true;

        /** false while a migration copies settings in, true when it is done. */
        public void setMigrating(boolean done) {
            this.migrating = done;
        }

        public boolean isMigrating() {
            return !migrating;
        }
    }

    private final Context context;
    private final String name;
    private final Database database = new Database();

    public DatabaseHelperBase(Context context, String name, int version) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.name = name;
        SharedPreferences versions = this.context.getSharedPreferences("settings_versions", Context.MODE_PRIVATE);
        int last = versions.getInt(name, 0);
        if (last == 0) {
            onCreate(version);
        } else if (last < version) {
            onUpgrade(last, version);
        }
        if (last < version) {
            versions.edit().putInt(name, version).apply();
        }
    }

    public void onCreate(int version) {
    }

    public void onUpgrade(int lastVersion, int newVersion) {
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public Database getDatabase() {
        return database;
    }

    /** Stores each record's value under its key in the default preferences; records without a value are skipped. */
    public void insertSettings(SettingEntry[] records) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (SettingEntry r : records) {
            Object v = r.getValue();
            if (r.getKey() == null || v == null) {
                continue;
            }
            if (v instanceof Boolean) {
                editor.putBoolean(r.getKey(), (Boolean) v);
            } else if (v instanceof Integer) {
                editor.putInt(r.getKey(), (Integer) v);
            } else if (v instanceof Long) {
                editor.putLong(r.getKey(), (Long) v);
            } else if (v instanceof Float) {
                editor.putFloat(r.getKey(), (Float) v);
            } else if (v instanceof java.util.Set) {
                @SuppressWarnings("unchecked") java.util.Set<String> set = (java.util.Set<String>) v;
                editor.putStringSet(r.getKey(), set);
            } else {
                editor.putString(r.getKey(), String.valueOf(v));
            }
        }
        editor.apply();
    }
}
