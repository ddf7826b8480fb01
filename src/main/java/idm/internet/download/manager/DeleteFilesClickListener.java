/*
 * Dialog button listener that starts a DeleteFilesTask for one download row on each click. The
 * view holder and download are package-visible because the task reads them back through this
 * listener to reach the fragment, activity and download.
 */
package idm.internet.download.manager;

import idm.internet.download.manager.MainActivity.DownloadListFragment.DownloadAdapter.DownloadViewHolder;
import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.MaterialDialog;
import app.download.Sentiment;

public class DeleteFilesClickListener implements MaterialDialog.ButtonClickListener {
    final DownloadViewHolder viewHolder;
    final DownloadInfo download;

    public DeleteFilesClickListener(DownloadViewHolder viewHolder, DownloadInfo download) {
        this.viewHolder = viewHolder;
        this.download = download;
    }

    @Override
    public void onClick(MaterialDialog dialog, Sentiment sentiment) {
        DeleteFilesTask task = new DeleteFilesTask(this, viewHolder.adapter.fragment.getActivity());
        task.execute();
    }
}
