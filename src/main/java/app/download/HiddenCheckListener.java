package app.download;

import acr.browser.lightning.view.IDMDownloadListener;

import android.widget.CompoundButton;
import android.widget.ImageView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * The "hidden" box of the browser's download dialog: hands the change to the download listener,
 * which moves the save path to or from the hidden folder.
 */
public final class HiddenCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final IDMDownloadListener listener;
    private final DownloadInfo downloadInfo;
    private final StringBuilder path;
    private final MaterialEditText message;
    private final ImageView browse;
    private final ImageView recent;

    public HiddenCheckListener(IDMDownloadListener listener, DownloadInfo downloadInfo, StringBuilder path,
                               MaterialEditText message, ImageView browse, ImageView recent) {
        this.listener = listener;
        this.downloadInfo = downloadInfo;
        this.path = path;
        this.message = message;
        this.browse = browse;
        this.recent = recent;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        IDMDownloadListener.onHiddenChecked(listener, downloadInfo, path, message, browse, recent, buttonView, isChecked);
    }
}
