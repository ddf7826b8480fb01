/*
 * Shows a torrent's connected peers in a list inside a TorrentDetails screen, or a message when
 * there are none or when peer info is turned off. onAttach stores the host, and onCreateView
 * builds the adapter once from the torrent's current peer list. It also makes the message open the
 * torrent settings screen under request 122. updateInfo receives fresh download info, clears and
 * refills the adapter under a lock, then switches between the list and the message. When the
 * settings screen returns, onActivityResult re-reads the peer info preference and, if it is now
 * on, refreshes the list at once.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Peer;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.AppSettingInfo;
import idm.internet.download.manager.DownloadHelper;
import idm.internet.download.manager.IDMSettingsActivity;
import idm.internet.download.manager.MyTextView;
import idm.internet.download.manager.TorrentDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeersFragment extends DownloadFragment {
    public MyTextView emptyView;
    public PeerAdapter adapter;
    public RecyclerView recyclerView;
    public TorrentDetails torrentDetails;
    /**
     * Makes updateInfo calls take turns, so one call's clear-and-refill of the adapter list never
     * interleaves with another's.
     */
    public final Object lock = new Object();

    /**
     * Changes visibility only when it differs, so repeated refreshes leave unchanged views alone.
     */
    public static void applyVisibility(View view, int i) {
        if (view.getVisibility() != i) {
            view.setVisibility(i);
        }
    }

    /**
     * The adapter uses this to hide or show a row's client text.
     */
    public static void setVisible(View view, int i) {
        applyVisibility(view, i);
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // 122 is the request code the message's click listener uses to open the settings screen.
        if (i == 122) {
            TorrentDetails torrentDetails = getTorrentDetails();
            // The stored preference, false when absent, is copied into the settings object before
            // that object is checked below.
            DbUtils2.getSettings(getActivity()).setPeerInfoEnabled(DbUtils2.getPreferences(getActivity()).getBoolean("idm_pref_display_peerinfo", false));
            if (DbUtils2.getSettings(getActivity()).isPeerInfoEnabled()) {
                // With peer info now on, tapping the message no longer opens settings.
                this.emptyView.setOnClickListener(null);
                DownloadHelper.refreshViews(getActivity());
                if (torrentDetails != null) {
                    updateInfo(torrentDetails.getDownloadInfo());
                }
            }
            // The settings refresh on finish is asked for whether or not peer info ended up enabled.
            if (torrentDetails != null) {
                torrentDetails.setRefreshSettingsOnFinish(true);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a TorrentDetails host is accepted; any other host makes attach throw.
        if (context instanceof TorrentDetails) {
            this.torrentDetails = (TorrentDetails) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must extend TorrentDetails");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.tab_torrent_peers, viewGroup, false);
        this.recyclerView = (RecyclerView) inflate.findViewById(R.id.list);
        this.emptyView = (MyTextView) inflate.findViewById(R.id.noRecord);
        this.emptyView.setText(getString(R.string.no_peers_connected));
        this.emptyView.setTextColor(DbUtils2.getPrimaryTextColor(getActivity()));
        // The adapter survives view recreation, so it is built only on the first call, from a copy
        // of the current peer list or from an empty list.
        if (this.adapter == null) {
            if (DbUtils2.getSettings(getActivity()).isPeerInfoEnabled() && getTorrentDetails().getDownloadInfo() != null && getTorrentDetails().getDownloadInfo().getTorrent().getPeers() != null) {
                this.adapter = new PeerAdapter(new ArrayList<>(getTorrentDetails().getDownloadInfo().getTorrent().getPeerList()));
            } else {
                this.adapter = new PeerAdapter(new ArrayList<>());
            }
        }
        // 0 and 8 are View.VISIBLE and View.GONE.
        if (!DbUtils2.getSettings(getActivity()).isPeerInfoEnabled()) {
            this.emptyView.setText(Html.fromHtml(getString(R.string.enable_peerinfo_settings, "\"<b>" + getString(R.string.torrent_settings) + "</b>\"")));
            this.emptyView.setVisibility(0);
        } else if (this.adapter.getItemCount() != 0) {
            this.emptyView.setVisibility(8);
        } else {
            this.emptyView.setVisibility(0);
        }
        // Opens the settings screen; the result is handled in onActivityResult.
        this.emptyView.setOnClickListener(view -> {
            // The setting type and the fragment name reach the settings screen as the arguments of
            // the fragment it shows.
            Bundle bundle3 = new Bundle();
            AppSettingInfo appSettingInfo = new AppSettingInfo();
            appSettingInfo.setSettingType(6);
            bundle3.putParcelable("ext_app_setting", appSettingInfo);
            startActivityForResult(new Intent(getActivity(), IDMSettingsActivity.class).putExtra(":android:show_fragment", IDMSettingsActivity.SETTINGS_FRAGMENT).putExtra(":android:show_fragment_args", bundle3), 122);
        });
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no item animator, the full refresh in updateInfo does not animate.
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setAdapter(this.adapter);
        return inflate;
    }

    @Override
    public void onDetach() {
        // Dropping the host here makes getTorrentDetails fall back to getActivity.
        this.torrentDetails = null;
        super.onDetach();
    }

    public final TorrentDetails getTorrentDetails() {
        TorrentDetails torrentDetails = this.torrentDetails;
        // Returns the stored host, or else the current activity when it is a TorrentDetails, or
        // else null.
        return (torrentDetails != null || !(getActivity() instanceof TorrentDetails)) ? torrentDetails : (TorrentDetails) getActivity();
    }

    @Override
    public void updateInfo(DownloadInfo downloadInfo) {
        synchronized (this.lock) {
            PeerAdapter peerAdapter = this.adapter;
            // Does nothing before onCreateView has made the adapter, or when no info is given.
            if (peerAdapter != null && downloadInfo != null) {
                // With peer info off, the message replaces the list and the adapter's contents are
                // left unchanged.
                if (!DbUtils2.getSettings(getActivity()).isPeerInfoEnabled()) {
                    applyVisibility(this.emptyView, 0);
                    this.emptyView.setText(Html.fromHtml(getString(R.string.enable_peerinfo_settings, "\"<b>" + getString(R.string.torrent_settings) + "</b>\"")));
                    applyVisibility(this.recyclerView, 8);
                } else {
                    this.emptyView.setText(getString(R.string.no_peers_connected));
                    // Clearing first keeps peers from the previous refresh from piling up beside
                    // the current ones.
                    peerAdapter.clear();
                    if (downloadInfo.getTorrent().getPeers() != null) {
                        this.adapter.addPeers(downloadInfo.getTorrent().getPeers());
                    }
                    int itemCount = this.adapter.getItemCount();
                    // When no peers are connected, the no-peers message is shown and the list is
                    // hidden.
                    if (itemCount == 0) {
                        this.emptyView.setVisibility(0);
                        applyVisibility(this.recyclerView, 8);
                    } else {
                        applyVisibility(this.emptyView, 8);
                        applyVisibility(this.recyclerView, 0);
                    }
                    // The whole list was replaced, so a full data-set refresh is used instead of
                    // item updates.
                    this.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public static class PeerAdapter extends RecyclerView.Adapter<PeersFragment.PeerAdapter.PeerViewHolder> {
        /**
         * clear and addPeers change this list in place, so it must be a growable list; both
         * constructor calls pass an ArrayList.
         */
        public List<Peer> peers;

        public PeerAdapter(List<Peer> list) {
            this.peers = list;
        }

        public void clear() {
            this.peers.clear();
        }

        @Override
        public int getItemCount() {
            return this.peers.size();
        }

        @Override
        public PeerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new PeerViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tab_torrent_peers_row, viewGroup, false));
        }

        /**
         * A null array leaves the list as it is; otherwise peers are appended in array order.
         */
        public void addPeers(Peer[] peerArr) {
            if (peerArr == null) {
                return;
            }
            Collections.addAll(this.peers, peerArr);
        }

        @Override
        public void onBindViewHolder(PeerViewHolder peerViewHolder, int i) {
            Peer peer = this.peers.get(i);
            peerViewHolder.ip.setText(peer.getIp());
            // An empty or null client name hides the client line.
            PeersFragment.setVisible(peerViewHolder.client, DbUtils2.isNullOrEmpty(peer.getClient()) ? 8 : 0);
            peerViewHolder.client.setText(peer.getClient());
            peerViewHolder.progressText.setText(peer.getPercentText());
        }

        public static class PeerViewHolder extends RecyclerView.ViewHolder {
            public MyTextView client;
            public MyTextView ip;
            public MyTextView progressText;

            public PeerViewHolder(View view) {
                super(view);
                this.ip = (MyTextView) view.findViewById(R.id.ip);
                this.progressText = (MyTextView) view.findViewById(R.id.progressText);
                this.client = (MyTextView) view.findViewById(R.id.client);
                // Only the client line gets the secondary text color, set once when the holder is
                // made.
                this.client.setTextColor(DbUtils2.getSecondaryTextColor(this.client.getContext()));
            }
        }
    }
}
