/*
 * Applies a trimmed filter to the torrent file list after each edit of the search field, unless
 * ۦۗ۠() on the edit text returns true.
 */
package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextWatcher;

import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.TorrentFileAdapter;

public class TrimTextWatcher implements TextWatcher {

    private final MaterialEditText editText;
    private final TorrentFileAdapter adapter;

    public TrimTextWatcher(MaterialEditText editText, TorrentFileAdapter adapter) {
        this.editText = editText;
        this.adapter = adapter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // When ۦۗ۠() returns true, the edit leaves the filter as it was.
        if (editText.ۦۗ۠()) {
            return;
        }
        // Surrounding spaces are removed, so "  mp4 " filters the same as "mp4".
        adapter.filter(s.toString().trim());
    }
}
