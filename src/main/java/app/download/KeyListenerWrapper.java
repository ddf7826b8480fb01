/*
 * Wraps a KeyListener so EmojiCompat may handle a key-down first. Every other call, and any key it
 * does not handle, goes to the wrapped listener unchanged.
 */
package app.download;

import android.text.Editable;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * A key listener that lets EmojiCompat delete a whole emoji on a delete key before handing the
 * key to the wrapped listener.
 */
public final class KeyListenerWrapper implements KeyListener {
    public final KeyListener keyListener;

    public KeyListenerWrapper(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    @Override
    public int getInputType() {
        return keyListener.getInputType();
    }

    @Override
    public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
        // EmojiCompat is consulted only once it is configured. Before that, every key goes
        // straight to the wrapped listener.
        boolean handled = EmojiCompat.isConfigured() && EmojiCompat.handleOnKeyDown(text, keyCode, event);
        // When EmojiCompat has already acted on the key, the wrapped listener is not called, so
        // the same key press is not applied a second time.
        return handled || keyListener.onKeyDown(view, text, keyCode, event);
    }

    @Override
    public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
        return keyListener.onKeyUp(view, text, keyCode, event);
    }

    @Override
    public boolean onKeyOther(View view, Editable text, KeyEvent event) {
        return keyListener.onKeyOther(view, text, event);
    }

    @Override
    public void clearMetaKeyState(View view, Editable content, int states) {
        keyListener.clearMetaKeyState(view, content, states);
    }
}
