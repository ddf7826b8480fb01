/*
 * Attaches enable state, key-listener wrapping and input-connection wrapping to one EditText. The
 * constructor rejects a null field and builds an EnabledInputHelper. That helper registers a
 * LengthTextWatcher on the field and installs the shared EditableFactory. Every public method then
 * forwards to the helper, and the enabled flag itself lives in that watcher.
 */
package app.download;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.core.util.Preconditions;

public final class EditTextFilter
{
    public int maxCount = Integer.MAX_VALUE;

    public int strategy = 0;

    public final InputHelper helper;

    public EditTextFilter(EditText editText, boolean enabled)
    {
        Preconditions.checkNotNull(editText, "editText cannot be null");
        // The helper is built once and is final, so setEnabled, isEnabled and both wrap methods
        // always act on the same watcher and field.
        this.helper = new EnabledInputHelper(editText, enabled);
    }

    public void setEnabled(boolean enabled)
    {
        helper.setEnabled(enabled);
    }

    public boolean isEnabled()
    {
        return helper.isEnabled();
    }

    public KeyListener wrapKeyListener(KeyListener keyListener)
    {
        return helper.wrapKeyListener(keyListener);
    }

    public InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo)
    {
        // A null connection returns null before reaching the helper, so EmojiTextInputConnection
        // is never built around a null delegate.
        if (inputConnection == null) return null;
        return helper.wrapInputConnection(inputConnection, editorInfo);
    }

    public static class EnabledInputHelper extends InputHelper
    {
        public final EditText editText;
        public final LengthTextWatcher textWatcher;

        public EnabledInputHelper(EditText editText, boolean isEnabled)
        {
            this.editText = editText;
            textWatcher = new LengthTextWatcher(editText, isEnabled);
            editText.addTextChangedListener(textWatcher);
            // Installing the factory here means editables the field creates afterwards come from
            // EditableFactory.getInstance().
            editText.setEditableFactory(EditableFactory.getInstance());
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            textWatcher.setEnabled(enabled);
        }

        @Override
        public boolean isEnabled()
        {
            return textWatcher.isEnabled();
        }

        @Override
        public KeyListener wrapKeyListener(KeyListener keyListener)
        {
            // An already-wrapped listener comes back unchanged so repeated calls don't nest
            // wrappers; null and NumberKeyListener instances also pass through unwrapped.
            if (keyListener instanceof KeyListenerWrapper) return keyListener;
            if (keyListener == null) return null;
            if (keyListener instanceof NumberKeyListener) return keyListener;

            return new KeyListenerWrapper(keyListener);
        }

        @Override
        public InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo)
        {
            // Returning an existing EmojiTextInputConnection as is stops a second call from
            // wrapping the same connection twice.
            if (inputConnection instanceof EmojiTextInputConnection) return inputConnection;
            return new EmojiTextInputConnection(editText, inputConnection, editorInfo);
        }
    }

    // Base helper; only the subclass provides real behaviour
    public static class InputHelper
    {
        public void setEnabled(boolean enabled) { throw null; }
        public boolean isEnabled() { throw null; }
        public KeyListener wrapKeyListener(KeyListener keyListener) { throw null; }
        public InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) { throw null; }
    }
}
