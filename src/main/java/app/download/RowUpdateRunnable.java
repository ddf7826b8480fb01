/*
 * Holds a list fragment, a DownloadInfo, a text view and two views, and when run passes them in
 * that order to the static MainActivity.DownloadListFragment.updateRow. This lets the row update
 * be posted as a Runnable and performed later with the values captured at creation.
 */
package app.download;

import android.view.View;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.ETextView;

import idm.internet.download.manager.MainActivity;

public final class RowUpdateRunnable implements Runnable {
    public final MainActivity.DownloadListFragment fragment;
    public final DownloadInfo downloadInfo;
    public final ETextView textView;
    public final View view;
    public final View view2;

    public RowUpdateRunnable(MainActivity.DownloadListFragment downloadListFragment, DownloadInfo downloadInfo, ETextView eTextView, View view, View view2) {
        this.fragment = downloadListFragment;
        this.downloadInfo = downloadInfo;
        this.textView = eTextView;
        this.view = view;
        this.view2 = view2;
    }

    @Override
    public final void run() {
        MainActivity.DownloadListFragment.updateRow(this.fragment, this.downloadInfo, this.textView, this.view, this.view2);
    }
}
