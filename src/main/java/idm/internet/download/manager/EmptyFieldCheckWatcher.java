/*
 * Text watcher that ticks a checkbox once the watched field's text changes, unless textField.ۦۗ۠()
 * is true at that moment. Only afterTextChanged acts, and it never unticks the box, so clearing
 * the field leaves it checked.
 */
package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextWatcher;

import carbon.widget.CheckBox;

import com.rengwuxian.materialedittext.MaterialEditText;

public class EmptyFieldCheckWatcher implements TextWatcher {
    private final MainActivity mainActivity;
    private final MaterialEditText textField;
    private final CheckBox checkBox;

    public EmptyFieldCheckWatcher(MainActivity mainActivity, MaterialEditText textField, CheckBox checkBox) {
        this.mainActivity = mainActivity;
        this.textField = textField;
        this.checkBox = checkBox;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // When ۦۗ۠() is true the edit is ignored. FileNameWatcher and MagnetLinkWatcher use the
        // same guard before acting.
        if (!textField.ۦۗ۠()) {
            checkBox.setChecked(true);
        }
    }
}
