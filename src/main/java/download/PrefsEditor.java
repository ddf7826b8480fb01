/*
 * Wraps a SharedPreferences.Editor so that each change is written through apply() immediately
 * while auto-apply is on. With auto-apply off, changes build up in the wrapped editor, and turning
 * it on again applies them all at once. Every put, remove and clear returns the wrapper, so
 * chained calls keep this behaviour.
 */
package download;

import android.content.SharedPreferences;
import java.util.Set;

/**
 * The settings store's editor: each change is applied at once, unless auto-apply is switched off
 * (a batch, as when settings are imported); switching it back on applies the batch.
 */
public class PrefsEditor implements SharedPreferences.Editor {
    private final SharedPreferences.Editor editor;
    /**
     * Volatile so isAutoApply, which is not synchronized, sees the latest setting.
     */
    private volatile boolean autoApply = true;

    public PrefsEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    public synchronized void setAutoApply(boolean autoApply) {
        this.autoApply = autoApply;
        // Only switching on applies; switching off leaves pending changes waiting for the next
        // apply.
        if (autoApply) {
            editor.apply();
        }
    }

    public boolean isAutoApply() {
        return autoApply;
    }

    private SharedPreferences.Editor done() {
        if (autoApply) {
            editor.apply();
        }
        return this;
    }

    /**
     * Synchronized so a change and its apply cannot interleave with setAutoApply; commit and apply
     * below pass straight through whatever auto-apply is set to.
     */
    @Override public synchronized SharedPreferences.Editor putString(String key, String value) { editor.putString(key, value); return done(); }
    @Override public synchronized SharedPreferences.Editor putStringSet(String key, Set<String> values) { editor.putStringSet(key, values); return done(); }
    @Override public synchronized SharedPreferences.Editor putInt(String key, int value) { editor.putInt(key, value); return done(); }
    @Override public synchronized SharedPreferences.Editor putLong(String key, long value) { editor.putLong(key, value); return done(); }
    @Override public synchronized SharedPreferences.Editor putFloat(String key, float value) { editor.putFloat(key, value); return done(); }
    @Override public synchronized SharedPreferences.Editor putBoolean(String key, boolean value) { editor.putBoolean(key, value); return done(); }
    @Override public synchronized SharedPreferences.Editor remove(String key) { editor.remove(key); return done(); }
    @Override public synchronized SharedPreferences.Editor clear() { editor.clear(); return done(); }
    @Override public synchronized boolean commit() { return editor.commit(); }
    @Override public synchronized void apply() { editor.apply(); }
}
