/*
 * Copies the edited field's trimmed text into the download's referer and sets the use-referer flag
 * from it. Edits for which the field's ۦۗ۠() returns true are skipped.
 */
package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

public class FileNameTextWatcher implements TextWatcher {

    public final Downloader downloader;
    public final DownloadInfo info;
    public final MaterialEditText editText;

    public FileNameTextWatcher(final Downloader downloader, final MaterialEditText editText, final DownloadInfo info) {
        super();
        this.downloader = downloader;
        this.editText = editText;
        this.info = info;
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        if (this.editText.ۦۗ۠()) {
            return;
        }
        // Trimming means whitespace-only input stores an empty referer: for example "   " becomes
        // "", so the flag below is set to 0.
        this.info.setReferer(editable.toString().trim());
        // Set from getReferer() as read after the store above: 1 if non-empty, else 0.
        this.info.setUseReferer(!TextUtils.isEmpty(this.info.getReferer()) ? 1 : 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
