/*
 * Lists a torrent download's trackers in a RecyclerView inside a TorrentDetails activity. Three
 * status rows for DHT, LSD and PEX come first, followed by the torrent's own tracker URLs or, when
 * it has none, its default trackers. onCreateView builds that list and creates the adapter once;
 * updateInfo later rebuilds the same list into the existing adapter under lock. The host reference
 * follows the same onAttach, onDetach and getTorrentDetails pattern as TorrentInfoFragment.
 */
package app.download;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Tracker;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.MyTextView;
import idm.internet.download.manager.TorrentDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TorrentTrackersFragment extends DownloadFragment {
	/**
	 * Serializes updateInfo calls so that one rebuild of the adapter's list cannot interleave with
	 * another.
	 */
	public final Object lock = new Object();
	public TrackerAdapter adapter;
	public TorrentDetails torrentDetails;

	public TorrentTrackersFragment() {

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof TorrentDetails) {
			torrentDetails = (TorrentDetails) context;
		} else {
			throw new RuntimeException(context.toString()
				+ " must extend TorrentDetails");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.tab_torrent_trackers, container, false);
		RecyclerView list = (RecyclerView) v.findViewById(R.id.list);
		// These stay 0 when the host has no download yet.
		int dht = 0;
		int lsd = 0;
		int pex = 0;
		if (getTorrentDetails().getDownloadInfo() != null) {
			// 0 or 1 depending on the download's state when enabled, 2 when disabled
			dht = DownloadUtils.getTorrentSettings(getActivity()).isDhtEnabled() ? (getTorrentDetails().getDownloadInfo().isProxy() ? 0 : 1) : 2;
			lsd = DownloadUtils.getTorrentSettings(getActivity()).isLsdEnabled() ? (getTorrentDetails().getDownloadInfo().isProxy() ? 0 : 1) : 2;
			pex = DownloadUtils.getTorrentSettings(getActivity()).isPexEnabled() ? (getTorrentDetails().getDownloadInfo().isProxy() ? 0 : 1) : 2;
		}
		List<com.aspsine.multithreaddownload.Tracker> trackers = new ArrayList<com.aspsine.multithreaddownload.Tracker>();
		trackers.add(new Tracker(getString(R.string.dht), dht, "", true));
		trackers.add(new Tracker(getString(R.string.lsd), lsd, "", true));
		trackers.add(new Tracker(getString(R.string.pex), pex, "", true));
		if (getTorrentDetails().getDownloadInfo() != null) {
			if (getTorrentDetails().getDownloadInfo().getTorrent().getUrls() != null) {
				boolean remove = false;
				// URLs are added in order with status 3, and empty entries are skipped. An entry
				// equal to "REMOVE", in any case, stops the scan and then empties the whole list,
				// the three status rows included, so no rows are shown.
				for (String t : getTorrentDetails().getDownloadInfo().getTorrent().getUrls()) {
					if (!TextUtils.isEmpty(t)) {
						if (t.equalsIgnoreCase("REMOVE")) {
							remove = true;
							break;
						}
						trackers.add(new Tracker(t, 3, null));
					}
				}
				if (remove) {
					trackers.clear();
				}
			} else {
				// Only a null URL array falls back to the defaults; an empty, non-null array adds
				// nothing beyond the status rows.
				Tracker[] defaultTrackers = getTorrentDetails().getDownloadInfo().getTorrent().getTrackersWithDefaults(getActivity().getApplicationContext());
				if (defaultTrackers != null) {
					Collections.addAll(trackers, defaultTrackers);
				}
			}
		}
		// The adapter is kept across view recreation, so a later onCreateView discards the list it
		// just built and shows the adapter's existing rows.
		if (adapter == null) {
			adapter = new TrackerAdapter(trackers);
		}
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		list.setItemAnimator(null);
		list.setAdapter(adapter);
		return v;
	}

	@Override
	public void onDetach() {
		torrentDetails = null;
		super.onDetach();
	}

	public final TorrentDetails getTorrentDetails() {
		TorrentDetails torrentDetails = this.torrentDetails;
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
		// Does nothing until onCreateView has created the adapter, or when the download is null.
		synchronized (this.lock) {
			if (adapter != null) {
				if (downloadInfo != null) {
					// Applies the same status and URL rules as onCreateView, so the two copies
					// must be changed together.
					int dht = DownloadUtils.getTorrentSettings(getActivity()).isDhtEnabled() ? (downloadInfo.isProxy() ? 0 : 1) : 2;
					int lsd = DownloadUtils.getTorrentSettings(getActivity()).isLsdEnabled() ? (downloadInfo.isProxy() ? 0 : 1) : 2;
					int pex = DownloadUtils.getTorrentSettings(getActivity()).isPexEnabled() ? (downloadInfo.isProxy() ? 0 : 1) : 2;
					// The adapter's list is cleared and refilled in place, then
					// notifyDataSetChanged redraws every row.
					adapter.clear();
					List<Tracker> trackers = new ArrayList<Tracker>();
					trackers.add(new Tracker(getString(R.string.dht), dht, "", true));
					trackers.add(new Tracker(getString(R.string.lsd), lsd, "", true));
					trackers.add(new Tracker(getString(R.string.pex), pex, "", true));
					if (downloadInfo.getTorrent().getUrls() != null) {
						boolean remove = false;
						for (String t : downloadInfo.getTorrent().getUrls()) {
							if (!TextUtils.isEmpty(t)) {
								if (t.equalsIgnoreCase("REMOVE")) {
									remove = true;
									break;
								}
								trackers.add(new Tracker(t, 3, null));
							}
						}
						if (remove) {
							trackers.clear();
						}
					} else {
						Tracker[] defaultTrackers = downloadInfo.getTorrent().getTrackersWithDefaults(getActivity().getApplicationContext());
						if (defaultTrackers != null) {
							Collections.addAll(trackers, defaultTrackers);
						}
					}
					adapter.addAll(trackers);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Calls setVisibility only when the new value differs from the current one.
	 */
	public static void applyVisibility(View view, int newVisibility) {
		int oldVisibility = view.getVisibility();
		if (oldVisibility == newVisibility) {
		} else {
			view.setVisibility(newVisibility);
		}
	}

	/**
	 * Keeps the list it was constructed with by reference, so clear and addAll change that same
	 * list object, which is the one onCreateView built.
	 */
	public static class TrackerAdapter extends RecyclerView.Adapter<TrackerAdapter.TrackerRowHolder> {
		public List<Tracker> trackers;

		public TrackerAdapter(List<Tracker> trackers) {
			this.trackers = trackers;
		}

		/**
		 * A null collection is ignored.
		 */
		public void addAll(Collection<Tracker> trackers) {
			if (trackers != null) {
				this.trackers.addAll(trackers);
			}
		}

		public void clear() {
			this.trackers.clear();
		}

		@Override
		public int getItemCount() {
			return this.trackers.size();
		}

		@Override
		public void onBindViewHolder(TrackerRowHolder vh, int position) {
			Tracker tracker = this.trackers.get(position);
			// Both text views get the same URL; verification only decides which of the two is
			// visible, so verified trackers show in url1 and the others in url.
			if (tracker.isVerified()) {
				setViewVisibility(vh.url, View.GONE);
				setViewVisibility(vh.url1, View.VISIBLE);
			} else {
				setViewVisibility(vh.url, View.VISIBLE);
				setViewVisibility(vh.url1, View.GONE);
			}
			vh.url.setText(tracker.getUrl());
			vh.url1.setText(tracker.getUrl());
			vh.state.setText(tracker.getStatusText(vh.state.getContext()));
		}

		@Override
		public TrackerRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View vg = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tab_torrent_trackers_row, viewGroup, false);
			return new TrackerRowHolder(vg);
		}

		public static class TrackerRowHolder extends RecyclerView.ViewHolder {
			public MyTextView url;
			public MyTextView url1;
			public MyTextView state;

			public TrackerRowHolder(View view) {
				super(view);
				this.url = (MyTextView) view.findViewById(R.id.url);
				this.url1 = (MyTextView) view.findViewById(R.id.url1);
				this.state = (MyTextView) view.findViewById(R.id.state);
			}
		}
	}

	public static void setViewVisibility(View view, int visibility) {
		applyVisibility(view, visibility);
	}
}
