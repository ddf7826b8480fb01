package idm.internet.download.manager;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import app.download.DbUtils2;
import app.download.DownloadException;

import com.aspsine.multithreaddownload.db.ThreadInfo;

import idm.clone.internet.download.manager.pro.R;

/**
 * Runs on the UI thread when the connection of the add-download screen's link failed: the inputs
 * can be edited again and the error line tells why. For the codes where opening the link in the
 * browser may help (and the link is not a secure one) it says so and is tagged "-9999", which
 * the error line's tap handler uses to open the browser. Codes 117 and 127 leave no Add button.
 */
public class ErrorStateUpdater implements Runnable {
    public final DownloadConnectListener listener;
    public final int errorCode;
    public final DownloadException error;
    public final long size;

    public ErrorStateUpdater(DownloadConnectListener listener, int errorCode, DownloadException error, long size) {
        this.listener = listener;
        this.errorCode = errorCode;
        this.error = error;
        this.size = size;
    }

    @Override
    public void run() {
        DownloadConnectListener l = listener;
        Downloader d = l.downloader;
        try {
            if (l.dialog == null || !l.dialog.isShowing()) return;
            l.editText2.setEnabled(true);
            l.editText1.setEnabled(true);
            l.progressBar.setVisibility(View.GONE);
            if (DbUtils2.isErrorCodeIn(errorCode, 109, 108, 110, 117, 121, 122, 127, 157) && !l.downloadInfo.isSecureUri()) {
                l.textView4.setText(Html.fromHtml(TextUtils.concat(d.getString(R.string.title_error), ": ",
                        DbUtils2.removeSuffix(error.describe(d, false, size, l.downloadInfo).trim(), ".").trim(),
                        " (", d.getString(R.string.tap_open_browser), ")").toString()));
                l.textView4.setTag("-9999");
            } else {
                l.textView4.setText(Html.fromHtml(d.getString(R.string.title_error) + ": "
                        + error.describe(d, !DbUtils2.isErrorCodeIn(errorCode, 109, 108, 110, 117, 121, 122, 127, 157), size, l.downloadInfo)));
                l.textView4.setTag("");
            }
            l.textView4.setVisibility(View.VISIBLE);
            l.button1.setVisibility(View.GONE);
            l.button2.setVisibility(View.GONE);
            d.setupPreviewButtons(l.view2, l.view3, l.downloadInfo,
                    l.list != null && l.list.size() > 0 ? (ThreadInfo) l.list.get(0) : null);
            l.dialog.setPositiveText(d.getString(R.string.connect));
            l.dialog.setNeutralText(errorCode == 117 || errorCode == 127 ? null : d.getString(R.string.add));
        } catch (Throwable ignored) {
        }
    }
}
