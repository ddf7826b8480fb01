package idm.internet.download.manager;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.aspsine.multithreaddownload.DownloadInfo;

/** Keeps the download's referrer in step with the add dialog's referrer field. */
public class ReferrerTextWatcher implements TextWatcher {
    public final Activity activity;
    public final EditText referrerText;
    public final DownloadInfo info;

    public ReferrerTextWatcher(Activity activity, EditText referrerText, DownloadInfo info) {
        this.activity = activity;
        this.referrerText = referrerText;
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
        info.setReferrer(s.toString().trim());
    }
}
