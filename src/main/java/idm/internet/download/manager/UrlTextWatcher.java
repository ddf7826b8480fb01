package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DbUtils2;

/**
 * Keeps the URL preview in step with the field and marks the form as changed on edits.
 */
public class UrlTextWatcher implements TextWatcher {
    public final DownloadInfo info;
    public final MaterialEditText e;
    public final TextView tv;
    public final Downloader downloader;

    public UrlTextWatcher(Downloader downloader, TextView tv, MaterialEditText e, DownloadInfo info) {
        this.downloader = downloader;
        this.tv = tv;
        this.e = e;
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
        DownloadHelper.updateUrlPreview(downloader, tv, s);
        // The preview updates on every edit. The flag is raised only when e.ۦۗ۠() is false and the
        // text differs from info.getFolder(), so retyping the same value does not count.
        if (!e.ۦۗ۠() && !DbUtils2.isSameText(s, info.getFolder())) {
            Downloader.getChangedFlag(downloader).set(true);
        }
    }
}
