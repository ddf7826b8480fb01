/*
 * Ticks the given checkbox after each edit of the given field, unless the field's ۦۗ۠() returns
 * true. It never unticks the box, and the other two callbacks do nothing.
 */
package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextWatcher;

import carbon.widget.CheckBox;

import com.rengwuxian.materialedittext.MaterialEditText;

public class AutoCheckTextWatcher implements TextWatcher {

    public final Downloader downloader;
    public final MaterialEditText editText;
    public final CheckBox checkBox;


    public AutoCheckTextWatcher(Downloader downloader, final MaterialEditText editText, final CheckBox checkBox) {
        super();
        this.downloader = downloader;
        this.editText = editText;
        this.checkBox = checkBox;
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Runs after every change, so any real edit ticks the box again even if it was unticked
        // before.
        if (!this.editText.ۦۗ۠()) {
            this.checkBox.setChecked(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
