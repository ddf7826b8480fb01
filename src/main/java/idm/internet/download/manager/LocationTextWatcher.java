/*
 * Only afterTextChanged does work on each edit. It refreshes a label through
 * DownloadHelper.updateLabel, then marks the activity's modified flag when the watched field is
 * non-empty and the new text differs from info's URL.
 */
package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DbUtils2;

public class LocationTextWatcher implements TextWatcher {
    public final MainActivity activity;
    public final TextView view;
    public final MaterialEditText editText;
    public final DownloadInfo info;

    public LocationTextWatcher(MainActivity activity, TextView view, MaterialEditText pathEdit, DownloadInfo info) {
        this.activity = activity;
        this.view = view;
        this.editText = pathEdit;
        this.info = info;
    }

    @Override
    public void afterTextChanged(Editable text) {
        DownloadHelper.updateLabel(this.activity, this.view, text);
        // Emptiness is checked on the stored editText rather than on the text argument. The flag
        // is only ever set to true here; SourceToggleListener is the shown code that resets it to
        // false.
        if (!this.editText.isEmpty() && !DbUtils2.isEqual(text, this.info.getUrl())) {
            MainActivity.getModifiedFlag(this.activity).set(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
