/*
 * Shows a torrent download's details in a fragment hosted by a TorrentDetails activity. The host
 * is captured in onAttach and cleared in onDetach, and getTorrentDetails falls back to the current
 * activity when the field is null. onCreateView binds the text views and fills them through
 * updateInfo, which can also be called again later. Tapping the comment offers to open the
 * torrent's URI in the app's own browser or in another one through openLink.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;
import idm.internet.download.manager.MyTextView;
import idm.internet.download.manager.TorrentDetails;

public class TorrentInfoFragment extends DownloadFragment {
    public MyTextView hash;
    public MyTextView name;
    public MyTextView storagePath;
    public MyTextView totalSize;
    public MyTextView numberOfFiles;
    public MyTextView speedLimits;
    public MyTextView dateAdded;
    public MyTextView dateCompleted;
    public MyTextView comment;
    public MyTextView torrentCreationDate;
    /**
     * Guards the view writes in updateInfo so that concurrent calls cannot interleave.
     */
    public final Object lock = new Object();
    public TorrentDetails details;

    public TorrentInfoFragment() {

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement TorrentDetails throws at once.
        if (context instanceof TorrentDetails) {
            details = (TorrentDetails) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must extend TorrentDetails");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.tab_torrent_details, container, false);
        hash = (MyTextView) v.findViewById(R.id.hash);
        name = (MyTextView) v.findViewById(R.id.name);
        storagePath = (MyTextView) v.findViewById(R.id.storage_path);
        totalSize = (MyTextView) v.findViewById(R.id.total_size);
        numberOfFiles = (MyTextView) v.findViewById(R.id.number_of_files);
        speedLimits = (MyTextView) v.findViewById(R.id.speed_limits);
        dateAdded = (MyTextView) v.findViewById(R.id.date_added);
        dateCompleted = (MyTextView) v.findViewById(R.id.date_completed);
        comment = (MyTextView) v.findViewById(R.id.comment);
        torrentCreationDate = (MyTextView) v.findViewById(R.id.torrent_creation_date);
        TorrentInfoFragment fragment = this;


        // Tapping the comment offers to open it as a link when it parses as one
        comment.setOnClickListener(view -> {
            if (getTorrentDetails().getDownloadInfo() != null) {
                // The menu appears only when parseUri returns a non-null Uri; otherwise the tap
                // does nothing.
                Uri uri = DownloadUtils.parseUri(getTorrentDetails().getDownloadInfo().getTorrent().getUri());
                if (uri != null) {
                    PopupMenu pm = new PopupMenu(getActivity(), (View) view);
                    // Item ids 1 and 2 are what openLink switches on: 1 opens the in-app browser,
                    // and any other id opens an external viewer.
                    pm.getMenu().add(1, 1, 1, getString(R.string.open_link_idm_browser, getString(R.string.my_app_name)));
                    pm.getMenu().add(1, 2, 2, getString(R.string.open_link_other_browser));
                    pm.setOnMenuItemClickListener(item -> fragment.openLink(uri, item));
                    pm.show();
                }
            }
        });
        // Fills the views at once from the host's current download; a null download leaves the
        // layout's own texts.
        updateInfo(getTorrentDetails().getDownloadInfo());
        return v;
    }


    /**
     * Id 1 starts the app's own activity class, reordered to the front and marked as called from
     * inside the app, with the Uri as its data; other ids send ACTION_VIEW in a new task.
     * Failures, such as no activity able to handle the Uri, become a toast, and true is returned
     * in every case so the menu click counts as handled.
     */
    private boolean openLink(Uri uri, MenuItem item) {
        try {
            Intent intent = null;
            if (item.getItemId() == 1) {
                intent = new Intent(getActivity(), DownloadHelper.getActivityClass(getActivity(), false)).putExtra("reordered", true).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_called_from_within_app", true).setData(uri);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
        } catch (Exception e) {
            DownloadUtils.showToast(getActivity(), e.getMessage());
        }
        return true;
    }

    @Override
    public void onDetach() {
        details = null;
        super.onDetach();
    }

    /**
     * Prefers the reference kept from onAttach, otherwise uses getActivity() if it implements
     * TorrentDetails, and returns null when neither applies, as after detaching.
     */
    public final TorrentDetails getTorrentDetails() {
        TorrentDetails torrentDetails = details;
        if (torrentDetails == null) {
            if (getActivity() instanceof TorrentDetails) {
                torrentDetails = (TorrentDetails) getActivity();
            } else {
                torrentDetails = null;
            }
        }
        return torrentDetails;
    }

    @Override
    public void updateInfo(DownloadInfo downloadInfo) {
        // A null download is ignored, leaving the views as they were.
        if (downloadInfo == null) {
            return;
        }
        synchronized (this.lock) {
            this.hash.setText(downloadInfo.getHash());
            this.name.setText(downloadInfo.getFileName());
            this.storagePath.setText(downloadInfo.getFolder());
            this.totalSize.setText(DownloadUtils.formatSize(false, downloadInfo.getLength()));
            this.numberOfFiles.setText(downloadInfo.getTorrent().getSelectedCount());
            this.speedLimits.setText(downloadInfo.speedLimitText());
            this.dateAdded.setText(DownloadUtils.formatDate(downloadInfo.addedOnTime(), false));
            // The completion date is written only for finished or stopped downloads; otherwise the
            // view keeps whatever text it had.
            if (downloadInfo.isDone() || downloadInfo.isStopped()) {
                this.dateCompleted.setText(DownloadUtils.formatDate(downloadInfo.completedOnTime(), false));
            }
            this.comment.setText(downloadInfo.getTorrent().getUri());
            this.torrentCreationDate.setText(DownloadUtils.formatDate(downloadInfo.getTorrent().getCreationDate(), false));
        }
    }
}
