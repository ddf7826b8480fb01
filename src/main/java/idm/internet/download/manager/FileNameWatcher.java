/*
 * Copies the watched field's trimmed text into the DownloadInfo's referer after each edit, and
 * sets use-referer to match. Edits made while nameField.ۦۗ۠() is true are skipped, leaving info
 * unchanged.
 */
package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

public class FileNameWatcher implements TextWatcher {
    private final MainActivity mainActivity;
    private final MaterialEditText nameField;
    private final DownloadInfo info;

    public FileNameWatcher(MainActivity mainActivity, MaterialEditText nameField, DownloadInfo info) {
        this.mainActivity = mainActivity;
        this.nameField = nameField;
        this.info = info;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (nameField.ۦۗ۠()) {
            return;
        }
        // Trimming means whitespace-only input stores "" and switches use-referer to 0, while "  a
        // " stores "a" and gives 1.
        info.setReferer(s.toString().trim());
        // Read after the store above: 1 when getReferer() is non-empty, otherwise 0.
        info.setUseReferer(!TextUtils.isEmpty(info.getReferer()) ? 1 : 0);
    }
}
