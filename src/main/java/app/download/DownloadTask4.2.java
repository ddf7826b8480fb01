package app.download;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTask4 implements DownloadControl, DownloadTask5.DownloadListener2, DownloadTask.TaskListener {

    public final String url;
    public final DownloadControl.FinishListener finishListener;
    public final DownloadInfo downloadInfo;
    public final DownloadDatabase database;
    public final DownloadConfig config;
    public final List<DownloadTask> taskList;
    public volatile int errorCode;
    public final DownloadCallback callback;
    public DownloadException error;
    public final LockedMap<Integer, DownloadTask> taskMap = new LockedMap<>();
    public final Map<Integer, Long> finishedThreads = new HashMap<>();
    public boolean started = false;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public boolean running = false;
    public final TreeMap<Integer, Float> threadProgress = new TreeMap<>();
    public volatile long downloadedBytes = 0L;
    public volatile long lastDownloadedBytes = 0L;
    public boolean partial = false;
    public boolean supportsResume = false;
    public boolean notified = false;
    public final AtomicBoolean completed = new AtomicBoolean(false);

    /**
     * Returns the task to its pre-start state so it can run again. threadProgress is refilled from
     * the map stored in downloadInfo, so resumed progress is not lost. partial and supportsResume
     * are not cleared here; prepareTasks only ever sets them.
     */
    public final void reset() {
        this.lastDownloadedBytes = 0L;
        this.downloadedBytes = 0L;
        this.downloadInfo.ۦۤۚ(0L);
        this.threadProgress.clear();
        if (this.downloadInfo.ۦۙۨ() != null && this.downloadInfo.ۦۙۨ().size() > 0) {
            this.threadProgress.putAll(this.downloadInfo.ۦۙۨ());
        }

        this.error = null;
        this.started = false;
        this.cancelled.set(false);
        this.running = false;
        this.notified = false;
        this.completed.set(false);
    }

    /**
     * One thread covering the whole length, built with the same arguments as the fallback threads
     * in prepareTasks.
     */
    public final ThreadInfo createSingleThread(long length) {
        return new ThreadInfo(0, this.url, 0L, length, 0L, length);
    }

    /**
     * More parallel tasks get a shorter start gap. For example, 10 gives 180 ms and 30 gives 100
     * ms. Any count of 8 or less gives 200 ms.
     */
    public final int getDelayFor(int count) {
        if (count <= 8) {
            return 200;
        } else if (count <= 12) {
            return 180;
        } else if (count <= 16) {
            return 160;
        } else if (count <= 20) {
            return 140;
        } else {
            return count <= 24 ? 120 : 100;
        }
    }

    /**
     * Builds taskList and returns damaged. rewrite reaches createThreadInfos and checkHost as
     * their isCdn argument. reResume2 is set whenever no download should start: the file is
     * already complete, or an error was reported.
     */
    public final boolean prepareTasks(long length, boolean isCdn, List<ThreadInfo> prefetched, AtomicBoolean reResume2, AtomicBoolean reResume, AtomicInteger completed, boolean rewrite) {
        List<ThreadInfo> threadInfos = this.createThreadInfos(length, reResume, prefetched, completed, rewrite);
        // damaged is true only when the first ThreadInfo has a non-empty ۦۗ۫().
        boolean damaged = threadInfos.size() > 0 && !DownloadUtils.isEmpty(threadInfos.get(0).ۦۗ۫());
        // A fresh, non-damaged, non-CDN download is collapsed into one thread covering the whole
        // file, with concurrency 1.
        if (!reResume.get() && !damaged && !isCdn) {
            threadInfos.clear();
            threadInfos.add(new ThreadInfo(0, this.url, 0L, length, 0L, length));
            completed.set(1);
            this.downloadInfo.ۦۨۚ(1);
        }

        // Only freshly computed threads are saved. Threads loaded from the database or passed in
        // as prefetched are not written again.
        if (!reResume.get() && (prefetched == null || prefetched.size() == 0)) {
            this.database.saveThreads(this.downloadInfo.ۦۛ۟(), threadInfos);
        }

        // Falls back to the stored value when nothing above set a positive concurrency.
        if (completed.get() <= 0) {
            completed.set(this.downloadInfo.ۦۚۛ());
        }

        checkPartial:
        {
            if (damaged) {
                this.supportsResume = true;
                Iterator<ThreadInfo> iterator = threadInfos.iterator();

                do {
                    if (!iterator.hasNext()) {
                        break checkPartial;
                    }
                } while (DownloadUtils.isEmpty(iterator.next().ۦۖۚ()));

                this.partial = true;
            }
        }

        this.downloadInfo.ۦۦۛ(this.partial).ۦۤۢ(this.supportsResume);
        // Cleared before rebuilding, so calling prepareTasks again does not duplicate tasks.
        this.taskList.clear();
        this.finishedThreads.clear();
        this.taskMap.clear();
        DownloadDatabase db;
        DownloadInfo stateInfo;
        if (!damaged && isCdn && length <= 0L) {
            if (this.database.isCompleted(this.url)) {
                reResume2.set(true);
                this.onNothingToDownload();
                this.completeTask(true);
            } else {
                List<ThreadInfo> stored = this.database.getThreads(this.url);
                List singleThreads = stored == null ? new ArrayList<>() : stored;

                if (singleThreads.isEmpty()) {
                    singleThreads.add(new ThreadInfo(0, this.url, 0L, length, 0L, length));
                } else {
                    reResume.set(true);
                }

                long total = 0L;
                for (ThreadInfo thread : (List<ThreadInfo>) singleThreads) {
                    total += thread.ۦۖۡ();
                }

                this.downloadInfo.ۦۧ۠(isCdn);
                this.downloadInfo.ۦۨ۠(completed.get(), false);
                this.downloadInfo.ۦۥۗ(total);
                this.downloadInfo.ۦۤۤ(length);

                for (ThreadInfo threadInfo1 : (List<ThreadInfo>) singleThreads) {
                    this.taskList.add(new RangeDownloadThread(this.getContext(), this.downloadInfo, singleThreads.size(), threadInfo1, this.database, this, this.config.getSettings().getBufferSize()).setRetry(damaged));
                }

                db = this.database;
                stateInfo = this.downloadInfo.ۦۦۦ(104);
                db.updateInfo(stateInfo);
            }
        } else if (!damaged && (!isCdn || length <= 0L)) {
            boolean applyHead = this.downloadInfo.ۦۙۚ() == TriState.YES;
            boolean rangeMissing;
            List<ThreadInfo> existing = this.database.getThreads(this.url);
            if (existing != null && !existing.isEmpty()) {
                long total = 0L;
                for (ThreadInfo thread : existing) {
                    total += thread.ۦۖۡ();
                }

                this.downloadInfo.ۦۥۗ(total);
                // Treated as already complete when the stored total reaches a known length, or
                // ۦۜۛ() is true, or a single thread's ۦۖۡ() equals its positive ۦۖۤ().
                if (length > 0L && total >= length || this.downloadInfo.ۦۜۛ() || existing.size() == 1 && existing.get(0).ۦۖۤ() > 0L && existing.get(0).ۦۖۤ() == existing.get(0).ۦۖۡ()) {
                    reResume2.set(true);
                    this.onNothingToDownload();
                    this.completeTask(true);
                    rangeMissing = false;
                } else if (total <= 0L) {
                    rangeMissing = true;
                } else if (existing.size() <= 1 && !applyHead) {
                    if (this.config.isResumeEnabled() && DownloadUtils.getNetworkState(this.getContext()).isWifi()) {
                        rangeMissing = true;
                    } else {
                        this.errorCode = 115;
                        this.downloadInfo.ۦۧ۠(false);
                        this.downloadInfo.ۦۦۦ(this.errorCode);
                        reResume2.set(true);
                        this.finishTask(true);
                        this.callback.onError(new DownloadException(this.errorCode, this.getContext().getString(ResourceIds4.NO_RESUME_SUPPORT)), this.errorCode, 0);
                        rangeMissing = false;
                    }
                } else {
                    // Several partly done threads that cannot be resumed fail with 109. The error
                    // carries code 509, and 15000 is passed to onError.
                    this.errorCode = 109;
                    this.downloadInfo.ۦۦۦ(this.errorCode);
                    reResume2.set(true);
                    this.finishTask(true);
                    this.callback.onError(new DownloadException(this.errorCode, this.getContext().getString(ResourceIds4.ERROR_SERVER)).setCode(509), this.errorCode, 15000);
                    new StringBuilder().append("Resume not supported: ").append(DownloadUtils.formatUrl(this.downloadInfo.ۦۛۡ()));
                    rangeMissing = false;
                }
            } else {
                rangeMissing = true;
            }

            // Restart from zero: progress is reset, there is a single thread, and the state is
            // stored as 104 before the new thread is inserted.
            if (rangeMissing) {
                this.downloadInfo.ۦۥۗ(0L);
                this.downloadInfo.ۦۧ۠(false);
                this.downloadInfo.ۦۨ۠(1, false);
                this.database.updateInfo(this.downloadInfo.ۦۦۦ(104));
                ThreadInfo threadInfo2 = this.createSingleThread(length);
                this.database.insertThread(threadInfo2);
                this.taskList.add(new RangeDownloadTask(this.getContext(), this.downloadInfo, 1, threadInfo2, this.database, this, this.config.getSettings().getBufferSize()).setRetry(damaged));
            }
        } else {
            // In the damaged non-CDN case, every thread whose ۦۖۤ() and ۦۖۡ() differ gets ۦۗۨ(0L)
            // before tasks are built.
            if (damaged && !isCdn) {
                for (ThreadInfo threadInfo : threadInfos) {
                    if (threadInfo.ۦۖۤ() != threadInfo.ۦۖۡ()) {
                        threadInfo.ۦۗۨ(0L);
                    }
                }
            }

            long total = 0L;
            for (ThreadInfo threadInfo3 : threadInfos) {
                total += threadInfo3.ۦۖۡ();
            }

            // A resumed download whose length no longer matches the stored ۦۘۛ() fails with 114
            // instead of mixing old and new data.
            if (!damaged && reResume.get() && length != this.downloadInfo.ۦۘۛ()) {
                this.errorCode = 114;
                this.downloadInfo.ۦۦۦ(this.errorCode);
                reResume2.set(true);
                this.finishTask(true);
                this.callback.onError(new DownloadException(this.errorCode, this.getContext().getString(ResourceIds4.LENGTH_MISMATCH)), this.errorCode, 0);
            } else {
                this.downloadInfo.ۦۧ۠(isCdn);
                this.downloadInfo.ۦۨ۠(completed.get(), false);
                this.downloadInfo.ۦۥۗ(total);

                for (ThreadInfo threadInfo4 : threadInfos) {
                    if (damaged) {
                        // Finished threads are recorded in finishedThreads rather than downloaded
                        // again. In the non-damaged branch, finished threads are simply skipped.
                        if (threadInfo4.ۦۖۤ() > 0L && threadInfo4.ۦۖۡ() >= threadInfo4.ۦۖۤ()) {
                            this.finishedThreads.put(threadInfo4.ۦۖۦ(), threadInfo4.ۦۖۤ());
                        } else {
                            this.taskList.add(new RangeDownloadThread(this.getContext(), this.downloadInfo, threadInfos.size(), threadInfo4, this.database, this, this.config.getSettings().getBufferSize()).setRetry(damaged));
                        }
                    } else if (threadInfo4.ۦۖۤ() <= 0L || threadInfo4.ۦۖۡ() < threadInfo4.ۦۖۤ()) {
                        this.taskList.add(new RangeDownloadThread(this.getContext(), this.downloadInfo, threadInfos.size(), threadInfo4, this.database, this, this.config.getSettings().getBufferSize()).setRetry(damaged));
                    }
                }

                // With no tasks left, only a non-damaged download is completed here. A damaged one
                // only sets reResume2.
                if (this.taskList.size() == 0) {
                    reResume2.set(true);
                    if (!damaged) {
                        this.onNothingToDownload();
                        this.completeTask(true);
                    }
                } else {
                    db = this.database;
                    stateInfo = this.downloadInfo.ۦۦۦ(104);
                    db.updateInfo(stateInfo);
                }
            }
        }

        // Stagger the start of the tasks so that at most `completed` of them start together
        int delay;
        int count;
        int i;
        // Any Throwable here is swallowed. Tasks not yet reached keep their previous delay, and
        // damaged is still returned.
        try {
            if (this.downloadInfo.ۦۘۘ() > completed.get()) {
                // Delays cycle in groups of `completed`. For example, with completed = 4 the gap
                // is 200 ms, and tasks 0..5 get 0, 200, 400, 600, 0, 200.
                delay = this.getDelayFor(completed.get());
                count = 0;

                for (i = 0; i < this.downloadInfo.ۦۘۘ(); ++i) {
                    if (count >= completed.get()) {
                        count = 0;
                    }

                    this.taskList.get(i).setDelay(count * delay);
                    ++count;
                }
            } else if (this.taskList.size() > completed.get()) {
                delay = this.getDelayFor(completed.get());
                count = 0;

                for (i = 0; i < this.taskList.size(); ++i) {
                    if (count >= completed.get()) {
                        count = 0;
                    }

                    this.taskList.get(i).setDelay(count * delay);
                    ++count;
                }
            } else {
                // taskList is no larger than completed, so every task gets its own slot.
                delay = this.getDelayFor(completed.get());
                Iterator<DownloadTask> iterator = this.taskList.iterator();
                count = 0;

                while (iterator.hasNext()) {
                    iterator.next().setDelay(count * delay);
                    ++count;
                }
            }
        } catch (Throwable e) {
        }

        return damaged;
    }

    /**
     * Sets the concurrency in `completed` and returns whether the host is accepted. Any Throwable
     * counts as not accepted.
     */
    public final boolean checkHost(AtomicInteger completed, String header, boolean isCdn) {
        try {
            // CDN downloads always run with concurrency 1.
            if (isCdn) {
                completed.set(1);
                return true;
            } else {
                String url = TextUtils.isEmpty(header) ? this.downloadInfo.ۦۛۡ() : header;
                url = DownloadUtils.extractHost(url);
                if (DownloadUtils.matchKnownHost(url, completed)) {
                    return true;
                } else {
                    // The set drops duplicate hosts, so at most three distinct hosts are checked.
                    Set<String> testUrlHost = new HashSet<>(3);
                    testUrlHost.add(url);
                    testUrlHost.add(DownloadUtils.extractHost(this.downloadInfo.ۦۙ۟()));
                    testUrlHost.add(DownloadUtils.extractHost(this.downloadInfo.ۦۙۙ()));
                    boolean isLocal = false;
                    Iterator<String> iterator = testUrlHost.iterator();

                    while (iterator.hasNext()) {
                        String testHost = iterator.next();
                        if (!TextUtils.isEmpty(testHost)) {
                            if (DownloadUtils.matchCdnHost(url, completed)) {
                                if (completed.get() < 8 && DownloadUtils.containsGoogleHost(testUrlHost)) {
                                    completed.set(8);
                                }

                                return true;
                            }

                            if (DownloadUtils.isLocalHost(testHost)) {
                                isLocal = true;
                            }
                        }
                    }

                    // A local host runs with concurrency 10.
                    if (isLocal) {
                        completed.set(10);
                        return true;
                    } else if (DownloadUtils.isRestricted()) {
                        return false;
                    } else {
                        // Only these domains or their subdomains pass. The leading dot keeps, for
                        // example, "xgoogleapis.com" from matching.
                        return url.equals("googleusercontent.com") || url.endsWith(".googleusercontent.com") || url.equals("drive.google.com") || url.endsWith(".drive.google.com") || url.equals("googleapis.com") || url.endsWith(".googleapis.com") || url.equals("docs.google.com") || url.endsWith(".docs.google.com");
                    }
                }
            }
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Only the first three blocks are tried. Returns null when none yields media info or the list
     * is empty.
     */
    public final MediaInfo parseMedia(List<StorageFile> blocks) {
        for (int index = 0; index < 3 && index < blocks.size(); ++index) {
            StorageFile block = blocks.get(index);
            MediaInfo mediaInfo = HeaderParser.parse(block.getHeader("r")).getMediaInfo();
            if (mediaInfo != null) {
                return mediaInfo;
            }
        }

        return null;
    }

    /**
     * Stored threads take priority over prefetched ones and mark the download as resumed. Freshly
     * split threads leave reResume false.
     */
    public final List<ThreadInfo> createThreadInfos(long length, AtomicBoolean reResume, List<ThreadInfo> prefetched, AtomicInteger completed, boolean isCdn) {
        List<ThreadInfo> result = this.database.getThreads(this.url);
        if (result != null && !result.isEmpty()) {
            completed.set(this.downloadInfo.ۦۚۛ());
            reResume.set(true);
            return result;
        } else {
            // Stays -1 unless checkHost sets a concurrency. Only a positive value limits the
            // split.
            AtomicInteger max = new AtomicInteger(-1);
            reResume.set(false);
            if (prefetched != null && prefetched.size() > 0) {
                this.checkHost(max, DownloadUtils.formatUrlHost(prefetched.get(0).ۦۗۤ(), prefetched.get(0).ۦۗ۫()), isCdn);
                if (max.get() > 0) {
                    completed.set(max.get());
                }

                return prefetched;
            } else {
                boolean serverSuggest = this.checkHost(max, null, isCdn);
                long requestNum;
                if (this.config.getSettings().getMaxSize() > 0) {
                    requestNum = this.config.getSettings().getMaxSize();
                } else {
                    requestNum = 10L;
                }
                if (requestNum > DownloadUtils.MAX_THREADS) requestNum = DownloadUtils.MAX_THREADS;
                completed.set((int) requestNum);
                // Doubling happens after `completed` is set, so files of 32 MiB or more get more
                // blocks without raising concurrency.
                if (!serverSuggest && this.config.getSettings().isUseBigBlocks() && length >= 33554432L) {
                    requestNum *= 2L;
                }

                if (result == null) {
                    result = new ArrayList<>();
                }

                // One block per started 2 MiB
                long maxRequestNum = (long) Math.ceil(length / 2097152.0);
                if (maxRequestNum > 1L) {
                    if (completed.get() > maxRequestNum) {
                        completed.set((int) maxRequestNum);
                    }
                } else {
                    completed.set(1);
                }

                // For example, length 10485760 gives maxRequestNum 5, so a requestNum of 10
                // becomes 5.
                if (maxRequestNum <= 1L) {
                    requestNum = 1L;
                } else if (max.get() > 0 && max.get() < Math.min(maxRequestNum, requestNum)) {
                    requestNum = max.get();
                } else if (requestNum > maxRequestNum) {
                    requestNum = maxRequestNum;
                }

                this.downloadInfo.ۦۨۚ((int) requestNum);
                // For example, 10485760 / 5 - 5 = 2097147. The blocks are then 2097147, 2097148,
                // 2097149, 2097150 and 2097166 bytes. For length 0, the single thread ends at -1
                // with size 0.
                long blockSize = length / requestNum - requestNum;

                long start = 0L;

                // Block i spans blockSize + i bytes; the last block takes the remainder
                for (int index = 0; (long) index < requestNum; ++index) {
                    long end;
                    long size;
                    if (index == requestNum - 1L) {
                        end = length - 1L;
                        size = end + 1L - start;
                    } else {
                        size = index + blockSize;
                        end = start + size - 1L;
                    }

                    result.add(new ThreadInfo(index, this.url, start, end, 0L, size));
                    start = end + 1L;
                }

                return result;
            }
        }
    }

    /**
     * Stores the error code and, if asked, a copy of threadProgress. A failed copy is only printed
     * and the info is still written. finishListener is told last.
     */
    @Override
    public void finishTask(boolean updateDB) {
        this.downloadInfo.ۦۦۦ(this.errorCode);
        if ((this.downloadInfo.ۦ۟ۙ() || this.downloadInfo.ۦۘۛ() <= 0L && !this.downloadInfo.ۦ۟۬()) && this.downloadInfo.ۦۜۛ()) {
            DownloadInfo info = this.downloadInfo;
            info.ۦۤۤ(info.ۦۘ۫());
        }

        if (updateDB) {
            try {
                this.downloadInfo.ۦۥۦ(new TreeMap<>(this.threadProgress));
            } catch (Throwable e) {
                e.printStackTrace();
            }

            this.database.updateInfo(this.downloadInfo);
        }

        this.finishedThreads.clear();
        this.finishInternal();
        this.finishListener.onTaskFinished(this.url, this);
    }

    /**
     * onStart fires once per run, after the first progress callback. notified is cleared by
     * reset().
     */
    public final void onThreadProgress(int taskId, float progress) {
        this.callback.onProgress(taskId, progress);
        if (!this.notified) {
            this.notified = true;
            this.callback.onStart();
        }

    }

    /**
     * Marks the download done with 105. The two timestamps are filled only when not already
     * positive. The info is written before finishTask(false), so finishTask does not write it
     * again. onComplete runs after finishTask, and only when updateDB is true.
     */
    public final void completeTask(boolean updateDB) {
        this.running = false;
        DownloadInfo info = this.downloadInfo;
        this.errorCode = 105;
        info.ۦۦۦ(105);
        if (this.downloadInfo.ۦۖۘ() <= 0L) {
            this.downloadInfo.ۦۡۡ(System.currentTimeMillis());
        }

        if (this.downloadInfo.ۦۗۢ() <= 0L) {
            this.downloadInfo.ۦۢۧ(System.currentTimeMillis());
        }

        if ((this.downloadInfo.ۦ۟ۙ() || this.downloadInfo.ۦۘۛ() <= 0L && !this.downloadInfo.ۦ۟۬()) && this.downloadInfo.ۦۜۛ()) {
            DownloadInfo info2 = this.downloadInfo;
            info2.ۦۤۤ(info2.ۦۘ۫());
        }
        this.database.updateInfo(this.downloadInfo);
        if (updateDB) {
            this.finishTask(false);
        }

        this.callback.onComplete(this.downloadInfo.ۦۘ۫(), this.downloadInfo.ۦۖۘ(), this.downloadInfo.ۦۗۢ());
    }

    /**
     * Bytes beyond a positive ۦۘۜ() are added to ۦۖۛ(). For example, a limit of 1000 and 1200
     * downloaded adds 200. Returns ۦۖۛ() after the update.
     */
    @Override
    public long updateDownloaded(long downloadedBytes) {
        long maxSize = this.downloadInfo.ۦۘۜ();
        if (maxSize > 0L && downloadedBytes > maxSize) {
            DownloadInfo info = this.downloadInfo;
            info.ۦۡۜ(info.ۦۖۛ() + downloadedBytes - maxSize);
        }
        this.downloadInfo.ۦۤ۠(downloadedBytes);
        return this.downloadInfo.ۦۖۛ();
    }

    /**
     * Shares the one-time onStart with onThreadProgress, whichever reports first.
     */
    public final void onThreadBytes(int taskId, long start, long end, long downloadedBytes) {
        this.callback.onProgressDetail(taskId, start, end, downloadedBytes);
        if (!this.notified) {
            this.notified = true;
            this.callback.onStart();
        }
    }

    public static class TaskException extends Exception {

        public TaskException(Throwable cause) {
            super(cause);
        }
    }
}
