/*
 * Runs one download and reports it to a DownloadCallback, keeping its state and parts in a
 * DownloadDatabase. startFresh, startWithOptions, start, resume and restart all go through launch.
 * When the first stored part carries its own link, launch treats the download as segmented:
 * prepareTasks builds RangeDownloadThread workers, onFinish joins their files through
 * joinSegments, and completeTask ends the run. Otherwise launch submits a multi-part Transfer,
 * whose TransferEvents save the parts with saveParts and end the run through completeTask or
 * finishTask. The running, cancelled and completed flags, taskList, threadProgress and
 * downloadedBytes are shared by both paths and reset between runs. The helpers from filterThreads
 * to downloadParts locate parts and cached outputs and compute result codes.
 */
package app.download;

import android.content.Context;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTask4 implements DownloadControl, DownloadTask5.DownloadListener2, DownloadTask.TaskListener {

    /**
     * Key for removeTask, for saveParts and for the Transfer; the constructor sets url to the same
     * tag.
     */
    public final String taskKey;
    /**
     * Held weakly; getContext falls back to DbUtils2.getAppContext once the referent is cleared.
     */
    public final WeakReference<Context> contextRef;
    public final DownloadCallback callback;
    public final DownloadInfo downloadInfo;
    public final DownloadDatabase database;
    /**
     * Written by launch (101), onConnecting (102), both onConnected handlers (104) and
     * onCreateFile (131), and by the file passes, which also store it in downloadInfo and the
     * database.
     */
    public volatile int stateCode;
    /**
     * Each executor is created on demand by its getter and shut down by release; a later getter
     * call replaces a shut-down pool.
     */
    public ExecutorService singleExecutor;
    public ExecutorService cachedExecutor;
    public ExecutorService otherSingleExecutor;

    /**
     * Returns one thread file per ThreadInfo, in order, and appends temp files to tempFiles or
     * threadFiles by split type. With isFfmpegConcatRequired, type 2 goes to tempFiles and type 1
     * to threadFiles. Otherwise the video flag sends type 2 to tempFiles, the audio flag sends
     * type 1 to threadFiles, and type 0 goes to tempFiles when complete is false and to
     * threadFiles when it is true. For example, a type 0 part with complete true and both flags
     * set lands only in threadFiles.
     */
    public final List<StorageFile> filterThreads(List<ThreadInfo> threadInfos, List<StorageFile> tempFiles, List<StorageFile> threadFiles, boolean complete, boolean limitToExisting) {
        List<StorageFile> filtered = new ArrayList<>(threadInfos.size());
        for (ThreadInfo info : threadInfos) {
            StorageFile threadFile = DbUtils2.getThreadFile(downloadInfo, info);
            // The check comes first, so a missing part is left out of all three lists, not only
            // the returned one.
            if (limitToExisting && !threadFile.exists()) continue;
            filtered.add(threadFile);
            // The continue keeps a part from also matching the video and audio rules below.
            if (downloadInfo.isFfmpegConcatRequired()) {
                if (info.getSplitFileType() == 2) {
                    tempFiles.add(DbUtils2.getTempFile(downloadInfo, info));
                } else if (info.getSplitFileType() == 1) {
                    threadFiles.add(DbUtils2.getTempFile(downloadInfo, info));
                }
                continue;
            }
            // For split type 0, complete picks the list: false adds the part here and true adds it
            // at the audio check below, so one part never lands in both.
            if (downloadInfo.isFfmpegConcatRequiredVideo() && (info.getSplitFileType() == 2
                    || (info.getSplitFileType() == 0 && !complete))) {
                tempFiles.add(DbUtils2.getTempFile(downloadInfo, info));
            }
            if (downloadInfo.isFfmpegConcatRequiredAudio() && (info.getSplitFileType() == 1
                    || (info.getSplitFileType() == 0 && complete))) {
                threadFiles.add(DbUtils2.getTempFile(downloadInfo, info));
            }
        }
        return filtered;
    }

    /**
     * With requireFinished false, every thread file is returned even if absent; with true, only
     * those that exist are kept. No temp lists are filled, unlike filterThreads.
     */
    public final List<StorageFile> filterByFinish(List<ThreadInfo> threadInfos, boolean requireFinished) {
        List<StorageFile> filtered = new ArrayList<>(threadInfos.size());
        for (ThreadInfo info : threadInfos) {
            StorageFile threadFile = DbUtils2.getThreadFile(downloadInfo, info);
            if (!requireFinished || threadFile.exists()) {
                filtered.add(threadFile);
            }
        }
        return filtered;
    }

    /**
     * Step table that shrinks as count grows: 30 gives 80, 200 gives 16, 1000 gives 4, and
     * anything above 1536 gives 1. Zero and negative counts fall into the first step and give 96.
     */
    public final int threadCountFor(int count) {
        if (count <= 24) {
            return 96;
        }
        if (count <= 48) {
            return 80;
        }
        if (count <= 64) {
            return 60;
        }
        if (count <= 96) {
            return 48;
        }
        if (count <= 128) {
            return 36;
        }
        if (count <= 256) {
            return 16;
        }
        if (count <= 512) {
            return 8;
        }
        if (count <= 1024) {
            return 4;
        }
        if (count <= 1536) {
            return 2;
        }
        return 1;
    }

    /**
     * Searches for "<key>_ofile" plus ".mp4" when videoFile is given, else the extension() suffix. It
     * looks in the external cache (false), then the external cache (true), then the app cache. A
     * zero-length file counts as absent.
     */
    public final StorageFile findCacheFile(StorageFile videoFile, StorageFile audioFile) {
        // Each later location is tried only while resultFile is still null, so the first non-empty
        // hit wins.
        StorageFile resultFile = null;

        String cacheRoot = DbUtils2.getExternalCacheDir(getContext(), false);
        if (!TextUtils.isEmpty(cacheRoot)) {
            StorageFile candidate = new StorageFile(cacheRoot + "/Android/data/" + getContext().getPackageName() + "/cache" + "/.tmp",
                    downloadInfo.getTag() + "_ofile" + (videoFile != null ? ".mp4" : downloadInfo.extension()));
            resultFile = candidate.exists() && candidate.length(false) != 0 ? candidate : null;
        }

        if (resultFile == null) {
            String cacheRootAlt = DbUtils2.getExternalCacheDir(getContext(), true);
            if (!TextUtils.isEmpty(cacheRootAlt)) {
                StorageFile candidate = new StorageFile(cacheRootAlt + "/Android/data/" + getContext().getPackageName() + "/cache" + "/.tmp",
                        downloadInfo.getTag() + "_ofile" + (videoFile != null ? ".mp4" : downloadInfo.extension()));
                resultFile = candidate.exists() && candidate.length(false) != 0 ? candidate : null;
            }
        }

        if (resultFile == null) {
            StorageFile candidate = new StorageFile(getContext().getCacheDir().getAbsolutePath() + "/.tmp",
                    downloadInfo.getTag() + "_ofile" + (videoFile == null ? downloadInfo.extension() : ".mp4"));
            resultFile = candidate.exists() && candidate.length(false) != 0 ? candidate : null;
        }

        // With both files given and no cached output, the method returns null without checking
        // either file. With one given, that file is returned if it exists.
        if (resultFile == null) {
            if (audioFile != null && videoFile != null) {
                return resultFile;
            }

            // No cached output: fall back to whichever given file still exists.
            if (videoFile != null && videoFile.exists()) {
                return videoFile;
            }
            if (audioFile != null && audioFile.exists()) {
                return audioFile;
            }
            return null;
        }

        return resultFile;
    }

    /**
     * The fallback lets work that outlives the caller's Context still resolve paths and strings.
     */
    public final Context getContext() {
        if (contextRef.get() == null) {
            return DbUtils2.getAppContext();
        }
        return contextRef.get();
    }

    /**
     * First looks beside the target for one non-empty file named base name plus a dot, other than
     * the .mp4. It then looks for one non-empty "<tag>_ofile_a." file in the same three cache
     * roots, in the same order as findCacheFile. A location only counts when it yields exactly one
     * match.
     */
    public final StorageFile findExistingFile(StorageFile targetFile) {
        String baseNameWithDot = targetFile.getBaseName() + ".";
        String fileNameWithExt = targetFile.getBaseName() + ".mp4";
        List<StorageFile> matches = new StorageFile(targetFile.getParentPath())
                .listFiles(file -> matchesSourceName(baseNameWithDot, fileNameWithExt, file));
        // Two or more matches are treated like none, so an ambiguous directory falls through to
        // the next location instead of picking one.
        if (matches != null && matches.size() == 1) {
            return matches.get(0);
        }

        String cacheRoot = DbUtils2.getExternalCacheDir(getContext(), false);
        String audioPrefix = downloadInfo.getTag() + "_ofile_a.";
        if (!TextUtils.isEmpty(cacheRoot)) {
            String cacheDir = cacheRoot + "/Android/data/" + getContext().getPackageName() + "/cache" + "/.tmp";
            matches = new StorageFile(cacheDir).listFiles(file -> matchesAudioPrefix(audioPrefix, file));
            if (matches != null && matches.size() == 1) {
                return matches.get(0);
            }
        }

        String cacheRootAlt = DbUtils2.getExternalCacheDir(getContext(), true);
        if (!TextUtils.isEmpty(cacheRootAlt)) {
            String cacheDir = cacheRootAlt + "/Android/data/" + getContext().getPackageName() + "/cache" + "/.tmp";
            matches = new StorageFile(cacheDir).listFiles(file -> matchesAudioPrefixInAlt(audioPrefix, file));
            if (matches != null && matches.size() == 1) {
                return matches.get(0);
            }
        }

        String cacheDir = getContext().getCacheDir().getAbsolutePath() + "/.tmp";
        matches = new StorageFile(cacheDir).listFiles(file -> matchesAudioPrefixInCache(audioPrefix, file));
        if (matches != null && matches.size() == 1) {
            return matches.get(0);
        }

        return null;
    }

    /**
     * The pool is replaced after release() has shut it down, so a later launch can still submit
     * work.
     */
    public final ExecutorService getCachedExecutor() {
        if (cachedExecutor == null || cachedExecutor.isShutdown() || cachedExecutor.isTerminated()) {
            cachedExecutor = Executors.newCachedThreadPool();
        }
        return cachedExecutor;
    }

    /**
     * Same lazy rebuild as getCachedExecutor, with a single worker thread.
     */
    public final ExecutorService getSingleExecutor() {
        if (singleExecutor == null || singleExecutor.isShutdown() || singleExecutor.isTerminated()) {
            singleExecutor = Executors.newSingleThreadExecutor();
        }
        return singleExecutor;
    }

    /**
     * Looks first for "<target path>.mp4" beside the target, then for "<tag>_ofile_v.mp4" in the
     * same three cache roots as findCacheFile. Only a file that exists with a positive length is
     * returned; null when none qualifies.
     */
    public final StorageFile buildMediaFile(StorageFile targetFile) {
        StorageFile localFile = new StorageFile(targetFile.getPath() + ".mp4");
        if (localFile.exists() && localFile.length(false) > 0) {
            return localFile;
        }

        String cacheRoot = DbUtils2.getExternalCacheDir(getContext(), false);
        if (!TextUtils.isEmpty(cacheRoot)) {
            StorageFile candidate = new StorageFile(cacheRoot + "/Android/data/" + getContext().getPackageName() + "/cache" + "/.tmp",
                    downloadInfo.getTag() + "_ofile_v.mp4");
            if (candidate.exists() && candidate.length(false) > 0) {
                return candidate;
            }
        }

        String cacheRootAlt = DbUtils2.getExternalCacheDir(getContext(), true);
        if (!TextUtils.isEmpty(cacheRootAlt)) {
            StorageFile candidate = new StorageFile(cacheRootAlt + "/Android/data/" + getContext().getPackageName() + "/cache" + "/.tmp",
                    downloadInfo.getTag() + "_ofile_v.mp4");
            if (candidate.exists() && candidate.length(false) > 0) {
                return candidate;
            }
        }

        StorageFile candidate = new StorageFile(getContext().getCacheDir().getAbsolutePath() + "/.tmp",
                downloadInfo.getTag() + "_ofile_v.mp4");
        if (candidate.exists() && candidate.length(false) > 0) {
            return candidate;
        }

        return null;
    }

    /**
     * A second single-thread pool with the same lazy rebuild as getSingleExecutor.
     */
    public final ExecutorService getOtherSingleExecutor() {
        if (otherSingleExecutor == null || otherSingleExecutor.isShutdown() || otherSingleExecutor.isTerminated()) {
            otherSingleExecutor = Executors.newSingleThreadExecutor();
        }
        return otherSingleExecutor;
    }

    /**
     * shouldFallback is true only when allowMove is set and the settings are Wi-Fi only. If the
     * callback is not ready, or anything below throws, the work goes to downloadSegments (which
     * deletes the files) when shouldFallback holds, else to downloadParts (which releases them).
     * Both fallbacks get the whole list, including paths already handed to saveFiles.
     */
    public final void downloadFiles(int stateForUpdate, List<StorageFile> files, boolean allowMove, AtomicLong lastProgressTime) throws DownloadException {
        boolean shouldFallback = allowMove && DbUtils2.getSettings(getContext()).isWifiOnly();

        if (!callback.isReady()) {
            if (shouldFallback) {
                downloadSegments(stateForUpdate, files, lastProgressTime);
                return;
            } else {
                downloadParts(stateForUpdate, files, lastProgressTime);
                return;
            }
        }

        // The state goes to the field, to downloadInfo and to the database before any file is
        // touched, so a listener polling either source sees the new state with 0 percent.
        stateCode = stateForUpdate;
        downloadInfo.setStateCode(stateForUpdate);
        database.updateState(downloadInfo.getTag(), stateCode);
        publishProgress(stateCode, 0);
        try {
            // An empty list throws here and goes to the fallback, which then publishes just 0 and
            // 100.
            files.get(0).release();
            if (files.size() > 1) {
                files.get(files.size() - 1).release();
            }

            // Paths are handed to the callback in batches of 2000.
            List<String> pendingPaths = new ArrayList<>(2000);

            int total = files.size();
            int moved = 0;
            for (StorageFile file : files) {
                // The flush happens before the add, so every full batch holds exactly 2000 paths:
                // 4500 files go out as 2000, 2000 and a final 500 at the end.
                if (pendingPaths.size() >= 2000) {
                    callback.saveFiles(pendingPaths, shouldFallback);
                    pendingPaths.clear();
                }

                pendingPaths.add(file.getPath());

                // Progress is published at most once per second across all passes, because
                // lastProgressTime is shared by the caller. It uses the count before this file:
                // 250 of 1000 gives 25.0.
                if (System.currentTimeMillis() - lastProgressTime.get() >= 1000L) {
                    lastProgressTime.set(System.currentTimeMillis());
                    publishProgress(stateCode, (moved * 100f) / total);
                }
                moved++;
            }

            if (pendingPaths.size() > 0) {
                callback.saveFiles(pendingPaths, shouldFallback);
                pendingPaths.clear();
            }

            publishProgress(stateCode, 100);
        } catch (Throwable t) {
            t.printStackTrace();

            if (shouldFallback) {
                downloadSegments(stateForUpdate, files, lastProgressTime);
                return;
            } else {
                downloadParts(stateForUpdate, files, lastProgressTime);
                return;
            }
        }
    }

    /**
     * The third argument, true, is passed through to DbUtils2.clearFiles unchanged.
     */
    public final void cleanTaskFiles() {
        DbUtils2.clearFiles(getContext(), downloadInfo, true);
    }

    /**
     * Deletes the stored record under taskKey; the files on disk are left alone.
     */
    public final void removeTask() {
        database.delete(taskKey);
    }

    /**
     * A failure on one file is swallowed so the rest are still deleted; only a failure outside the
     * per-file step becomes a DownloadException.
     */
    public final void downloadSegments(int stateForUpdate, List<StorageFile> files, AtomicLong lastProgressTime) throws DownloadException {
        try {
            stateCode = stateForUpdate;
            downloadInfo.setStateCode(stateForUpdate);
            database.updateState(downloadInfo.getTag(), stateCode);
            publishProgress(stateCode, 0);

            // total is zero only for an empty list, and then the loop never divides by it.
            int total = files.size();
            int deleted = 0;
            for (StorageFile file : files) {
                if (System.currentTimeMillis() - lastProgressTime.get() >= 1000L) {
                    lastProgressTime.set(System.currentTimeMillis());
                    publishProgress(stateCode, (deleted * 100f) / total);
                }

                try {
                    file.delete();
                } catch (Throwable ignored) {
                }

                deleted++;
            }

            publishProgress(stateCode, 100);
        } catch (Throwable t) {
            throw new DownloadException(t);
        }
    }

    /**
     * Returns fallbackCode, 150, 151, 154, 155 or 156, depending on which of tempA and tempB are
     * given, the concat flags, and which part and cached files exist. A recurring pattern checks
     * the last file of a range and then the first: both present gives the higher code of the pair
     * (155 or 154), last only gives 151 or 150, and a missing last moves on to the next test.
     */
    public final int getResultCode(List<ThreadInfo> threadInfos, StorageFile targetFile, StorageFile tempA, StorageFile tempB, int fallbackCode) {
        if (threadInfos == null || threadInfos.size() == 0) {
            return fallbackCode;
        }

        ThreadInfo first = threadInfos.get(0);
        ThreadInfo last = threadInfos.get(threadInfos.size() - 1);

        if (tempA != null && tempB != null) {
            // Index of the first thread in state 1, or -1 if there is none.
            int failedIndex = -1;
            for (int i = 0; i < threadInfos.size(); i++) {
                if (threadInfos.get(i).getSplitFileType() == 1) {
                    failedIndex = i;
                    break;
                }
            }

            // Both temp files existing with content settles the result; otherwise the first and
            // last parts' temp files decide.
            if (downloadInfo.isFfmpegConcatRequired() || (downloadInfo.isFfmpegConcatRequiredVideo() && downloadInfo.isFfmpegConcatRequiredAudio())) {
                if (matchesVideoFile(tempA) && matchesAudioFile(tempB)) {
                    return 155;
                }

                StorageFile last0File = DbUtils2.getTempFile(downloadInfo, first);
                StorageFile last1File = DbUtils2.getTempFile(downloadInfo, last);
                if (last1File.exists()) {
                    if (last0File.exists()) {
                        return 155;
                    }

                    return 151;
                }
            } else if (downloadInfo.isFfmpegConcatRequiredVideo()) {
                if (tempB.exists() || matchesVideoFile(tempA)) {
                    return 155;
                }

                // failedIndex above 0 means there are parts before the first type-1 part; the
                // range checked is the first part through the one just before it. For types [2, 2,
                // 1, 1], failedIndex is 2 and the temp files of parts 0 and 1 are checked.
                if (failedIndex > 0) {
                    StorageFile last0File = DbUtils2.getTempFile(downloadInfo, first);
                    StorageFile last1File = DbUtils2.getTempFile(downloadInfo, threadInfos.get(failedIndex - 1));
                    if (last1File.exists()) {
                        if (last0File.exists()) {
                            return 155;
                        }

                        return 151;
                    }
                }
            } else if (downloadInfo.isFfmpegConcatRequiredAudio()) {
                if (tempA.exists() || matchesAudioFile(tempB)) {
                    return 155;
                }

                // The audio range runs from the first type-1 part to the last part. A failedIndex
                // of 0 is accepted here, unlike the video case above.
                if (failedIndex >= 0) {
                    StorageFile last0File = DbUtils2.getTempFile(downloadInfo, threadInfos.get(failedIndex));
                    StorageFile last1File = DbUtils2.getTempFile(downloadInfo, last);
                    if (last1File.exists()) {
                        if (last0File.exists()) {
                            return 155;
                        }

                        return 151;
                    }
                }
            }

            // The cached-output lookup runs only while the target is incomplete, so a finished
            // target never yields 156 from this step.
            if (!targetFile.isComplete()) {
                if (findCacheFile(tempA, tempB) != null) {
                    return 156;
                }
            }

            // When no temp-file rule matched, the thread files of the first and last parts decide
            // between 154 and 150.
            StorageFile first0File = DbUtils2.getThreadFile(downloadInfo, first);
            StorageFile last1File = DbUtils2.getThreadFile(downloadInfo, last);
            if (last1File.exists()) {
                if (first0File.exists()) {
                    return 154;
                }

                return 150;
            }

            return fallbackCode;
        } else {
            // With at most one temp file given, the thread files are checked first, so an existing
            // last part returns 154 or 150 before any temp-file rule is tried.
            StorageFile first0File = DbUtils2.getThreadFile(downloadInfo, first);
            if (tempA != null) {
                StorageFile last1File = DbUtils2.getThreadFile(downloadInfo, last);
                if (last1File.exists()) {
                    if (first0File.exists()) {
                        return 154;
                    }

                    return 150;
                }

                if (downloadInfo.isFfmpegConcatRequiredVideo()) {
                    StorageFile last0File = DbUtils2.getTempFile(downloadInfo, first);
                    if (DbUtils2.getTempFile(downloadInfo, last).exists()) {
                        if (last0File.exists()) {
                            return 155;
                        }

                        return 151;
                    } else if (matchesVideoFile(tempA)) {
                        return 155;
                    }
                }

                // A temp file that exists and differs in name from the target gives 155; one with
                // the same name as the target falls through.
                if (tempA.exists()) {
                    if (!DbUtils2.isSameName(tempA.getPath(), targetFile.getPath())) {
                        return 155;
                    }
                }

                if (!targetFile.isComplete()) {
                    if (findCacheFile(tempA, tempB) != null) {
                        return 156;
                    }
                }

                return fallbackCode;
            } else if (tempB != null) {
                StorageFile last1File = DbUtils2.getThreadFile(downloadInfo, last);
                if (last1File.exists()) {
                    if (first0File.exists()) {
                        return 154;
                    }

                    return 150;
                }

                if (downloadInfo.isFfmpegConcatRequiredAudio()) {
                    StorageFile last1File2 = DbUtils2.getTempFile(downloadInfo, first);
                    StorageFile last0File = DbUtils2.getTempFile(downloadInfo, last);
                    if (last0File.exists()) {
                        if (last1File2.exists()) {
                            return 155;
                        }

                        return 151;
                    } else if (matchesAudioFile(tempB)) {
                        return 155;
                    }
                }

                if (tempB.exists()) {
                    if (!DbUtils2.isSameName(tempB.getPath(), targetFile.getPath())) {
                        return 155;
                    }
                }

                if (!targetFile.isComplete()) {
                    if (findCacheFile(tempA, tempB) != null) {
                        return 156;
                    }
                }

                return fallbackCode;
            }

            // With neither temp file given, the same first and last thread-file check gives 155 or
            // 151 instead of 154 or 150. A missing last part gives fallbackCode if the target is
            // complete, else 156.
            StorageFile last1File = DbUtils2.getThreadFile(downloadInfo, last);
            if (last1File.exists()) {
                if (first0File.exists()) {
                    return 155;
                }

                return 151;
            } else {
                if (targetFile.isComplete()) {
                    return fallbackCode;
                }

                return 156;
            }
        }
    }

    /**
     * Same loop as downloadSegments, but each file is released instead of deleted; per-file
     * failures are swallowed and the count still advances.
     */
    public final void downloadParts(int stateForUpdate, List<StorageFile> files, AtomicLong lastProgressTime) throws DownloadException {
        try {
            stateCode = stateForUpdate;
            downloadInfo.setStateCode(stateForUpdate);
            database.updateState(downloadInfo.getTag(), stateCode);
            publishProgress(stateCode, 0);

            int total = files.size();
            int moved = 0;
            for (StorageFile file : files) {
                if (System.currentTimeMillis() - lastProgressTime.get() >= 1000L) {
                    lastProgressTime.set(System.currentTimeMillis());
                    publishProgress(stateCode, (moved * 100f) / total);
                }

                try {
                    file.release();
                } catch (Throwable ignored) {
                }

                moved++;
            }

            publishProgress(stateCode, 100);
        } catch (Throwable t) {
            throw new DownloadException(t);
        }
    }


    /**
     * Set to the tag by the constructor; used as the database key for stored threads and given to
     * finishListener.
     */
    public final String url;

    /**
     * Told when the run ends, from finishTask, after the state is stored and the tasks are
     * cleared.
     */
    public final DownloadControl.FinishListener finishListener;

    public final DownloadConfig config;

    /**
     * Part workers of a segmented run. Filled by prepareTasks and emptied again by prepareTasks
     * and finishInternal.
     */
    public final List<DownloadTask> taskList;

    /**
     * Written before finishTask is called, which copies it into downloadInfo's state code.
     */
    public volatile int errorCode;

    public DownloadException error;

    /**
     * Only ever cleared in this class.
     */
    public final LockedMap<Integer, DownloadTask> taskMap = new LockedMap<>();

    /**
     * Thread id to size for parts that were already complete when a damaged run was prepared.
     * getDownloaded reports them so their workers are not rebuilt.
     */
    public final Map<Integer, Long> finishedThreads = new HashMap<>();

    public boolean started = false;

    /**
     * Tells a cancel from a pause: onPaused picks 107 or 106 from it, and isPaused and shouldStop
     * read it.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public boolean running = false;

    /**
     * Fraction done per part index, from 0 to 1; a TreeMap so copies handed to the callback and
     * stored by finishTask are in part order.
     */
    public final TreeMap<Integer, Float> threadProgress = new TreeMap<>();

    /**
     * Each progress event moves the old value into lastDownloadedBytes before storing the new one.
     */
    public volatile long downloadedBytes = 0L;

    public volatile long lastDownloadedBytes = 0L;

    /**
     * Set by prepareTasks when a damaged run has at least one part with an m3u8 key; stored as
     * setM3u8Encrypted.
     */
    public boolean partial = false;

    /**
     * Set from the server's range support on connect, and to true by prepareTasks for damaged
     * runs; reset leaves it unchanged.
     */
    public boolean supportsResume = false;

    /**
     * Makes callback.onStart fire once per run from whichever progress report comes first; reset
     * clears it.
     */
    public boolean notified = false;

    /**
     * Claimed by onFinish with compareAndSet, so completeTask runs once per run even if several
     * workers finish together.
     */
    public final AtomicBoolean completed = new AtomicBoolean(false);


    /**
     * Restores threadProgress from the map last stored in downloadInfo, so a restarted run shows
     * earlier per-part progress at once. startFresh and startWithOptions call it before launch;
     * resume does not.
     */
    public final void reset() {
        this.lastDownloadedBytes = 0L;
        this.downloadedBytes = 0L;
        this.downloadInfo.setBytesCounter(0L);
        this.threadProgress.clear();
        if (this.downloadInfo.getThreadProgress() != null && this.downloadInfo.getThreadProgress().size() > 0) {
            this.threadProgress.putAll(this.downloadInfo.getThreadProgress());
        }

        this.error = null;
        this.started = false;
        this.cancelled.set(false);
        this.running = false;
        this.notified = false;
        this.completed.set(false);
    }


    /**
     * One ThreadInfo with id 0 spanning the whole length with nothing done, used when the download
     * restarts as a single range.
     */
    public final ThreadInfo createSingleThread(long length) {
        return new ThreadInfo(0, this.url, 0L, length, 0L, length);
    }


    /**
     * The gap shrinks as the parallel count grows: 8 or fewer gives 200, each further step of 4
     * takes 20 off down to 120 at 24, and above 24 gives 100. For example, 10 gives 180.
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
     * Builds taskList for a run and returns whether it is damaged. reResume reports that stored
     * threads were reused, reResume2 that the run already ended here (complete or failed), and
     * completed carries the parallel part count. Three branches follow: a CDN with no length, a
     * non-damaged non-CDN download, and the rest (damaged, or CDN with a length).
     */
    public final boolean prepareTasks(long length, boolean isCdn, List<ThreadInfo> prefetched, AtomicBoolean reResume2, AtomicBoolean reResume, AtomicInteger completed, boolean rewrite) {
        // createThreadInfos either reuses stored threads, takes prefetched, or splits length into
        // new parts, and sets reResume and completed to match.
        List<ThreadInfo> threadInfos = this.createThreadInfos(length, reResume, prefetched, completed, rewrite);
        // damaged is true only when the first ThreadInfo has a non-empty getUri().
        boolean damaged = threadInfos.size() > 0 && !DbUtils2.isEmpty(threadInfos.get(0).getUri());
        // A new, non-damaged, non-CDN download is collapsed to a single part covering the whole
        // length, with one parallel worker.
        if (!reResume.get() && !damaged && !isCdn) {
            threadInfos.clear();
            threadInfos.add(new ThreadInfo(0, this.url, 0L, length, 0L, length));
            completed.set(1);
            this.downloadInfo.setPartCount(1);
        }

        // Only a newly built list is saved; stored or prefetched threads are left as they are in
        // the database.
        if (!reResume.get() && (prefetched == null || prefetched.size() == 0)) {
            this.database.saveThreads(this.downloadInfo.getTag(), threadInfos);
        }

        // Zero or less means no count was found, so the download's own thread number is used.
        if (completed.get() <= 0) {
            completed.set(this.downloadInfo.getThreadNum());
        }

        // The do-while keeps going while keys are empty and leaves the block when the list runs
        // out. partial becomes true only when some part of a damaged run has a non-empty m3u8 key.
        checkPartial:
        {
            if (damaged) {
                this.supportsResume = true;
                Iterator<ThreadInfo> iterator = threadInfos.iterator();

                do {
                    if (!iterator.hasNext()) {
                        break checkPartial;
                    }
                } while (DbUtils2.isEmpty(iterator.next().getM3u8Key()));

                this.partial = true;
            }
        }

        this.downloadInfo.setM3u8Encrypted(this.partial).setM3u8(this.supportsResume);
        // Cleared before rebuilding so a second call does not add tasks twice or keep stale
        // finished entries.
        this.taskList.clear();
        this.finishedThreads.clear();
        this.taskMap.clear();
        DownloadDatabase db;
        DownloadInfo stateInfo;
        // A CDN download with no known length: a database marked complete ends the run at once,
        // otherwise each stored thread, or one new whole-length thread, gets a worker.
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
                    // Non-empty stored threads mean this run continues earlier work, which the
                    // caller sees through reResume.
                    reResume.set(true);
                }

                long total = 0L;
                for (ThreadInfo thread : (List<ThreadInfo>) singleThreads) {
                    total += thread.getFinished();
                }

                this.downloadInfo.setRangeSupported(isCdn);
                this.downloadInfo.setThreadNum(completed.get(), false);
                this.downloadInfo.setFinished(total);
                this.downloadInfo.setLength(length);

                for (ThreadInfo threadInfo1 : (List<ThreadInfo>) singleThreads) {
                    this.taskList.add(new RangeDownloadThread(this.getContext(), this.downloadInfo, singleThreads.size(), threadInfo1, this.database, this, this.config.getSettings().getBufferSize()).setRetry(damaged));
                }

                db = this.database;
                stateInfo = this.downloadInfo.setStateCode(104);
                db.updateInfo(stateInfo);
            }
        } else if (!damaged && (!isCdn || length <= 0L)) {
            boolean applyHead = this.downloadInfo.resumeState() == TriState.YES;
            boolean rangeMissing;
            List<ThreadInfo> existing = this.database.getThreads(this.url);
            if (existing != null && !existing.isEmpty()) {
                long total = 0L;
                for (ThreadInfo thread : existing) {
                    total += thread.getFinished();
                }

                this.downloadInfo.setFinished(total);
                // Treated as already complete when the stored total reaches a known length, or
                // isDone() is true, or a single thread's getFinished() equals its positive getSize().
                if (length > 0L && total >= length || this.downloadInfo.isDone() || existing.size() == 1 && existing.get(0).getSize() > 0L && existing.get(0).getSize() == existing.get(0).getFinished()) {
                    reResume2.set(true);
                    this.onNothingToDownload();
                    this.completeTask(true);
                    rangeMissing = false;
                } else if (total <= 0L) {
                    rangeMissing = true;
                } else if (existing.size() <= 1 && !applyHead) {
                    if (this.config.isResumeEnabled() && DbUtils.getNetworkState(this.getContext()).isWifi()) {
                        rangeMissing = true;
                    } else {
                        this.errorCode = 115;
                        this.downloadInfo.setRangeSupported(false);
                        this.downloadInfo.setStateCode(this.errorCode);
                        reResume2.set(true);
                        this.finishTask(true);
                        this.callback.onError(new DownloadException(this.errorCode, this.getContext().getString(ResourceIds4.NO_RESUME_SUPPORT)), this.errorCode, 0);
                        rangeMissing = false;
                    }
                } else {
                    // More than one stored thread with progress but an incomplete total ends the
                    // run with 109, handing 15000 to onError as its third argument.
                    this.errorCode = 109;
                    this.downloadInfo.setStateCode(this.errorCode);
                    reResume2.set(true);
                    this.finishTask(true);
                    this.callback.onError(new DownloadException(this.errorCode, this.getContext().getString(ResourceIds4.ERROR_SERVER)).setCode(509), this.errorCode, 15000);
                    new StringBuilder().append("Resume not supported: ").append(DbUtils2.formatUrl(this.downloadInfo.getUrl()));
                    rangeMissing = false;
                }
            } else {
                // No stored threads at all, so the download starts as one new range.
                rangeMissing = true;
            }

            // Progress goes back to 0, range support is marked off, and one thread is stored and
            // given a RangeDownloadTask before the run begins.
            if (rangeMissing) {
                this.downloadInfo.setFinished(0L);
                this.downloadInfo.setRangeSupported(false);
                this.downloadInfo.setThreadNum(1, false);
                this.database.updateInfo(this.downloadInfo.setStateCode(104));
                ThreadInfo threadInfo2 = this.createSingleThread(length);
                this.database.insertThread(threadInfo2);
                this.taskList.add(new RangeDownloadTask(this.getContext(), this.downloadInfo, 1, threadInfo2, this.database, this, this.config.getSettings().getBufferSize()).setRetry(damaged));
            }
        } else {
            // In the damaged non-CDN case, every thread whose getSize() and getFinished() differ gets setFinished(0L)
            // before tasks are built.
            if (damaged && !isCdn) {
                for (ThreadInfo threadInfo : threadInfos) {
                    if (threadInfo.getSize() != threadInfo.getFinished()) {
                        threadInfo.setFinished(0L);
                    }
                }
            }

            // Sums per-part progress after the damaged reset above, so the total only counts fully
            // finished parts in that case.
            long total = 0L;
            for (ThreadInfo threadInfo3 : threadInfos) {
                total += threadInfo3.getFinished();
            }

            // A resumed download whose length no longer matches the stored getLength() fails with 114
            // instead of mixing old and new data.
            if (!damaged && reResume.get() && length != this.downloadInfo.getLength()) {
                this.errorCode = 114;
                this.downloadInfo.setStateCode(this.errorCode);
                reResume2.set(true);
                this.finishTask(true);
                this.callback.onError(new DownloadException(this.errorCode, this.getContext().getString(ResourceIds4.LENGTH_MISMATCH)), this.errorCode, 0);
            } else {
                this.downloadInfo.setRangeSupported(isCdn);
                this.downloadInfo.setThreadNum(completed.get(), false);
                this.downloadInfo.setFinished(total);

                // Damaged runs record finished parts in finishedThreads and build workers for the
                // rest. Otherwise, parts with an unknown size or still unfinished get workers and
                // finished parts are skipped.
                for (ThreadInfo threadInfo4 : threadInfos) {
                    if (damaged) {
                        if (threadInfo4.getSize() > 0L && threadInfo4.getFinished() >= threadInfo4.getSize()) {
                            this.finishedThreads.put(threadInfo4.getThreadId(), threadInfo4.getSize());
                        } else {
                            this.taskList.add(new RangeDownloadThread(this.getContext(), this.downloadInfo, threadInfos.size(), threadInfo4, this.database, this, this.config.getSettings().getBufferSize()).setRetry(damaged));
                        }
                    } else if (threadInfo4.getSize() <= 0L || threadInfo4.getFinished() < threadInfo4.getSize()) {
                        this.taskList.add(new RangeDownloadThread(this.getContext(), this.downloadInfo, threadInfos.size(), threadInfo4, this.database, this, this.config.getSettings().getBufferSize()).setRetry(damaged));
                    }
                }

                // No workers are left. A non-damaged run completes here, while a damaged one is
                // left to the caller; launch calls onFinish when taskList is empty.
                if (this.taskList.size() == 0) {
                    reResume2.set(true);
                    if (!damaged) {
                        this.onNothingToDownload();
                        this.completeTask(true);
                    }
                } else {
                    db = this.database;
                    stateInfo = this.downloadInfo.setStateCode(104);
                    db.updateInfo(stateInfo);
                }
            }
        }

        // Stagger the start of the tasks so that at most `completed` of them start together
        int delay;
        int count;
        int i;
        try {
            // Delays repeat in groups of completed: with completed 4 and getDelayFor(4) = 200, the
            // tasks get 0, 200, 400, 600, then 0, 200 and so on. Any exception is swallowed,
            // leaving the remaining tasks with their earlier delay.
            if (this.downloadInfo.getM3u8ThreadNum() > completed.get()) {
                delay = this.getDelayFor(completed.get());
                count = 0;

                for (i = 0; i < this.downloadInfo.getM3u8ThreadNum(); ++i) {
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
                // When taskList is no larger than completed, the delays simply rise: 0, d, 2d, and
                // so on.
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

        // True when the first part carries its own link; launch's segmented path relies on the
        // same test.
        return damaged;
    }


    /**
     * Sets completed to the parallel count suggested for the download's host and returns whether
     * the host was recognised. A CDN gets 1 at once. Otherwise the header's host, or the
     * download's own, is tried against known hosts, then with the two referer hosts against CDN
     * hosts. Any exception yields false.
     */
    public final boolean checkHost(AtomicInteger completed, String header, boolean isCdn) {
        try {
            if (isCdn) {
                completed.set(1);
                return true;
            } else {
                String url = TextUtils.isEmpty(header) ? this.downloadInfo.getUrl() : header;
                url = DbUtils2.extractHost(url);
                if (DbUtils2.matchKnownHost(url, completed)) {
                    return true;
                } else {
                    // A HashSet drops duplicate hosts, so a referer on the same host is tested
                    // once; iteration order is not defined.
                    Set<String> testUrlHost = new HashSet<>(3);
                    testUrlHost.add(url);
                    testUrlHost.add(DbUtils2.extractHost(this.downloadInfo.getReferer()));
                    testUrlHost.add(DbUtils2.extractHost(this.downloadInfo.getRefererOrig()));
                    boolean isLocal = false;
                    Iterator<String> iterator = testUrlHost.iterator();

                    while (iterator.hasNext()) {
                        String testHost = iterator.next();
                        if (!TextUtils.isEmpty(testHost)) {
                            if (DbUtils2.matchCdnHost(testHost, completed)) {
                                // A CDN match below 8 is raised to 8 when containsGoogleHost
                                // reports true for the tested hosts.
                                if (completed.get() < 8 && DbUtils2.containsGoogleHost(testUrlHost)) {
                                    completed.set(8);
                                }

                                return true;
                            }

                            if (DbUtils2.isLocalHost(testHost)) {
                                isLocal = true;
                            }
                        }
                    }

                    // A local host is checked only after every host failed the CDN match, and it
                    // sets a count of 10.
                    if (isLocal) {
                        completed.set(10);
                        return true;
                    } else if (DbUtils2.isRestricted()) {
                        return false;
                    } else {
                        // Each host matches by equality or by a "."-prefixed suffix, so a
                        // subdomain matches but a name that merely ends in the same letters does
                        // not.
                        return url.equals("googleusercontent.com") || url.endsWith(".googleusercontent.com") || url.equals("drive.google.com") || url.endsWith(".drive.google.com") || url.equals("googleapis.com") || url.endsWith(".googleapis.com") || url.equals("docs.google.com") || url.endsWith(".docs.google.com");
                    }
                }
            }
        } catch (Throwable e) {
            return false;
        }
    }


    /**
     * Only the first three blocks are read; the first header that yields a MediaInfo wins, else
     * null.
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
     * Stored threads win and set reResume. Prefetched threads come next, with completed taken from
     * checkHost when it finds a positive count. Otherwise the length is split into new parts.
     * completed receives the parallel count, which can be smaller than the number of parts
     * created.
     */
    public final List<ThreadInfo> createThreadInfos(long length, AtomicBoolean reResume, List<ThreadInfo> prefetched, AtomicInteger completed, boolean isCdn) {
        List<ThreadInfo> result = this.database.getThreads(this.url);
        if (result != null && !result.isEmpty()) {
            completed.set(this.downloadInfo.getThreadNum());
            reResume.set(true);
            return result;
        } else {
            AtomicInteger max = new AtomicInteger(-1);
            reResume.set(false);
            if (prefetched != null && prefetched.size() > 0) {
                this.checkHost(max, DbUtils2.formatUrlHost(prefetched.get(0).getUriResoluted(), prefetched.get(0).getUri()), isCdn);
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
                // The cap is applied before completed is set, so the parallel count never exceeds
                // DbUtils2.MAX_THREADS on this path.
                if (requestNum > DbUtils2.MAX_THREADS) requestNum = DbUtils2.MAX_THREADS;
                completed.set((int) requestNum);
                // Doubling comes after completed was set, so large files (32 MiB or more) get
                // twice as many parts as parallel workers.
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

                if (maxRequestNum <= 1L) {
                    requestNum = 1L;
                } else if (max.get() > 0 && max.get() < Math.min(maxRequestNum, requestNum)) {
                    requestNum = max.get();
                } else if (requestNum > maxRequestNum) {
                    requestNum = maxRequestNum;
                }

                this.downloadInfo.setPartCount((int) requestNum);
                // Part i takes blockSize + i bytes, and subtracting requestNum keeps these growing
                // sizes inside the length. For length 10485760 and 4 parts, blockSize is 2621436;
                // parts 0 to 2 take 2621436, 2621437 and 2621438 bytes, and the last part runs
                // from 7864311 to 10485759, 2621449 bytes.
                long blockSize = length / requestNum - requestNum;

                long start = 0L;

                // Block i spans blockSize + i bytes; the last block takes the remainder
                for (int index = 0; (long) index < requestNum; ++index) {
                    long end;
                    long size;
                    if (index == requestNum - 1L) {
                        // The last part always ends at length - 1, which absorbs the remainder of
                        // the integer division.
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


    @Override
    public void finishTask(boolean updateDB) {
        this.downloadInfo.setStateCode(this.errorCode);
        // The test reduces to "m3u8 or unknown length" together with done; then the finished count
        // becomes the length, since no other length is known.
        if ((this.downloadInfo.isM3u8() || this.downloadInfo.getLength() <= 0L && !this.downloadInfo.isM3u8()) && this.downloadInfo.isDone()) {
            DownloadInfo info = this.downloadInfo;
            info.setLength(info.getFinished());
        }

        if (updateDB) {
            try {
                // A copy is stored so that later progress updates do not change the saved map; a
                // failure here is printed and the record is still written below.
                this.downloadInfo.setThreadProgress(new TreeMap<>(this.threadProgress));
            } catch (Throwable e) {
                e.printStackTrace();
            }

            this.database.updateInfo(this.downloadInfo);
        }

        // finishListener is told last, after the tasks and finished entries are cleared.
        this.finishedThreads.clear();
        this.finishInternal();
        this.finishListener.onTaskFinished(this.url, this);
    }


    /**
     * Forwards each report; the first report of a run also fires onStart.
     */
    public final void onThreadProgress(int taskId, float progress) {
        this.callback.onProgress(taskId, progress);
        if (!this.notified) {
            this.notified = true;
            this.callback.onStart();
        }

    }


    /**
     * Sets 105 and fills any missing start and complete times before writing the record.
     * finishTask(false) then stores the same state without a second database write. finishListener
     * therefore hears of the end before callback.onComplete.
     */
    public final void completeTask(boolean updateDB) {
        this.running = false;
        DownloadInfo info = this.downloadInfo;
        this.errorCode = 105;
        info.setStateCode(105);
        if (this.downloadInfo.addedOnTime() <= 0L) {
            this.downloadInfo.setStartTime(System.currentTimeMillis());
        }

        if (this.downloadInfo.completedOnTime() <= 0L) {
            this.downloadInfo.setCompleteTime(System.currentTimeMillis());
        }

        if ((this.downloadInfo.isM3u8() || this.downloadInfo.getLength() <= 0L && !this.downloadInfo.isM3u8()) && this.downloadInfo.isDone()) {
            DownloadInfo info2 = this.downloadInfo;
            info2.setLength(info2.getFinished());
        }
        this.database.updateInfo(this.downloadInfo);
        if (updateDB) {
            this.finishTask(false);
        }

        this.callback.onComplete(this.downloadInfo.getFinished(), this.downloadInfo.addedOnTime(), this.downloadInfo.completedOnTime());
    }


    /**
     * Bytes beyond a positive getLength() are added to getFinished(). For example, a limit of 1000 and 1200
     * downloaded adds 200. Returns getFinished() after the update.
     */
    @Override
    public long updateDownloaded(long downloadedBytes) {
        long maxSize = this.downloadInfo.getLength();
        if (maxSize > 0L && downloadedBytes > maxSize) {
            DownloadInfo info = this.downloadInfo;
            info.setActiveTime(info.getFinished() + downloadedBytes - maxSize);
        }
        this.downloadInfo.setFinished(downloadedBytes);
        return this.downloadInfo.getFinished();
    }


    /**
     * Same once-per-run onStart rule as the float progress report.
     */
    public final void onThreadBytes(int taskId, long start, long end, long downloadedBytes) {
        this.callback.onProgressDetail(taskId, start, end, downloadedBytes);
        if (!this.notified) {
            this.notified = true;
            this.callback.onStart();
        }
    }


    /**
     * Only wraps a cause.
     */
    public static class TaskException extends Exception {

        public TaskException(Throwable cause) {
            super(cause);
        }
    }

    // -----------------------------------------------------------------------------------------
    // The controller's own core: construction, start/pause/cancel, and the callbacks of the
    // connection job (DownloadTask5.DownloadListener2) and of the part workers
    // (DownloadTask.TaskListener). The transfer itself runs as a multi-part HTTP transfer
    // (Transfer); its events are stored here and told to the callback.
    // -----------------------------------------------------------------------------------------

    public Transfer transfer;
    /**
     * Future of the Transfer that launch submits to the cached pool.
     */
    public java.util.concurrent.Future<?> future;
    /** HLS key hints by segment index: key URI, IV, key, key format. */
    public final Map<Integer, String[]> m3u8Keys = new HashMap<>();
    /**
     * Replaced by each onM3u8Connected report.
     */
    public final List<DownloadTask3> m3u8Segments = new ArrayList<>();
    /** The parts are media segments with their own links (see launch). */
    public boolean segmented;

    /**
     * downloadInfo comes from config.getInfo(), so the config and this controller share that
     * object.
     */
    public DownloadTask4(Context context, DownloadConfig config, DownloadCallback callback, DownloadDatabase database,
                         String tag, DownloadControl.FinishListener finishListener) {
        this.contextRef = new WeakReference<>(context);
        this.config = config;
        this.callback = callback;
        this.database = database;
        this.taskKey = tag;
        // Parts and the finish report are keyed by the download's tag.
        this.url = tag;
        this.finishListener = finishListener;
        this.downloadInfo = config.getInfo();
        this.taskList = new ArrayList<>();
    }

    /** Starts from the beginning: the stored parts are not taken over (startWithOptions resumes them). */
    public void startFresh() {
        // In launch the resume flag only decides whether saved Transfer parts are passed on; the
        // segmented path reads stored threads either way.
        reset();
        launch(false);
    }

    /** Starts with the given part count; newMission drops the stored parts first. */
    public void startWithOptions(int threads, boolean newMission, boolean keepFile) {
        // threads of 0 or less keeps the current count. With newMission, the stored parts are
        // emptied and, unless keepFile is set, the output file is deleted. launch then resumes
        // only when the parts were kept.
        reset();
        if (threads > 0) {
            downloadInfo.setThreadNum(threads, false);
        }
        if (newMission) {
            database.saveThreads(downloadInfo, new ArrayList<ThreadInfo>());
            if (!keepFile) {
                new java.io.File(downloadInfo.getFolder(), downloadInfo.getFileName()).delete();
            }
        }
        launch(!newMission);
    }

    /**
     * Sets running and started, clears cancelled and reports 101 before any work is submitted.
     * Work then goes down the segmented path or to a new Transfer.
     */
    public final void launch(boolean resume) {
        running = true;
        started = true;
        cancelled.set(false);
        stateCode = 101;
        downloadInfo.setStateCode(101);
        callback.onStarted();
        // A LinkedHashMap keeps the headers in the order they are put in.
        Map<String, String> headers = new java.util.LinkedHashMap<>();
        if (!TextUtils.isEmpty(downloadInfo.getUserAgent())) headers.put("User-Agent", downloadInfo.getUserAgent());
        if (!TextUtils.isEmpty(downloadInfo.getReferer())) headers.put("Referer", downloadInfo.getReferer());
        if (!TextUtils.isEmpty(downloadInfo.getCookies())) headers.put("Cookie", downloadInfo.getCookies());
        if (!TextUtils.isEmpty(downloadInfo.getUserName())) {
            String credentials = downloadInfo.getUserName() + ":" + (downloadInfo.getPassword() == null ? "" : downloadInfo.getPassword());
            // Basic credentials are "user:password" in Base64 without line breaks; a null password
            // becomes empty.
            headers.put("Authorization", "Basic " + android.util.Base64.encodeToString(credentials.getBytes(), android.util.Base64.NO_WRAP));
        }
        // A media download (HLS/DASH) keeps its segments as its parts, each with its own link:
        // the first commit's part tasks fetch them (prepareTasks), and onFinish joins them.
        List<ThreadInfo> stored = database.getThreads(url);
        // This is the same first-part test that makes prepareTasks treat the run as damaged, so
        // that branch builds the workers here.
        segmented = stored != null && !stored.isEmpty() && !DbUtils2.isEmpty(stored.get(0).getUri());
        if (segmented) {
            callback.onConnecting();
            callback.onInfoLoaded(downloadInfo.getUrl(), downloadInfo.getLength(), 0L, true, downloadInfo.getContentType(), downloadInfo.getFolder(),
                    stored.size(), downloadInfo.getFileName(), null, 1, downloadInfo.getReferer(), 0, 0, null, downloadInfo);
            // Throwaway out-parameters are passed because launch uses neither the flags nor the
            // count; isCdn is false.
            prepareTasks(downloadInfo.getLength(), false, null, new AtomicBoolean(), new AtomicBoolean(), new AtomicInteger(), false);
            // Iterates a copy, since a worker's finish or error can reach finishInternal, which
            // clears taskList.
            for (DownloadTask task : new ArrayList<>(taskList)) {
                task.setFuture(getCachedExecutor().submit(task));
            }
            // Every part was already finished, so onFinish joins the segments and completes at
            // once.
            if (taskList.isEmpty()) {
                onFinish();
            }
            return;
        }
        List<long[]> saved = resume ? Transfer.toParts(database.getThreadInfos(taskKey)) : null;
        // The part count the user chose (Change settings, getThreadCountUser()) wins over the stored one.
        transfer = new Transfer(taskKey, downloadInfo.getUrl(),
                new java.io.File(downloadInfo.getFolder(), downloadInfo.getFileName()), Math.max(1, downloadInfo.getThreadCountUser() > 0 ? downloadInfo.getThreadCountUser() : downloadInfo.getThreadNum()),
                downloadInfo.isRetry() ? Math.max(1, downloadInfo.getRetries()) : 1, downloadInfo.getSpeedLimit(), headers, saved,
                new TransferEvents());
        if (downloadInfo.isUseProxy()) transfer.proxy = DbUtils2.getProxyPreference(getContext(), true).toProxy();
        callback.onConnecting();
        // The transfer runs on the cached pool; its events arrive through TransferEvents on that
        // pool's thread.
        future = getCachedExecutor().submit(transfer);
    }

    /** Stores the transfer's parts with how far each got, so that a resume goes on from there. */
    public final List<long[]> saveParts(Transfer t) {
        List<ThreadInfo> threads = new ArrayList<>();
        List<long[]> parts = t.snapshot();
        for (int i = 0; i < parts.size(); i++) {
            long[] part = parts.get(i);
            // This constructor takes start, size, finished, end.
            threads.add(new ThreadInfo(i, taskKey, part[0], part[1] - part[0] + 1, part[2], part[1]));
        }
        database.saveThreads(downloadInfo, threads);
        return parts;
    }

    /** The transfer's events, stored in the download and told to the callback. */
    public class TransferEvents implements Transfer.Listener {
        @Override
        public void onConnected(Transfer t, long length, boolean ranges) {
            downloadInfo.setLength(length);
            downloadInfo.setAcceptRanges(ranges);
            supportsResume = ranges;
            List<long[]> parts = saveParts(t);
            callback.onInfoLoaded(downloadInfo.getUrl(), length, 0L, ranges, downloadInfo.getContentType(), downloadInfo.getFolder(),
                    parts.size(), downloadInfo.getFileName(), null, ranges ? 1 : 0, downloadInfo.getReferer(), 0, 0, null, downloadInfo);
            stateCode = 104;
            downloadInfo.setStateCode(104);
        }

        @Override
        public void onProgress(Transfer t, long downloaded, long length, long speed) {
            lastDownloadedBytes = downloadedBytes;
            downloadedBytes = downloaded;
            List<long[]> parts = t.snapshot();
            for (int i = 0; i < parts.size(); i++) {
                long size = parts.get(i)[1] - parts.get(i)[0] + 1;
                threadProgress.put(i, size > 0 ? Math.min(1f, parts.get(i)[2] / (float) size) : 0f);
            }
            downloadInfo.setFinished(downloaded);
            downloadInfo.setSpeed(speed);
            callback.onProgressDetail(downloaded, length, new TreeMap<>(threadProgress), speed, 0L, 0L);
            if (!notified) {
                notified = true;
                callback.onStart();
            }
        }

        @Override
        public void onFinished(Transfer t) {
            downloadedBytes = t.downloaded.get();
            saveParts(t);
            completeTask(true);
        }

        @Override
        public void onPaused(Transfer t) {
            running = false;
            if (!cancelled.get() && t.length > 0) {
                saveParts(t);
            }
            errorCode = cancelled.get() ? 107 : 106;
            finishTask(true);
            if (cancelled.get()) {
                callback.onCancelled();
            } else {
                callback.onPaused();
            }
        }

        @Override
        public void onFailed(Transfer t, Throwable e) {
            running = false;
            if (t.length > 0) {
                saveParts(t);
            }
            errorCode = 108;
            error = e instanceof DownloadException ? (DownloadException) e : new DownloadException(108, String.valueOf(e.getMessage()), e);
            finishTask(true);
            callback.onFailed(error, errorCode, (int) (t.length > 0 ? t.downloaded.get() * 100 / t.length : 0));
        }
    }

    /** A state change with its progress, told to the callback as a part percentage. */
    public final void publishProgress(int state, float progress) {
        callback.onPartPercent(state, progress);
    }

    /** The file is already complete: nothing to fetch. */
    public final void onNothingToDownload() {
        callback.onProgressPercent(100f);
    }

    /** Ends the run: no longer running, threads freed. */
    public final void finishInternal() {
        running = false;
        taskList.clear();
        taskMap.clear();
    }

    /** A file named like the target (same base name and a dot) that is not the .mp4 and is not empty. */
    public static boolean matchesSourceName(String baseNameWithDot, String excludedName, StorageFile file) {
        return file.getName().startsWith(baseNameWithDot) && !file.getName().equals(excludedName) && file.length(false) > 0L;
    }

    /**
     * Name prefix plus a non-empty file; the two methods below only delegate to this one.
     */
    public static boolean matchesAudioPrefix(String prefix, StorageFile file) {
        return file.getName().startsWith(prefix) && file.length(false) > 0L;
    }

    public static boolean matchesAudioPrefixInAlt(String prefix, StorageFile file) {
        return matchesAudioPrefix(prefix, file);
    }

    public static boolean matchesAudioPrefixInCache(String prefix, StorageFile file) {
        return matchesAudioPrefix(prefix, file);
    }

    /** The video part exists and has content. */
    public final boolean matchesVideoFile(StorageFile file) {
        return file != null && file.exists() && file.length(false) > 0L;
    }

    /** The audio part exists and has content. */
    public final boolean matchesAudioFile(StorageFile file) {
        return file != null && file.exists() && file.length(false) > 0L;
    }

    // DownloadControl

    @Override
    public void cancel(boolean deleteFiles) {
        cancelled.set(true);
        Transfer t = transfer;
        if (t != null) {
            t.cancel();
        } else {
            running = false;
            for (DownloadTask task : new ArrayList<>(taskList)) {
                task.cancel();
            }
            errorCode = 107;
            finishTask(true);
            callback.onCancelled();
        }
        if (deleteFiles) {
            new java.io.File(downloadInfo.getFolder(), downloadInfo.getFileName()).delete();
            database.saveThreads(downloadInfo, new ArrayList<ThreadInfo>());
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void pause() {
        Transfer t = transfer;
        if (t != null) {
            t.pause();
        } else if (segmented && running) {
            // A media download's segment tasks stop where they are; the run ends as paused.
            running = false;
            for (DownloadTask task : new ArrayList<>(taskList)) {
                task.pause();
            }
            errorCode = 106;
            finishTask(true);
            callback.onPaused();
        }
    }

    @Override
    public void start() {
        startFresh();
    }

    @Override
    public void resume() {
        if (!running) {
            launch(true);
        }
    }

    @Override
    public void restart() {
        startWithOptions(0, true, false);
    }

    @Override
    public void stop() {
        pause();
    }

    @Override
    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    @Override
    public void release() {
        for (ExecutorService executor : new ExecutorService[]{singleExecutor, cachedExecutor, otherSingleExecutor}) {
            if (executor != null) {
                executor.shutdownNow();
            }
        }
    }

    @Override
    public long getFileSize() {
        return downloadInfo.getLength();
    }

    @Override
    public void destroy() {
        abort();
        release();
    }

    @Override
    public void abort() {
        cancelled.set(true);
        running = false;
        Transfer t = transfer;
        if (t != null) {
            t.cancel();
        }
    }

    // DownloadTask5.DownloadListener2: the connection job's reports

    @Override
    public void onConnectCanceled() {
        running = false;
        callback.onConnectCanceled();
    }

    @Override
    public void onConnectPaused() {
        running = false;
        callback.onPaused();
    }

    @Override
    public void onConnectFailed(DownloadException e, int retryCount, long deltaTime) {
        running = false;
        errorCode = e.getCode() != 0 ? e.getCode() : 108;
        error = e;
        callback.onConnectFailed(e, errorCode, deltaTime);
    }

    @Override
    public void onConnectTorrent(String torrentUrl) {
        callback.onConnectTorrent(torrentUrl);
    }

    @Override
    public void onConnecting() {
        stateCode = 102;
        callback.onConnecting();
    }

    @Override
    public void onConnected(String url, String eTag, String contentType, long total, long resumeLength,
                            boolean supportsRanges, String suggestedName, int blockSize, String mimeType,
                            String originalUrl, ArrayList<ThreadInfo> threadList, boolean isM3u8Url, String isM3u8FileUri2, int serverQualityId, String baseUrl, int serverVideoWidth, int serverVideoHeight, String streamKey, boolean hasSegments,
                            double totalDuration, boolean isLive, boolean isDash, boolean isAudioOnly, int minSegmentDuration,
                            String userAgent, String latestUserAgent, boolean useReferer, String referer, String origin) {
        downloadInfo.setUrl(url);
        downloadInfo.setLength(total);
        downloadInfo.setAcceptRanges(supportsRanges);
        if (!TextUtils.isEmpty(contentType)) downloadInfo.setContentType(contentType);
        supportsResume = supportsRanges;
        if (threadList != null && !threadList.isEmpty()) {
            database.saveThreads(downloadInfo, threadList);
        }
        callback.onInfoLoaded(url, total, resumeLength, supportsRanges, contentType, downloadInfo.getFolder(),
                threadList == null ? 0 : threadList.size(), suggestedName, eTag, supportsRanges ? 1 : 0, referer, 0, 0, null, downloadInfo);
    }

    @Override
    public void onPotentialM3u8AesKey(int segmentIndex, String keyUri, String ivHex, String presumedKeyBase64, String keyForm) {
        m3u8Keys.put(segmentIndex, new String[]{keyUri, ivHex, presumedKeyBase64, keyForm});
    }

    @Override
    public void onM3u8Connected(List<DownloadTask3> tasks, long durationMilliseconds, int numSegs, String useKeyValue, int useKeyFlag, int inverseFactor) {
        m3u8Segments.clear();
        if (tasks != null) {
            m3u8Segments.addAll(tasks);
        }
    }

    @Override
    public void onCreateFile(long fileLength, long blocks) {
        stateCode = 131;
        callback.onCreateFile(fileLength, blocks);
    }

    @Override
    public void onResponse(String range, int kindFile, int cachedFileSize, int fileName2, String fileName3, String rejectedType, String cachedFile, String fileType, String encoding, String cachedExtension, long cachedFileFuzzyDuration, boolean ableToSkipToPosition, String streamHasheveryThousandBytes,
                           String streamHasheveryHundredBytes, List<DownloadTask3> tasks, String oldFileHash, boolean isQidOnMainResponse, String locationUrl,
                           int fromIsM3u8FileUri2, int fromServerQualityId, int fromServerVideoWidth, String streamKey, boolean jsonStreamHasOnSameThreadAsJsonResponse,
                           String fromEncryptionKey, String extractedFullMergedM3u8) {
        if (!TextUtils.isEmpty(locationUrl)) {
            callback.onUrlChanged(locationUrl, "");
        }
    }

    @Override
    public void onResourcesNotFetched(int reasonCode, Set<String> unattemptedUrls, boolean isM3u8FileUri2) {
        callback.onUrlsResolved(new ArrayList<>(unattemptedUrls), isM3u8FileUri2);
    }

    @Override
    public boolean isLowBattery(Context context) {
        return callback.isLowBattery(context);
    }

    @Override
    public boolean isDataUsageExceededLimitInCurrentSession() {
        return callback.isDataUsageExceededLimitInCurrentSession();
    }

    // DownloadTask.TaskListener: the part workers' reports

    @Override
    public boolean shouldRetry() {
        return downloadInfo.isRetry();
    }

    @Override
    public void onPrepare() {
        onCreateFile(downloadInfo.getLength(), taskList.size());
    }

    @Override
    public FileResponse onFileRequested(String source, String target, long offset) throws DownloadException, java.io.IOException {
        java.io.File file = new java.io.File(source, target);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileResponse response = new FileResponse(new java.io.RandomAccessFile(file, "rw"));
        response.seek(offset);
        return response;
    }

    @Override
    public void onThreadProgress(int threadIndex, long startPosition, long endPosition, long finished, long total, long elapsed) {
        threadProgress.put(threadIndex, total > 0 ? Math.min(1f, finished / (float) total) : 0f);
        onThreadBytes(threadIndex, startPosition, endPosition, finished);
    }

    @Override
    public void onError(DownloadException exception, int threadIndex, DownloadTask task) {
        error = exception;
        errorCode = exception.getCode() != 0 ? exception.getCode() : 108;
        if (!cancelled.get() && running) {
            running = false;
            finishTask(true);
            callback.onError(exception, errorCode, 0);
        }
    }

    @Override
    public boolean shouldStop(int threadIndex) {
        return cancelled.get() || !running;
    }

    @Override
    public long getDownloaded(int threadIndex) {
        Long done = finishedThreads.get(threadIndex);
        return done == null ? 0L : done;
    }

    @Override
    public int getRetries(int threadIndex) {
        return downloadInfo.getRetries();
    }

    @Override
    public void onFinish() {
        for (DownloadTask task : taskList) {
            if (!task.isComplete()) {
                return;
            }
        }
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        if (segmented) {
            // The parts are media segments (prepareTasks): joined, in order, into the file.
            try {
                joinSegments();
            } catch (Throwable e) {
                onError(e instanceof DownloadException ? (DownloadException) e : new DownloadException(108, String.valueOf(e.getMessage()), e), 0, null);
                return;
            }
        }
        completeTask(true);
    }

    /**
     * Writes the segment files of a media download, in part order, into the download's file; a
     * segment with an AES-128 key (ThreadInfo.getM3u8Key(): the key itself in Base64, or the link it is
     * fetched from) is decrypted on the way with its IV (getM3u8Iv(), "0x" hex when the playlist gives
     * one, else the part's sequence number).
     */
    public final void joinSegments() throws Exception {
        java.io.File target = new java.io.File(downloadInfo.getFolder(), downloadInfo.getFileName());
        // Caches each key by its key string, so a key link shared by many segments is fetched once
        // per join.
        Map<String, String> keys = new HashMap<>();
        byte[] buffer = new byte[64 * 1024];
        try (java.io.OutputStream out = new java.io.FileOutputStream(target)) {
            // Parts are written in the order the database returns them, which sets the byte order
            // of the output.
            for (ThreadInfo part : database.getThreads(url)) {
                StorageFile file = DbUtils2.getThreadFile(downloadInfo, part);
                javax.crypto.Cipher cipher = null;
                if (!TextUtils.isEmpty(part.getM3u8Key())) {
                    String[] hint = m3u8Keys.get(part.getThreadId());
                    // A key sent by onPotentialM3u8AesKey for this part wins over the cache and
                    // over the part's own key field.
                    String key = hint != null && !TextUtils.isEmpty(hint[2]) ? hint[2] : keys.get(part.getM3u8Key());
                    if (key == null) {
                        if (part.getM3u8Key().matches("(?i)https?://.*")) {
                            try (java.io.InputStream keyIn = new java.net.URL(part.getM3u8Key()).openStream()) {
                                key = android.util.Base64.encodeToString(keyIn.readAllBytes(), android.util.Base64.NO_WRAP);
                            }
                        } else {
                            key = part.getM3u8Key();
                        }
                        keys.put(part.getM3u8Key(), key);
                    }
                    String iv = part.getM3u8Iv();
                    // A "0x" IV is left-padded with zeros to 32 hex digits, 16 bytes, before
                    // Base64: "0x1A" becomes thirty zeros followed by "1A". Any other IV is passed
                    // to createAesCipher unchanged.
                    if (iv != null && iv.matches("0[xX][0-9a-fA-F]+")) {
                        iv = android.util.Base64.encodeToString(DbUtils2.hexToBytes(String.format("%32s", iv.substring(2)).replace(' ', '0')), android.util.Base64.NO_WRAP);
                    }
                    cipher = DbUtils2.createAesCipher(key, iv, part.getThreadId());
                    if (cipher == null) {
                        throw new DownloadException(108, "No AES-128 key for part " + part.getThreadId());
                    }
                }
                try (java.io.InputStream in = new java.io.FileInputStream(file.getPath())) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // update can return null for short input; those bytes stay in the cipher
                        // and doFinal writes them with the padding removed.
                        byte[] bytes = cipher != null ? cipher.update(buffer, 0, read) : null;
                        if (cipher == null) {
                            out.write(buffer, 0, read);
                        } else if (bytes != null) {
                            out.write(bytes);
                        }
                    }
                    if (cipher != null) {
                        out.write(cipher.doFinal());
                    }
                }
            }
        }
        // The part files are deleted only after every part was written; an exception before this
        // leaves them in place and propagates to onFinish.
        DbUtils2.deleteTempFiles(getContext(), DbUtils2.getPartsFolder(downloadInfo));
    }

    @Override
    public boolean isPaused() {
        return !running && !cancelled.get();
    }

    @Override
    public void onStart() {
        callback.onStart();
    }

    @Override
    public void onComplete() {
        completeTask(true);
    }

    @Override
    public void notifyProgress() {
        long done = 0;
        for (DownloadTask task : taskList) {
            ThreadInfo thread = task.getThreadInfo();
            if (thread != null) {
                done += thread.getFinished();
            }
        }
        lastDownloadedBytes = downloadedBytes;
        downloadedBytes = done;
        downloadInfo.setFinished(done);
        callback.onProgressDetail(done, downloadInfo.getLength(), new TreeMap<>(threadProgress), 0L, 0L, 0L);
    }

    @Override
    public void notifyChanged() {
        notifyProgress();
    }
}
