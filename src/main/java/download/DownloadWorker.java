/*
 * Runs one download from connection through post-processing: DownloadJob callbacks move stateCode
 * through the connecting and connected codes, onConnected builds a fixed-size pool that runs the
 * TaskListener workers, and progressLoop flushes buffered per-thread offsets to the database every
 * ten seconds. After the transfer, the same object can decompress or decrypt the file, copy or
 * merge segment files, mux audio and video with FFmpeg, and move the result to a preferred folder.
 * Each step writes its code both to stateCode and to info.setStateCode, and most steps also store
 * it through database.updateState. Stopping relies on the atomic flags stopRequested, cancelled
 * and wakeFlag together with the lock monitor, whose notifyAll cuts short the progress loop's
 * timed wait.
 */
package download;

import app.download.DownloadCallback;
import app.download.DownloadConfig;
import app.download.DownloadDatabase;
import app.download.DownloadError;
import app.download.DownloadFile;
import app.download.DownloadListener2;
import app.download.DownloadStatistics;
import app.download.DownloadTask;
import app.download.FileEntry;
import app.download.FileResponse;
import app.download.LockedMap;
import app.download.MediaInfo;
import app.download.StorageFile;
import app.download.StreamInfo;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import android.os.SystemClock;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import java.io.File;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;

public class DownloadWorker implements DownloadTask, DownloadJob.ProgressListener, TaskListener.Stoppable {

    public final DownloadRequest request;
    /**
     * The Context is held through a WeakReference so that this worker does not keep it strongly
     * reachable.
     */
    public final WeakReference<Context> contextRef;
    public final DownloadListener2 listener;
    public final DownloadDatabase database;
    public final String url;
    public final DownloadTask.DownloadCallback callback;

    public final List<TaskListener> tasks;
    public final DownloadInfo info;

    /**
     * Volatile because isRunning and cancel read it from threads other than the ones that change
     * it; every transition here also copies the new value into info.setStateCode.
     */
    public volatile int stateCode;
    /**
     * onError locks a task's index here while that task is being resubmitted, and parks the task
     * here when it cannot be retried at once; processQueue restarts the first parked entry with a
     * fresh copy.
     */
    public final LockedMap<Integer, TaskListener> taskMap = new LockedMap<>();
    public final Map<Integer, Long> lastUpdateTimes = new HashMap<Integer, Long>();
    public boolean restartPending = false;
    public final AtomicBoolean resetFlag = new AtomicBoolean(false);
    public boolean inProgress = false;
    /**
     * Sorted by thread index, so persistProgress stores the fractions as a list in thread order.
     */
    public final TreeMap<Integer, Float> progressByThread = new TreeMap<Integer, Float>();

