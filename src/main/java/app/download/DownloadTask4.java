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

public class DownloadTask4 implements DownloadControl, DownloadTask5.DownloadListener2, DownloadTask.TaskListener {

    public static class DownloadException extends Exception {

        public DownloadException(Throwable cause) {
            super(cause);
        }
    }
    public final String taskKey;
    public final WeakReference<Context> contextRef;
    public final DownloadCallback callback;
    public final DownloadInfo downloadInfo;
    public final DownloadDatabase database;
    /**
     * Volatile makes each write visible to other threads. Read-modify-write sequences on it are
     * still not atomic.
     */
    public volatile int stateCode;
    public ExecutorService singleExecutor;
    public ExecutorService cachedExecutor;
    public ExecutorService otherSingleExecutor;

    /**
     * Returns the thread files. Threads whose file is missing are dropped when limitToExisting is
     * set and add nothing to either list. Both output lists receive temp files, chosen by thread
     * state.
     */
    public final List<StorageFile> filterThreads(List<ThreadInfo> threadInfos, List<StorageFile> tempFiles, List<StorageFile> threadFiles, boolean complete, boolean limitToExisting) {
        List<StorageFile> filtered = new ArrayList<>(threadInfos.size());
        for (ThreadInfo info : threadInfos) {
            StorageFile threadFile = DbUtils2.getThreadFile(downloadInfo, info);
            if (limitToExisting && !threadFile.exists()) continue;
            filtered.add(threadFile);
            // In this mode only states 2 and 1 are sorted, and complete is ignored. continue keeps
            // the later checks from adding the same file twice.
            if (downloadInfo.ۦۡۥ()) {
                if (info.ۦۖۜ() == 2) {
                    tempFiles.add(DbUtils2.getTempFile(downloadInfo, info));
                } else if (info.ۦۖۜ() == 1) {
                    threadFiles.add(DbUtils2.getTempFile(downloadInfo, info));
                }
                continue;
            }
            // State 0 goes to tempFiles only while not complete, and to threadFiles only when
            // complete. It never lands in both.
            if (downloadInfo.ۦۡۤ() && (info.ۦۖۜ() == 2
                    || (info.ۦۖۜ() == 0 && !complete))) {
                tempFiles.add(DbUtils2.getTempFile(downloadInfo, info));
            }
            if (downloadInfo.ۦۡۦ() && (info.ۦۖۜ() == 1
                    || (info.ۦۖۜ() == 0 && complete))) {
                threadFiles.add(DbUtils2.getTempFile(downloadInfo, info));
            }
        }
        return filtered;
    }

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
     * Non-increasing in count. Anything up to 24, including zero or negative, gives 96. For
     * example, 100 gives 36, 1000 gives 4, and above 1536 gives 1.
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
     * Searches for "<key>_ofile" plus ".mp4" when videoFile is given, else the ۦۘ۬() suffix. It
     * looks in the external cache (false), then the external cache (true), then the app cache. A
     * zero-length file counts as absent.
     */
    public final StorageFile findCacheFile(StorageFile videoFile, StorageFile audioFile) {
        StorageFile resultFile = null;

        String cacheRoot = DbUtils2.getExternalCacheDir(getContext(), false);
        if (!TextUtils.isEmpty(cacheRoot)) {
            StorageFile candidate = new StorageFile(cacheRoot + "/Android/data/" + getContext().getPackageName() + "/cache" + "/.tmp",
                    downloadInfo.ۦۛ۟() + "_ofile" + (videoFile != null ? ".mp4" : downloadInfo.ۦۘ۬()));
            resultFile = candidate.exists() && candidate.length(false) != 0 ? candidate : null;
        }

        if (resultFile == null) {
            String cacheRootAlt = DbUtils2.getExternalCacheDir(getContext(), true);
            if (!TextUtils.isEmpty(cacheRootAlt)) {
                StorageFile candidate = new StorageFile(cacheRootAlt + "/Android/data/" + getContext().getPackageName() + "/cache" + "/.tmp",
                        downloadInfo.ۦۛ۟() + "_ofile" + (videoFile != null ? ".mp4" : downloadInfo.ۦۘ۬()));
                resultFile = candidate.exists() && candidate.length(false) != 0 ? candidate : null;
            }
        }

        if (resultFile == null) {
            StorageFile candidate = new StorageFile(getContext().getCacheDir().getAbsolutePath() + "/.tmp",
                    downloadInfo.ۦۛ۟() + "_ofile" + (videoFile == null ? downloadInfo.ۦۘ۬() : ".mp4"));
            resultFile = candidate.exists() && candidate.length(false) != 0 ? candidate : null;
        }

        if (resultFile == null) {
            // With both files given and no cached output found, this returns null without looking
            // at either file. The existence fallback applies only when at most one is given.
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
     * Falls back to the application context once the weak reference has been cleared.
     */
    public final Context getContext() {
        if (contextRef.get() == null) {
            return DbUtils2.getAppContext();
        }
        return contextRef.get();
    }

    /**
     * A location counts only with exactly one match. Zero or several matches move the search on to
     * the next location in the same order as findCacheFile.
     */
    public final StorageFile findExistingFile(StorageFile targetFile) {
        String baseNameWithDot = targetFile.getBaseName() + ".";
        String fileNameWithExt = targetFile.getBaseName() + ".mp4";
        List<StorageFile> matches = new StorageFile(targetFile.getParentPath())
                .listFiles(file -> matchesSourceName(baseNameWithDot, fileNameWithExt, file));
        if (matches != null && matches.size() == 1) {
            return matches.get(0);
        }

        String cacheRoot = DbUtils2.getExternalCacheDir(getContext(), false);
        String audioPrefix = downloadInfo.ۦۛ۟() + "_ofile_a.";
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
     * A new pool replaces one that is shut down or terminated. Callers should fetch it each time
     * instead of keeping an old reference.
     */
    public final ExecutorService getCachedExecutor() {
        if (cachedExecutor == null || cachedExecutor.isShutdown() || cachedExecutor.isTerminated()) {
            cachedExecutor = Executors.newCachedThreadPool();
        }
        return cachedExecutor;
    }

    public final ExecutorService getSingleExecutor() {
        if (singleExecutor == null || singleExecutor.isShutdown() || singleExecutor.isTerminated()) {
            singleExecutor = Executors.newSingleThreadExecutor();
        }
        return singleExecutor;
    }

    /**
     * Prefers the non-empty "<path>.mp4" sibling. After that it looks for a non-empty
     * "_ofile_v.mp4" in the three cache locations, else returns null.
     */
    public final StorageFile buildMediaFile(StorageFile targetFile) {
        StorageFile localFile = new StorageFile(targetFile.getPath() + ".mp4");
        if (localFile.exists() && localFile.length(false) > 0) {
            return localFile;
        }

        String cacheRoot = DbUtils2.getExternalCacheDir(getContext(), false);
        if (!TextUtils.isEmpty(cacheRoot)) {
            StorageFile candidate = new StorageFile(cacheRoot + "/Android/data/" + getContext().getPackageName() + "/cache" + "/.tmp",
                    downloadInfo.ۦۛ۟() + "_ofile_v.mp4");
            if (candidate.exists() && candidate.length(false) > 0) {
                return candidate;
            }
        }

        String cacheRootAlt = DbUtils2.getExternalCacheDir(getContext(), true);
        if (!TextUtils.isEmpty(cacheRootAlt)) {
            StorageFile candidate = new StorageFile(cacheRootAlt + "/Android/data/" + getContext().getPackageName() + "/cache" + "/.tmp",
                    downloadInfo.ۦۛ۟() + "_ofile_v.mp4");
            if (candidate.exists() && candidate.length(false) > 0) {
                return candidate;
            }
        }

        StorageFile candidate = new StorageFile(getContext().getCacheDir().getAbsolutePath() + "/.tmp",
                downloadInfo.ۦۛ۟() + "_ofile_v.mp4");
        if (candidate.exists() && candidate.length(false) > 0) {
            return candidate;
        }

        return null;
    }

    public final ExecutorService getOtherSingleExecutor() {
        if (otherSingleExecutor == null || otherSingleExecutor.isShutdown() || otherSingleExecutor.isTerminated()) {
            otherSingleExecutor = Executors.newSingleThreadExecutor();
        }
        return otherSingleExecutor;
    }

    /**
     * With no ready callback, or if the batch path throws anything, the per-file path runs
     * instead: deletion when shouldFallback is set, release otherwise. An empty list throws at
     * files.get(0) and falls back. The fallback then finishes at once with 100, since its loop
     * never runs.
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

        // The state is stored and published before any file is touched. The fallback after a
        // failure stores it and publishes 0 again.
        stateCode = stateForUpdate;
        downloadInfo.ۦۦۦ(stateForUpdate);
        database.updateState(downloadInfo.ۦۛ۟(), stateCode);
        publishProgress(stateCode, 0);
        try {
            files.get(0).release();
            if (files.size() > 1) {
                files.get(files.size() - 1).release();
            }

            // Paths are handed to the callback in batches of 2000.
            List<String> pendingPaths = new ArrayList<>(2000);

            int total = files.size();
            int moved = 0;
            for (StorageFile file : files) {
                // Flushes before adding, so every full batch holds exactly 2000 paths. For
                // example, 4500 files go out as 2000, 2000 and 500.
                if (pendingPaths.size() >= 2000) {
                    callback.saveFiles(pendingPaths, shouldFallback);
                    pendingPaths.clear();
                }

                pendingPaths.add(file.getPath());

                // At most one progress event per second. The shared lastProgressTime carries the
                // throttle across calls and into the fallback paths.
                if (System.currentTimeMillis() - lastProgressTime.get() >= 1000L) {
                    lastProgressTime.set(System.currentTimeMillis());
                    // Computed before the count is incremented, so the loop never reports 100. For
                    // example, 500 of 2000 done gives 25.0.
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

    public final void cleanTaskFiles() {
        DbUtils2.clearFiles(getContext(), downloadInfo, true);
    }

    public final void removeTask() {
        database.delete(taskKey);
    }

    /**
     * A delete failure on one file is ignored and still counted. Anything thrown outside that
     * inner try is wrapped in DownloadException.
     */
    public final void downloadSegments(int stateForUpdate, List<StorageFile> files, AtomicLong lastProgressTime) throws DownloadException {
        try {
            stateCode = stateForUpdate;
            downloadInfo.ۦۦۦ(stateForUpdate);
            database.updateState(downloadInfo.ۦۛ۟(), stateCode);
            publishProgress(stateCode, 0);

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
     * Every path returns a code; null or empty threadInfos gives fallbackCode. Both temps given:
     * temp-file checks for the mode first, then the cached output (156) while the target is
     * incomplete, then the thread files. The pattern "last file exists, first too -> 154/155, last
     * only -> 150/151" recurs throughout.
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
                if (threadInfos.get(i).ۦۖۜ() == 1) {
                    failedIndex = i;
                    break;
                }
            }

            if (downloadInfo.ۦۡۥ() || (downloadInfo.ۦۡۤ() && downloadInfo.ۦۡۦ())) {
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
            } else if (downloadInfo.ۦۡۤ()) {
                if (tempB.exists() || matchesVideoFile(tempA)) {
                    return 155;
                }

                // Needs failedIndex of at least 1 so a thread before it exists. With 0 or -1 the
                // temp-file pair check is skipped.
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
            } else if (downloadInfo.ۦۡۦ()) {
                if (tempA.exists() || matchesAudioFile(tempB)) {
                    return 155;
                }

                // Checks from the first state-1 thread to the last. With no state-1 thread (-1)
                // the pair check is skipped.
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

            if (!targetFile.isComplete()) {
                if (findCacheFile(tempA, tempB) != null) {
                    return 156;
                }
            }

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
            StorageFile first0File = DbUtils2.getThreadFile(downloadInfo, first);
            if (tempA != null) {
                StorageFile last1File = DbUtils2.getThreadFile(downloadInfo, last);
                if (last1File.exists()) {
                    if (first0File.exists()) {
                        return 154;
                    }

                    return 150;
                }

                if (downloadInfo.ۦۡۤ()) {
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

                if (tempA.exists()) {
                    // A temp file whose name matches the target's is the target itself, so it
                    // doesn't count as leftover output.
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

                if (downloadInfo.ۦۡۦ()) {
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

            // Neither temp file given: only the thread files decide. Without them an incomplete
            // target still yields 156, even if no cache file exists.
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
     * Same flow as downloadSegments, but it releases each file instead of deleting it. Per-file
     * failures are ignored.
     */
    public final void downloadParts(int stateForUpdate, List<StorageFile> files, AtomicLong lastProgressTime) throws DownloadException {
        try {
            stateCode = stateForUpdate;
            downloadInfo.ۦۦۦ(stateForUpdate);
            database.updateState(downloadInfo.ۦۛ۟(), stateCode);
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

}
