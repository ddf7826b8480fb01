package idm.internet.download.manager;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The download list's pages, one DownloadListFragment a tab. Each page has a key (the list's
 * status filter, "1" in progress ... "11"), which the fragment gets as its section number, and a
 * title. The filter of the whole list (date range, file type, sort order, search text) is kept
 * here and handed to every page when it loads.
 */
public class DownloadPagerAdapter extends FragmentStatePagerAdapter {
    private final List<String> keys = new ArrayList<>();
    private final List<CharSequence> titles = new ArrayList<>();
    private int[] icons;
    private int[] colors;
    private int padding;
    private List<?> items;
    private final List<MainActivity.DownloadListFragment> fragments = new ArrayList<>();
    public int dateRange = -1;
    /** The list filter DownloadListFragment.loadDownloads applies: 0 (with no search text) is the whole list, as MainActivity.filterType. */
    public int filterType = 0;
    public int sortOrder = idm.clone.internet.download.manager.pro.R.id.date_desc;
    public String query;

    /**
     * The downloads a page shows: those of downloads whose state fits the page's key ("0" all,
     * "1" running, "2" queued, "3" pending, "4" not started, "5" not finished, "6" finished,
     * "7" stopped, "8" failed, "9" scheduled, "11" with details), hidden ones left out; sorted
     * newest first when sort is set.
     */
    public static List<DownloadInfo> createItems(java.util.Map<String, DownloadInfo> downloads, String key, boolean sort) {
        List<DownloadInfo> out = new ArrayList<>();
        for (DownloadInfo info : downloads.values()) {
            if (info.isHidden()) continue;
            boolean fits;
            switch (key == null ? "0" : key) {
                case "1": fits = info.isRunning(); break;
                case "2": fits = info.isQueued(); break;
                case "3": fits = info.isPending(); break;
                case "4": fits = info.isIdle() && !info.isDone(); break;
                case "5": fits = !info.isDone(); break;
                case "6": fits = info.isDone(); break;
                case "7": fits = info.isStopped(); break;
                case "8": fits = info.isFailed(); break;
                case "9": fits = info.isScheduled(); break;
                case "11": fits = info.isDetailsFetched(); break;
                default: fits = true;
            }
            if (fits) out.add(info);
        }
        if (sort) out.sort((a, b) -> Long.compare(b.addedOnTime(), a.addedOnTime()));
        return out;
    }

    public DownloadPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /** Sets the pages: keys[i] is the status filter of page i, shown under titles[i]. */
    public void setTabs(String[] pageTitles, int[] tabIcons, int[] tabColors, int tabPadding, boolean notify) {
        titles.clear();
        keys.clear();
        if (pageTitles != null) {
            for (int i = 0; i < pageTitles.length; i++) {
                String t = pageTitles[i];
                // "key:title" gives the page key; a plain title gets its position + 1.
                int sep = t == null ? -1 : t.indexOf(':');
                keys.add(sep > 0 ? t.substring(0, sep) : String.valueOf(i + 1));
                titles.add(sep > 0 ? t.substring(sep + 1) : t);
            }
        }
        icons = tabIcons;
        colors = tabColors;
        padding = tabPadding;
        if (notify) notifyDataSetChanged();
    }

    public void setItems(List<?> navigationItems) {
        items = navigationItems;
        notifyDataSetChanged();
    }

    public List<?> getItems() {
        return items;
    }

    public int getTabPadding() {
        return padding;
    }

    public String getPageKey(int position) {
        return position >= 0 && position < keys.size() ? keys.get(position) : "";
    }

    public String getTag(int position) {
        return getPageKey(position);
    }

    /** The counts of active, finished, failed and queued downloads shown beside the tab titles. */
    public int countActive, countDone, countFailed, countQueued;

    public void refresh(int active, int done, int failed, int queued, boolean reload, boolean dismissProgress) {
        countActive = active;
        countDone = done;
        countFailed = failed;
        countQueued = queued;
        load(dateRange, filterType, sortOrder, query, false, dismissProgress);
    }

    public String getFragmentTag(int position) {
        return getPageKey(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position < 0 || position >= titles.size()) return "";
        CharSequence title = titles.get(position);
        if (colors != null && position < colors.length && colors[position] != 0 && title != null) {
            SpannableString s = new SpannableString(title);
            s.setSpan(new ForegroundColorSpan(colors[position]), 0, s.length(), 0);
            return s;
        }
        return title;
    }

    public Drawable getPageIcon(android.content.Context context, int position) {
        return icons != null && position < icons.length && icons[position] != 0 ? ContextCompat.getDrawable(context, icons[position]) : null;
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public Fragment getItem(int position) {
        return MainActivity.DownloadListFragment.newInstance(getPageKey(position), sortOrder);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object o = super.instantiateItem(container, position);
        if (o instanceof MainActivity.DownloadListFragment) {
            while (fragments.size() <= position) fragments.add(null);
            fragments.set(position, (MainActivity.DownloadListFragment) o);
        }
        return o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (position < fragments.size()) fragments.set(position, null);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public MainActivity.DownloadListFragment getFragment(int position) {
        return position >= 0 && position < fragments.size() ? fragments.get(position) : null;
    }

    /** Loads every live page again with the list's current filter. */
    public void load(int dateRange, int filterType, int sortOrder, String query, boolean dismissProgress) {
        load(dateRange, filterType, sortOrder, query, true, dismissProgress);
    }

    /** Without override (the same downloads shown again) the pages keep the rows still listed selected. */
    public void load(int dateRange, int filterType, int sortOrder, String query, boolean override, boolean dismissProgress) {
        this.dateRange = dateRange;
        this.filterType = filterType;
        this.sortOrder = sortOrder;
        this.query = query;
        for (MainActivity.DownloadListFragment fragment : fragments) {
            if (fragment != null && fragment.getActivity() instanceof MainActivity) {
                List<DownloadInfo> downloads = new ArrayList<>(((MainActivity) fragment.getActivity()).pendingDownloads.values());
                fragment.loadDownloads(downloads, filterType, sortOrder, query, override, dismissProgress);
            }
        }
    }

    public void refresh(int dateRange, int filterType, int sortOrder, String query, boolean dismissProgress) {
        load(dateRange, filterType, sortOrder, query, dismissProgress);
    }

    public void refresh() {
        load(dateRange, filterType, sortOrder, query, false, false);
    }

    public void reload(boolean dismissProgress) {
        load(dateRange, filterType, sortOrder, query, false, dismissProgress);
    }
}
