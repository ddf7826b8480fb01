package idm.internet.download.manager;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.fragment.MyFragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.download.DbUtils2;
import app.download.DownloadComparator;
import app.download.TaskExecutor;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.EButton;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import toan.android.floatingactionmenu.FloatingActionButton;
import toan.android.floatingactionmenu.FloatingActionsMenu;

public class MainActivity extends MyAppCompatActivity implements OnDownloadActionListener, OnMenuActionListener {
	public final DownloadReceiver receiver = new DownloadReceiver();
	public final ConcurrentHashMap<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
	public Toolbar toolbar;
	public androidx.appcompat.app.a actionBarHelper;
	public TabLayout tabLayout;
	public DownloadPagerAdapter pagerAdapter;
	public ViewPager viewPager;
	public MaterialEditText nameInput;
	public FloatingActionsMenu fabMenu;
	public FloatingActionButton addButton;
	public final ConcurrentHashMap<Integer, IntegerPair> pairs = new ConcurrentHashMap<>();
	public volatile int sortOrder = R.id.date_desc;
	public final Map<Integer, MenuItem> menuItems = new HashMap<>();
	public MaterialEditText searchInput;
	public String filterText;
	
	public static class DownloadListFragment extends MyFragment {
		public final AtomicBoolean loading = new AtomicBoolean(false);
		public RecyclerView recyclerView;
		public DownloadAdapter adapter;
		public TextView emptyText;
		public EButton emptyButton;
		public EButton emptyLinkButton;
		public EButton emptyPrimaryButton;
		public EButton emptySecondaryButton;
		public int sortMode = R.id.date_desc;
		public final DownloadComparator comparator = new DownloadComparator(R.id.date_desc);
		public String searchQuery;
		public String filterType;
		public SwipeRefreshLayout swipeRefresh;
		
		// Notifies the rows whose keys are in the set; true only if every key was found.
		public final synchronized boolean refreshItemsByName(Set<String> keys) {
			// An empty set returns false. Matched keys are removed from the caller's set, so pass
			// a copy if it is needed afterwards.
			if (keys.size() > 0) {
				List<Integer> lList = new ArrayList<>(keys.size());
				// The scan stops as soon as every key has been matched.
				for (int count = 0; count < adapter.getItemCount() && keys.size() > 0; count++) {
					DownloadInfo info = adapter.getItem(count);
					if (keys.remove(info.ۦۛ۟()))
						lList.add(count);
				}
				// Any unmatched key means nothing is notified and false is returned.
				if (keys.size() == 0) {
					if (!TaskExecutor.getInstance().isMainThread()) {
						final CountDownLatch latch = new CountDownLatch(1);
						TaskExecutor.getInstance().execute(() -> refreshItems(lList, latch));
						try {
							// This waits up to 3000 ms for the refresh to finish. A timeout
							// returns false, but an exception while waiting returns true.
							return latch.await(3000L, TimeUnit.MILLISECONDS);
						} catch (Throwable t) {
							return true;
						}
					} else {
						for (Integer idx : lList)
							adapter.notifyItemChanged(idx);
						return true;
					}
				}
			}
			return false;
		}
		
		public final void openReferralPage() {
			// The referrer value is percent-encoded, so its inner = and & stay inside one query
			// parameter.
			DbUtils2.openReferralPage(getActivity().getApplicationContext(), DbUtils2.getInstance(getActivity()).getReferralCode(), "referrer=utm_source%3D1DM%26utm_medium%3DApp%26utm_campaign%3DHomeButton");
		}
		
		public void refreshList() {
			if (adapter != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
				// Clearing the pool makes rows build fresh view holders instead of reusing cached
				// ones.
				recyclerView.getRecycledViewPool().clear();
				adapter.notifyDataSetChanged();
			}
		}
		
		public void loadDownloads(List<DownloadInfo> downloads, int filterType, int sortMode, String searchQuery, boolean override, boolean dismissProgress) {
			// Sort mode and query are stored even when there is no adapter yet, so a later load
			// can use them.
			this.sortMode = sortMode;
			this.searchQuery = searchQuery;
			if (adapter == null) {
				return;
			}
			if (dismissProgress && swipeRefresh != null)
				swipeRefresh.setRefreshing(false);
			loading.set(false);
			// With override the item map is emptied. Otherwise only entries whose keys are missing
			// from the new list are dropped.
			if (override) {
				DownloadAdapter.getItemMap(adapter).clear();
			} else if (DownloadAdapter.getItemMap(adapter).size() > 0) {
				Set<String> keys = new HashSet<>(DownloadAdapter.getItemMap(adapter).keySet());
				for (DownloadInfo info : downloads) {
					if (keys.size() <= 0)
						break;
					keys.remove(info.ۦۛ۟());
				}
				if (keys.size() > 0) {
					for (String key : keys)
						DownloadAdapter.getItemMap(adapter).remove(key);
					keys.clear();
				}
			}
			adapter.clearItems();
			// Filter 4 with no query shows the whole list unfiltered.
			if (TextUtils.isEmpty(this.searchQuery) && filterType == 4) {
				adapter.setItems(downloads);
			} else {
				for (DownloadInfo download : downloads) {
					// Only the name is lowercased, not the query, so a query with capitals never
					// matches.
					if (!DbUtils2.isBlank(this.searchQuery) && !(!DbUtils2.isBlank(download.ۦۘۖ()) && download.ۦۘۖ().toLowerCase().contains(this.searchQuery)))
						continue;
					// Filters 0 to 3 keep one file type, 4 keeps everything, and any other value
					// keeps nothing.
					if (!(filterType == 0 ? DbUtils2.isVideo(download.ۦۖۘ()) : filterType == 1 ? DbUtils2.isAudio(download.ۦۖۘ()) : filterType == 2 ? DbUtils2.isDocument(download.ۦۖۘ()) : filterType == 3 ? DbUtils2.isArchive(download.ۦۖۘ()) : filterType == 4))
						continue;
					adapter.add(download);
				}
			}
			// The caller's list is emptied here.
			downloads.clear();
			if (adapter.getItemCount() == 0) {
				adapter.notifyDataSetChanged();
				// The String field filterType is not the int parameter. For "1" without a license,
				// the buttons replace the empty text.
				emptyText.setVisibility(this.filterType.equals("1") && !DbUtils2.getInstance(getActivity()).isLicensed() ? View.GONE : View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
				emptyButton.setVisibility(this.filterType.equals("1") && !DbUtils2.getInstance(getActivity()).isLicensed() ? View.VISIBLE : View.GONE);
				// The link button also needs a referral code.
				emptyLinkButton.setVisibility(this.filterType.equals("1") && !DbUtils2.getInstance(getActivity()).isLicensed() && !TextUtils.isEmpty(DbUtils2.getInstance(getActivity()).getReferralCode()) ? View.VISIBLE : View.GONE);
				emptyPrimaryButton.setVisibility(this.filterType.equals("1") && !DbUtils2.getInstance(getActivity()).isLicensed() ? View.VISIBLE : View.GONE);
				emptySecondaryButton.setVisibility(this.filterType.equals("1") && !DbUtils2.getInstance(getActivity()).isLicensed() ? View.VISIBLE : View.GONE);
			} else {
				adapter.sort(comparator.forSort(sortMode));
				emptyText.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
				emptyButton.setVisibility(View.GONE);
				emptyLinkButton.setVisibility(View.GONE);
				emptyPrimaryButton.setVisibility(View.GONE);
				emptySecondaryButton.setVisibility(View.GONE);
			}
		}
	}
}
