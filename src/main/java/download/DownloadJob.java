/*
 * Drives one download through its stages and lets callers cancel it. process() first resolves the
 * working folder and file name, then builds the target and video/audio part-file handles and
 * recomputes the length from the stored thread records. It then branches on the state code to
 * download, collect, merge, rename or move files, and finishes or reports an error. stop() runs
 * concurrently with this. It uses the shared cancelled flag, the lock monitor and the pause calls
 * on the segment task and tasks. Both methods write stateCode, downloadInfo and the database, so
 * these are shared state.
 */
package download;

import app.download.DownloadCallback;
import app.download.DownloadControl;
import app.download.DownloadDatabase;
import app.download.DownloadError;
import app.download.DownloadTask;
import app.download.StorageFile;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Acts as the control handle, the segment-task listener and the task listener for one download, so
 * every callback from the workers lands on the same fields below.
 */
public class DownloadJob implements DownloadControl, SegmentTask.Listener, DownloadTask.TaskListener {
    public final DownloadInfo downloadInfo;
    public final DownloadDatabase database;
    public final List<DownloadTask> tasks;
    public final DownloadCallback listener;
    public SegmentTask job;
    public boolean paused = false;
    /**
     * Volatile because stop() and process() may run on different threads, and each check of the
     * code reads the current value.
     */
    public volatile int stateCode;
    public DownloadError error;
    /**
     * Cleared only by stop(true), so a stop that keeps state also keeps the "already reported"
     * mark for the current error.
     */
    public final AtomicBoolean errorReported = new AtomicBoolean(false);
    public boolean merging = false;
    public volatile long downloadedBytes = 0L;
    public volatile long lastDownloaded = 0L;
    /**
     * Set by stop() and paired with lock, so workers waiting on lock can wake and see the
     * cancellation.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final Object lock = new Object();
    public int errorCount = 0;
    /**
     * Cleared when process() returns by any path and also by stop().
     */
    public boolean working = false;
    public final AtomicBoolean notified = new AtomicBoolean(false);
    public DownloadJob(DownloadInfo downloadInfo, DownloadDatabase database, List<DownloadTask> tasks, DownloadCallback listener) {
        this.downloadInfo = downloadInfo;
        this.database = database;
        this.tasks = tasks;
        this.listener = listener;
    }
    /**
     * Checked exception that only wraps an underlying cause.
     */
    public static class DownloadException extends Exception {
        public DownloadException(Throwable throwable) {
            super(throwable);
        }
    }
    /**
     * Cancels the download unless the current code is one of those listed below, in which case
     * nothing changes. Otherwise it raises cancelled, wakes waiters, zeroes all byte counters,
     * pauses the segment task and every task, and calls onStopped() unless the code is 104 or 131.
     */
    @Override public void stop(boolean resetState) {
        if (stateCode == 149 ||
            stateCode == 150 ||
            stateCode == 144 ||
            stateCode == 152 ||
            stateCode == 151 ||
            stateCode == 153 ||
            stateCode == 160 ||
            stateCode == 158 ||
            stateCode == 170) {
            return;
        }
        cancelled.set(true);
        // notifyAll must run while holding lock's monitor; any exception here is swallowed so the
        // rest of the reset still runs.
        try { synchronized (lock) { lock.notifyAll(); } } catch (Exception ignored) {}
        lastDownloaded = 0;
        downloadedBytes = 0;
        // The counter on downloadInfo is reset too, so a later run counts progress from zero
        // rather than from the cancelled run's total.
        downloadInfo.setBytesCounter(0L);
        // With resetState false the last error and its reported mark survive the stop.
        if (resetState) {
            error = null;
            errorReported.set(false);
        }
        paused = false;
        merging = false;
        notified.set(false);
        working = false;
        // job stays null until a segment task has been assigned, so the pause is skipped in that
        // case.
        if (job != null) {
            job.pause();
        }
        for (DownloadTask task : tasks) {
            task.pause();
        }
        if (stateCode != 104 && stateCode != 131) {
            onStopped();
        }
    }
    /**
     * A positive state becomes stateCode and is announced to the listener before any file work;
     * zero or negative keeps the current code and falls to the final branch. waiting selects
     * freshly resolved paths over the ones already on downloadInfo. notifyPrev is passed through
     * to the helpers.
     */
    public final void process(int state, boolean waiting, boolean notifyPrev) {
        String prevFolder;
        String prevFilePath;
        try {
            if (state > 0) {
                stateCode = state;
                listener.onStateChanged();
            }
            // The paths before this run are saved so they can be put back on downloadInfo after
            // the path probe and on failure.
            prevFolder = downloadInfo.getFolder();
            prevFilePath = downloadInfo.getFileName();
            try {
                String tempFolder;
                String tempFilePath;
                if (waiting) {
                    // Resolve folder and file path in the current storage, then restore the old ones on the info
                    tempFolder = DownloadUtils.getSaveFolder(getContext(), DownloadUtils.getStorage(getContext()).getDirectory(true), downloadInfo.getType(), downloadInfo.isHidden());
                    StorageFile dir = new StorageFile(tempFolder + "/.tmp");
                    dir.mkdirs();
                    // buildFilePath reads the folder from downloadInfo, so the new folder must be
                    // set on it before the call.
                    downloadInfo.setFolder(tempFolder);
                    downloadInfo.setFileName(DownloadUtils.buildFilePath(getContext(), downloadInfo, false));
                    tempFilePath = downloadInfo.getFileName();
                    downloadInfo.setFolder(prevFolder);
                    downloadInfo.setFileName(prevFilePath);
                } else {
                    tempFolder = prevFolder;
                    tempFilePath = prevFilePath;
                }
                // One start time is shared by every later step of this run, so all of them measure
                // from the same moment.
                AtomicLong startTime = new AtomicLong(System.currentTimeMillis());
                StorageFile target;
                StorageFile video;
                StorageFile audio;
                List<ThreadInfo> threads;
                try {
                    // The final output file lives directly in the chosen folder, while part files
                    // go in its .tmp subfolder.
                    target = new StorageFile(tempFolder, tempFilePath);
                    // With isSplitType() both streams get part files in .tmp, with isConversionNeeded() only one does
                    // (audio when getType() is 3), and otherwise the target itself is the video file.
                    if (downloadInfo.isSplitType()) {
                        video = new StorageFile(tempFolder + "/.tmp", downloadInfo.getTag() + "_v.ts");
                        audio = new StorageFile(tempFolder + "/.tmp", downloadInfo.getTag() + "_a.ts");
                    } else if (downloadInfo.isConversionNeeded()) {
                        if (downloadInfo.getType() == 3) {
                            audio = new StorageFile(tempFolder + "/.tmp", downloadInfo.getTag() + "_a.ts");
                            video = null;
                        } else {
                            video = new StorageFile(tempFolder + "/.tmp", downloadInfo.getTag() + "_v.ts");
                            audio = null;
                        }
                    } else {
                        video = target;
                        audio = null;
                    }
                    threads = database.getThreads(downloadInfo.getTag());
                    // The size is the sum of getFinished() over all stored threads, e.g. 3 threads of 400,
                    // 400 and 200 give 1000. It is written to the database only when it differs
                    // from the stored value.
                    long total = 0L;
                    for (ThreadInfo t : threads) {
                        total += t.getFinished();
                    }
                    if (downloadInfo.getLength() != total) {
                        downloadInfo.setLength(total);
                        database.updateTotalSize(downloadInfo.getTag(), total);
                    }
                    // The recheck runs only for split or conversion downloads with an explicit
                    // state. A changed result is stored in stateCode, downloadInfo and the
                    // database before the branch below, so the branch follows the corrected state.
                    if (state > 0 && (downloadInfo.isSplitType() || downloadInfo.isConversionNeeded())) {
                        int updated = recheckState(threads, target, video, audio, state);
                        if (updated != state) {
                            state = updated;
                            stateCode = state;
                            downloadInfo.setStateCode(state);
                            database.updateState(downloadInfo.getTag(), stateCode);
                        }
                    }
                } catch (Throwable e) {
                    // Map the requested state to its failure state
                    if (state == 149 || state == 154) {
                        stateCode = 154;
                    } else if (state == 150) {
                        stateCode = 150;
                    } else if (state == 144 || state == 145) {
                        stateCode = 145;
                    } else if (state == 151) {
                        stateCode = 151;
                    } else if (state == 152 || state == 155) {
                        stateCode = 155;
                    } else if (state == 153 || state == 156) {
                        stateCode = 156;
                    } else if (downloadInfo.isSplitType() || downloadInfo.isConversionNeeded()) {
                        stateCode = 154;
                    } else {
                        stateCode = 145;
                    }
                    // Only downloadInfo gets the failure code here; the outer catch later writes
                    // it to the database.
                    downloadInfo.setStateCode(stateCode);
                    throw e;
                }
                // Each branch pairs a code with its failure code, e.g. 154 repeats the 149 path,
                // so a failed stage is retried from the same step.
                if (state == 149 || state == 154) {
                    ArrayList<StorageFile> videoParts = new ArrayList<>();
                    ArrayList<StorageFile> audioParts = new ArrayList<>();
                    List<StorageFile> segments = collectSegments(threads, video, audio, videoParts, audioParts, startTime, notifyPrev);
                    // Results are dispatched only when at least one segment was collected; the
                    // merge below still runs even if none were.
                    if (segments.size() > 0) {
                        dispatchResult(150, segments, true, startTime);
                    }
                    StorageFile merged = mergeSegments(video, audio, videoParts, audioParts, target, startTime);
                    // A null from mergeSegments skips the rename, so the merged file is moved to
                    // the path from getUrl() only when one was produced.
                    if (merged != null) {
                        StorageFile out = new StorageFile(downloadInfo.getUrl());
                        renameFile(merged, out, startTime);
                    }
                } else if (state == 150) {
                    ArrayList<StorageFile> videoParts = new ArrayList<>();
                    ArrayList<StorageFile> audioParts = new ArrayList<>();
                    // The last flag passed is whether the video handle is absent, which is the
                    // case for audio-only conversion downloads.
                    List<StorageFile> segments = collectAll(threads, videoParts, audioParts, video == null, notifyPrev);
                    if (segments.size() > 0) {
                        dispatchResult(150, segments, false, startTime);
                    }
                    StorageFile merged = mergeSegments(video, audio, videoParts, audioParts, target, startTime);
                    if (merged != null) {
                        StorageFile out = new StorageFile(downloadInfo.getUrl());
                        renameFile(merged, out, startTime);
                    }
                } else if (state == 144 || state == 145) {
                    // Non-split downloads fetch their threads' ranges straight into the video
                    // handle, which here is the target itself.
                    List<StorageFile> files = downloadSegments(threads, video, startTime, notifyPrev);
                    dispatchResult(151, files, true, startTime);
                } else if (state == 151) {
                    // Without any concat flag, the existing segment files are only reported, and
                    // the streams are moved into place only when the target does not exist yet.
                    if (!downloadInfo.isFfmpegConcatRequired() && !downloadInfo.isFfmpegConcatRequiredVideo() && !downloadInfo.isFfmpegConcatRequiredAudio()) {
                        dispatchResult(151, listSegmentFiles(threads, notifyPrev), false, startTime);
                        if ((downloadInfo.isSplitType() || downloadInfo.isConversionNeeded()) && !target.exists()) {
                            moveToTarget(video, audio, target, startTime);
                        }
                    } else {
                        List<StorageFile> videoParts = new ArrayList<>();
                        List<StorageFile> audioParts = new ArrayList<>();
                        splitSegments(threads, videoParts, audioParts, video == null);
                        dispatchResult(151, DownloadUtils.concat(videoParts, audioParts), false, startTime);
                        // The part lists are emptied after the dispatch, so mergeSegments is
                        // called with empty part lists.
                        videoParts.clear();
                        audioParts.clear();
                        StorageFile merged = mergeSegments(video, audio, videoParts, audioParts, target, startTime);
                        if (merged != null) {
                            StorageFile out = new StorageFile(downloadInfo.getUrl());
                            renameFile(merged, out, startTime);
                        }
                    }
                } else if (state == 152 || state == 155) {
                    List<StorageFile> videoParts = new ArrayList<>();
                    List<StorageFile> audioParts = new ArrayList<>();
                    // A stream counts as done only if its handle exists and is complete or passes
                    // its check; a null handle is never done.
                    boolean videoOk = video != null && (video.isComplete() || checkVideo(video));
                    boolean audioOk = audio != null && (audio.isComplete() || checkAudio(audio));
                    boolean segmented = downloadInfo.isFfmpegConcatRequired() || downloadInfo.isFfmpegConcatRequiredVideo() || downloadInfo.isFfmpegConcatRequiredAudio();
                    // Parts are re-split only when concat is required and at least one stream is
                    // not done. Then the done stream's list is emptied, e.g. with video done and
                    // audio not, only audioParts reaches the merge.
                    if (segmented && (!videoOk || !audioOk)) {
                        splitSegments(threads, videoParts, audioParts, video == null);
                    }
                    if (videoOk) {
                        videoParts.clear();
                    }
                    if (audioOk) {
                        audioParts.clear();
                    }
                    StorageFile merged = mergeSegments(video, audio, videoParts, audioParts, target, startTime);
                    if (merged != null) {
                        StorageFile out = new StorageFile(downloadInfo.getUrl());
                        renameFile(merged, out, startTime);
                    }
                } else if (state == 153 || state == 156) {
                    // pickSource chooses which of the two handles becomes the target.
                    moveToTarget(video, audio, target, startTime);
                } else {
                    // Reached for any other code, including a non-positive state. The preparing
                    // code is chosen from the download's type, missing start and completion times
                    // are filled with the current time, and info, thread sizes and status are
                    // saved before downloading.
                    try {
                        int preparing = !downloadInfo.isSplitType() && !downloadInfo.isConversionNeeded() ? 144 : 149;
                        stateCode = preparing;
                        downloadInfo.setStateCode(preparing);
                        long started = downloadInfo.addedOnTime() > 0L ? downloadInfo.addedOnTime() : System.currentTimeMillis();
                        long finished = downloadInfo.completedOnTime() > 0L ? downloadInfo.completedOnTime() : System.currentTimeMillis();
                        downloadInfo.setStartTime(started)
                                .setCompleteTime(finished);
                        database.updateInfo(downloadInfo);
                        // Sizes are keyed by thread id, so a repeated id keeps only the size of
                        // the last such thread.
                        Map<Integer, Long> map = new HashMap<>(threads.size());
                        for (ThreadInfo ti : threads) {
                            map.put(ti.getThreadId(), ti.getSize());
                        }
                        database.saveThreads(downloadInfo.getTag(), map);
                        notifyStatus(stateCode, downloadInfo.getLength(), downloadInfo.getFinished(), downloadInfo.completedOnTime());
                    } catch (Throwable e) {
                        // The failure code mirrors the preparing code above: 145 for a plain
                        // download and 154 for split or conversion.
                        int failed = !downloadInfo.isSplitType() && !downloadInfo.isConversionNeeded() ? 145 : 154;
                        stateCode = failed;
                        downloadInfo.setStateCode(failed);
                        throw e;
                    }
                    // After preparation the download takes the same path as the 149 or 144 branch,
                    // depending on its type.
                    if (downloadInfo.isSplitType() || downloadInfo.isConversionNeeded()) {
                        ArrayList<StorageFile> videoParts = new ArrayList<>();
                        ArrayList<StorageFile> audioParts = new ArrayList<>();
                        List<StorageFile> segments = collectSegments(threads, video, audio, videoParts, audioParts, startTime, notifyPrev);
                        if (segments.size() > 0) {
                            dispatchResult(150, segments, true, startTime);
                        }
                        StorageFile merged = mergeSegments(video, audio, videoParts, audioParts, target, startTime);
                        if (merged != null) {
                            StorageFile out = new StorageFile(downloadInfo.getUrl());
                            renameFile(merged, out, startTime);
                        }
                    } else {
                        List<StorageFile> files = downloadSegments(threads, video, startTime, notifyPrev);
                        dispatchResult(151, files, true, startTime);
                    }
                }
                // On success a waiting run adopts the paths it resolved, while a normal run
                // removes its temporary files instead.
                if (waiting) {
                    downloadInfo.setFolder(tempFolder);
                    downloadInfo.setFileName(tempFilePath);
                } else {
                    clearTemp();
                }
                finish(true);
                // Old files are cleaned up only after finish(true), so the previous location is
                // kept until the new one is recorded.
                if (waiting) {
                    DownloadUtils.cleanupTemp(prevFolder, prevFilePath, true);
                }
            } catch (Throwable e) {
                // The failure code set by the inner catches or by a helper is saved with the
                // restored paths before abort. The listener receives the same DownloadError that
                // is kept in error.
                e.printStackTrace();
                if (waiting) {
                    downloadInfo.setFolder(prevFolder);
                    downloadInfo.setFileName(prevFilePath);
                }
                database.updateInfo(downloadInfo.setStateCode(stateCode));
                abort(false);
                error = new DownloadError(e);
                listener.onError(error, stateCode, 0);
                // error keeps the same DownloadError that onError received.
            }
        } finally {
            // Runs on every exit, including one that throws from the listener calls in the catch
            // above.
            working = false;
        }
    }
    /**
     * Marks the download with code 144 in memory and in the database, reports 0 percent, fetches
     * every thread range starting at index 0 into target, then reports 100 percent. On any failure
     * the code becomes 145 only in memory, target is deleted when present, and the error is
     * rethrown for the caller to save.
     */
    public final List<StorageFile> downloadSegments(List<ThreadInfo> threads, StorageFile target, AtomicLong start, boolean useTemp) throws IOException {
        try {
            stateCode = 144;
            downloadInfo.setStateCode(144);
            database.updateState(downloadInfo.getTag(), stateCode);
            ArrayList<StorageFile> files = new ArrayList<>(threads.size());
            notifyProgress(stateCode, 0f);
            downloadRange(threads, 0, target, files, 0f, start, useTemp);
            notifyProgress(stateCode, 100f);
            return files;
        } catch (Throwable e) {
            stateCode = 145;
            downloadInfo.setStateCode(145);
            if (target != null) {
                target.delete();
            }
            throw e;
        }
    }
    /**
     * The chosen handle is renamed onto target with the shared start time, so the move is part of
     * the same timed run.
     */
    public final void moveToTarget(StorageFile video, StorageFile audio, StorageFile target, AtomicLong start) throws IOException {
        StorageFile src = pickSource(video, audio);
        renameFile(src, target, start);
    }
}
