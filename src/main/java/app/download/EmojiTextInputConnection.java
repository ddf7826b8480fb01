/*
 * Wraps an editor's InputConnection so deletions first go through EmojiCompat, which can remove a
 * whole emoji sequence at once; when it declines, the wrapped connection does the ordinary delete.
 * The helper also updates the EditorInfo when EmojiCompat is configured.
 */
package app.download;

import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

public final class EmojiTextInputConnection extends InputConnectionWrapper {

    public static class EmojiHelper {
        public void attach(EditorInfo ei) {
            // Skipped when EmojiCompat has not been configured, so the wrapper still works without
            // it.
            if (EmojiCompat.isConfigured()) {
                EmojiCompat.get().updateEditorInfo(ei);
            }
        }

        public boolean handleDelete(InputConnection inputConnection, Editable text, int window,
                                    int interval, boolean codePoint) {

            return EmojiCompat.handleDeleteSurroundingText(inputConnection, text, window, interval, codePoint);
        }
    }

    public final EmojiHelper helper;
    public final TextView textView;

    public EmojiTextInputConnection(TextView textView, InputConnection ic, EditorInfo editBoxInfo) {
        this(textView, ic, editBoxInfo, new EmojiHelper());
    }

    public EmojiTextInputConnection(TextView view, InputConnection ic, EditorInfo ei, EmojiHelper helper) {
        // A non-mutable wrapper cannot be pointed at another target later.
        super(ic, false);
        this.textView = view;
        this.helper = helper;
        helper.attach(ei);
    }

    @Override
    public boolean deleteSurroundingText(int left, int right) {
        // The helper sees the TextView's live text, read fresh on each call through getEditable.
        return helper.handleDelete(this, getEditable(), left, right,
                false) || super.deleteSurroundingText(left, right);
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int left, int right) {
        // Same as above, but the lengths count code points, signalled by the true flag.
        return helper.handleDelete(this, getEditable(), left, right,
                true) || super.deleteSurroundingTextInCodePoints(left, right);
    }

    public final Editable getEditable() {
        return textView.getEditableText();
    }
}
