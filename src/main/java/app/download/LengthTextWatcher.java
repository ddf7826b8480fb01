package app.download;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/**
 * Watches an EditText and, while enabled, has EmojiCompat replace the emoji in each changed range
 * with emoji spans (as the emoji2 library's text watcher does), once EmojiCompat is loaded.
 */
public class LengthTextWatcher implements TextWatcher {
    public final EditText editText;
    public boolean enabled;
    public int maxEmojiCount = Integer.MAX_VALUE;
    public int replaceStrategy = EmojiCompat.REPLACE_STRATEGY_DEFAULT;

    public LengthTextWatcher(EditText editText, boolean enabled) {
        this.editText = editText;
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (editText.isInEditMode() || !enabled || before > count || !(s instanceof Spannable)) {
            return;
        }
        if (EmojiCompat.isConfigured() && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            EmojiCompat.get().process(s, start, start + count, maxEmojiCount, replaceStrategy);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
