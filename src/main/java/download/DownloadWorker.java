package download;

import android.content.Context;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs one download request: it walks stateCode through the connect callbacks, submits one
 * TaskListener per thread to a pool sized from several caps, and flushes progress through a
 * background loop.
 */
public class DownloadWorker implements DownloadTask,
        DownloadJob.ProgressListener,
        TaskListener.Stoppable {

    public final DownloadRequest request;
    public final WeakReference<Context> contextRef;
    public final DownloadListener2 listener;
    public final DownloadDatabase database;
    public final String url;
    public final DownloadTask.DownloadCallback callback;

    public final List<TaskListener> tasks;
    public final DownloadInfo info;

    public volatile int stateCode;
    public final LockedMap<Integer, TaskListener> taskMap = new LockedMap<>();
    public final Map<Integer, Long> lastUpdateTimes = new HashMap<Integer, Long>();
    public boolean restartPending = false;
    public final AtomicBoolean resetFlag = new AtomicBoolean(false);
    public boolean inProgress = false;
    public final TreeMap<Integer, Float> progressByThread = new TreeMap<Integer, Float>();

    public volatile long downloadedBytes = 0;
    public volatile long lastProgressBytes = 0;
    public ExecutorService executor;
    public ExecutorService backupExecutor;
    public ExecutorService auxExecutor;
    public ExecutorService extraExecutor;
    public boolean cancelOnConnect = false;
    public final Map<Integer, Long> pendingProgress = new TreeMap<>();
    public DownloadError lastError;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    public final AtomicBoolean wakeFlag = new AtomicBoolean(false);
    public final Object lock = new Object();
    public boolean pendingStart = false;
    public boolean resumeAsync = false;
    public DownloadJob downloadJob;
    public long connectTime = 0;
    public int threadCount = 0;
    public boolean retrying = false;
    public final AtomicBoolean pausedFlag = new AtomicBoolean(false);
    // Flushes buffered thread progress to the database every ten seconds while the download runs
    public final Runnable progressLoop = new Runnable() {
        @Override
        public void run() {
            // The loop exits on its first check once the state leaves the isRunning set or any of
            // the three flags is set; a Throwable during the check also ends it.
            while (true) {
                try {
                    if (!isRunning() || cancelled.get() || stopRequested.get() || wakeFlag.get()) {
                        return;
                    }
                } catch (Throwable e) {
                    return;
                }
                try {
                    synchronized (lock) {
                        try {
                            // Waits at most ten seconds; cancel and notifyWake call notifyAll to
                            // end the wait early, and their flags then skip the flush below.
                            lock.wait(10000L);
                        } catch (Exception e) {
                        }
                    }
                    if (!stopRequested.get() && !wakeFlag.get()) {
                        Map<Integer, Long> batch = new HashMap<>();
                        // Copy and clear under the map's own lock so the database write runs
                        // without holding it; entries added after the copy go out on the next
                        // round.
                        synchronized (pendingProgress) {
                            if (pendingProgress.size() > 0) {
                                batch.putAll(pendingProgress);
                                pendingProgress.clear();
                            }
                        }
                        if (batch.size() > 0) {
                            // info.ۦۛ۟() is the same key that insertThreads uses when thread rows
                            // are first stored.
                            database.updateThreadProgress(info.ۦۛ۟(), batch);
                        }
                        reportProgress();
                    }
                } catch (Throwable e) {
                }
            }
        }
      };

    public DownloadWorker(Context context, DownloadRequest request, DownloadListener2 listener, DownloadDatabase database, String url, DownloadTask.DownloadCallback callback) {
        this.request = request;
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.database = database;
        this.url = url;
        this.callback = callback;
        this.tasks = new LinkedList<>();
        this.info = request.getInfo();
        setupWorker();
    }

    /**
     * Zero-length entries never match; this variant also rejects the entry whose name equals
     * excludedName exactly.
     */
    public static boolean isOtherNonEmptyWithPrefix(String prefix, String excludedName, FileEntry entry) {
        return entry.getName().startsWith(prefix) && !entry.getName().equals(excludedName) && entry.getLength(false) > 0L;
    }

    public static boolean isNonEmptyWithPrefix(String prefix, FileEntry entry) {
        return entry.getName().startsWith(prefix) && entry.getLength(false) > 0L;
    }

    private void updateProgress(AtomicLong lastTime, long totalSize, DownloadStatistics stats) {
        try {
            // Throttles notifications to one per second. The division is in double, so downloading
            // 512 of 2048 bytes gives 25.0, and a totalSize of 0 gives Infinity or NaN instead of
            // throwing.
            if (System.currentTimeMillis() - lastTime.get() >= 1000) {
                lastTime.set(System.currentTimeMillis());
                notifyProgress(stateCode, (float) (stats.getDownloaded() * 100.0 / totalSize));
            }
        } catch (Throwable ignored) {
        }
    }

    private void initialize() {
        try {
            applyCipherParams(info.ۦۖ۟());
            prepareTransfer();
            // A DownloadError from any of these three steps turns the error's code into the stored
            // state and reports a failure with no duration.
            finishConnect(true);
        } catch (DownloadError e) {
            inProgress = false;
            retrying = false;
            stateCode = e.getCode();
            info.ۦۦۦ(stateCode);
            updateState(true);
            listener.onFailed(e, stateCode, 0);
        }
    }

    private void notifyWake() {
        inProgress = false;
        wakeFlag.set(true);
        try {
            synchronized (lock) {
                lock.notifyAll();
            }
        } catch (Exception e) {
        }
        dispatchState(0, false, false);
    }

    private void persistProgress() {
        try {
            // With resumeAsync, null is passed instead of the per-thread progress list.
            database.updateProgress(info, resumeAsync ? null : DownloadUtils.toList(progressByThread.values()));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static boolean isNonEmptyPartWithPrefix(String prefix, FileEntry entry) {
        return entry.getName().startsWith(prefix) && entry.getLength(false) > 0L;
    }

    private void delegateDispatch(int event, boolean isDownload, boolean isFinished) {
        dispatchState(event, isDownload, isFinished);
    }

    public static boolean isNonEmptyChunkWithPrefix(String prefix, FileEntry entry) {
        return entry.getName().startsWith(prefix) && entry.getLength(false) > 0L;
    }

    @Override
    public void cancel(boolean discard) {
        // Finishing and finished states are not cancelled
        if (stateCode != 149 && stateCode != 150 && stateCode != 144 && stateCode != 152 && stateCode != 151
                && stateCode != 153 && stateCode != 160 && stateCode != 158 && stateCode != 170) {
            // The flag must be set before notifyAll so the woken progress loop sees it and returns
            // without flushing.
            stopRequested.set(true);
            try {
                synchronized (lock) {
                    lock.notifyAll();
                }
            } catch (Exception e) {
            }
            // onConnectCanceled reads this later to decide whether cancelPending runs.
            cancelOnConnect = discard;
            lastProgressBytes = 0L;
            downloadedBytes = 0L;
            info.ۦۤۚ(0L);
            lastError = null;
            restartPending = false;
            resetFlag.set(false);
            pausedFlag.set(false);
            inProgress = false;
            retrying = false;
            // Reads the field once, so a job replaced meanwhile cannot cause a null dereference.
            DownloadJob job = downloadJob;
            if (job != null) {
                job.cancel();
            }
            for (TaskListener task : tasks) {
                task.cancel();
            }
            // Cancellation from these two states is not reported through notifyCanceled.
            if (stateCode != 104 && stateCode != 131) {
                notifyCanceled();
            }
        }
    }

    @Override
    public boolean isDataUsageExceededLimitInCurrentSession() {
        return listener.isDataUsageExceededLimitInCurrentSession();
    }

    @Override
    public boolean isLowBattery(Context context) {
        return listener.isLowBattery(context);
    }

    @Override
    public boolean isRunning() {
        return stateCode == 101 || stateCode == 102 || stateCode == 103 || stateCode == 104
                || stateCode == 131 || stateCode == 149 || stateCode == 150 || stateCode == 144
                || stateCode == 152 || stateCode == 151 || stateCode == 153 || stateCode == 160
                || stateCode == 158 || stateCode == 170;
    }

    @Override
    public void onConnectCanceled() {
        if (cancelOnConnect) {
            cancelPending();
        }
        releaseResources();
        stateCode = 107;
        info.ۦۦۦ(stateCode);
        updateState(false);
        listener.onConnectCanceled();
    }

    @Override
    public void onConnectFailed(DownloadError error, int errorCode, long duration) {
        lastProgressBytes = 0L;
        downloadedBytes = 0L;
        info.ۦۤۚ(0L);
        // downloadJob is dereferenced without a check, so it must already be set when a connect
        // failure arrives.
        if (downloadJob.isCanceled()) {
            onConnectCanceled();
        } else if (downloadJob.isPaused()) {
            handlePause();
        } else {
            stateCode = errorCode;
            info.ۦۦۦ(stateCode);
            updateState(true);
            listener.onConnectFailed(error, stateCode, duration);
        }
    }

    @Override
    public void onConnectPaused() {
        handlePause();
    }

    @Override
    public void onConnectTorrent(String torrentUrl) {
        stateCode = 139;
        info.ۦۦۦ(stateCode);
        listener.onConnectTorrent(torrentUrl);
    }

    @Override
    public void onConnected(String finalUrl, String redirectUrl, String contentType, long length, long resumeFrom,
            boolean acceptRanges, String eTag, int responseCode, String disposition, String mimeType,
            ArrayList<ThreadInfo> threads, boolean resumed, String extension, int fileType, String host,
            int connectTimeout, int readTimeout, String cookie, boolean chunked, double ratio, boolean singleThread,
            boolean keepAlive, boolean multiStream, int streamCount, String userAgent, String referer,
            boolean secure, String authUser, String authToken) {
        connectTime = System.currentTimeMillis();
        // Captured before the chained setters below change info.
        threadCount = info.ۦۛ۫();
        info.ۦۤۥ(connectTimeout).ۦۦۢ(readTimeout).ۦۢۜ(chunked).ۦۦ۫(ratio).ۦۤۧ(userAgent).ۦۡ۠(referer)
                .ۦۦۚ(secure).ۦۤ۬(authUser).ۦۡ۟(authToken);
        info.ۦۧۡ(contentType);
        info.ۦۢۨ(mimeType);
        request.getInfo().ۦۨۗ(finalUrl).ۦۢۢ(host);
        request.getInfo().ۦۢۦ(redirectUrl);
        if (!TextUtils.isEmpty(extension)) {
            request.getInfo().ۦۧۜ(extension);
        }
        // Only file type 13 is copied onto the request; other values leave the stored type
        // unchanged.
        if (fileType == 13) {
            request.getInfo().ۦۧ۬(fileType);
        }
        // A job cancelled during connecting falls through to onConnectCanceled at the end instead
        // of starting threads.
        if (!downloadJob.isCanceled()) {
            if (threads != null) {
                for (ThreadInfo threadInfo : threads) {
                    threadInfo.ۦۗۦ(info.ۦۛ۟());
                }
            }
            stateCode = 103;
            info.ۦۦۦ(stateCode);
            AtomicBoolean handled = new AtomicBoolean(false);
            AtomicBoolean restored = new AtomicBoolean(false);
            AtomicInteger threadLimit = new AtomicInteger();
            // prepareThreads fills handled, restored and threadLimit as outputs besides returning
            // whether ranges are used.
            boolean ranged = prepareThreads(resumeFrom, acceptRanges, threads, handled, restored, threadLimit, singleThread);
            // When prepareThreads has handled the request, no thread starts; finishWithState runs
            // only in the ranged case.
            if (handled.get()) {
                if (ranged) {
                    finishWithState(145, false, false);
                }
                return;
            }
            if (!restored.get()) {
                info.ۦۦۡ(multiStream).ۦۨ۟(streamCount).ۦۨۘ(0).ۦۦۙ(0);
            }
            listener.onConnectionReady(finalUrl, length, info.ۦۘۛ(), acceptRanges, request.getInfo().ۦۗۦ(),
                    request.getInfo().ۦۘۖ(), request.getInfo().ۦۛ۬(), disposition, mimeType, info.ۦۚۛ(), extension,
                    request.getInfo().ۦۛۢ(), info.ۦۚۗ(), request.getInfo().ۦۗۥ(), info);
            stateCode = 104;
            info.ۦۦۦ(104);
            int poolSize;
            // The info.ۦۘۘ() cap applies only to ranged downloads: a limit of 8 with a cap of 4
            // gives a pool of 4.
            if (ranged && threadLimit.get() > info.ۦۘۘ()) {
                poolSize = info.ۦۘۘ();
            } else {
                poolSize = threadLimit.get();
            }
            ExecutorService service = executor;
            // A live executor is reused as is, so the caps below apply only when a new pool is
            // built.
            if (service == null || service.isShutdown() || executor.isTerminated()) {
                try {
                    // A positive info.ۦۚۚ() lowers the pool size, or in the ranged case replaces
                    // it when the first task's range is not free.
                    if (info.ۦۚۚ() > 0) {
                        if (info.ۦۚۚ() < poolSize) {
                            poolSize = info.ۦۚۚ();
                        } else if (ranged && tasks.size() > 0) {
                            ThreadInfo firstThread = tasks.get(0).getThreadInfo();
                            if (firstThread != null
                                    && !isRangeFree(new AtomicInteger(-1),
                                            DownloadUtils.getRange(firstThread.ۦۗۤ(), firstThread.ۦۗ۫()), singleThread)) {
                                poolSize = info.ۦۚۚ();
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                try {
                    int maxThreads = DownloadUtils.MAX_THREAD_COUNT;
                    // Final caps: MAX_THREAD_COUNT, then the task count, so 3 tasks give 3 threads
                    // however high the limit is.
                    if (poolSize > maxThreads) {
                        poolSize = maxThreads;
                    }
                    if (poolSize > tasks.size()) {
                        poolSize = tasks.size();
                    }
                    executor = new ThreadPoolExecutor(poolSize, poolSize, 2L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                } catch (Throwable t) {
                    // A size of zero, for example with no tasks, makes ThreadPoolExecutor throw,
                    // and this unbounded pool is used instead.
                    executor = Executors.newCachedThreadPool();
                }
            }
            // Thread rows are inserted only for a fresh start; restored downloads already have
            // them.
            if (!restored.get() && threads != null && threads.size() > 0) {
                database.insertThreads(info.ۦۛ۟(), threads);
            }
            for (TaskListener task : tasks) {
                // Stops submitting once stop or cancel is flagged; tasks already submitted are
                // left to their own cancel calls.
                if (stopRequested.get() || cancelled.get()) {
                    break;
                }
                task.setFuture(executor.submit(task));
            }
            // Started after submission, so the loop's first isRunning check sees the state set
            // above.
            monitorExecutor().execute(progressLoop);
            return;
        }
        onConnectCanceled();
    }

    @Override
    public void onConnecting() {
        stateCode = 102;
        info.ۦۦۦ(stateCode);
        listener.onConnecting();
    }

    @Override
    public void onCreateFile(long size, long freeSpace) {
        stateCode = 131;
        info.ۦۦۦ(stateCode);
        listener.onCreateFile(size, freeSpace);
    }

    @Override
    public void onM3u8Connected(List<M3u8Segment> segments, long duration, int targetDuration, String playlistUrl,
            int sequence, int version) {
    }

    @Override
    public void onPotentialM3u8AesKey(int index, String method, String keyUri, String iv, String keyFormat) {
    }

    @Override
    public void onResourcesNotFetched(int count, Set<String> resources, boolean fatal) {
    }

    @Override
    public void onResponse(String finalUrl, int responseCode, int connectTimeout, int readTimeout, String contentType,
            String disposition, String eTag, String lastModified, String mimeType, String extension, long length,
            boolean acceptRanges, String host, String cookie, List<M3u8Segment> segments, String referer,
            boolean secure, String userAgent, int fileType, int streamCount, int retryCount, String charset,
            boolean chunked, String authUser, String authToken) {
    }

    @Override
    public void pause() {
        pauseInternal(true);
    }

    @Override
    public void start() {
        lastProgressBytes = 0;
        downloadedBytes = 0;
        info.ۦۤۚ(0L);
        lastError = null;
        restartPending = false;
        resetFlag.set(false);
        inProgress = false;
        pausedFlag.set(false);
        retrying = false;
        stateCode = 101;
        info.ۦۦۦ(stateCode);
        listener.onStart();
        startMonitor();
    }

    @Override
    public boolean supportsRange() {
        return info.ۦۨ۫();
    }

    @Override
    public void processQueue() {
        if (resumeAsync) {
            listener.onResumeSize(info.ۦۛۦ());
        }
        try {
            // Restart a queued thread task with a fresh copy if one is waiting
            if (taskMap.size() > 0) {
                // At most one queued task is restarted per call: a copy replaces it at the same
                // list position and is submitted, and the method returns.
                Map.Entry<Integer, TaskListener> entry = taskMap.firstEntry();
                if (entry != null) {
                    TaskListener task = entry.getValue();
                    int index = tasks.indexOf(task);
                    if (index != -1) {
                        TaskListener newTask = task.copy();
                        tasks.set(index, newTask);
                        newTask.setFuture(executor.submit(newTask));
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            // A failure while restarting is kept as lastError and can then be reported by the
            // error branch below.
            lastError = new DownloadError(e);
        }
        if (isReadyToConnect()) {
            if (resumeAsync) {
                // In resume-only mode, connecting is skipped and notifyWake runs on the callback
                // executor to end the progress loop.
                callbackExecutor().execute(() -> notifyWake());
            } else {
                Map<String, String> cipherParams = info.ۦۖ۟();
                // Cipher parameters are applied only when key or iv is non-empty; otherwise saved
                // state is restored instead.
                if (cipherParams != null && cipherParams.size() > 0
                        && (!TextUtils.isEmpty(cipherParams.get("key"))
                        || !TextUtils.isEmpty(cipherParams.get("iv")))) {
                    try {
                        applyCipherParams(cipherParams);
                    } catch (DownloadError e) {
                        inProgress = false;
                        retrying = false;
                        stateCode = e.getCode();
                        info.ۦۦۦ(stateCode);
                        updateState(true);
                        listener.onFailed(e, stateCode, 0);
                        return;
                    }
                } else {
                    restoreState();
                }
                prepareTransfer();
                finishConnect(true);
            }
        } else if (hasPendingError(0) && lastError != null) {
            inProgress = false;
            retrying = false;
            // 108 replaces the error's own code when the two info values are not the same file and
            // the error is not retryable.
            stateCode = !DownloadUtils.isSameFile(info.ۦۛۡ(), info.ۦۙ۟())
                    && !DownloadUtils.isRetryable(lastError.getCode())
                    ? 108
                    : lastError.getCode();
            info.ۦۦۦ(stateCode);
            updateState(true);
            // A copy is passed so lastError can be cleared, keeping the same error from being
            // reported twice.
            listener.onFailed(new DownloadError(lastError), stateCode, 0);
            lastError = null;
        }
    }

    public static class WrappedException extends Exception {
        public WrappedException(Throwable e) {
            super(e);
        }
    }
}
