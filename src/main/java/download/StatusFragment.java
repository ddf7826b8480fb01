/*
 * Shows the torrent status tab. onCreateView inflates the layout, binds the eight text views and
 * fills them once from a hosting TorrentDetails activity. updateInfo then rewrites them for each
 * new DownloadInfo. Calls to updateInfo that arrive before the views are bound are dropped rather
 * than failing. All texts are set under one lock, so overlapping updates do not mix their values.
 */
package download;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;

import app.download.DbUtils2;
import app.download.DownloadFragment;
import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.MyTextView;
import idm.internet.download.manager.TorrentDetails;

import java.util.Locale;

/**
 * Status tab of the torrent details screen: state, pieces, speeds, transferred bytes, share
 * ratio, seeds and peers of the torrent, refreshed with every info update.
 */
public class StatusFragment extends DownloadFragment {
    public MyTextView state;
    public MyTextView progress;
    public MyTextView speed;
    public MyTextView downloaded;
    public MyTextView uploaded;
    public MyTextView ratio;
    public MyTextView seeds;
    public MyTextView peers;
    /**
     * Guards the whole group of setText calls in updateInfo.
     */
    public final Object lock = new Object();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_torrent_status, container, false);
        state = v.findViewById(R.id.status_state);
        progress = v.findViewById(R.id.status_progress);
        speed = v.findViewById(R.id.status_speed);
        downloaded = v.findViewById(R.id.status_downloaded);
        uploaded = v.findViewById(R.id.status_uploaded);
        ratio = v.findViewById(R.id.status_ratio);
        seeds = v.findViewById(R.id.status_seeds);
        peers = v.findViewById(R.id.status_peers);
        // Any other host skips this first fill, and the views wait for the next updateInfo.
        if (getActivity() instanceof TorrentDetails) {
            updateInfo(((TorrentDetails) getActivity()).getDownloadInfo());
        }
        return v;
    }

    @Override
    public void updateInfo(DownloadInfo info) {
        // Before the view exists, or without a torrent, the texts stay as they are.
        if (info == null || info.getTorrent() == null || state == null) {
            return;
        }
        Torrent torrent = info.getTorrent();
        synchronized (lock) {
            // States are checked in the order finished, running, queued, with paused for anything
            // else; an info that is both finished and running therefore shows completed.
            state.setText(info.isFinished() ? getString(R.string.completed)
                    : info.isRunning() ? getString(R.string.downloading)
                    : info.isQueued() ? getString(R.string.queued) : getString(R.string.torrent_pause));
            progress.setText(torrent.getProgressText());
            speed.setText(torrent.getSpeedText(false));
            downloaded.setText(DbUtils2.formatSize(false, torrent.getTotalDone()));
            uploaded.setText(DbUtils2.formatSize(false, torrent.getUploadedBytes()));
            // Locale.US always uses a dot as the decimal separator; for example, a ratio of 1.5
            // shows as 1.500 on every device.
            ratio.setText(String.format(Locale.US, "%.3f", torrent.getRatio()));
            seeds.setText(String.valueOf(torrent.getSeedCount()));
            // A null peers array counts as 0 peers.
            peers.setText(String.valueOf(torrent.getPeers() == null ? 0 : torrent.getPeers().length));
        }
    }
}
