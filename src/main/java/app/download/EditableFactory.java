package app.download;

import android.text.Editable;
import android.text.SpannableStringBuilder;

/**
 * The Editable.Factory an emoji-aware EditText uses: each edit buffer is a SpannableStringBuilder
 * that keeps the emoji spans.
 */
public final class EditableFactory extends Editable.Factory {
    private static final EditableFactory INSTANCE = new EditableFactory();

    private EditableFactory() {
    }

    public static Editable.Factory getInstance() {
        return INSTANCE;
    }

    @Override
    public Editable newEditable(CharSequence source) {
        return new SpannableStringBuilder(source);
    }
}
