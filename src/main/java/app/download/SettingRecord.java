package app.download;

import android.content.Context;

/** A setting read from a preferences file under its old key, to be stored under its new key. */
public class SettingRecord implements SettingEntry {
    private final String key;
    private final Object value;

    public SettingRecord(Context context, String preferenceName, String oldKey, String newKey) {
        this.key = newKey;
        this.value = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getAll().get(oldKey);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