    /**
     * start, cancel and onConnectFailed all zero these two counters together with info's bytes
     * counter, so a new run never carries over old totals.
     */
    public volatile long downloadedBytes = 0;
    public volatile long lastProgressBytes = 0;
    public ExecutorService executor;
    public ExecutorService backupExecutor;
    public ExecutorService auxExecutor;
    public ExecutorService extraExecutor;
    /**
     * Takes the discard argument of cancel; onConnectCanceled calls cancelPending only when it is
     * true.
     */
    public boolean cancelOnConnect = false;
    /**
     * Writers add entries while holding this map's own monitor; progressLoop drains it under the
     * same monitor and writes the batch to the database outside that lock.
     */
    public final Map<Integer, Long> pendingProgress = new TreeMap<>();
    /**
     * Set by onError and by a failed restart in processQueue; processQueue reports it once and
     * then clears it.
     */
    public DownloadError lastError;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    public final AtomicBoolean wakeFlag = new AtomicBoolean(false);
    /**
     * Monitor for progressLoop's ten-second timed wait; cancel and notifyWake call notifyAll on it
     * so the loop rechecks its flags at once instead of sleeping out the full wait.
     */
    public final Object lock = new Object();
    public boolean pendingStart = false;
    /**
     * When true, persistProgress passes null instead of the thread fractions, and processQueue
     * ends through notifyWake rather than reconnecting.
     */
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
            // The loop only ends at the flag check: once the state is no longer running or any of
            // the three flags is set, and also when reading them throws.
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
                            // Sleeps for at most ten seconds; a notifyAll from cancel or
                            // notifyWake returns early, and the flag test below then skips the
                            // flush so the next check at the top can return.
                            lock.wait(10000L);
                        } catch (Exception e) {
                        }
                    }
                    if (!stopRequested.get() && !wakeFlag.get()) {
                        // The entries are copied and cleared while the monitor is held, so threads
                        // reporting offsets wait only for the copy and not for the database write.
                        // If threads 0 and 2 both reported, the batch holds both keys and
                        // pendingProgress is left empty.
                        Map<Integer, Long> batch = new HashMap<>();
                        synchronized (pendingProgress) {
                            if (pendingProgress.size() > 0) {
                                batch.putAll(pendingProgress);
                                pendingProgress.clear();
                            }
                        }
                        if (batch.size() > 0) {
                            // info.getTag() is the same key that insertThreads uses when thread rows
                            // are first stored.
                            database.updateThreadProgress(info.getTag(), batch);
                        }
                        // Runs on every tick that was not ended by a stop, even when no offsets
                        // were buffered; an exception here or in the write is swallowed so the
                        // loop keeps running.
                        reportProgress();
                    }
                } catch (Throwable e) {
                }
            }
        }
      };

    /**
     * Several fields point at the same objects under two names (downloadInfo and info,
     * downloadDatabase and database, downloadCallback and callback, downloadTaskList and tasks),
     * so methods that use either name share one state. setupWorker runs last, after every final
     * field has been assigned.
     */
    public DownloadWorker(Context context, DownloadRequest request, DownloadListener2 listener, DownloadDatabase database, String url, DownloadTask.DownloadCallback callback) {
        this.request = request;
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.database = database;
        this.url = url;
        this.callback = callback;
        this.tasks = new LinkedList<>();
        this.info = request.getInfo();
        this.config = new DownloadConfig(info);
        this.taskTag = info.getTag();
        this.taskName = info.getFileName();
        this.downloadInfo = info;
        this.downloadDatabase = database;
        this.downloadCallback = callback;
        this.downloadTaskList = tasks;
        setupWorker();
    }

    /**
     * Example with prefix "t_" and excludedName "t_0": a file "t_1" of 10 bytes passes, while
     * "t_0" itself and an empty "t_2" both fail.
     */
    public static boolean isOtherNonEmptyWithPrefix(String prefix, String excludedName, FileEntry entry) {
        return entry.getName().startsWith(prefix) && !entry.getName().equals(excludedName) && entry.getLength(false) > 0L;
    }

    /**
     * Checks only the name prefix and a positive getLength(false); there is no excluded name here.
     */
    public static boolean isNonEmptyWithPrefix(String prefix, FileEntry entry) {
        return entry.getName().startsWith(prefix) && entry.getLength(false) > 0L;
    }

    /**
     * Reports at most once per second by comparing the clock with lastTime; the percentage is
     * computed in double, so 250 bytes of 1000 gives 25.0.
     */
    private void updateProgress(AtomicLong lastTime, long totalSize, DownloadStatistics stats) {
        try {
            if (System.currentTimeMillis() - lastTime.get() >= 1000) {
                lastTime.set(System.currentTimeMillis());
                notifyProgress(stateCode, (float) (stats.getDownloaded() * 100.0 / totalSize));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only a DownloadError is caught. It clears inProgress and retrying, makes the error's code
     * the new state, stores it with updateState(true) and reports onFailed with a duration of 0.
     * Any other exception reaches the caller.
     */
    private void initialize() {
        try {
            applyCipherParams(info.headers());
            prepareTransfer();
            finishConnect(true);
        } catch (DownloadError e) {
            inProgress = false;
            retrying = false;
            stateCode = e.getCode();
            info.setStateCode(stateCode);
            updateState(true);
            listener.onFailed(e, stateCode, 0);
        }
    }

    /**
     * wakeFlag makes progressLoop skip its flush and exit at its next check, and notifyAll ends a
     * wait already in progress; dispatchState runs after both are set.
     */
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

    /**
     * A failed write is printed and swallowed, so callers go on as if the progress had been saved.
     */
    private void persistProgress() {
        try {
            database.updateProgress(info, resumeAsync ? null : DownloadUtils.toList(progressByThread.values()));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Same test as isNonEmptyWithPrefix.
     */
    public static boolean isNonEmptyPartWithPrefix(String prefix, FileEntry entry) {
        return entry.getName().startsWith(prefix) && entry.getLength(false) > 0L;
    }

    /**
     * Passes all three arguments to dispatchState unchanged.
     */
    private void delegateDispatch(int event, boolean isDownload, boolean isFinished) {
        dispatchState(event, isDownload, isFinished);
    }

    /**
     * Same test as isNonEmptyWithPrefix.
     */
    public static boolean isNonEmptyChunkWithPrefix(String prefix, FileEntry entry) {
        return entry.getName().startsWith(prefix) && entry.getLength(false) > 0L;
    }

    /**
     * stopRequested is set and the lock notified before anything else, so progressLoop stops
     * flushing at once. The counters and flags are then reset, the job and every task are
     * cancelled, and listeners are told unless the state is 104 or 131.
     */
    @Override
    public void cancel(boolean discard) {
        // Finishing and finished states are not cancelled
        if (stateCode != 149 && stateCode != 150 && stateCode != 144 && stateCode != 152 && stateCode != 151
                && stateCode != 153 && stateCode != 160 && stateCode != 158 && stateCode != 170) {
            stopRequested.set(true);
            try {
                synchronized (lock) {
                    lock.notifyAll();
                }
            } catch (Exception e) {
            }
            // Stored for onConnectCanceled, which decides from it whether cancelPending runs.
            cancelOnConnect = discard;
            lastProgressBytes = 0L;
            downloadedBytes = 0L;
            info.setBytesCounter(0L);
            lastError = null;
            restartPending = false;
            resetFlag.set(false);
            pausedFlag.set(false);
            inProgress = false;
            retrying = false;
            // Read into a local once, so the null check and the cancel call use the same job even
            // if the field changes meanwhile.
            DownloadJob job = downloadJob;
            if (job != null) {
                job.cancel();
            }
            for (TaskListener task : tasks) {
                task.cancel();
            }
            // In states 104 and 131 notifyCanceled is not called here, although the job and the
            // tasks have already been cancelled above.
            if (stateCode != 104 && stateCode != 131) {
                notifyCanceled();
            }
        }
    }

    /**
     * Both checks are answered by the listener.
     */
    @Override
    public boolean isDataUsageExceededLimitInCurrentSession() {
        return listener.isDataUsageExceededLimitInCurrentSession();
    }

    @Override
    public boolean isLowBattery(Context context) {
        return listener.isLowBattery(context);
    }

    /**
     * Returns true for 101 to 104, for 131, and for every code that cancel declines to act on.
     * This is the condition that keeps progressLoop running.
     */
    @Override
    public boolean isRunning() {
        return stateCode == 101 || stateCode == 102 || stateCode == 103 || stateCode == 104
                || stateCode == 131 || stateCode == 149 || stateCode == 150 || stateCode == 144
                || stateCode == 152 || stateCode == 151 || stateCode == 153 || stateCode == 160
                || stateCode == 158 || stateCode == 170;
    }

    /**
     * Unlike the failure paths, this calls updateState with false.
     */
    @Override
    public void onConnectCanceled() {
        if (cancelOnConnect) {
            cancelPending();
        }
        releaseResources();
        stateCode = 107;
        info.setStateCode(stateCode);
        updateState(false);
        listener.onConnectCanceled();
    }

    /**
     * The job's own state decides the outcome: a cancelled job takes the onConnectCanceled path, a
     * paused job the pause path, and only otherwise does errorCode become the new state.
     * Cancellation is tested before pause.
     */
    @Override
    public void onConnectFailed(DownloadError error, int errorCode, long duration) {
        lastProgressBytes = 0L;
        downloadedBytes = 0L;
        info.setBytesCounter(0L);
        if (downloadJob.isCanceled()) {
            onConnectCanceled();
        } else if (downloadJob.isPaused()) {
            handlePause();
        } else {
            stateCode = errorCode;
            info.setStateCode(stateCode);
            updateState(true);
            listener.onConnectFailed(error, stateCode, duration);
        }
    }

    @Override
    public void onConnectPaused() {
        handlePause();
    }

    /**
     * Sets state 139 and tells the listener, without calling updateState.
     */
    @Override
    public void onConnectTorrent(String torrentUrl) {
        stateCode = 139;
        info.setStateCode(stateCode);
        listener.onConnectTorrent(torrentUrl);
    }

    /**
     * Stores the connection parameters, then prepares the thread rows through prepareThreads.
     * Unless prepareThreads reports the case as handled, it builds or reuses the pool, submits
     * every task and starts progressLoop. If the job was cancelled during the connect, it only
     * goes through onConnectCanceled.
     */
    @Override
    public void onConnected(String finalUrl, String redirectUrl, String contentType, long length, long resumeFrom,
            boolean acceptRanges, String eTag, int responseCode, String disposition, String mimeType,
            ArrayList<ThreadInfo> threads, boolean resumed, String extension, int fileType, String host,
            int connectTimeout, int readTimeout, String cookie, boolean chunked, double ratio, boolean singleThread,
            boolean keepAlive, boolean multiStream, int streamCount, String userAgent, String referer,
            boolean secure, String authUser, String authToken) {
        // threadCount is read from info before the setters below overwrite info's fields.
        connectTime = System.currentTimeMillis();
        threadCount = info.getM3u8PercentCompletion();
        // The values are taken by position, so any change to the order of onConnected's parameters
        // changes what each setter receives.
        info.setLinkType(connectTimeout).setSpecialType(readTimeout).setConversionNeeded(chunked).setRuntime(ratio).setIdentifier(userAgent).setAdditionalHeaders(referer)
                .setM3u8KeyReq(secure).setInitialUrl(authUser).setAdditionalFields(authToken);
        info.setUserAgent(contentType);
        info.setContentEncoding(mimeType);
        request.getInfo().ۦۨۗ(finalUrl).ۦۢۢ(host);
        request.getInfo().ۦۢۦ(redirectUrl);
        if (!TextUtils.isEmpty(extension)) {
            request.getInfo().ۦۧۜ(extension);
        }
        // Only a fileType of 13 is written; any other value leaves the request's info as it was.
        if (fileType == 13) {
            request.getInfo().ۦۧ۬(fileType);
        }
        if (!downloadJob.isCanceled()) {
            if (threads != null) {
                // Each ThreadInfo receives info.getTag() before prepareThreads and insertThreads
                // see it.
                for (ThreadInfo threadInfo : threads) {
                    threadInfo.ۦۗۦ(info.getTag());
                }
            }
            stateCode = 103;
            info.setStateCode(stateCode);
            // handled, restored and threadLimit are out-parameters that prepareThreads fills;
            // ranged is its return value.
            AtomicBoolean handled = new AtomicBoolean(false);
            AtomicBoolean restored = new AtomicBoolean(false);
            AtomicInteger threadLimit = new AtomicInteger();
            boolean ranged = prepareThreads(resumeFrom, acceptRanges, threads, handled, restored, threadLimit, singleThread);
            // When prepareThreads marks the connection as handled, no pool is built and no task is
            // submitted; state 145 is set only if the download is also ranged.
            if (handled.get()) {
                if (ranged) {
                    finishWithState(145, false, false);
                }
                return;
            }
            // A download that was not restored takes its split settings from this connection and
            // starts its completion counter again at 0.
            if (!restored.get()) {
                info.setSplitType(multiStream).setPartCount(streamCount).setM3u8PercentCompletion(0).setM3u8PercentCompletion(0);
            }
            // The listener hears about the connection while the state is still 103; state 104
            // follows.
            listener.onConnectionReady(finalUrl, length, info.getLength(), acceptRanges, request.getInfo().ۦۗۦ(),
                    request.getInfo().ۦۘۖ(), request.getInfo().ۦۛ۬(), disposition, mimeType, info.getThreadNum(), extension,
                    request.getInfo().ۦۛۢ(), info.getThreadCountUser(), request.getInfo().ۦۗۥ(), info);
            stateCode = 104;
            info.setStateCode(104);
            int poolSize;
            // The info.getM3u8ThreadNum() cap applies only to ranged downloads: a limit of 8 with a cap of 4
            // gives a pool of 4.
            if (ranged && threadLimit.get() > info.getM3u8ThreadNum()) {
                poolSize = info.getM3u8ThreadNum();
            } else {
                poolSize = threadLimit.get();
            }
            // A pool that is still live from an earlier connection is reused with its old size; a
            // new pool is built only when none exists or the old one is shut down or terminated.
            ExecutorService service = executor;
            if (service == null || service.isShutdown() || executor.isTerminated()) {
                try {
                    // A positive info.getThreadCountUser() lowers the pool size, or in the ranged case replaces
                    // it when the first task's range is not free.
                    if (info.getThreadCountUser() > 0) {
                        if (info.getThreadCountUser() < poolSize) {
                            poolSize = info.getThreadCountUser();
                        } else if (ranged && tasks.size() > 0) {
                            ThreadInfo firstThread = tasks.get(0).getThreadInfo();
                            if (firstThread != null
                                    && !isRangeFree(new AtomicInteger(-1),
                                            DownloadUtils.getRange(firstThread.getUriResoluted(), firstThread.getUri()), singleThread)) {
                                poolSize = info.getThreadCountUser();
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                try {
                    // Clamps the size, for example 12 becomes 8 if MAX_THREAD_COUNT is 8, and then
                    // 3 when only three tasks exist. With no tasks the size becomes 0,
                    // ThreadPoolExecutor rejects it with an IllegalArgumentException, and the
                    // catch uses a cached pool instead.
                    int maxThreads = DownloadUtils.MAX_THREAD_COUNT;
                    if (poolSize > maxThreads) {
                        poolSize = maxThreads;
                    }
                    if (poolSize > tasks.size()) {
                        poolSize = tasks.size();
                    }
                    // Core and maximum size are equal, so the pool never grows; tasks beyond the
                    // pool size wait in the unbounded queue.
                    executor = new ThreadPoolExecutor(poolSize, poolSize, 2L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                } catch (Throwable t) {
                    executor = Executors.newCachedThreadPool();
                }
            }
            // Thread rows are inserted only for a download that was not restored; rows that were
            // restored are left as they are.
            if (!restored.get() && threads != null && threads.size() > 0) {
                database.insertThreads(info.getTag(), threads);
            }
            // Submission stops at the first task that finds stopRequested or cancelled set, and
            // later tasks are never submitted. Each future is stored on its task so that the task
            // can be cancelled later.
            for (TaskListener task : tasks) {
                if (stopRequested.get() || cancelled.get()) {
                    break;
                }
                task.setFuture(executor.submit(task));
            }
            // The loop is started only after every task has been submitted; it runs until
            // isRunning turns false or a stop flag is set.
            monitorExecutor().execute(progressLoop);
            return;
        }
        onConnectCanceled();
    }

    /**
     * Sets state 102 and tells the listener; nothing is stored in the database.
     */
    @Override
    public void onConnecting() {
        stateCode = 102;
        info.setStateCode(stateCode);
        listener.onConnecting();
    }

    /**
     * Sets state 131 and passes the size and free space on to the listener.
     */
    @Override
    public void onCreateFile(long size, long freeSpace) {
        stateCode = 131;
        info.setStateCode(stateCode);
        listener.onCreateFile(size, freeSpace);
    }

    /**
     * These M3U8 and resource callbacks are accepted and ignored: no state or field changes.
     */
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

    /**
     * Accepted and ignored; the connection data is taken from onConnected instead.
     */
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

    /**
     * Every per-run counter and flag is reset before the state becomes 101, so no error, pause or
     * byte count from an earlier run carries over. The listener hears onStart before startMonitor
     * runs.
     */
    @Override
    public void start() {
        lastProgressBytes = 0;
        downloadedBytes = 0;
        info.setBytesCounter(0L);
        lastError = null;
        restartPending = false;
        resetFlag.set(false);
        inProgress = false;
        pausedFlag.set(false);
        retrying = false;
        stateCode = 101;
        info.setStateCode(stateCode);
        listener.onStart();
        startMonitor();
    }

    @Override
    public boolean supportsRange() {
        return info.isRangeSupported();
    }

    /**
     * Restarts a parked thread task when there is one. Otherwise it either reconnects, when
     * isReadyToConnect allows it, or reports the last error when hasPendingError(0) holds and
     * lastError is set.
     */
    @Override
    public void processQueue() {
        // In resume-async mode, the completion counter is reported before anything else happens.
        if (resumeAsync) {
            listener.onResumeSize(info.getM3u8PercentCompletion());
        }
        try {
            // Restart a queued thread task with a fresh copy if one is waiting
            if (taskMap.size() > 0) {
                Map.Entry<Integer, TaskListener> entry = taskMap.firstEntry();
                if (entry != null) {
                    TaskListener task = entry.getValue();
                    // The copy takes the old task's place at the same index, so index-based
                    // lookups such as getDownloadedBefore see the new task. The method returns
                    // right after submitting it.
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
            // A failed restart is kept as lastError, and the method goes on to the checks below.
            lastError = new DownloadError(e);
        }
        // Headers that hold a non-empty "key" or "iv" are applied as cipher parameters; otherwise
        // restoreState runs. For example {"key": "", "iv": "ab"} applies them, while an empty map
        // restores state. prepareTransfer and finishConnect follow in both cases.
        if (isReadyToConnect()) {
            if (resumeAsync) {
                callbackExecutor().execute(() -> notifyWake());
            } else {
                Map<String, String> cipherParams = info.headers();
                if (cipherParams != null && cipherParams.size() > 0
                        && (!TextUtils.isEmpty(cipherParams.get("key"))
                        || !TextUtils.isEmpty(cipherParams.get("iv")))) {
                    try {
                        applyCipherParams(cipherParams);
                    } catch (DownloadError e) {
                        inProgress = false;
                        retrying = false;
                        stateCode = e.getCode();
                        info.setStateCode(stateCode);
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
            // State 108 is used when the URL and referer are not the same file and the error is
            // not retryable; otherwise the error's own code becomes the state. The listener gets a
            // copy of the error, and lastError is cleared afterwards.
            stateCode = !DownloadUtils.isSameFile(info.getUrl(), info.getReferer())
                    && !DownloadUtils.isRetryable(lastError.getCode())
                    ? 108
                    : lastError.getCode();
            info.setStateCode(stateCode);
            updateState(true);
            listener.onFailed(new DownloadError(lastError), stateCode, 0);
            lastError = null;
        }
    }

    /**
     * Carries any Throwable as the cause of a checked exception.
     */
    public static class WrappedException extends Exception {
        public WrappedException(Throwable e) {
            super(e);
        }
    }

    /**
     * Built from info in the constructor; startJob reads the request it holds.
     */
    public final DownloadConfig config;

    /**
     * info.getTag() as it was at construction.
     */
    public final String taskTag;

    public ExecutorService downloadExecutor;

    public ExecutorService mergeExecutor;

    public ExecutorService ioExecutor;

    /**
     * Finished byte lengths by task index, read by isPreviousDone and getDownloadedBefore.
     */
    public final Map<Integer, Long> finishedLengths = new HashMap<>();

    /**
     * Set by startJob and run on the IO executor; this is a different field from downloadJob.
     */
    public DownloadJob job;

    /**
     * Set once any error with code 416 arrives; together with more than one task it makes onError
     * fall back to a single thread.
     */
    public boolean rangeNotSatisfiable = false;

    /**
     * Lets the success branch of onError run only once; stopTasks and pauseTasks clear it again.
     */
    public boolean errorHandled = false;

    /**
     * Fraction done per task index, from 0 to 1, written by onProgress and passed to
     * callback.onUpdate.
     */
    public final TreeMap<Integer, Float> progressByTask = new TreeMap<>();

    /**
     * Start of the 500 ms window used by getNextBlockCount; 0 means the window has not started
     * yet.
     */
    public volatile long lastSpeedCheck = 0;

    public volatile long lastSpeedBytes = 0;

    public boolean needsCleanup = false;

    public final Map<Integer, Long> taskProgress = new TreeMap<>();

    public boolean noRanges = false;

    /**
     * When true, onProgress estimates remaining time from part counts, and isPreviousDone and
     * getDownloadedBefore stop looking at ordering.
     */
    public boolean estimateSpeed = false;

    /**
     * Time and part count at the first estimate; startJob resets the time to 0, so a new baseline
     * is taken.
     */
    public long speedStartTime = 0;

    public int speedStartCount = 0;

    public boolean stopping = false;

    /**
     * Set on the first onProgress call and read by isProgressStarted.
     */
    public final AtomicBoolean progressStarted = new AtomicBoolean(false);


    /**
     * The folder is prepared before the file is opened for writing, and the returned response
     * carries the expected length.
     */
    @Override
    public synchronized FileResponse prepareFile(String folder, String fileName, long length) throws DownloadException, IOException {
        new StorageFile(folder).prepare();
        FileResponse response = new StorageFile(folder, fileName).openForWrite(getContext(), true);
        response.setLength(length);
        return response;
    }


    @Override
    public synchronized void onProgress(int index, long downloaded, long total, long totalDownloaded, long totalLength, long bytesRead) {
        progressStarted.set(true); // Mark that progress has started

        if (info.getLength() > 0) {
            // The fraction is clamped to 1 when downloaded reaches total and is 0 when total is
            // unknown; 300 of 1200 gives 0.25. Nothing is recorded while info's total length is
            // unknown.
            float progress = total > 0 ? (float) (downloaded >= total ? 1 : (double) downloaded / total) : 0;
            progressByTask.put(index, progress);
        }

        long now = System.currentTimeMillis();

        updateSpeed(now);

        if(estimateSpeed) {
            long eta = -1;

            // The first call only records the baseline. Later calls compute parts left × elapsed
            // time ÷ parts done since the baseline: baseline 10, now 30 of 100 after 20000 ms
            // gives 70 × 20000 ÷ 20 = 70000 ms. The estimate stays -1 until at least one part has
            // finished.
            if(info.getPartCount() > 0) {
                if (speedStartTime == 0) {
                    speedStartTime = now;
                    speedStartCount = info.getM3u8PercentCompletion();
                } else {
                    final int currentBlock = info.getM3u8PercentCompletion();
                    final int tasksCompleted = currentBlock - speedStartCount;
                    final int tasksLeft = info.getPartCount() - currentBlock;
                    long timeDiff = (now - speedStartTime);
                    if(tasksCompleted > 0 && timeDiff > 0) eta = (tasksLeft * timeDiff) / tasksCompleted;
                }
            }

            info.setCountDownToPause(eta);
        }

        // The running byte counter that getNextBlockCount measures against.
        info.setBytesCounter(info.getBytesCounter() + bytesRead);
        taskProgress.put(index, downloaded);
        // The callback receives the live progressByTask map itself, not a copy.
        callback.onUpdate(totalDownloaded, totalLength, progressByTask, bytesRead, info.getFinished(), info.getLength());
    }



    /**
     * Tasks are aborted from last to first, then each executor is shut down with shutdownNow,
     * which interrupts running work. Every step has its own catch, so one failure does not skip
     * the rest.
     */
    @Override
    public synchronized void stop() {
        try {
            for (int i = tasks.size() - 1; i >= 0; i--) {
                try {
                    tasks.get(i).abort();
                } catch (Throwable t) { }
            }
        } catch (Throwable t) { }

        try {
            executor.shutdownNow();
        } catch (Throwable t) { }

        try {
            if (mergeExecutor != null) mergeExecutor.shutdownNow();
        } catch (Throwable t) { }

        try {
            if (ioExecutor != null) ioExecutor.shutdownNow();
        } catch (Throwable t) { }

        try {
            if (downloadExecutor != null) downloadExecutor.shutdownNow();
        } catch (Throwable t) { }
    }


    @Override
    public void onError(DownloadException error, int statusCode, DownloadTask task) {
        // Once cancelled, every further error is ignored.
        if (cancelled.get()) return;

        if(error.getCode() == 416) { // HTTP_UNSATISFIABLE
            rangeNotSatisfiable = true;
        }

        try {
            // Status 157, or an error whose message counts as retryable, stops every task, from
            // last to first.
            if (statusCode == 157 || DbUtils2.isRetryableError(error.getErrorMessage())) {
                for (int i = tasks.size()-1; i >= 0; i--) {
                    try {
                        tasks.get(i).stop();
                    } catch (Throwable t) { }
                }
            }
        } catch (Throwable t) { }

        // Records the error, marks the worker cancelled and returns, so the check at the top drops
        // any later error.
        if (statusCode == 157) {
            lastError = new DownloadError(error.getCode(), error);
            cancelled.set(true);
            setFinished(false);
            return;
        }

        // How the message is classified picks one of the three branches below.
        boolean isSuccess = isSuccessCode(error.getErrorMessage());

        // Only the first such error is acted on until stopTasks or pauseTasks clear errorHandled;
        // its status becomes the new state.
        if (isSuccess && !errorHandled) {
            errorHandled = true;
            stateCode = statusCode;
            info.setStateCode(stateCode);

            // Falls back to a single non-resumable thread without ranges when all of these hold:
            // the download is not M3U8, it has more than one task, a 416 was seen, no range retry
            // has been made yet, and getFinished is not positive. The stored thread rows for the
            // tag are deleted.
            if(!info.isM3u8() && tasks.size() > 1 && rangeNotSatisfiable &&
                    !info.isRangeRetried() && info.getFinished() <= 0) {

                info.setAutoStart(false, false);
                info.setThreadNum(1, false)
                        .setResumable(false)
                        .setRangeSupported(false)
                        .setUseDbResume(true);
                callback.updateSegment(1, false);
                database.deleteById(info.getTag());
            }

            setActive(true);
            callback.onError(error, statusCode, 0);
        } else if (!isSuccess && task != null && error.getCode() != 416 &&
                error.getCode() != 429 && error.getCode() != 509 && // HTTP_TOO_MANY_REQUESTS & HTTP_BANDWIDTH_LIMIT_EXCEEDED
                DbUtils2.isNetworkError(error.getErrorMessage()) &&
                !DbUtils2.isFileChanged(info.getUrl(), info.getReferer(), info.getRefererOrig()) &&
                !DbUtils2.isUrlChanged(info.getUrl(), info.getReferer()) &&
                (info.ۦۢۙ(getContext()) && !estimateSpeed)) {
            // Reached only for non-success network errors other than 416, 429 and 509, when the
            // URL and file are unchanged, the context check passes and estimateSpeed is off. A
            // task that can retry is resubmitted with its index locked; otherwise it is parked in
            // taskMap for processQueue.
            if (task.canRetry()) {
                try {
                    // The delay is at least three seconds: 1000 ms becomes 3000 ms, while 5000 ms
                    // stays as it is.
                    task.setRetryDelay(Math.max(task.getRetryDelay(), 3000));
                    taskMap.lock(task.getIndex());
                    task.setFuture(executor.submit(task));
                    return;
                } catch (Throwable t) {
                    // If resubmission throws while the index is still locked, the task is not
                    // parked as well.
                    if (taskMap.isLocked(task.getIndex())) return;
                }
            } else if (taskMap.isLocked(task.getIndex())) {
                return;
            }
            taskMap.put(task.getIndex(), task);
        } else {
            // An earlier error is kept when the new one counts as retryable; a non-retryable error
            // always replaces it.
            if (lastError == null || !DbUtils2.isRetryableError(error.getErrorMessage())) {
                lastError = new DownloadError(error.getCode(), error);
            }
        }
    }



    /**
     * Index 0 is always ready, and so is every index when estimateSpeed or noRanges is set.
     * Otherwise index 3, for example, is ready when finishedLengths holds a positive length for 2,
     * or else when the task with index 2 has a positive length. It returns false when no task has
     * index 2.
     */
    @Override
    public boolean isPreviousDone(int index) {
        if (estimateSpeed || noRanges || index == 0) return true;
        Long previousLength = finishedLengths.get(index - 1);
        if (previousLength != null && previousLength > 0) {
            return true;
        }
        for (DownloadTask task : tasks) {
            if (task.getIndex() == index - 1) {
                return task.getLength() > 0;
            }
        }
        return false;
    }


    @Override
    public void suspendTasks() {
        for (DownloadTask task : tasks) { task.pause(); }
    }


    /**
     * Adds the positive lengths below index from finishedLengths and from the live tasks.
     * finishedLengths {0: 100} and a task at index 1 with length 200 give 300 for index 2. It
     * returns 0 when estimateSpeed or noRanges is set.
     */
    @Override
    public long getDownloadedBefore(int index) {
        if (estimateSpeed || noRanges) return 0;
        long downloaded = 0;
        for(final Map.Entry<Integer, Long> entry : finishedLengths.entrySet()) {
            if(entry.getKey() < index && entry.getValue() > 0) {
                downloaded += entry.getValue();
            }
        }
        for(final DownloadTask task : tasks) {
            if(task.getIndex() < index && task.getLength() > 0) {
                downloaded += task.getLength();
            }
        }
        return downloaded;
    }


    @Override
    public void resumeTasks() {
        for (DownloadTask task : tasks) { task.resume(); }
    }


    @Override
    public long getSpeed() { return updateSpeed(System.currentTimeMillis()); }


    /**
     * Allows a number of blocks within a 500 ms window. The first call only starts the window and
     * returns 0. Inside the window the allowance is lastSpeedBytes − current counter + blockSize ×
     * 512, capped at max. Once the window is over it restarts and allows max ÷ blockLen.
     */
    @Override
    public synchronized int getNextBlockCount(int max) {
        if (lastSpeedCheck == 0) {
            lastSpeedCheck = System.currentTimeMillis();
            return 0;
        }

        int blocks = 0;
        int blockSize = info.getBlockSize();
        long bytes = blockSize * 512L;
        long now = System.currentTimeMillis();
        long elapsedTime = now - lastSpeedCheck;
        int blockLen = getBlockSize(blockSize);

        // Example: blockSize 16 gives 8192; with lastSpeedBytes 10000 and a counter of 14000 the
        // allowance is 4192, so a blockLen of 1024 gives 4 blocks when max is larger.
        if (elapsedTime < 500) {
            long totalBytes = lastSpeedBytes - info.getBytesCounter() + bytes;
            if (totalBytes > max) {
                blocks = max / blockLen;
            } else {
                blocks = (int) (totalBytes / blockLen);
            }
        } else {
            lastSpeedBytes = info.getBytesCounter();
            lastSpeedCheck = now;
            blocks = max / blockLen;
        }
        return blocks;
    }


    /**
     * Queues doStart on the download executor and returns at once.
     */
    @Override
    public void startAsync() {
        getDownloadExecutor().execute(this::doStart);
    }


    @Override
    public boolean isProgressStarted() {
        return progressStarted.get();
    }


    /**
     * Acts only when canStart allows it. A cancelled worker ends in 157 with an error taken from
     * lastError, or else a new 157 with the resource message. Otherwise the state becomes 106 and
     * onStopped runs. Both paths clear errorHandled and stopping.
     */
    @Override
    public void stopTasks() {
        if (canStart()) {
            boolean isCancelled = cancelled.get();
            errorHandled = false;
            stopping = false;
            if (isCancelled) {
                stateCode = 157;
                info.setStateCode(stateCode);
                // With more than four tasks, a user thread count above four is lowered to four.
                if(tasks.size() > 4 && info.getThreadCountUser() > 4) info.setThreadCountUser(4);
                setActive(true);
                callback.onError(lastError != null ? new DownloadException(lastError) : new DownloadException(157, getContext().getString(ResourceIds4.errorMessage)), stateCode, 0);
            } else {
                stateCode = 106;
                info.setStateCode(stateCode);
                setActive(true);
                callback.onStopped();
            }
        }
    }


    /**
     * Acts only when canPause allows it. Cleanup runs before resources are released when
     * needsCleanup is set; unlike stopTasks, this passes false to setActive.
     */
    @Override
    public void pauseTasks() {
        if (canPause()) {
            errorHandled = false;
            stopping = false;
            if (needsCleanup) cleanup();
            releaseResources();
            stateCode = 107;
            info.setStateCode(stateCode);
            setActive(false);
            callback.onPaused();
        }
    }


    /**
     * Cancels every task in list order.
     */
    @Override
    public void cancelTasks() {
        for (DownloadTask task : tasks) { task.cancel(); }
    }


    /**
     * Queues doMerge on the IO executor and returns at once.
     */
    public void mergeAsync() {
        getIoExecutor().execute(this::doMerge);
    }


    /**
     * Copies a file or a whole tree. The shared downloaded counter adds up across every recursive
     * call, so the reported progress covers the whole copy. A file whose path equals the target's
     * is skipped, so nothing is copied onto itself.
     */
    public final void copyRecursive(StorageFile source, StorageFile target, AtomicLong lastUpdate, AtomicLong downloaded) throws IOException {
        if (source.getPath().equals(target.getPath())) return;

        if (!source.isDirectory()) {
            // The old target is deleted before a new stream is opened on it.
            target.delete();
            InputStream input = null;
            OutputStream output = null;
            try {
                input = source.openInputStream2();
                output = target.openOutputStream();

                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                    downloaded.addAndGet(bytesRead);
                    long current = System.currentTimeMillis();
                    // At most once per second, in whole percent of info's length: 3145728 of
                    // 12582912 bytes gives 25. It reports 0 when the length is unknown.
                    if(current - lastUpdate.get() >= 1000) {
                        lastUpdate.set(current);
                        callback.onCopyProgress(info.getLength() > 0 ? (downloaded.get() * 100L) / info.getLength() : 0.0F);
                    }
                }
            } finally {
                DbUtils2.closeQuietly(input);
                DbUtils2.closeQuietly(output);
            }
        } else {
            // The target folder is prepared first; a source whose listing is null ends that branch
            // without copying anything.
            target.prepare();
            List<StorageFile> children = source.listFiles();
            if (children == null) return;

            for (StorageFile child : children) {
                copyRecursive(child, new StorageFile(target.getDirectory(), child.getName()), lastUpdate, downloaded);
            }
        }
    }


    /**
     * Replaces a gzip- or deflate-encoded download with its decoded bytes, under the original name
     * when the rename works. M3U8 downloads and other encodings return at once.
     */
    public final void decompressResponse() {
        if (info.isM3u8() || !DbUtils2.hasEncoding(info.getContentEncoding(), "gzip", "deflate")) {
            return;
        }

        StorageFile compressedFile = null;
        StorageFile decompressedFile = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            compressedFile = new StorageFile(info.getFolder(), info.getFileName());
            String tempFile = DbUtils2.buildFilePath(getContext(), info, false);
            decompressedFile = new StorageFile(info.getFolder(), tempFile);
            // The counter sits under the decoder, so progress follows compressed bytes read: 40 of
            // 100 compressed bytes reports 40 whatever the output size.
            CountingInputStream counter = new CountingInputStream(compressedFile.openInputStream2());
            input = counter;
            if("gzip".equalsIgnoreCase(info.getContentEncoding())) {
                input = new GZIPInputStream(counter);
            } else {
                // Inflater() expects zlib-wrapped deflate data with a header and checksum.
                input = new InflaterInputStream(counter, new Inflater());
            }
            output = decompressedFile.openOutputStream();

            byte[] buffer = new byte[8192];
            int bytesRead;
            long lastUpdate = 0;
            // Read once before the loop; when it is 0, progress stays at 0.
            long fileLen = compressedFile.getSize(false);

            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
                long now = System.currentTimeMillis();
                if(now - lastUpdate >= 1000) {
                    lastUpdate = now;
                    float progress;
                    if(fileLen > 0) {
                        // Whole-percent long division, capped at 100 when reported.
                        progress = (counter.getCount() * 100L) / fileLen;
                    } else {
                        progress = 0;
                    }
                    callback.onProgress(progress > 100 ? 100 : progress);
                }
            }

            // The compressed file is deleted before the decoded file takes its name. If the rename
            // fails, info switches to the decoded file's name, the database is updated and the
            // callback is told.
            compressedFile.delete();
            if(!decompressedFile.renameTo(compressedFile.getName())) {
                String folder = info.getFolder();
                String tempName = info.getFileName();
                info.setFolder(folder);
                info.setFileName(decompressedFile.getName());
                decompressedFile = null;
                database.update(info);
                DbUtils2.renameFile(folder, tempName, true);
                callback.onFileChanged(info.getFolder(), info.getFileName(), info.getType());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // On any failure the partial decoded file is deleted, and the compressed file may be
            // renamed to a name derived from the content encoding. When that rename works, info
            // takes the new name with type 1 and the change is stored and reported.
            DbUtils2.deleteQuietly(decompressedFile);
            if (compressedFile != null) {
                String newFileName = DbUtils2.getFileNameFromHeader(info.getContentEncoding(), compressedFile.getName());
                if (!DbUtils2.hasEncoding(newFileName, compressedFile.getName()) && compressedFile.renameTo(newFileName)) {
                    info.setFileName(newFileName);
                    info.setType(1);
                    database.update(info);
                    callback.onFileChanged(info.getFolder(), info.getFileName(), info.getType());
                }
            }
        } finally {
            DbUtils2.closeQuietly(input);
            DbUtils2.closeQuietly(output);
        }
    }


    /**
     * Resets the estimate baseline and stamps setFinished with the current time before building
     * the FetchTask, which reports back to this worker. The task then runs on the IO executor.
     */
    public final void startJob() {
        speedStartTime = 0;
        info.setFinished(System.currentTimeMillis());
        // A header map is built only when one of the request's values is empty; otherwise null is
        // passed in its place.
        job = new FetchTask(getContext(), config.getRequest(), config.getRequest().ۦۛۡ(), config.getRequest().ۦۗۦ(),
                config.getRequest().ۦۘ۫(), config.getRequest().ۦۛۗ(), config.getRequest().ۦۙۧ(),
                this, config.getRequest().ۦۛۘ(), false, config.getRequest().ۦ۠ۦ(), config.getRequest().ۦۙ۟(),
                config.getRequest().ۦۙۙ(), config.getRequest().ۦۡ۬(), TextUtils.isEmpty(config.getRequest().ۦۘۖ()) ? DbUtils2.buildHeaders(config.getRequest().ۦۙ۫(), config.getRequest().ۦۘۗ()) : null,
                config.getRequest().ۦۛۢ(), config.getRequest().ۦۖۖ());
        getIoExecutor().execute(job);
    }

  public ProgressMonitor progressMonitor;

  public boolean started = false;

  public volatile long downloadedLength = 0L;

  public final AtomicBoolean finished = new AtomicBoolean(false);

  public long lastProgressTime = 0L;

  public int retryCount = 0;

  /**
   * info.getFileName() as it was at construction.
   */
  public final String taskName;


  /**
   * getCode returns 0 when the Throwable-only constructor was used.
   */
  public static class DownloadException extends Exception {
    private int code;

    public DownloadException(Throwable e) {
      super(e);
    }

    public DownloadException(int code, Throwable e) {
      super(e);
      this.code = code;
    }

    public DownloadException(int code, String message) {
      super(message);
      this.code = code;
    }

    public int getCode() {
      return code;
    }
  }


  /**
   * Muxes or joins the audio and video with FFmpeg into one output. When resultFile is not a
   * content URI, the work goes to a file in the output folder and that file is returned; otherwise
   * it writes into resultFile and returns null. Intermediate files are deleted in the finally
   * blocks according to the shouldDelete flags.
   */
  public final DownloadFile convert(DownloadFile video, DownloadFile audio, List<DownloadFile> totalVideoList, List<DownloadFile> totalAudioList, DownloadFile resultFile, AtomicLong startTime) throws Exception {
    try {
      DownloadFile output = resultFile;
      DownloadFile fileVideo = null;
      DownloadFile fileAudio = null;
      boolean shouldDeleteVideo = true;
      boolean shouldDeleteAudio = true;
      try {
        // Failing here ends up in the catch below as state 155, with the output deleted.
        if (!DownloadUtils.isFfmpegReady(false)) {
          throw new Exception("FFmpeg not found");
        }
        // State 152 is stored and progress reset to 0 before the conversion lock is taken.
        stateCode = 152;
        info.setStateCode(152);
        database.updateState(info.getTag(), stateCode);
        updateProgress(stateCode, 0.0F);
        boolean useStorageFramework = !resultFile.isContentUri();
        // Seconds to milliseconds: a runtime of 12.5 gives 12500.
        long duration = (long) (info.getRuntime() * 1000.0);

        // Only one conversion runs at a time
        boolean convert_ts_ffmpeg;
        while (true) {
          AtomicBoolean converting = DownloadUtils.converting;
          // Spins with 20 ms sleeps until it wins the shared flag; the finally further down
          // releases it even when conversion fails. The preference is read only once the flag is
          // held.
          if (converting.compareAndSet(false, true)) {
            convert_ts_ffmpeg = DownloadUtils.getPreferences(getContext()).getBoolean("idm_convert_ts_files_ffmpeg_error", true);
            break;
          }
          SystemClock.sleep(20L);
        }

        try {
          FFmpegKitConfig.ۦۖ۠();
          try {
            if (duration > 0L) {
              // FFmpeg statistics drive progress only when the duration is known; the callback is
              // cleared in the inner finally.
              FFmpegKitConfig.ۦۖۡ(statistics -> reportProgress(startTime, duration, statistics));
            }

            // Pick the audio extension from the codec of the first audio stream
            String audioExtension = ".aac";
            if (audio != null) {
              try {
                MediaInfo mediaInfo;
                // When segment lists exist they are probed together; otherwise the single audio
                // file is probed. The first audio stream with a codec name sets the extension:
                // "vorbis" gives ".ogg", "opus" gives ".opus". A failed probe keeps ".aac".
                if (totalAudioList.size() > 0) {
                  mediaInfo = probeList(totalAudioList);
                } else {
                  mediaInfo = MediaProber.probe(audio.getPath("r")).getMediaInfo();
                }
                if (mediaInfo != null && mediaInfo.getStreams() != null) {
                  for (StreamInfo stream : mediaInfo.getStreams()) {
                    if (DownloadUtils.isMatch(stream.getCodecType(), "audio") && !TextUtils.isEmpty(stream.getCodecName())) {
                      if (stream.getCodecName().equalsIgnoreCase("vorbis")) {
                        audioExtension = ".ogg";
                      } else {
                        audioExtension = "." + stream.getCodecName().toLowerCase();
                      }
                      break;
                    }
                  }
                } else if (!audio.isLocalFile()) {
                  // When the probe gives no streams and the audio is not a local file, its
                  // intermediate output is created now.
                  fileAudio = createAudioOutput(audio);
                }
              } catch (Throwable e) {
                e.printStackTrace();
              }
            }
            // For audio alone, an ".ac3" or ".eac3" extension is replaced with ".aac".
            if (video == null && DownloadUtils.equalsAny(audioExtension, ".eac3", ".ac3")) {
              audioExtension = ".aac";
            }

            // Named from the tag with "_ofile" plus ".mp4" or the audio extension. For audio alone
            // in the other mode, the result is renamed to the audio extension and the database and
            // listener are updated before FFmpeg runs.
            if (useStorageFramework) {
              output = new DownloadFile(DownloadUtils.getOutputDirectory(getContext()), info.getTag() + "_ofile" + (video != null ? ".mp4" : audioExtension));
            } else if (video == null && !DownloadUtils.isMatch(info.extension(), audioExtension)) {
              String newName = resultFile.buildFileName(audioExtension);
              output = new DownloadFile(resultFile.getDirectory(), newName);
              info.setFileName(newName);
              info.setFileName(DownloadUtils.resolveFileName(getContext(), info, false));
              database.updateInfo(info);
              listener.onDownloadFinished(info.getFolder(), info.getFileName(), info.getType());
            }

            // Any old output is deleted before FFmpeg writes to it.
            output.delete();
            DownloadFile videoSource = video;
            DownloadFile audioSource = audio;
            int resultCode;
            if (video != null && audio != null) {
              // Audio and video are prepared separately, then merged into the output
              if (totalAudioList.size() > 0 || (fileAudio == null && audio.isLocalFile())) {
                // The intermediate audio goes to the output folder unless the audio is a content
                // URI, in which case it sits beside the audio with the new extension.
                if (!audio.isContentUri()) {
                  fileAudio = new DownloadFile(DownloadUtils.getOutputDirectory(getContext()), info.getTag() + "_ofile_a" + audioExtension);
                } else {
                  fileAudio = new DownloadFile(audio.getPathWithoutExtension() + audioExtension);
                }
              } else if (fileAudio == null) {
                fileAudio = createAudioOutput(audio);
              }

              // The video intermediate is chosen the same way, always with ".mp4".
              if (totalVideoList.size() > 0 || video.isLocalFile()) {
                if (!video.isContentUri()) {
                  fileVideo = new DownloadFile(DownloadUtils.getOutputDirectory(getContext()), info.getTag() + "_ofile_v.mp4");
                } else {
                  fileVideo = new DownloadFile(video.getPathWithoutExtension() + ".mp4");
                }
              } else {
                fileVideo = createVideoOutput(video);
              }

              int audioResult;
              // Without a segment list, a local audio file is used as it is and is never deleted
              // here.
              if (totalAudioList.size() <= 0) {
                if (audio.isLocalFile()) {
                  fileAudio = audio;
                }
                shouldDeleteAudio = false;
                audioResult = 0;
              } else {
                DownloadFile list = null;
                try {
                  list = new DownloadFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                  writeConcatList(list, totalAudioList);
                  // The list is joined with stream copy and the ADTS-to-MP4 AAC filter; on failure
                  // the partial output is deleted, the list rewritten, and the join retried
                  // without the filter.
                  audioResult = FfmpegRunner.run(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", list.getPath("r"), "-c:a", "copy", "-bsf:a", "aac_adtstoasc", fileAudio.getPath("w")}).getReturnCode().getValue();
                  if (audioResult != 0) {
                    fileAudio.delete();
                    writeConcatList(list, totalAudioList);
                    audioResult = FfmpegRunner.run(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", list.getPath("r"), "-c:a", "copy", fileAudio.getPath("w")}).getReturnCode().getValue();
                  }
                } finally {
                  DownloadUtils.deleteQuietly(list);
                }
                shouldDeleteAudio = true;
              }
              // Before throwing, it deletes the video intermediate, and the audio one only when
              // this method produced it.
              if (audioResult != 0) {
                if (fileVideo != null) {
                  fileVideo.delete();
                }
                if (shouldDeleteAudio) {
                  fileAudio.delete();
                }
                throw new Exception("Error converting Audio");
              }

              int videoResult;
              if (totalVideoList.size() <= 0) {
                if (video.isLocalFile()) {
                  fileVideo = video;
                }
                videoResult = 0;
                shouldDeleteVideo = false;
              } else {
                DownloadFile list = null;
                try {
                  list = new DownloadFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                  writeConcatList(list, totalVideoList);
                  videoResult = FfmpegRunner.run(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", list.getPath("r"), "-c:v", "copy", fileVideo.getPath("w")}).getReturnCode().getValue();
                } finally {
                  DownloadUtils.deleteQuietly(list);
                }
                shouldDeleteVideo = true;
              }
              if (videoResult != 0) {
                if (shouldDeleteVideo) {
                  fileVideo.delete();
                }
                if (shouldDeleteAudio) {
                  fileAudio.delete();
                }
                throw new Exception("Error converting Video");
              }

              // When segment lists were used, the finally blocks no longer delete the
              // intermediates, and convertInternal runs with code 151 on both lists combined.
              if (totalVideoList.size() > 0 || totalAudioList.size() > 0) {
                shouldDeleteVideo = false;
                shouldDeleteAudio = false;
                convertInternal(151, DownloadUtils.combine(totalVideoList, totalAudioList), true, startTime);
              }

              // Takes the first video stream of input 0 and the first audio stream of input 1. Two
              // fallbacks follow: first without the explicit maps, then without the bitstream
              // filter as well. The intermediates are deleted only after a success.
              String[] command = new String[]{"-y", "-i", fileVideo.getPath("r"), "-i", fileAudio.getPath("r"), "-c", "copy", "-map", "0:v:0", "-map", "1:a:0", "-bsf:a", "aac_adtstoasc", "-f", "mp4", output.getPath("w")};
              resultCode = FfmpegRunner.run(command).getReturnCode().getValue();
              if (resultCode != 0) {
                resultCode = FfmpegRunner.run(new String[]{"-y", "-i", fileVideo.getPath("r"), "-i", fileAudio.getPath("r"), "-c", "copy", "-bsf:a", "aac_adtstoasc", "-f", "mp4", output.getPath("w")}).getReturnCode().getValue();
              }
              if (resultCode != 0) {
                resultCode = FfmpegRunner.run(new String[]{"-y", "-i", fileVideo.getPath("r"), "-i", fileAudio.getPath("r"), "-c", "copy", "-f", "mp4", output.getPath("w")}).getReturnCode().getValue();
              }
              if (resultCode == 0) {
                fileVideo.delete();
                fileAudio.delete();
              }
            } else if (audio != null) {
              // Audio alone: a list is joined like the audio branch above; a single file is copied
              // with the filter, and again without it on failure.
              if (totalAudioList.size() > 0) {
                DownloadFile list = null;
                try {
                  list = new DownloadFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                  writeConcatList(list, totalAudioList);
                  resultCode = FfmpegRunner.run(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", list.getPath("r"), "-c:a", "copy", "-bsf:a", "aac_adtstoasc", output.getPath("w")}).getReturnCode().getValue();
                  if (resultCode != 0) {
                    writeConcatList(list, totalAudioList);
                    resultCode = FfmpegRunner.run(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", list.getPath("r"), "-c:a", "copy", output.getPath("w")}).getReturnCode().getValue();
                  }
                } finally {
                  DownloadUtils.deleteQuietly(list);
                }
              } else {
                resultCode = FfmpegRunner.run(new String[]{"-y", "-i", audio.getPath("r"), "-c:a", "copy", "-bsf:a", "aac_adtstoasc", output.getPath("w")}).getReturnCode().getValue();
                if (resultCode != 0) {
                  resultCode = FfmpegRunner.run(new String[]{"-y", "-i", audio.getPath("r"), "-c:a", "copy", output.getPath("w")}).getReturnCode().getValue();
                }

                // Output shorter than 90% of the input counts as a failed copy
                boolean outputTooShort = false;
                if (resultCode == 0) {
                  try {
                    MediaInfo inputInfo = MediaProber.probe(audio.getPath("r")).getMediaInfo();
                    if (inputInfo != null) {
                      MediaInfo outputInfo = MediaProber.probe(output.getPath("r")).getMediaInfo();
                      // Example: an input of 100 s and an output of 85 s counts as too short,
                      // since 85 < 90. An output of 0 s does not count, and a failed probe counts
                      // as not too short.
                      outputTooShort = outputInfo != null && (DownloadUtils.clampToMin(outputInfo.getDuration(), 0.0) > 0.0
                          && DownloadUtils.clampToMin(outputInfo.getDuration(), 0.0) < DownloadUtils.clampToMin(inputInfo.getDuration(), 0.0) * 0.9);
                    }
                  } catch (Throwable e) {
                    outputTooShort = false;
                  }
                }

                // When FFmpeg failed, the preference decides; when it succeeded, only the length
                // check does.
                if (resultCode != 0 ? convert_ts_ffmpeg : outputTooShort) {
                  // Keep the downloaded stream as a .ts file instead
                  output.delete();
                  String oldPath = info.getFolder();
                  String oldName = info.getFileName();
                  String newName = DownloadUtils.getUniqueFileName(info.getFolder(), info.withExtension(".ts"));
                  File newFile = new File(info.getFolder(), newName);
                  // There are three cases, chosen by whether the audio file already sits at the
                  // unique ".ts" path and by the output mode. Afterwards the database and listener
                  // are updated, the old entry is moved, and audioSource is set to null so the
                  // kept file is not deleted below.
                  if (audio.matchesPath(newFile.getAbsolutePath())) {
                    info.setFileName(newName);
                    if (useStorageFramework) {
                      output = new DownloadFile(newFile);
                    }
                  } else if (!useStorageFramework) {
                    info.ۦۤۖ(audio.getDirectory());
                    info.setFileName(audio.getName());
                  } else {
                    info.setFileName(newName);
                    output = new DownloadFile(audio.getFile());
                  }
                  database.updateInfo(info);
                  DownloadUtils.moveFile(oldPath, oldName, true);
                  listener.onDownloadFinished(info.getFolder(), info.getFileName(), info.getType());
                  resultCode = 0;
                  audioSource = null;
                }
              }
            } else {
              // Neither stream present is an error; the video-only path follows.
              if (video == null) {
                throw new Exception("Audio or Video not found");
              }
              // Video alone is joined or copied with the same two-step fallback, first with the
              // filter and then without it.
              if (totalVideoList.size() > 0) {
                DownloadFile list = null;
                try {
                  list = new DownloadFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                  writeConcatList(list, totalVideoList);
                  resultCode = FfmpegRunner.run(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", list.getPath("r"), "-c", "copy", "-bsf:a", "aac_adtstoasc", "-f", "mp4", output.getPath("w")}).getReturnCode().getValue();
                  if (resultCode != 0) {
                    writeConcatList(list, totalVideoList);
                    resultCode = FfmpegRunner.run(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", list.getPath("r"), "-c", "copy", "-f", "mp4", output.getPath("w")}).getReturnCode().getValue();
                  }
                } finally {
                  DownloadUtils.deleteQuietly(list);
                }
              } else {
                resultCode = FfmpegRunner.run(new String[]{"-y", "-i", video.getPath("r"), "-c", "copy", "-bsf:a", "aac_adtstoasc", "-f", "mp4", output.getPath("w")}).getReturnCode().getValue();
                if (resultCode != 0) {
                  resultCode = FfmpegRunner.run(new String[]{"-y", "-i", video.getPath("r"), "-c", "copy", "-f", "mp4", output.getPath("w")}).getReturnCode().getValue();
                }
                // Only an FFmpeg failure with the preference set keeps the ".ts" file; unlike the
                // audio path, there is no length check here.
                if (resultCode != 0 && convert_ts_ffmpeg) {
                  // Keep the downloaded stream as a .ts file instead
                  output.delete();
                  String oldPath = info.getFolder();
                  String oldName = info.getFileName();
                  String newName = DownloadUtils.getUniqueFileName(info.getFolder(), info.withExtension(".ts"));
                  File newFile = new File(info.getFolder(), newName);
                  if (video.matchesPath(newFile.getAbsolutePath())) {
                    info.setFileName(newName);
                    if (useStorageFramework) {
                      output = new DownloadFile(newFile);
                    }
                  } else if (useStorageFramework) {
                    info.setFileName(newName);
                    output = new DownloadFile(video.getFile());
                  } else {
                    info.ۦۤۖ(video.getDirectory());
                    info.setFileName(video.getName());
                  }
                  database.updateInfo(info);
                  DownloadUtils.moveFile(oldPath, oldName, true);
                  listener.onDownloadFinished(info.getFolder(), info.getFileName(), info.getType());
                  resultCode = 0;
                  videoSource = null;
                }
              }
            }

            // The message says Video when a video source is left and Audio otherwise.
            if (resultCode != 0) {
              throw new Exception("Error converting " + (videoSource != null ? "Video" : "Audio"));
            }
            updateProgress(stateCode, 100.0F);
            // Sources are deleted only after a success; the ".ts" fallback sets its source to null
            // so the kept file is not passed here.
            DownloadUtils.deleteQuietly(videoSource);
            DownloadUtils.deleteQuietly(audioSource);
          } finally {
            // Runs even on failure, so no later FFmpeg run reports into this conversion's
            // progress.
            FFmpegKitConfig.ۦۖۢ();
            FFmpegKitConfig.ۦۖۡ(null);
          }
        } finally {
          DownloadUtils.converting.set(false);
        }
        return useStorageFramework ? output : null;
      } catch (Throwable e) {
        // A DownloadException gives 151 and anything else 155; the output is deleted before
        // rethrowing.
        int code = e instanceof DownloadException ? 151 : 155;
        stateCode = code;
        info.setStateCode(code);
        output.delete();
        throw e;
      } finally {
        // Runs after both success and failure, limited by the flags that the branches cleared for
        // files they must keep.
        if (shouldDeleteVideo) {
          DownloadUtils.deleteQuietly(fileVideo);
        }
        if (shouldDeleteAudio) {
          DownloadUtils.deleteQuietly(fileAudio);
        }
      }
    } catch (Throwable undeclared) {
      throw rethrowUnchecked(undeclared);
    }
  }


    public final DownloadInfo downloadInfo;

    public final DownloadDatabase downloadDatabase;

    public final DownloadCallback downloadCallback;

    public final List<DownloadTask> downloadTaskList;

    /**
     * Together with exception, these feed the first test in canContinue.
     */
    public boolean requestStop = false;

    public DownloadException exception;


    /**
     * Assembles the thread parts into mainFile and secondFile under state 149, and returns every
     * file appended along the way. A part type that needs FFmpeg joining goes through
     * appendSegments with a partial list; the other types use appendSegment into the single
     * target. Any failure sets 154, deletes both targets and rethrows.
     */
    public final List<StorageFile> downloadFiles(List<ThreadInfo> threadInfoList, StorageFile mainFile, StorageFile secondFile, List<StorageFile> partialFileList1, List<StorageFile> partialFileList2, AtomicLong sizeCounter, boolean filterEnabled) throws IOException {
        try {
            stateCode = 149;
            downloadInfo.setStateCode(149);
            downloadDatabase.updateState(downloadInfo.getTag(), stateCode);
            List<StorageFile> concatenatingFileList = new ArrayList<>(threadInfoList.size());
            dispatchProgress(stateCode, 0.0f);
            if (mainFile != null && secondFile != null) {
                float percentage = 0.0f;
                if (downloadInfo.isFfmpegConcatRequired()) {
                    // The progress from the type-2 pass is handed to the type-1 pass so the
                    // percentage keeps rising.
                    percentage = appendSegments(threadInfoList, 2, concatenatingFileList, partialFileList1, percentage, sizeCounter, filterEnabled);
                    appendSegments(threadInfoList, 1, concatenatingFileList, partialFileList2, percentage, sizeCounter, filterEnabled);
                } else {
                    boolean requiredChanged = false;
                    // Because of the trailing negation, the flag is set only when it was off and
                    // containsMarker finds a marker; containsMarker is not called when the flag is
                    // already on.
                    if ((downloadInfo.isFfmpegConcatRequiredVideo() || containsMarker(threadInfoList, 2, false, filterEnabled)) && !downloadInfo.isFfmpegConcatRequiredVideo()) {
                        downloadInfo.setFfmpegConcatRequiredVideo(true);
                        requiredChanged = true;
                    }
                    if ((downloadInfo.isFfmpegConcatRequiredAudio() || containsMarker(threadInfoList, 1, false, filterEnabled)) && !downloadInfo.isFfmpegConcatRequiredAudio()) {
                        downloadInfo.setFfmpegConcatRequiredAudio(true);
                        requiredChanged = true;
                    }
                    if (requiredChanged) {
                        // One UPDATE stores both flags, and the callback then gets all three.
                        downloadDatabase.getWritableDb().execSQL("update downloads set ffmpeg_concat_required_audio = ?, ffmpeg_concat_required_video = ? where tag = ?", new Object[]{downloadInfo.isFfmpegConcatRequiredAudio() ? 1 : 0, downloadInfo.isFfmpegConcatRequiredVideo() ? 1 : 0, downloadInfo.getTag()});
                        downloadCallback.onConcatState(downloadInfo.isFfmpegConcatRequired(), downloadInfo.isFfmpegConcatRequiredAudio(), downloadInfo.isFfmpegConcatRequiredVideo());
                    }
                    percentage = downloadInfo.isFfmpegConcatRequiredVideo() ?
                            appendSegments(threadInfoList, 2, concatenatingFileList, partialFileList1, percentage, sizeCounter, filterEnabled) :
                            appendSegment(threadInfoList, 2, mainFile, concatenatingFileList, percentage, sizeCounter, filterEnabled);
                    if (!downloadInfo.isFfmpegConcatRequiredAudio()) {
                        appendSegment(threadInfoList, 1, secondFile, concatenatingFileList, percentage, sizeCounter, filterEnabled);
                    } else {
                        appendSegments(threadInfoList, 1, concatenatingFileList, partialFileList2, percentage, sizeCounter, filterEnabled);
                    }
                }
            } else if (secondFile != null) {
                // With only secondFile, the scan uses type 0 with ignoreType true, which selects
                // the MARKERS map.
                if (downloadInfo.isFfmpegConcatRequiredAudio() || containsMarker(threadInfoList, 0, true, filterEnabled)) {
                    if (!downloadInfo.isFfmpegConcatRequiredAudio()) {
                        downloadInfo.setFfmpegConcatRequiredAudio(true);
                        downloadDatabase.getWritableDb().execSQL("update downloads set ffmpeg_concat_required_audio = 1 where tag = ?", new Object[]{downloadInfo.getTag()});
                        downloadCallback.onConcatState(downloadInfo.isFfmpegConcatRequired(), downloadInfo.isFfmpegConcatRequiredAudio(), downloadInfo.isFfmpegConcatRequiredVideo());
                    }
                    appendSegments(threadInfoList, 0, concatenatingFileList, partialFileList2, 0.0f, sizeCounter, filterEnabled);
                } else {
                    appendSegment(threadInfoList, 0, secondFile, concatenatingFileList, 0.0f, sizeCounter, filterEnabled);
                }
            } else if (mainFile != null) {
                // With only mainFile, the scan uses type 0 with ignoreType false, which selects
                // EXTRA_MARKERS.
                if (downloadInfo.isFfmpegConcatRequiredVideo() || containsMarker(threadInfoList, 0, false, filterEnabled)) {
                    if (!downloadInfo.isFfmpegConcatRequiredVideo()) {
                        downloadInfo.setFfmpegConcatRequiredVideo(true);
                        downloadDatabase.getWritableDb().execSQL("update downloads set ffmpeg_concat_required_video = 1 where tag = ?", new Object[]{downloadInfo.getTag()});
                        downloadCallback.onConcatState(downloadInfo.isFfmpegConcatRequired(), downloadInfo.isFfmpegConcatRequiredAudio(), downloadInfo.isFfmpegConcatRequiredVideo());
                    }
                    appendSegments(threadInfoList, 0, concatenatingFileList, partialFileList1, 0.0f, sizeCounter, filterEnabled);
                } else {
                    appendSegment(threadInfoList, 0, mainFile, concatenatingFileList, 0.0f, sizeCounter, filterEnabled);
                }
            }
            dispatchProgress(stateCode, 100.0f);
            return concatenatingFileList;
        } catch (Throwable e) {
            stateCode = 154;
            downloadInfo.setStateCode(154);
            DbUtils.deleteQuietly(mainFile);
            DbUtils.deleteQuietly(secondFile);
            throw e;
        }
    }


    /**
     * Under state 170, reads the downloaded file, decodes gzip or deflate when the content
     * encoding says so, and decrypts it into a temporary file. The key, IV, algorithm and
     * transformation come from infoMap, with "AES" and "AES/CTR/NoPadding" as the defaults. Any
     * failure deletes the target and throws code 171.
     */
    public final void downloadEncrypted(Map<String, String> infoMap) throws DownloadException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        StorageFile targetFile = null;
        try {
            stateCode = 170;
            downloadInfo.setStateCode(170);
            downloadDatabase.updateState(downloadInfo.getTag(), stateCode);
            StorageFile sourceFile = new StorageFile(downloadInfo.getFolder(), downloadInfo.getFileName());
            targetFile = new StorageFile(downloadInfo.getFolder(), DbUtils.resolvePath(getTempFolder(), downloadInfo, false));
            CountingInputStream cis = new CountingInputStream(sourceFile.openInputStream());
            inputStream = cis;
            if ("gzip".equalsIgnoreCase(downloadInfo.getContentEncoding())) {
                inputStream = new GZIPInputStream(cis);
            } else if ("deflate".equalsIgnoreCase(downloadInfo.getContentEncoding())) {
                // Inflater() expects zlib-wrapped deflate data with a header and checksum.
                inputStream = new InflaterInputStream(cis, new Inflater());
            } else {
                inputStream = cis;
            }
            outputStream = targetFile.openOutputStream();
            int bufSize = 8 * 1024;
            byte[] buf = new byte[bufSize];
            long totalSize = sourceFile.getTotalSize(false);
            String key = infoMap.get("key");
            String iv = infoMap.get("iv");
            // The algorithm names the key for SecretKeySpec; the transformation selects the
            // Cipher.
            String algo = DbUtils.valueOrDefault(infoMap.get("algo"), "AES");
            String trans = DbUtils.valueOrDefault(infoMap.get("trans"), "AES/CTR/NoPadding");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(DbUtils.hexToBytes(DbUtils.valueOrDefault(iv, "00000000000000000000000000000000")));
            SecretKeySpec secretKeySpec = new SecretKeySpec(DbUtils.hexToBytes(key), algo);
            Cipher aes128Cipher = Cipher.getInstance(trans);
            aes128Cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            int len;
            long lastTime = 0;
            // Reads in 8 KiB chunks; the output of update is written as soon as each chunk is
            // processed.
            while ((len = inputStream.read(buf)) != -1) {
                byte[] decrypted = aes128Cipher.update(buf, 0, len);
                if (decrypted != null) {
                    outputStream.write(decrypted, 0, decrypted.length);
                }
                long curTime = System.currentTimeMillis();
                // report progress at most once per second
                if (curTime - lastTime >= 1000L) {
                    float percentage = 0.0f;
                    if (totalSize > 0) {
                        // Progress follows source bytes read: 512 of 2048 gives 25.
                        percentage = (cis.getBytesRead() * 100) / totalSize;
                    }
                    downloadCallback.onProgress(percentage > 100.0f ? 100.0f : percentage);
                    lastTime = curTime;
                }
            }
            // An exception from doFinal is ignored, and the file checks below still run.
            try {
                byte[] decrypted = aes128Cipher.doFinal();
                if (decrypted != null) {
                    outputStream.write(decrypted, 0, decrypted.length);
                }
            } catch (Throwable ignored) {
            }
            sourceFile.refresh();
            if (!targetFile.isSameLength(sourceFile.getLength())) {
                // The old folder and name are read before setFolder and setFileName receive the target's folder
                // and name.
                String folderPath = downloadInfo.getFolder();
                String fileName = downloadInfo.getFileName();
                downloadInfo.setFolder(folderPath);
                downloadInfo.setFileName(targetFile.getName());
                targetFile = null;
                downloadDatabase.saveInfo(downloadInfo);
                DbUtils.finishFile(folderPath, fileName, true);
                downloadCallback.onCompleted(downloadInfo.getFolder(), downloadInfo.getFileName(), downloadInfo.getType());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            DbUtils.deleteQuietly(targetFile);
            throw new DownloadException(171, e);
        } finally {
            DbUtils.closeQuietly(inputStream);
            DbUtils.closeQuietly(outputStream);
        }
    }


    /**
     * Returns true if any matching segment holds a marker. It always returns false when isM3u8() is
     * set or the chosen marker map is empty. A segment that fails to open or read is skipped
     * silently.
     */
    public final boolean containsMarker(List<ThreadInfo> threadInfoList, int type, boolean ignoreType, boolean filterEnabled) {
        if (downloadInfo.isM3u8()) {
            return false;
        }
        byte[] buffer = new byte[8 * 1024];
        // Type 1 or ignoreType selects MARKERS; every other case selects EXTRA_MARKERS.
        Map<String, Boolean> markerMap = !ignoreType && type != 1 ? DbUtils.EXTRA_MARKERS : DbUtils.MARKERS;
        if (markerMap == null || markerMap.size() == 0) {
            return false;
        }
        // charSize is the longest key, and charCapacity the total key length but at least 1000.
        // Keys "ab" and "xyz" give 1000 and 3; once the buffer grows past 1000 characters it is
        // cut to its last 3, so a marker split across two reads can still match.
        int charCapacity = 0;
        int charSize = 0;
        for (String key : markerMap.keySet()) {
            if (key == null) {
                continue;
            }
            charCapacity += key.length();
            charSize = Math.max(charSize, key.length());
        }
        charCapacity = Math.max(1000, charCapacity);
        int retryCount = 0;
        int segmentSize = -1;
        for (ThreadInfo info : threadInfoList) {
            // For types 1 and 2 only parts of that split type are scanned; every other type scans
            // all parts.
            if ((type == 1 || type == 2) && type != info.getSplitFileType()) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = null;
            try {
                // The first scanned segment's getThreadId() becomes the reference that later segments are
                // offset against.
                if (segmentSize == -1) {
                    segmentSize = info.getThreadId();
                }
                StorageFile targetFile = DbUtils.getSegmentFile(downloadInfo, info);
                if (filterEnabled && !targetFile.exists()) {
                    continue;
                }
                inputStream = targetFile.openInputStreamAt(info.getContentEncoding());
                Cipher aes128Cipher = null;
                try {
                    if (downloadInfo.isM3u8Encrypted()) {
                        // Offset from the first scanned part: a first getThreadId() of 1000 and a
                        // current one of 3000 give 2000; when the first is not positive, the raw
                        // value is used.
                        int remains = segmentSize > 0 ? info.getThreadId() - segmentSize : info.getThreadId();
                        aes128Cipher = DbUtils.createCipher(info.getM3u8Key(), info.getM3u8Iv(), remains);
                    }
                } catch (Throwable ignored) {
                    aes128Cipher = null;
                }
                int len;
                boolean found = false;
                // Bytes are turned into text with the platform's default charset.
                while ((len = inputStream.read(buffer)) != -1) {
                    if (aes128Cipher != null) {
                        byte[] decrypted = aes128Cipher.update(buffer, 0, len);
                        if (decrypted != null) {
                            sb.append(new String(decrypted, 0, decrypted.length));
                        }
                    } else {
                        sb.append(new String(buffer, 0, len));
                    }
                    String cmp = sb.toString().trim();
                    // markers mapped to true must start the data, the others may appear anywhere
                    boolean breakWhile = false;
                    // Entries are tested in map order. A contains-type entry can set found; the
                    // first entry mapped to true ends this loop, either with found or by stopping
                    // the read.
                    for (Map.Entry<String, Boolean> entry : markerMap.entrySet()) {
                        if (TextUtils.isEmpty(entry.getKey())) {
                            continue;
                        }
                        if (entry.getValue() == null || !entry.getValue()) {
                            if (cmp.contains(entry.getKey())) {
                                found = true;
                                break;
                            }
                            continue;
                        }
                        if (cmp.startsWith(entry.getKey())) {
                            found = true;
                        } else {
                            breakWhile = true;
                        }
                        break;
                    }
                    if (found || breakWhile) {
                        break;
                    }
                    if (sb.length() > charCapacity) {
                        sb.replace(0, sb.length() - charSize, "");
                    }
                }
                if (found) {
                    return true;
                }
                if (aes128Cipher != null) {
                    try {
                        byte[] decrypted = aes128Cipher.doFinal();
                        if (decrypted != null) {
                            sb.append(new String(decrypted, 0, decrypted.length));
                        }
                    } catch (Throwable ignored) {
                    }
                }
                DbUtils.closeQuietly(inputStream);
                inputStream = null;
                // After five parts have been read through without a match, the scan gives up.
                retryCount++;
                if (retryCount >= 5) {
                    return false;
                }
                // After the stream ends, all entries are tested against the remaining text, not
                // just up to the first true entry.
                String cmp = sb.toString().trim();
                for (Map.Entry<String, Boolean> entry : markerMap.entrySet()) {
                    if (TextUtils.isEmpty(entry.getKey())) {
                        continue;
                    }
                    if (entry.getValue() != null && entry.getValue()) {
                        if (cmp.startsWith(entry.getKey())) {
                            return true;
                        }
                        continue;
                    }
                    if (cmp.contains(entry.getKey())) {
                        return true;
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                DbUtils.closeQuietly(inputStream);
            }
        }
        return false;
    }


    /**
     * False as soon as any task reports isStopping.
     */
    public final boolean allIdle() {
        for (DownloadTask task : downloadTaskList) {
            if (task.isStopping()) {
                return false;
            }
        }
        return true;
    }


    /**
     * True only when every task reports isDone; an empty list gives true.
     */
    public final boolean allFinished() {
        for (DownloadTask task : downloadTaskList) {
            if (!task.isDone()) {
                return false;
            }
        }
        return true;
    }


    /**
     * The existing file is enough; otherwise a cache entry found by findCache counts.
     */
    public final boolean hasCachedFile(StorageFile sourceFile) {
        if (sourceFile.exists()) {
            return true;
        }
        return findCache(sourceFile) != null ? true : false;
    }


    /**
     * Same as hasCachedFile, but looks the file up through findLocal.
     */
    public final boolean hasLocalFile(StorageFile sourceFile) {
        if (sourceFile.exists()) {
            return true;
        }
        return findLocal(sourceFile) != null ? true : false;
    }


    /**
     * The parameter hides the stateCode field. When requestStop is set, the argument is 121 and
     * the stored exception is null or also 121, the result is true only if no task is paused.
     * Otherwise the result is true only if no task is stopping.
     */
    public final boolean canContinue(int stateCode) {
        if (requestStop && stateCode == 121) {
            if (exception == null || exception.getCode() == 121) {
                boolean allDone = true;
                for (DownloadTask task : downloadTaskList) {
                    if (task.isPaused()) {
                        allDone = false;
                        break;
                    }
                }
                return allDone;
            }
        }
        for (DownloadTask task : downloadTaskList) {
            if (task.isStopping()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Same test as allIdle.
     */
    public final boolean noneStopping() {
        for (DownloadTask task : downloadTaskList) {
            if (task.isStopping()) {
                return false;
            }
        }
        return true;
    }



    /**
     * Each part's file is the decoded target when the download is M3U8-encrypted or the part is
     * gzip or deflate encoded, and the raw source otherwise. The concat flags then decide which
     * list the file joins.
     */
    public final void splitThreads(List<ThreadInfo> collection, List<StorageFile> splitFileList, List<StorageFile> mergeFileList, boolean existOnly) {
        for (ThreadInfo info : collection) {
            StorageFile file;
            if (downloadInfo.isM3u8Encrypted() || DownloadUtils.isEncodingIn(info.getContentEncoding(), "gzip", "deflate")) {
                file = DownloadUtils.createTargetFile(downloadInfo, info);
            } else {
                file = DownloadUtils.createSourceFile(downloadInfo, info);
            }
            // With full concat, type 2 goes to splitFileList, type 1 to mergeFileList, and other
            // types to neither.
            if (downloadInfo.isFfmpegConcatRequired()) {
                if (info.getSplitFileType() == 2) {
                    splitFileList.add(file);
                } else if (info.getSplitFileType() == 1) {
                    mergeFileList.add(file);
                }
            } else {
                // When isFfmpegConcatRequired() is false, a part with getSplitFileType() 0 goes to the split list only when
                // existOnly is false, and to the merge list only when it is true.
                if (downloadInfo.isFfmpegConcatRequiredVideo() && (info.getSplitFileType() == 2 || (info.getSplitFileType() == 0 && !existOnly))) {
                    splitFileList.add(file);
                }
                if (downloadInfo.isFfmpegConcatRequiredAudio() && (info.getSplitFileType() == 1 || (info.getSplitFileType() == 0 && existOnly))) {
                    mergeFileList.add(file);
                }
            }
        }
    }


    /**
     * Only parts whose getSplitFileType() equals type are handled when type is 1 or 2; any other type handles
     * all parts. The returned progress count can be passed into the next call. The percentage
     * divides by collection size even when parts are filtered out, e.g. 3 of 10 gives 30%.
     */
    public final float copyThreads(List<ThreadInfo> collection, int type, List<StorageFile> splitFileList, List<StorageFile> mergeFileList, float progress, AtomicLong lastTime, boolean existOnly) throws IOException {
        int total = collection.size();

        byte[] buffer = new byte[8192];

        // getThreadId() of the first type-1 part that is decoded; later cipher offsets are
        // measured from it.
        int endInLast = -1;

        InputStream in = null;
        OutputStream out = null;

        for (ThreadInfo info : collection) {
            if (type == 2 || type == 1) {
                if (type != info.getSplitFileType()) {
                    continue;
                }
            }

            StorageFile srcFile = DownloadUtils.createSourceFile(downloadInfo, info);

            // Encrypted or encoded parts are decoded into a target file; plain parts are used
            // where they are.
            if (downloadInfo.isM3u8Encrypted() || DownloadUtils.isEncodingIn(info.getContentEncoding(), "gzip", "deflate")) {

                if (type == 1 && endInLast == -1) {
                    endInLast = info.getThreadId();
                }

                // With existOnly, a missing source still counts toward progress so the percentage
                // can reach 100.
                if (existOnly) {
                    if (!srcFile.exists()) {
                        progress++;
                        continue;
                    }
                }

                StorageFile dstFile = DownloadUtils.createTargetFile(downloadInfo, info);

                in = srcFile.openInputStreamEncoded(info.getContentEncoding());
                out = dstFile.openOutputStream();

                Cipher cipher = null;

                // If building the cipher fails, both streams are closed and the error is thrown.
                try {
                    if (downloadInfo.isM3u8Encrypted()) {
                        // The cipher offset is measured from endInLast. If the first type-1 part
                        // has getThreadId() 4096 and this part has 12288, the offset is 8192. When
                        // endInLast is 0 or -1, the raw getThreadId() is used.
                        cipher = DownloadUtils.createCipher(info.getM3u8Key(), info.getM3u8Iv(), endInLast > 0 ? info.getThreadId() - endInLast : info.getThreadId());
                    }
                } catch (Throwable e) {
                    DownloadUtils.closeQuietly(out);
                    DownloadUtils.closeQuietly(in);
                    throw new IOException(e);
                }

                try {
                    int count;
                    byte[] bytes;
                    while ((count = in.read(buffer)) != -1) {
                        if (cipher != null) {
                            bytes = cipher.update(buffer, 0, count);
                            if (bytes != null) {
                                out.write(bytes, 0, bytes.length);
                            }
                        } else {
                            out.write(buffer, 0, count);
                        }
                    }

                    if (cipher != null) {
                        try {
                            bytes = cipher.doFinal();
                            if (bytes != null) {
                                out.write(bytes, 0, bytes.length);
                            }
                        } catch (Throwable ignore) {
                        }
                    }

                    out.flush();

                    // The raw source goes to splitFileList and the decoded target to
                    // mergeFileList.
                    splitFileList.add(srcFile);
                    mergeFileList.add(dstFile);

                } finally {
                    DownloadUtils.closeQuietly(out);
                    DownloadUtils.closeQuietly(in);
                }

            } else {
                if (existOnly) {
                    if (!srcFile.exists()) {
                        progress++;
                        continue;
                    }
                }

                // A plain part goes only to mergeFileList.
                mergeFileList.add(srcFile);
            }

            // Reported at most once per second: progress 4 of a total of 10 gives 40%.
            progress++;
            if (System.currentTimeMillis() - lastTime.get() >= 1000) {
                lastTime.set(System.currentTimeMillis());
                updateProgress(stateCode, 100f * progress / total);
            }
        }

        return progress;
    }


    /**
     * Writes a list in the format of FFmpeg's concat demuxer, one line "file '<path>'" per input.
     * A single quote is escaped by closing, escaping and reopening the quotes, so a'b becomes
     * 'a'\''b'.
     */
    public final void writeConcatList(StorageFile file, List<StorageFile> inputList) throws IOException {
        byte[] fileSetting = "file '".getBytes();
        byte[] fileEnd = "'\n".getBytes();
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(file.openOutputStream());

            for (StorageFile source : inputList) {
                out.write(fileSetting);
                out.write(source.getPathAt("r").replace("'", "'\\''").getBytes());
                out.write(fileEnd);
            }

            out.flush();

        } finally {
            DownloadUtils.closeQuietly(out);
        }
    }


    /**
     * Appends the selected parts, in list order, into one dstFile that stays open for the whole
     * loop. Each source joins inputList only after its bytes are written. Parts are filtered by
     * type as in copyThreads, and the running progress count is returned.
     */
    public final float mergeThreads(List<ThreadInfo> collection, int type, StorageFile dstFile, List<StorageFile> inputList, float progress, AtomicLong lastTime, boolean existOnly) throws IOException {
        int total = collection.size();
        byte[] buffer = new byte[8192];
        byte[] header2 = new byte[2];
        byte[] header6 = new byte[6];
        byte[] header4 = new byte[4];

        InputStream in = null;
        OutputStream out = null;

        int endInLast = -1;

        try {
            out = dstFile.openOutputStream();

            for (ThreadInfo info : collection) {
                if (type == 2 || type == 1) {
                    if (type != info.getSplitFileType()) {
                        continue;
                    }
                }

                StorageFile srcFile = DownloadUtils.createSourceFile(downloadInfo, info);

                // Set by the first type-1 part even if existOnly then skips that part.
                if (type == 1 && endInLast == -1) {
                    endInLast = info.getThreadId();
                }

                // Unlike copyThreads, a missing part here does not advance progress.
                if (existOnly) {
                    if (!srcFile.exists()) {
                        continue;
                    }
                }

                in = srcFile.openInputStreamEncoded(info.getContentEncoding());

                Cipher cipher = null;
                try {
                    if (downloadInfo.isM3u8Encrypted()) {
                        cipher = DownloadUtils.createCipher(info.getM3u8Key(), info.getM3u8Iv(), endInLast > 0 ? info.getThreadId() - endInLast : info.getThreadId());
                    }
                } catch (Throwable ignore) {
                }

                try {
                    int count;

                    // Drop a recognised leading header; otherwise write the bytes read ahead back out
                    if (downloadInfo.isM3u8() && !downloadInfo.isM3u8Encrypted()) {
                        // Here isM3u8Encrypted() is false, so no cipher was created. The bytes read ahead are
                        // written without decoding, just like the rest of the stream.
                        int header6count = in.read(header6);
                        // When the six bytes are not reported empty, two more are read and tested
                        // with isSignatureA, then four more with isSignatureB. A match drops every
                        // byte read so far; otherwise those bytes are written back in order.
                        if (!DownloadUtils.isHeaderEmpty(header6) && header6count > 0) {
                            int header2count = in.read(header2);
                            if (!DownloadUtils.isSignatureA(header6, header2)) {
                                if (header2count > 0) {
                                    int header4count = in.read(header4);
                                    if (!DownloadUtils.isSignatureB(header6, header2, header4)) {
                                        out.write(header6, 0, header6count);
                                        out.write(header2, 0, header2count);
                                        if (header4count > 0) {
                                            out.write(header4, 0, header4count);
                                        }
                                    }
                                } else {
                                    out.write(header6, 0, header6count);
                                }
                            }
                        }
                    }

                    while ((count = in.read(buffer)) != -1) {
                        if (cipher != null) {
                            byte[] bytes = cipher.update(buffer, 0, count);
                            if (bytes != null) {
                                out.write(bytes, 0, bytes.length);
                            }
                        } else {
                            out.write(buffer, 0, count);
                        }
                    }

                    if (cipher != null) {
                        try {
                            byte[] bytes = cipher.doFinal();
                            if (bytes != null) {
                                out.write(bytes, 0, bytes.length);
                            }
                        } catch (Throwable ignore) {
                        }
                    }

                    out.flush();

                    inputList.add(srcFile);

                } finally {
                    DownloadUtils.closeQuietly(in);
                }

                // Reported at most once per second as a share of all parts, including the ones
                // filtered out.
                progress += 1;
                if (System.currentTimeMillis() - lastTime.get() >= 1000) {
                    lastTime.set(System.currentTimeMillis());
                    updateProgress(stateCode, 100f * progress / total);
                }
            }
        } finally {
            DownloadUtils.closeQuietly(out);
        }

        return progress;

    }


    /**
     * Copies srcFile to dstFile under state 153 and deletes the source only after the copy has
     * been flushed and closed. A null source, like any other failure, sets 156, deletes dstFile
     * and rethrows.
     */
    public final void copyData(StorageFile srcFile, StorageFile dstFile, AtomicLong lastTime) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            if (srcFile == null) {
                throw new FileNotFoundException();
            }

            stateCode = 153;
            downloadInfo.setStateCode(153);
            database.updateState(downloadInfo.getTag(), stateCode);

            in = srcFile.openInputStream2();

            out = dstFile.openOutputStream();

            byte[] buffer = new byte[8192];
            int count;
            double copied = 0d;
            long total = srcFile.getLength(false);

            updateProgress(stateCode, 0);

            // Progress is reported only when the length is known: 2 MiB of 8 MiB gives 25.0. An
            // unknown length copies without reporting.
            if (total > 0) {
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    copied += count;
                    if (System.currentTimeMillis() - lastTime.get() >= 1000) {
                        lastTime.set(System.currentTimeMillis());
                        updateProgress(stateCode, (float) (100d * copied / total));
                    }
                }
            } else {
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            updateProgress(stateCode, 100f);

            out.flush();

            DownloadUtils.closeQuietly(in);
            DownloadUtils.closeQuietly(out);

            srcFile.delete();

        } catch (Throwable e) {
            stateCode = 156;
            downloadInfo.setStateCode(156);
            DownloadUtils.closeQuietly(in);
            DownloadUtils.closeQuietly(out);
            dstFile.delete();
            throw e;
        } finally {
            DownloadUtils.closeQuietly(in);
            DownloadUtils.closeQuietly(out);
        }
    }


    /**
     * Moves the finished file to the preferred folder when info asks for it. It returns early when
     * the path is empty or equals the current folder, when the storage preference (on by default)
     * finds both on the same storage, or when the target is the source itself.
     */
    public final void moveDownloadedFile() {
        if (!downloadInfo.isMoveFile()) {
            return;
        }

        // The target folder comes from the preference, not from info.
        final String dstPath = DownloadUtils.getPrefs(getContext()).getString("idm_pref_move_files_download_finish_path");
        if (TextUtils.isEmpty(dstPath) || dstPath.equals(downloadInfo.getFolder())) {
            return;
        }

        StorageFile srcParent = new StorageFile(downloadInfo.getFolder(), downloadInfo.getFileName());
        StorageFile dstParent = new StorageFile(dstPath);

        boolean sameStorage = StorageFile.isSameStorage(srcParent, dstParent);

        if (DownloadUtils.getPrefs(getContext()).getBoolean("idm_pref_move_files_different_storage", true) && sameStorage) {
            return;
        }

        // ensure has subfolder or not
        StorageFile dstFile = new StorageFile(DownloadUtils.buildMoveTarget(downloadInfo.getFolder(), dstPath, DownloadUtils.getPrefs(getContext()).getBoolean("idm_pref_move_file_disable_cataloguing", true)));

        // Both the absolute and the canonical form of the source are compared, so the same place
        // reached through another path form is also skipped.
        if (dstFile.getCanonicalPath().equals(srcParent.getAbsolutePath()) || dstFile.getCanonicalPath().equals(srcParent.getCanonicalPath())) {
            return;
        }

        StorageFile newFile = null;

        try {
            stateCode = 158;
            downloadInfo.setStateCode(158);
            database.updateState(downloadInfo.getTag(), stateCode);
            callback.setProgress(0f);

            dstFile.createFile();

            String oldFolder = downloadInfo.getFolder();
            String oldName = downloadInfo.getFileName();

            // A temporary info asks generateName for a name that is free in the target folder.
            DownloadInfo tempDownloadInfo = new DownloadInfo();
            tempDownloadInfo.setFolder(dstFile.getPath());
            tempDownloadInfo.setFileName(downloadInfo.getFileName());
            tempDownloadInfo.setFileName(DownloadUtils.generateName(getContext(), tempDownloadInfo, false));

            newFile = new StorageFile(dstFile , tempDownloadInfo.getFileName());

            // The data is copied and the source deleted unless both sit on the same storage and
            // srcParent contains the new path; in that case only the stored location changes.
            if (!sameStorage || !srcParent.contains(newFile.getPath())) {
                AtomicLong lastTime = new AtomicLong(0L);
                AtomicLong endInLast = new AtomicLong(0L);

                copyFile(srcParent, newFile, endInLast, lastTime);

                // Delete source
                srcParent.delete();
            }

            // Update Db
            downloadInfo.setFolder(dstFile.getPath());
            // The database records the new location before the old entry is removed and the
            // callback is told.
            downloadInfo.setFileName(newFile.getName());
            database.update(downloadInfo);

            DownloadUtils.deleteOld(oldFolder, oldName, true);

            callback.onFinished(downloadInfo.getFolder(), downloadInfo.getFileName());

        } catch (Throwable error) {
            error.printStackTrace();
            // A partial new file is deleted unless it is the target folder itself.
            if (newFile != null && !newFile.equals(dstFile)) {
                DownloadUtils.deleteFile(newFile);
            }
            // Messages containing "permission denied" map to 119 and read-only variants to 123.
            // FileNotFoundException or NullPointerException map to 120 for an external target and
            // 119 otherwise; everything else, a blank message included, maps to 159.
            if (!DownloadUtils.isBlank(error.getMessage())) {
                if (error.getMessage().toLowerCase().contains("permission denied")) {
                    callback.onError(new DownloadError(119, error));
                } else if (error.getMessage().toLowerCase().contains("read-only file system") || error.getMessage().toLowerCase().contains("read only file system") || error.getMessage().toLowerCase().contains("readonly file system")) {
                    callback.onError(new DownloadError(123, error));
                } else if (error instanceof FileNotFoundException || error instanceof NullPointerException) {
                    if (newFile != null && newFile.isExternal()) {
                        callback.onError(new DownloadError(120, error));
                    } else {
                        callback.onError(new DownloadError(119, error));
                    }
                } else {
                    callback.onError(new DownloadError(159, error));
                }
            } else {
                callback.onError(new DownloadError(159, error));
            }
        }
    }


    /**
     * Queues runWork with the three arguments on getExecutor and returns at once.
     */
    public void start(int playMode, boolean offline, boolean immediately) {
        getExecutor().execute(() -> runWork(playMode, offline, immediately));
    }
}
