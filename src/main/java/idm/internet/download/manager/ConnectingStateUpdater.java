package idm.internet.download.manager;

import android.view.View;

import com.aspsine.multithreaddownload.db.ThreadInfo;

import idm.clone.internet.download.manager.pro.R;

/**
 * Runs on the UI thread when the connection of the add-download screen's link was paused: the
 * link and referrer can be edited again, the progress and error lines go, the torrent buttons
 * hide, and the buttons read Connect / Add again.
 */
public class ConnectingStateUpdater implements Runnable {
    public final DownloadConnectListener listener;

    public ConnectingStateUpdater(DownloadConnectListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        DownloadConnectListener l = listener;
        try {
            if (l.dialog == null || !l.dialog.isShowing()) return;
            l.editText2.setEnabled(true);
            l.editText1.setEnabled(true);
            l.progressBar.setVisibility(View.GONE);
            l.textView4.setText("");
            l.textView4.setTag("");
            l.textView4.setVisibility(View.GONE);
            l.button1.setVisibility(View.GONE);
            l.button2.setVisibility(View.GONE);
            l.downloader.setupPreviewButtons(l.view2, l.view3, l.downloadInfo,
                    l.list != null && l.list.size() > 0 ? (ThreadInfo) l.list.get(0) : null);
            l.dialog.setPositiveText(l.downloader.getString(R.string.connect)).setNeutralText(l.downloader.getString(R.string.add));
        } catch (Throwable ignored) {
        }
    }
}
