/*
 * Edit-text preference that keeps its value encrypted. persistString stores
 * DbUtils2.encrypt(value) under the preference key, and getPersistedString decrypts what it reads
 * back, so the editor works with plain text.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.util.AttributeSet;

import app.download.DbUtils2;

public class PasswordPreference extends EEditTextPreference {

    public PasswordPreference(final Context context) {
        super(context);
    }

    @Override
    public String getPersistedString(final String defaultReturnValue) {
        try {
            // If reading fails, the default value is passed through decrypt as well.
            return DbUtils2.decrypt(DbUtils2.getPrefs(getContext()).getString(getKey(), defaultReturnValue));
        } catch (final Throwable e) {
            return DbUtils2.decrypt(defaultReturnValue);
        }
    }

    public PasswordPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public PasswordPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        // restoreValue is not consulted: the stored value is always loaded, and the default
        // applies only when reading falls back to it.
        setText(getPersistedString((String) defaultValue));
    }

    @Override
    public boolean persistString(final String value) {
        try {
            // Any failure while encrypting or writing reports false instead of throwing.
            return DbUtils2.getPrefs(getContext()).putString(getKey(), DbUtils2.encrypt(value));
        } catch (final Throwable e) {
            return false;
        }
    }
}
