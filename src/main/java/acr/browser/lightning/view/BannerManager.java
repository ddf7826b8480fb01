/*
 * Rotates promotional banners kept in the download database and posts the chosen one to the app
 * event bus as a DefaultBannerCallback. load fills the in-memory list from the database, or from a
 * built-in fallback item when the database has none. resume starts a Timer that ticks every 500
 * ms, adds wall-clock time to the current banner and, once its duration is used up, picks the
 * least-shown other item and posts it. Show counts are raised on the UI thread and written back on
 * one background executor. save stores server-sent id lists and item JSON, then reloads.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.app.BrowserApp;

import android.app.Activity;
import android.text.TextUtils;

import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.PromoItem;
import app.download.TaskExecutor;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class BannerManager {
    /**
     * Fallback item shared by all loads; built at most once by init1DMPlusDefaultBanner and added
     * to the list only when the database returns no items.
     */
    private static PromoItem IDM_PLUS_BANNER;
    private static BannerManager INSTANCE;
    /**
     * Keyed by Activity.hashCode(); true means a network ad is shown for that activity, so
     * setNetworkAdShowingAndNotify posts a null item for it instead of the current banner.
     */
    private final ConcurrentHashMap<Integer, Boolean> networkAdShowing = new ConcurrentHashMap<>();
    /**
     * False while load rebuilds the list; the timer task only counts time and rotates while it is
     * true, and otherwise resets lastTime so time spent loading is not charged to a banner.
     */
    private final AtomicBoolean mLoaded = new AtomicBoolean(false);
    /**
     * Set by disable and cleared only by load(true); while set, resume returns early and a running
     * timer task cancels itself.
     */
    private final AtomicBoolean mDisabled = new AtomicBoolean(false);
    /**
     * Changed only inside blocks synchronized on this: load, save (through load), disable and
     * getNewBannerInfo.
     */
    private final List<PromoItem> bannerInfoList = new ArrayList<>();
    private ExecutorService mIOThread;
    private PromoItem currentBannerInfo;
    private Timer mTimer;

    private BannerManager() {
    }

    /**
     * Recreates the single-thread executor when it is absent or shut down, so show-count writes
     * run one at a time in the order they were submitted.
     */
    private ExecutorService getIOThread() {
        if (mIOThread == null || mIOThread.isTerminated() || mIOThread.isShutdown()) {
            mIOThread = Executors.newSingleThreadExecutor();
        }
        return mIOThread;
    }

    /**
     * Lazily creates the one shared instance, checking again inside the class lock so two racing
     * first callers do not both construct it.
     */
    public static BannerManager getInstance() {
        if (INSTANCE == null) {
            synchronized (BannerManager.class) {
                if (INSTANCE == null)
                    INSTANCE = new BannerManager();
            }
        }
        return INSTANCE;
    }

    // Picks the least shown banner other than the current one; sets changed when the banner differs
    private synchronized PromoItem getNewBannerInfo(AtomicBoolean changed) {
        // Example: counts 3 (current), 5 and 2 give the count-2 item; on a tie the earlier item
        // wins because the comparison is strict.
        PromoItem nextBanner = null;
        if (bannerInfoList.size() > 1) {
            for (PromoItem i : bannerInfoList) {
                if (currentBannerInfo != null && currentBannerInfo.getId() == i.getId()) continue;
                if (nextBanner == null || i.getShowCount() < nextBanner.getShowCount()) {
                    nextBanner = i;
                }
            }
            if (nextBanner != null) {
                changed.set(currentBannerInfo == null || nextBanner.getId() != currentBannerInfo.getId());
                return nextBanner;
            } else {
                // Reached only when every item has the current banner's id, so the current banner
                // stays and changed is left false.
                return this.currentBannerInfo;
            }
        } else if (bannerInfoList.size() > 0) {
            // With one item it is returned even if already current; changed is true only when the
            // current banner is null or has another id, as after load clears it.
            nextBanner = bannerInfoList.get(0);
            changed.set(currentBannerInfo == null || nextBanner.getId() != currentBannerInfo.getId());
            return nextBanner;
        } else {
            // Empty list: no banner, and changed is left untouched.
            return null;
        }
    }

    private static void init1DMPlusDefaultBanner() {
        // Any Throwable from building the item is swallowed, so load goes on with whatever the
        // field then holds.
        try {
            if (IDM_PLUS_BANNER == null) {
                IDM_PLUS_BANNER = new PromoItem();

                IDM_PLUS_BANNER.setId(1L);
                IDM_PLUS_BANNER.setImageData("iVBORw0KGgoAAAANSUhEUgAAAOAAAADgCAMAAAAt85rTAAAAxlBMVEUAAAAFQmEHX40LfLcCJTwDQWEHX5AEOVoFRGQHYpIJgbwFS3AIZJQLhMIMhMMLg8EJdawHXYcIZZQIYY8MhML1lxQbGxsJZZW8dA////8Le7YvJhrJexBkfGjqjxMqhagahbc7LBlertfa7fa+3u/nlh2xdBjgixSGwuEKcaY/iZvdlSWaYxfPlDBIhY1bPhnYhRJwjHegkFSukUiJjmWUj1y/kz16elJ7URiNXBclkcg4gJZei4Sedi1uShhTfnqLeECo0+mEUgEYAAAAFHRSTlMAgPHxHEW0Lm3QtFni8eLRmZh7ZHOunJEAAAcySURBVHja7NhBbsIwEIVhUO3GsmU7jd+GbWDBGdj1/peqKiFECAkTN4UZ4+8Gv/B4HDZVVVVVVVVvQ2lnzPZFjHG62fybJtno8XrBdlqtXqe/IhgJn2nNRtUFsOOtXutoWjAVUtF56yS2HK6VOfFPB9UxnL2RVuX/fBAh6MzpY7UY5vgu63hyn75rdnlfB1GsKrsPiKrsvt/CsvuASO9zEMmS94Ok+/NaSwwUs/9GUknvl3t8I3oA+8PZERNIY8j3fX3cnR0wKUk+oJTAoATfoITAxzcp5+93QuDDe6YBY6RAWLE/IDEQc1OowBkxsBX7yCYGBpE7cEEg3GSfBmvUQCtxyS8J9EroZwQ1EE7iEqQHTt+jCbyRA6OULd/vB3YX+4ETbngpI9jvSEaB0PcD2X1IZAcaIe+07MBWyJrPDrRC/oxZOdCAm+zAj/cM3IKb4gNP/cD3Zc/3A7ghJzDzqVYDn+CHXTtMbRwGwjB8CX2h0BJNfmgXpJVT27JYg1nY+1+qf1LUQp3IM2iKTd8bPIws2cJk/dKnNE0p9Yu3dCgg+ZQDPhXy1NmDALsx4Mtc7mn3QOoj7uQGv2sg9QGPGv1+gT6jpsHuFNg71BW6PQJpQH0T7Q5II7aU7c6AxVdZtPsCFl+9cE/ACWAI128R/5u7qQMXcMpkmGkDrQOryTDTBkYw6w0vZWAPbs4aVrpA68BuNKx0gQMELYaTKtBDUiTDSBWYAfURagI9oD/CVkDqphwcXMipozJAhRGqAO0QUAqTLQOUlE1FCkA7OHzOTWTMCHHWrKcHXAqvFDrvIC6Z1fSACV8XIS+atfSAAxiJ16geMIGR+JVbD7iAkfiFVA9oA9oWyNQmB8ofwD+X964vgo8mPaDHpp5OpQvq6kxtcqB8gKfS82/2SagHJCcBcncZRWAHCZB71CsCkwaQzEoKwKwADN8JDAcHkhMBmQfh0YD4ATYEhqMv0XhgYPlhqTEQMXkyJR2gnQquNbDc0qkB/QhABVgavRrQbuedb80fga/nW7VEqwPsHTb2er3cej596PLeP9TlegUgMVbn9fSgX6hspNZAH7G58+URcEZt0bcFeuneWeLup74l0Duwmu/7XrAh59sBbQCzWewrBdsKSBHsZrGvFKkRcICgec33hM0NbYALRP0V+0pLCyA5CIXS9Vlyb+zc72ryMBTH8ZvwyA8aT9oXTwLjme2E0ZZS2/u/qtHpOMwxMMtJjdDvW33hh/yh1tQyAfCdYutifdK7PtD+I3Vh4SJOeWkDT6RQF7n+pJMaUAZQRRjrkyFUBr6RTl3c/JTelIGvpNRZx0evukBLf4lvugrFx7fR/dlwoPIM9XVVfK//RJ3FVxffq/qAOaoKPFFwXO9/9P8qLNzv77i3UzhQdwmavXTz+T2L76YqYBEGA3Uv07D/XSi+24qAyzVFoKVYoAjFFwckqwh8iQZKnf98tdrHAl8UgUcFoFTV9cKLBR6zBS7lBuRkwLqrLsPa1WFAVgX6VMCOyFeLzxN1QUCvCRxMKiCuF281ESEIaAZFoEUqYH+98V0xUR8EhFUElo4TAYve1Ze16PoiBMiujAdKo8ltFzXjThPYgiOuRQOq6L4YrSpwQqP/o5kU/m2iwaQKtACF5s9FaNW9PgKsBlAa0VBGNRh3usADwJRNDByUgdbBUDYZOKsDlFrkM0kboNW/de8AT1nkAWe1gFKLTJYhQwZQE1i6PISLz5V6QGlCDsLFh2mnC5RJ+vB16CETVB1YjsCD99IGAMZSHyg7KWCYHhQbQHZQPaA0ODxwEBssuWGXCihCNEwrxw3Epw6U7IhLxtOKeYNLo01+nHLGV6ZhpuQxNwZfzemOU0oHB0gmcYDkDisdaZ7xkGa72qH0YXZYOTfL7pIOKNl2VaJr13qsQCqHdlwF6cZ2WPnBEEHa43RI2nS0gru3DP6lOagNuAE34LO1AZ+9DfjsbcBn76O9O0p1GASiMHwiOlHiS6BwYHbg/jd4WyiUgmnS0Esd67eDnzPmNSPQuh8NbO/HUqfleqBeelEPXPoJTKgJ5dIJFdTMvHRCV1SxlxstE6pyL4EMqJJOHqHSo2rq5BGWjLrQySOkoM67LiZURmyQLiYkZ2yI7OAzo0zY4l0HExZO2CT2J1S6GZsCzU9ICl7INP4hVTLghUjbR6pkxkvZ9pEWcsFLkZaPVMmEHcnwkSrJgB2BZguVpGDXSqvPkKTz2OWz0cJCMuKAQJOFvBIcMhksVF4lj2PEXKHyys04KtHWt1R5E3CYT7Q0YuHNAvRZqORNBN4sNJJYWN1vn5A3pe3E+3wu4H0rm0+85zHNOGNxTSeq8k48zpmFbLVRC+9cxHnRkY/GRiL1EfeY7yy/8kkp+lWl8EkKeDh9p83KCz7Br5kNchLwMYs4tiVNMz7KhzWxEVnijH8R4iopZfclOSdZp+AxDMMwDMPwE/4AmjWnVmb/t0sAAAAASUVORK5CYII=");
                IDM_PLUS_BANNER.setText("Install <b>1DM+</b> for an Ad free experience and support developement of the app");
                IDM_PLUS_BANNER.setButtonText("Install");
                // Duration in milliseconds, so the timer rotates away from this item after about
                // 30 seconds of counted time.
                IDM_PLUS_BANNER.setDuration(30000);
                IDM_PLUS_BANNER.setPackageName("idm.internet.download.manager.plus");
                IDM_PLUS_BANNER.setTrackingParams("utm_source=1DM&utm_medium=App&utm_campaign=DefaultBanner");
                IDM_PLUS_BANNER.setCloseable(false);
                IDM_PLUS_BANNER.setColor("#43A047");
                IDM_PLUS_BANNER.prepare();
            }
        } catch (Throwable e) {
        }
    }

    private void postAd() {
        // Restarting elapsed at zero gives the posted banner its full duration from this moment.
        currentBannerInfo.setElapsed(0);
        // The id and new count are copied into locals so the background database write stores the
        // values from this post, not later changes.
        TaskExecutor.getInstance().runOnUiThread(() -> {
            try {
                if (currentBannerInfo != null) {
                    BrowserApp.getBus(DbUtils2.getAppContext()).post(new DefaultBannerCallback(null, currentBannerInfo));
                    // Raising the count after each post is what makes getNewBannerInfo's
                    // least-shown choice cycle through the items.
                    currentBannerInfo.setShowCount(currentBannerInfo.getShowCount() + 1);
                    long id = currentBannerInfo.getId();
                    long sc = currentBannerInfo.getShowCount();
                    getIOThread().execute(() -> {
                        try {
                            DownloadDatabase.getInstance(DbUtils2.getAppContext()).updateShowCount(id, sc);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    });
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    public void disable() {
        try {
            // mLoaded is set as well, so a task already mid-tick takes the disabled branch instead
            // of waiting for a load.
            mDisabled.set(true);
            mLoaded.set(true);
            synchronized (this) {
                bannerInfoList.clear();
                currentBannerInfo = null;
            }
            // mTimer is nulled, so a later load does not restart the timer; only resume can.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public PromoItem getCurrentAd() {
        return this.currentBannerInfo;
    }

    public boolean isNetworkAdShowing(Activity activity) {
        // This returns the value stored for the given activity until resetNetworkAdShowing
        // removes it, and false when there is none.
        Boolean shown = activity != null ? networkAdShowing.get(activity.hashCode()) : null;
        // Null-safe unboxing: a missing entry reads as false.
        return shown != null && shown;
    }

    public synchronized void load(boolean force) {
        if (force) {
            // Only a forced load lifts disable; otherwise a disabled manager stays disabled after
            // reloading.
            mDisabled.set(false);
        }
        mLoaded.set(false);
        // The timer is cancelled but mTimer is kept, so a non-null mTimer at the end means the
        // banner was running (resumed and not paused) and resume restarts it.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // Clearing the current banner makes the next tick choose one with changed true, so it is
        // posted again.
        currentBannerInfo = null;
        bannerInfoList.clear();
        bannerInfoList.addAll(DownloadDatabase.getInstance(DbUtils2.getAppContext()).getAllPromoItems());

        if (bannerInfoList.size() == 0) {
            init1DMPlusDefaultBanner();
            if (IDM_PLUS_BANNER != null) {
                bannerInfoList.add(IDM_PLUS_BANNER);
            }
        }
        mLoaded.set(true);
        if (mTimer != null) {
            resume();
        }
    }

    public void pause() {
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Lowering the count first cancels out postAd's increment, e.g. 4 becomes 3 and back to 4, and
     * postAd also restarts the elapsed time.
     */
    public void repostAd() {
        try {
            if (currentBannerInfo != null) {
                currentBannerInfo.setShowCount(currentBannerInfo.getShowCount() - 1);
                postAd();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void resetNetworkAdShowing(Activity activity) {
        if (activity != null) {
            networkAdShowing.remove(activity.hashCode());
        }
    }

    /**
     * Leaves millis of run time: with duration 30000 and millis 5000, elapsed becomes 25000 and
     * the banner rotates about 5 seconds of ticks later.
     */
    public void resetRuntimeForCurrentAd(int millis) {
        if (currentBannerInfo != null) {
            currentBannerInfo.setElapsed(currentBannerInfo.getDuration() - millis);
        }
    }

    public void resume() {
        try {
            // Cancelling any earlier timer keeps a single task ticking.
            if (mTimer != null) {
                mTimer.cancel();
            }
            if (mDisabled.get()) return;
            // Before the first load finishes the timer still starts; its task waits until mLoaded
            // is true.
            if (mLoaded.get() && bannerInfoList.size() == 0) return;

            mTimer = new Timer();
            TimerTask tt = new TimerTask() {
                // Wall-clock time of the previous counted tick; 0 means no baseline, so the first
                // tick after start or a reload adds nothing.
                private long lastTime;

                @Override
                public void run() {
                    try {
                        if (mLoaded.get()) {
                            // A null item in the callback tells receivers there is no banner;
                            // cancel stops only this task, not the Timer thread.
                            if (mDisabled.get() || bannerInfoList.size() == 0) {
                                try {
                                    this.cancel();
                                    BrowserApp.getBus(DbUtils2.getAppContext())
                                            .post(new DefaultBannerCallback(null, null));
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                return;
                            }
                            // With a single-item list the same item comes back with changed false,
                            // so nothing is posted, elapsed stays past the duration and this
                            // branch runs again on each tick.
                            if (currentBannerInfo == null || (currentBannerInfo.getElapsed() >= currentBannerInfo.getDuration())) {
                                AtomicBoolean newAdLoaded = new AtomicBoolean(false);
                                currentBannerInfo = getNewBannerInfo(newAdLoaded);
                                if (currentBannerInfo != null && newAdLoaded.get()) {
                                    postAd();
                                }
                            } else {
                                // Add the time passed since the previous tick to the current banner
                                if (currentBannerInfo != null && lastTime > 0) {
                                    // Example: elapsed 1000 and ticks 500 ms apart gives 1500.
                                    long elapsed = currentBannerInfo.getElapsed() + System.currentTimeMillis() - lastTime;
                                    currentBannerInfo.setElapsed(elapsed);
                                }
                            }
                            lastTime = System.currentTimeMillis();
                        } else {
                            lastTime = 0;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            };
            // First tick runs at once, then every 500 ms.
            mTimer.schedule(tt, 0, 500);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public synchronized void save(String data, String disabledIds, String enabledIds, String deletedIds) {
        try {
            // Each id list is split on commas; only ids DbUtils2.parseId maps above 0 are kept,
            // the set drops duplicates, and an empty set skips the database call.
            if (!TextUtils.isEmpty(disabledIds)) {
                String[] arr = disabledIds.split(",");
                Set<Long> ids = new HashSet<>(arr.length);
                for (String id : arr) {
                    long id1 = DbUtils2.parseId(id);
                    if (id1 > 0) {
                        ids.add(id1);
                    }
                }
                if (ids.size() > 0) {
                    DownloadDatabase.getInstance(DbUtils2.getAppContext()).addDisabledIds(ids);
                }
            }
            if (!TextUtils.isEmpty(enabledIds)) {
                String[] arr = enabledIds.split(",");
                Set<Long> ids = new HashSet<>(arr.length);
                for (String id : arr) {
                    long id1 = DbUtils2.parseId(id);
                    if (id1 > 0) {
                        ids.add(id1);
                    }
                }
                if (ids.size() > 0) {
                    DownloadDatabase.getInstance(DbUtils2.getAppContext()).addEnabledIds(ids);
                }
            }
            if (!TextUtils.isEmpty(deletedIds)) {
                String[] arr = deletedIds.split(",");
                Set<Long> ids = new HashSet<>(arr.length);
                for (String id : arr) {
                    long id1 = DbUtils2.parseId(id);
                    if (id1 > 0) {
                        ids.add(id1);
                    }
                }
                if (ids.size() > 0) {
                    DownloadDatabase.getInstance(DbUtils2.getAppContext()).addDeletedIds(ids);
                }
            }
            if (!TextUtils.isEmpty(data)) {
                List<PromoItem> items
                        = TaskExecutor.getInstance().fromJson(data, new TypeToken<List<PromoItem>>() {}.getType());

                DownloadDatabase.getInstance(DbUtils2.getAppContext()).replacePromoItems(items, false);
            }
            // Reloading runs even when data is empty, so id-list changes take effect; force is
            // true unless the preferences report isPlusInstalled. A Throwable earlier in save
            // skips this reload.
            load(!DbUtils2.getPreferences(DbUtils2.getAppContext()).isPlusInstalled());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setNetworkAdShowingAndNotify(Activity activity, boolean networkAdShown) {
        // With a null activity nothing is stored and the callback carries 0 as its key.
        int hashCode = activity != null ? activity.hashCode() : 0;
        if (activity != null) {
            networkAdShowing.put(hashCode, networkAdShown);
        }
        try {
            BrowserApp.getBus(DbUtils2.getAppContext()).post(
                    new DefaultBannerCallback(hashCode, networkAdShown ? null : getInstance().getCurrentAd()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
