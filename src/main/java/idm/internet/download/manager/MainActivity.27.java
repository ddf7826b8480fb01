package idm.internet.download.manager;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.fragment.MyFragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.EButton;
import app.download.TriState;
import app.download.DownloadComparator;
import app.download.DbUtils2;
import app.download.StorageFile;
import app.download.DownloadService2;

import idm.clone.internet.download.manager.pro.R;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends MyAppCompatActivity implements NavigationAdapter.NavigationListener, MegaFolderDialog.FilesLoadedListener {

    public DrawerLayout drawerLayout;

    public androidx.appcompat.app.a drawerToggle;

    public View addVideoFab;
    public Toolbar toolbar;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public DownloadPagerAdapter pagerAdapter;

    public final DownloadReceiver2 receiver = new DownloadReceiver2();

    public DownloadService2 downloadService;

    /**
     * Concurrent maps allow reads and writes from the executor threads and the UI thread without
     * external locking.
     */
    public final ConcurrentHashMap<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, IntegerPair> pairs = new ConcurrentHashMap<>();


    public int pendingCount = 0;
    public final AtomicInteger nextId = new AtomicInteger(0);
    /**
     * Each single-thread executor runs its tasks one at a time, in submission order.
     */
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService secondaryExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile so a write on one thread is seen by the others.
     */
    public volatile boolean stopped = false;
    /**
     * A Timer runs its tasks on its own background thread, not the UI thread.
     */
    public final Timer timer = new Timer();

    public StorageFile storageFile = null;

    public final Map<Integer, MenuItem> menuItems = new HashMap<>();

    public final AtomicBoolean started = new AtomicBoolean(false);

    public static class DownloadListFragment extends MyFragment {
        public RecyclerView list;
        public TextView emptyView;
        public LinearLayout bottomBar;
        public EButton deleteButton;
        public EButton startAllButton;
        public EButton pauseAllButton;
        public EButton selectAllButton;

        public String folder;

        public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder> {
            public final LinkedHashMap<String, DownloadInfo> infosByName = new LinkedHashMap<>();
            public final List<DownloadInfo> items;
            public final boolean darkTheme;

            @Override
            public void onBindViewHolder(@androidx.annotation.NonNull DownloadViewHolder holder, int position) {
                DownloadInfo info = items.get(position);
                // A non-null entry in infosByName under this key switches the row to the selected
                // styling. Any other row takes the normal progress branch.
                DownloadInfo previous = infosByName.get(info.ۦۛ۟());
                // Selected items show the selection background and a done icon
                if (previous != null) {
                    holder.progressView.setNumPart(1);
                    holder.progressView.setProgressPercent(0.0f);
                    Integer selectionColor = DbUtils2.getSettings(getActivity()).getSelectionColor();
                    // Uses the resource color when no selection color is set.
                    holder.progressView.setBackgroundColor(selectionColor != null ? selectionColor : ContextCompat.getColor(getActivity(), R.color.progressview_selection));
                    if (darkTheme)
                        holder.iconView.setImageResource(R.drawable.ic_action_ic_done_dark);
                    else
                        holder.iconView.setImageResource(R.drawable.ic_action_ic_done_light);
                    holder.actionView.setEnabled(false);
                    holder.moreView.setEnabled(false);
                } else {
                    // Holders are recycled, so the selection background from an earlier bind must
                    // be cleared here. Without it, an unselected row could keep the selection
                    // color.
                    holder.progressView.resetStyle(getActivity());
                    if (info.ۦۜۚ()) {
                        holder.progressView.setNumPart(1);
                        holder.progressView.setProgressPercent(1.0f);
                        Integer progressColor = DbUtils2.getSettings(getActivity()).getProgressColor();
                        // Uses a fixed hex color when no progress color is set.
                        holder.progressView.setProgressColor(progressColor != null ? progressColor : Color.parseColor("#f59714"));
                    } else {
                        int totalDownloadThreads = info.ۦۚۗ();
                        if (info.ۦۜۛ()) {
                            Integer color = DbUtils2.getSettings(getActivity()).getWaitingColor();
                            if (color == null)
                                holder.progressView.resetProgressColor();
                            else
                                holder.progressView.setProgressColor(color);
                        } else if (!info.ۦ۠۬()) {
                            holder.progressView.resetProgressColor();
                        } else {
                            Integer color = DbUtils2.getSettings(getActivity()).getInactiveColor();
                            if (color == null)
                                holder.progressView.resetProgressColor();
                            else
                                holder.progressView.setProgressColor(color);
                        }
                        // Multi-thread disabled or ۦۢۗ() draws one part; otherwise one part per
                        // thread from ۦۚۗ().
                        if (!DbUtils2.getSettings(getActivity()).isMultiThreadEnabled() || info.ۦۢۗ())
                            holder.progressView.setNumPart(1);
                        else
                            holder.progressView.setNumPart(totalDownloadThreads);
                        // Overrides the part count from above, drawing a single full bar.
                        if (info.ۦۜۛ() || info.ۦ۠۟()) {
                            holder.progressView.setNumPart(1);
                            holder.progressView.setProgressPercent(1.0f);
                        } else if (info.ۦ۟۬()) {
                            holder.progressView.setNumPart(1);
                            holder.progressView.setProgressPercent(info.ۦۙۜ());
                        } else {
                            // The per-thread list is used only with more than one thread,
                            // multi-thread enabled and ۦۢۗ() false. In every other case a single
                            // percent is drawn.
                            if (info.ۦۢۗ() || totalDownloadThreads <= 1 || !DbUtils2.getSettings(getActivity()).isMultiThreadEnabled())
                                holder.progressView.setProgressPercent(info.ۦۙۜ());
                            else
                                holder.progressView.setListPercentThreadDownload(info.ۦۙۨ());
                        }
                    }
                    holder.iconView.setImageResource(DownloadHelper.getIconRes(info.ۦۛ۬(), darkTheme,
                            false, false));
                    // Re-enables the buttons that the selected branch disabled, since the holder
                    // may have shown a selected row before.
                    holder.actionView.setEnabled(true);
                    holder.moreView.setEnabled(true);
                }
                TriState resumeState = info.ۦۙۚ();
                // A blank ۦۘۖ() falls through to the status text built from ۦۘۗ() and ۦۙ۫().
                if (!DbUtils2.isBlank(info.ۦۘۖ())) {
                    if (info.ۦۢۗ() && DbUtils2.isCompactMode()) {
                        holder.nameView.setText(info.ۦۘۖ());
                    } else {
                        // With the dark theme or ۦۜۚ() the default color variants are used,
                        // otherwise the active ones.
                        if (resumeState == TriState.NO)
                            holder.nameView.setText(Html.fromHtml(info.ۦۘۖ() + " (" + getString(R.string.resume) + ": <b><font color='" + (darkTheme || info.ۦۜۚ() ? DbUtils2.getNoColorDefault(getActivity().getApplicationContext()) : DbUtils2.getNoColorActive(getActivity().getApplicationContext()))
                                + "'>" + getString(R.string.action_no) + "</font></b>)"));
                        else if (resumeState == TriState.YES)
                            holder.nameView.setText(Html.fromHtml(info.ۦۘۖ() + " (" + getString(R.string.resume) + ": <b><font color='" + (darkTheme || info.ۦۜۚ() ? DbUtils2.getYesColorDefault(getActivity().getApplicationContext()) : DbUtils2.getYesColorActive(getActivity().getApplicationContext()))
                                + "'>" + getString(R.string.action_yes) + "</font></b>)"));
                        else
                            holder.nameView.setText(Html.fromHtml(info.ۦۘۖ() + " (" + getString(R.string.resume) + ": <b>N/A</b>)"));
                    }
                } else {
                    holder.nameView.setText(DbUtils2.buildStatus(info.ۦۘۗ(), info.ۦۙ۫()));
                }
                holder.sizeView.setText(info.ۦۗ۟(getActivity()));
                holder.statusView.setText(info.ۦۚۜ(getActivity(), false, false));
                holder.etaView.setText(info.ۦۗۗ(getActivity()));
                // Pause icon while ۦ۠ۙ() holds, start icon otherwise.
                if (info.ۦ۠ۙ()) {
                    if (darkTheme)
                        holder.actionView.setImageResource(R.drawable.ic_action_pause_dark);
                    else
                        holder.actionView.setImageResource(R.drawable.ic_action_pause_light);
                } else {
                    if (darkTheme)
                        holder.actionView.setImageResource(R.drawable.ic_action_start_dark);
                    else
                        holder.actionView.setImageResource(R.drawable.ic_action_start_light);
                }
                // Exactly one of the more and action views is visible at a time.
                if (info.ۦۨۥ()) {
                    MyAppCompatActivity.setVisibility(holder.moreView, View.VISIBLE);
                    MyAppCompatActivity.setVisibility(holder.actionView, View.GONE);
                } else {
                    MyAppCompatActivity.setVisibility(holder.moreView, View.GONE);
                    MyAppCompatActivity.setVisibility(holder.actionView, View.VISIBLE);
                }
                // Mode 0 keeps a single line, mode 1 wraps, any other mode follows the global setting
                boolean multiLine = false;
                if (info.ۦۗۘ() != 0)
                    multiLine = info.ۦۗۘ() == 1 || DbUtils2.getSettings(getActivity()).isResumeByDefault();
                // Changes single-line state only when it differs, so binds that need no change
                // skip a relayout of both views.
                if (holder.nameView.isSingleLine() == multiLine) {
                    holder.nameView.setSingleLine(!multiLine);
                    holder.statusView.setSingleLine(!multiLine);
                }
            }

            /**
             * Redraws only this position, so the caller must pass the row that holds the key.
             */
            public void putInfo(int position, String key, DownloadInfo downloadInfo) {
                infosByName.put(key, downloadInfo);
                notifyItemChanged(position);

            }

            /**
             * Sorts items in place and then refreshes everything, because any row may have moved.
             */
            public synchronized void sort(DownloadComparator comparator) {
                Collections.sort(items, comparator);

                notifyDataSetChanged();
            }

            /**
             * Walks only the entries of infosByName, not all items. An empty map gives false.
             */
            public boolean hasActive() {
                for (DownloadInfo info : infosByName.values()) {
                    if (!info.ۦۜۛ() && !info.ۦۜۧ() && !info.ۦ۟ۧ(true, true) && info.ۦۡ۫() && !info.ۦۜ۟())
                        return true;
                }
                return false;
            }

            public boolean contains(String key) {
                // A key mapped to null counts as absent.
                return infosByName.get(key) != null;
            }

            public class DownloadViewHolder extends RecyclerView.ViewHolder {

                public ProgressView progressView;
                public MyTextView nameView;
                public ImageView iconView;
                public ImageView actionView;
                public ImageView moreView;
                public TextView sizeView;
                public TextView statusView;
                public TextView etaView;

                public DownloadViewHolder(@androidx.annotation.NonNull View itemView) {
                    super(itemView);
                    // Read once per holder, so a later setting change affects only holders created
                    // afterwards.
                    final int paddingProgress = DbUtils2.getSettings(getActivity()).getTopPadding();

                    progressView = itemView.findViewById(R.id.progressView);

                    progressView.setRespectGlobalCustomProgressHeightSettings(true);
                    // A zero or negative value leaves the padding as laid out.
                    if (paddingProgress > 0) {
                        if (DbUtils2.getSettings(getActivity()).isPaddingAtBottom()) {

                            // Bottom placement adds 5dp at the top and the setting plus 5dp at the
                            // bottom.
                            progressView.setPadding(progressView.getLeft() ,
                                    progressView.getTop() + (DbUtils2.dpToPx(getActivity(), 5)),
                                    progressView.getRight(),
                                    progressView.getBottom() + (paddingProgress) + (DbUtils2.dpToPx(getActivity(), 5))
                            );
                        } else {
                            // Top placement adds the setting plus 5dp at the top and 8dp at the
                            // bottom.
                            progressView.setPadding(progressView.getLeft() ,
                                    progressView.getTop() + (paddingProgress) + (DbUtils2.dpToPx(getActivity(), 5)),
                                    progressView.getRight(),
                                    progressView.getBottom() + (DbUtils2.dpToPx(getActivity(), 8)
                                    )
                            );
                        }


                    }

                    Integer trackColor = DbUtils2.getSettings(getActivity()).getTrackColor();
                    Integer selectionColor = DbUtils2.getSettings(getActivity()).getTextColor();

                    // Without a track color the view keeps its own track.
                    if (trackColor != null) progressView.setTrackColor(trackColor, true);

                    nameView = itemView.findViewById(R.id.name);
                    iconView = itemView.findViewById(butterknife.R.id.icon);
                    actionView = itemView.findViewById(R.id.action);
                    moreView = itemView.findViewById(R.id.more);
                    sizeView = itemView.findViewById(R.id.sizeInfo);
                    statusView = itemView.findViewById(R.id.status);
                    etaView = itemView.findViewById(R.id.eta);

                    // A set text color wins over the theme colors and applies to all four text
                    // views.
                    if (selectionColor != null) {
                        nameView.setTextColor(selectionColor);
                        sizeView.setTextColor(selectionColor);
                        statusView.setTextColor(selectionColor);
                        etaView.setTextColor(selectionColor);
                    } else if (darkTheme || DbUtils2.getSettings(getActivity()).getSecondaryTextColor() != null) {
                        int textColor = darkTheme ? getResources().getColor(R.color.ddd) : getResources().getColor(R.color.de000000);
                        nameView.setTextColor(textColor);
                        sizeView.setTextColor(textColor);
                        statusView.setTextColor(textColor);
                        etaView.setTextColor(textColor);
                    }

                    // Any failure here is ignored, so holder setup always finishes.
                    try {
                        int width = Resources.getSystem().getDisplayMetrics().widthPixels;

                        // Never shrinks an existing max width. Example: a 1080 px wide screen
                        // gives 1080 / 2.8 = 385 px after truncation.
                        sizeView.setMaxWidth((int) Math.max(sizeView.getMaxWidth(),width / 2.8));
                        // Integer division: a 1080 px wide screen gives 270 px.
                        etaView.setMaxWidth((int) Math.max(etaView.getMaxWidth(), width / 4));
                    } catch (Throwable ignore) {
                    }


                    // Listeners are set once per holder, not on each bind, so the handlers get the
                    // clicked view rather than a bound item.
                    iconView.setOnClickListener(v -> onIconClick(v));

                    actionView.setOnClickListener(v -> onActionClick(v));

                    moreView.setOnClickListener(v -> onMoreClick(v));

                    itemView.setOnClickListener(v -> onItemClick(v));

                    itemView.setOnLongClickListener(v -> onItemLongClick(v));
                }
            }
        }
    }

}
