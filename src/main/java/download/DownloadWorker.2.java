package download;

import android.content.Context;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.DownloadInfo;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class DownloadWorker implements DownloadControl, DownloadJob.JobListener, DownloadTask.TaskListener {
    public final WeakReference<Context> contextRef;
    public final DownloadControl.DownloadListener listener;
    public final DownloadCallback callback;
    public final DownloadConfig config;
    public final DownloadInfo info;
    public final DownloadDatabase database;
    public final String taskTag;
    public ExecutorService executor;
    public ExecutorService downloadExecutor;
    public ExecutorService mergeExecutor;
    public ExecutorService ioExecutor;
    public final List<DownloadTask> tasks;
    public final LockedMap<Integer, DownloadTask> taskMap = new LockedMap<>();
    public final Map<Integer, Long> finishedLengths = new HashMap<>();
    public DownloadJob job;
    public boolean rangeNotSatisfiable = false;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public DownloadException lastError;
    public boolean errorHandled = false;
    public final TreeMap<Integer, Float> progressByTask = new TreeMap<>();
    public volatile long lastSpeedCheck = 0;
    public volatile long lastSpeedBytes = 0;
    public boolean needsCleanup = false;
    public final Map<Integer, Long> taskProgress = new TreeMap<>();
    public volatile int stateCode;
    public boolean noRanges = false;
    public boolean estimateSpeed = false;
    public long speedStartTime = 0;
    public int speedStartCount = 0;
    public boolean stopping = false;
    public final AtomicBoolean progressStarted = new AtomicBoolean(false);


    public static class WrappedException extends Exception {
        public WrappedException(Throwable cause) {
            super(cause);
        }
    }

    @Override
    public synchronized FileResponse prepareFile(String folder, String fileName, long length) throws DownloadException, IOException {
        // The folder is prepared before the file is opened, and the file is sized to the full
        // length up front.
        new StorageFile(folder).prepare();
        FileResponse response = new StorageFile(folder, fileName).openForWrite(getContext(), true);
        response.setLength(length);
        return response;
    }

    @Override
    public synchronized void onProgress(int index, long downloaded, long total, long totalDownloaded, long totalLength, long bytesRead) {
        progressStarted.set(true); // Mark that progress has started

        if (info.ۦۘۛ() > 0) {
            // A task's fraction is clamped to 1 once downloaded reaches total, and is 0 when total
            // is unknown; for example, 250 of 1000 gives 0.25.
            float progress = total > 0 ? (float) (downloaded >= total ? 1 : (double) downloaded / total) : 0;
            progressByTask.put(index, progress);
        }

        long now = System.currentTimeMillis();

        updateSpeed(now);

        if(estimateSpeed) {
            long eta = -1;

            if(info.ۦۛۨ() > 0) {
                // The first call only records the baseline time and count, so no ETA is produced
                // on that call.
                if (speedStartTime == 0) {
                    speedStartTime = now;
                    speedStartCount = info.ۦۛ۫();
                } else {
                    final int currentBlock = info.ۦۛ۫();
                    final int tasksCompleted = currentBlock - speedStartCount;
                    final int tasksLeft = info.ۦۛۨ() - currentBlock;
                    long timeDiff = (now - speedStartTime);
                    // The ETA is remaining tasks times the time per completed task, in
                    // milliseconds; it stays -1 until at least one task has completed since the
                    // baseline. For example, 3 tasks done in 6000 ms with 9 left gives 9 * 6000 /
                    // 3 = 18000 ms.
                    if(tasksCompleted > 0 && timeDiff > 0) eta = (tasksLeft * timeDiff) / tasksCompleted;
                }
            }

            info.ۦۦۘ(eta);
        }

        // getNextBlockCount reads this same running byte total, so it must grow on every progress
        // call.
        info.ۦۤۚ(info.ۦۗۚ() + bytesRead);
        taskProgress.put(index, downloaded);
        callback.onUpdate(totalDownloaded, totalLength, progressByTask, bytesRead, info.ۦۖۛ(), info.ۦۘۡ());
    }


    @Override
    public synchronized void stop() {
        try {
            // Each abort is wrapped on its own so one failure cannot skip the remaining tasks or
            // the executor shutdowns.
            for (int i = tasks.size() - 1; i >= 0; i--) {
                try {
                    tasks.get(i).abort();
                } catch (Throwable t) { }
            }
        } catch (Throwable t) { }

        try {
            // Only this executor is used without a null check; the others may be absent.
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
        // Once cancelled, later errors are ignored so the recorded lastError is not overwritten.
        if (cancelled.get()) return;

        if(error.getCode() == 416) { // HTTP_UNSATISFIABLE
            rangeNotSatisfiable = true;
        }

        try {
            // Status 157 or a retryable message stops every task, not only the failing one.
            if (statusCode == 157 || DbUtils2.isRetryableError(error.getErrorMessage())) {
                for (int i = tasks.size()-1; i >= 0; i--) {
                    try {
                        tasks.get(i).stop();
                    } catch (Throwable t) { }
                }
            }
        } catch (Throwable t) { }

        // Status 157 ends the whole download as failed.
        if (statusCode == 157) {
            lastError = error;
            cancelled.set(true);
            setFinished(false);
            return;
        }

        boolean isSuccess = isSuccessCode(error.getErrorMessage());

        // errorHandled lets only the first success-like error be reported. stopTasks and
        // pauseTasks reset it.
        if (isSuccess && !errorHandled) {
            errorHandled = true;
            stateCode = statusCode;
            info.ۦۦۦ(stateCode);

            if(!info.ۦ۟۬() && tasks.size() > 1 && rangeNotSatisfiable &&
                    !info.ۦۛۛ() && info.ۦۘ۫() <= 0) {

                info.ۦۡۧ(false, false);
                info.ۦۨ۠(1, false)
                        .ۦۡۛ(false)
                        .ۦۧ۠(false)
                        .ۦۧ۫(true);
                callback.updateSegment(1, false);
                database.deleteById(info.ۦۛ۟());
            }

            setActive(true);
            callback.onError(error, statusCode, 0);
        } else if (!isSuccess && task != null && error.getCode() != 416 &&
                error.getCode() != 429 && error.getCode() != 509 && // HTTP_TOO_MANY_REQUESTS & HTTP_BANDWIDTH_LIMIT_EXCEEDED
                DbUtils2.isNetworkError(error.getErrorMessage()) &&
                !DbUtils2.isFileChanged(info.ۦۛۡ(), info.ۦۙ۟(), info.ۦۙۙ()) &&
                !DbUtils2.isUrlChanged(info.ۦۛۡ(), info.ۦۙ۟()) &&
                (info.ۦۢۙ(getContext()) && !estimateSpeed)) {
            // A retry waits at least 3000 ms. The index is locked in taskMap before resubmitting,
            // and a failed submit returns only if some retry still holds that lock.
            if (task.canRetry()) {
                try {
                    task.setRetryDelay(Math.max(task.getRetryDelay(), 3000));
                    taskMap.lock(task.getIndex());
                    task.setFuture(executor.submit(task));
                    return;
                } catch (Throwable t) {
                    if (taskMap.isLocked(task.getIndex())) return;
                }
            } else if (taskMap.isLocked(task.getIndex())) {
                return;
            }
            taskMap.put(task.getIndex(), task);
        } else {
            // A retryable error never replaces an error already stored; a non-retryable one always
            // does.
            if (lastError == null || !DbUtils2.isRetryableError(error.getErrorMessage())) {
                lastError = error;
            }
        }
    }


    @Override
    public boolean isPreviousDone(int index) {
        // Segment 0, or any segment when ranges are not used, may start at once. Other segments
        // wait until the previous index has a positive length.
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

    @Override
    public long getDownloadedBefore(int index) {
        // This sums the positive lengths of lower-index segments from both finishedLengths and the
        // live tasks.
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

    @Override
    public synchronized int getNextBlockCount(int max) {
        // The first call only starts the measuring window and grants no blocks.
        if (lastSpeedCheck == 0) {
            lastSpeedCheck = System.currentTimeMillis();
            return 0;
        }

        int blocks = 0;
        int blockSize = info.ۦۗۙ();
        // The multiplication is done in long so a large block size cannot overflow int; for
        // example, 16 gives 8192 bytes.
        long bytes = blockSize * 512L;
        long now = System.currentTimeMillis();
        long elapsedTime = now - lastSpeedCheck;
        int blockLen = getBlockSize(blockSize);

        // Within a 500 ms window the grant is limited by bytes counted since the window began plus
        // one block's worth. An older window is reset and grants the full max; for example, max
        // 65536 with blockLen 8192 gives 8 blocks.
        if (elapsedTime < 500) {
            long totalBytes = lastSpeedBytes - info.ۦۗۚ() + bytes;
            if (totalBytes > max) {
                blocks = max / blockLen;
            } else {
                blocks = (int) (totalBytes / blockLen);
            }
        } else {
            lastSpeedBytes = info.ۦۗۚ();
            lastSpeedCheck = now;
            blocks = max / blockLen;
        }
        return blocks;
    }

    @Override
    public void startAsync() {
        getDownloadExecutor().execute(this::doStart);
    }

    @Override
    public boolean isProgressStarted() {
        return progressStarted.get();
    }

    @Override
    public void stopTasks() {
        if (canStart()) {
            boolean isCancelled = cancelled.get();
            errorHandled = false;
            stopping = false;
            if (isCancelled) {
                stateCode = 157;
                info.ۦۦۦ(stateCode);
                if(tasks.size() > 4 && info.ۦۚۚ() > 4) info.ۦۨۛ(4);
                setActive(true);
                // A cancelled stop is reported as an error with code 157, using lastError if one
                // was recorded.
                callback.onError(lastError != null ? new DownloadException(lastError) : new DownloadException(157, getContext().getString(ResourceIds4.errorMessage)), stateCode, 0);
            } else {
                stateCode = 106;
                info.ۦۦۦ(stateCode);
                setActive(true);
                callback.onStopped();
            }
        }
    }

    @Override
    public void pauseTasks() {
        if (canPause()) {
            errorHandled = false;
            stopping = false;
            if (needsCleanup) cleanup();
            releaseResources();
            stateCode = 107;
            info.ۦۦۦ(stateCode);
            setActive(false);
            callback.onPaused();
        }
    }

    @Override
    public void cancelTasks() {
        for (DownloadTask task : tasks) { task.cancel(); }
    }

    public void mergeAsync() {
        getIoExecutor().execute(this::doMerge);
    }

    public final void copyRecursive(StorageFile source, StorageFile target, AtomicLong lastUpdate, AtomicLong downloaded) throws IOException {
        // Copying onto the same path would delete the source below before reading it.
        if (source.getPath().equals(target.getPath())) return;

        if (!source.isDirectory()) {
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
                    // lastUpdate is shared across the whole recursion, so progress goes out at
                    // most once per second for the entire copy. The percent uses integer division
                    // first; for example, 512 of 2048 bytes gives 25.
                    if(current - lastUpdate.get() >= 1000) {
                        lastUpdate.set(current);
                        callback.onCopyProgress(info.ۦۘۛ() > 0 ? (downloaded.get() * 100L) / info.ۦۘۛ() : 0.0F);
                    }
                }
            } finally {
                DbUtils2.closeQuietly(input);
                DbUtils2.closeQuietly(output);
            }
        } else {
            target.prepare();
            List<StorageFile> children = source.listFiles();
            // If the listing is null, the target directory still exists but stays empty.
            if (children == null) return;

            for (StorageFile child : children) {
                copyRecursive(child, new StorageFile(target.getDirectory(), child.getName()), lastUpdate, downloaded);
            }
        }
    }

    public final void decompressResponse() {
        if (info.ۦ۟۬() || !DbUtils2.hasEncoding(info.ۦۗۧ(), "gzip", "deflate")) {
            return;
        }

        StorageFile compressedFile = null;
        StorageFile decompressedFile = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            compressedFile = new StorageFile(info.ۦۗۦ(), info.ۦۘۖ());
            String tempFile = DbUtils2.buildFilePath(getContext(), info, false);
            decompressedFile = new StorageFile(info.ۦۗۦ(), tempFile);
            // The counter sees compressed bytes, so progress compares the input position with the
            // compressed file size. The result is capped at 100 before it is reported.
            CountingInputStream counter = new CountingInputStream(compressedFile.openInputStream2());
            if("gzip".equalsIgnoreCase(info.ۦۗۧ())) {
                input = new GZIPInputStream(counter);
            } else {
                // Inflater(true) expects raw deflate data without a zlib header or checksum.
                input = new InflaterInputStream(counter, new Inflater(true));
            }
            output = decompressedFile.openOutputStream();

            byte[] buffer = new byte[8192];
            int bytesRead;
            long lastUpdate = 0;
            long fileLen = compressedFile.getSize(false);

            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
                long now = System.currentTimeMillis();
                if(now - lastUpdate >= 1000) {
                    lastUpdate = now;
                    float progress;
                    if(fileLen > 0) {
                        progress = (counter.getCount() * 100L) / fileLen;
                    } else {
                        progress = 0;
                    }
                    callback.onProgress(progress > 100 ? 100 : progress);
                }
            }

            // If the rename fails, the decompressed file keeps its temporary name and the record
            // is pointed at it. Nulling the reference stops the catch block from deleting the file
            // that is now recorded.
            compressedFile.delete();
            if(!decompressedFile.renameTo(compressedFile.getName())) {
                String folder = info.ۦۗۦ();
                String tempName = info.ۦۘۖ();
                info.ۦۤۖ(decompressedFile.getLength());
                info.ۦۥۨ(decompressedFile.getName());
                decompressedFile = null;
                database.update(info);
                DbUtils2.renameFile(folder, tempName, true);
                callback.onFileChanged(info.ۦۗۦ(), info.ۦۘۖ(), info.ۦۛ۬());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            DbUtils2.deleteQuietly(decompressedFile);
            if (compressedFile != null) {
                String newFileName = DbUtils2.getFileNameFromHeader(info.ۦۗۧ(), compressedFile.getName());
                if (!DbUtils2.hasEncoding(newFileName, compressedFile.getName()) && compressedFile.renameTo(newFileName)) {
                    info.ۦۥۨ(newFileName);
                    info.ۦۨۙ(1);
                    database.update(info);
                    callback.onFileChanged(info.ۦۗۦ(), info.ۦۘۖ(), info.ۦۛ۬());
                }
            }
        } finally {
            DbUtils2.closeQuietly(input);
            DbUtils2.closeQuietly(output);
        }
    }

    public final void startJob() {
        // A new job resets the ETA baseline.
        speedStartTime = 0;
        info.ۦۤ۠(System.currentTimeMillis());
        job = new FetchTask(getContext(), config.getRequest(), config.getRequest().ۦۛۡ(), config.getRequest().ۦۗۦ(),
                config.getRequest().ۦۘ۫(), config.getRequest().ۦۛۗ(), config.getRequest().ۦۙۧ(),
                this, config.getRequest().ۦۛۘ(), false, config.getRequest().ۦ۠ۦ(), config.getRequest().ۦۙ۟(),
                config.getRequest().ۦۙۙ(), config.getRequest().ۦۡ۬(), TextUtils.isEmpty(config.getRequest().ۦۘۖ()) ? DbUtils2.buildHeaders(config.getRequest().ۦۙ۫(), config.getRequest().ۦۘۗ()) : null,
                config.getRequest().ۦۛۢ(), config.getRequest().ۦۖۖ());
        getIoExecutor().execute(job);
    }
}
