package download;

import android.text.TextUtils;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DownloadWorker implements DownloadControl, DownloadEvents.Listener, DownloadTask.TaskListener {

    public final DownloadInfo downloadInfo;
    public final DownloadDatabase downloadDatabase;
    public final DownloadCallback downloadCallback;
    public final List<DownloadTask> downloadTaskList;
    public boolean requestStop = false;
    public volatile int stateCode;
    public DownloadException exception;

    /**
     * Merges the downloaded segments and returns the files collected for concatenation. On any
     * failure the state becomes 154, both output files are deleted, and the original error is
     * rethrown.
     */
    public final List<StorageFile> downloadFiles(List<ThreadInfo> threadInfoList, StorageFile mainFile, StorageFile secondFile, List<StorageFile> partialFileList1, List<StorageFile> partialFileList2, AtomicLong sizeCounter, boolean filterEnabled) throws IOException {
        try {
            stateCode = 149;
            downloadInfo.ۦۦۦ(149);
            downloadDatabase.updateState(downloadInfo.ۦۛ۟(), stateCode);
            List<StorageFile> concatenatingFileList = new ArrayList<>(threadInfoList.size());
            dispatchProgress(stateCode, 0.0f);
            // With both files present, type 2 segments are handled before type 1. The returned
            // percentage is passed on so progress continues, for example from 50 up to 100, rather
            // than restarting.
            if (mainFile != null && secondFile != null) {
                float percentage = 0.0f;
                if (downloadInfo.ۦۡۥ()) {
                    percentage = appendSegments(threadInfoList, 2, concatenatingFileList, partialFileList1, percentage, sizeCounter, filterEnabled);
                    appendSegments(threadInfoList, 1, concatenatingFileList, partialFileList2, percentage, sizeCounter, filterEnabled);
                } else {
                    // Each flag is switched on only when a marker is found and it was still off.
                    // The database row and the callback are then updated once, even if both flags
                    // changed.
                    boolean requiredChanged = false;
                    if ((downloadInfo.ۦۡۤ() || containsMarker(threadInfoList, 2, false, filterEnabled)) && !downloadInfo.ۦۡۤ()) {
                        downloadInfo.ۦۨ۬(true);
                        requiredChanged = true;
                    }
                    if ((downloadInfo.ۦۡۦ() || containsMarker(threadInfoList, 1, false, filterEnabled)) && !downloadInfo.ۦۡۦ()) {
                        downloadInfo.ۦۧۦ(true);
                        requiredChanged = true;
                    }
                    if (requiredChanged) {
                        downloadDatabase.getWritableDb().execSQL("update downloads set ffmpeg_concat_required_audio = 1, ffmpeg_concat_required_video = 1 where tag = ?", new Object[]{downloadInfo.ۦۛ۟()});
                        downloadCallback.onConcatState(downloadInfo.ۦۡۥ(), downloadInfo.ۦۡۦ(), downloadInfo.ۦۡۤ());
                    }
                    percentage = downloadInfo.ۦۡۤ() ?
                            appendSegments(threadInfoList, 2, concatenatingFileList, partialFileList1, percentage, sizeCounter, filterEnabled) :
                            appendSegment(threadInfoList, 2, mainFile, concatenatingFileList, percentage, sizeCounter, filterEnabled);
                    if (!downloadInfo.ۦۡۦ()) {
                        appendSegment(threadInfoList, 1, secondFile, concatenatingFileList, percentage, sizeCounter, filterEnabled);
                    } else {
                        appendSegments(threadInfoList, 1, concatenatingFileList, partialFileList2, percentage, sizeCounter, filterEnabled);
                    }
                }
            } else if (secondFile != null) {
                // With a single file, type 0 means every segment is scanned regardless of its
                // type. This branch scans with ignoreType set, so it uses MARKERS; the mainFile
                // branch below uses EXTRA_MARKERS.
                if (downloadInfo.ۦۡۦ() || containsMarker(threadInfoList, 0, true, filterEnabled)) {
                    if (!downloadInfo.ۦۡۦ()) {
                        downloadInfo.ۦۧۦ(true);
                        downloadDatabase.getWritableDb().execSQL("update downloads set ffmpeg_concat_required_audio = 1 where tag = ?", new Object[]{downloadInfo.ۦۛ۟()});
                        downloadCallback.onConcatState(downloadInfo.ۦۡۥ(), downloadInfo.ۦۡۦ(), downloadInfo.ۦۡۤ());
                    }
                    appendSegments(threadInfoList, 0, concatenatingFileList, partialFileList2, 0.0f, sizeCounter, filterEnabled);
                } else {
                    appendSegment(threadInfoList, 0, secondFile, concatenatingFileList, 0.0f, sizeCounter, filterEnabled);
                }
            } else if (mainFile != null) {
                if (downloadInfo.ۦۡۤ() || containsMarker(threadInfoList, 0, false, filterEnabled)) {
                    if (!downloadInfo.ۦۡۤ()) {
                        downloadInfo.ۦۨ۬(true);
                        downloadDatabase.getWritableDb().execSQL("update downloads set ffmpeg_concat_required_video = 1 where tag = ?", new Object[]{downloadInfo.ۦۛ۟()});
                        downloadCallback.onConcatState(downloadInfo.ۦۡۥ(), downloadInfo.ۦۡۦ(), downloadInfo.ۦۡۤ());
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
            downloadInfo.ۦۦۦ(154);
            DbUtils.deleteQuietly(mainFile);
            DbUtils.deleteQuietly(secondFile);
            throw e;
        }
    }

    /**
     * Reads the stored file, decompresses it if needed, decrypts it into a temp file, and
     * completes the download with that file. Any failure deletes the temp file and surfaces as a
     * DownloadException with code 171.
     */
    public final void downloadEncrypted(Map<String, String> infoMap) throws DownloadException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        StorageFile targetFile = null;
        try {
            stateCode = 170;
            downloadInfo.ۦۦۦ(170);
            downloadDatabase.updateState(downloadInfo.ۦۛ۟(), stateCode);
            StorageFile sourceFile = new StorageFile(downloadInfo.ۦۗۦ(), downloadInfo.ۦۘۖ());
            targetFile = new StorageFile(downloadInfo.ۦۗۦ(), DbUtils.resolvePath(getTempFolder(), downloadInfo, false));
            // The counter sits beneath the decompressor, so progress counts raw source bytes
            // against the source's total size.
            CountingInputStream cis = new CountingInputStream(sourceFile.openInputStream());
            if ("gzip".equalsIgnoreCase(downloadInfo.ۦۗۧ())) {
                inputStream = new GZIPInputStream(cis);
            } else if ("deflate".equalsIgnoreCase(downloadInfo.ۦۗۧ())) {
                // The true argument makes the Inflater expect raw deflate data with no zlib
                // header.
                inputStream = new InflaterInputStream(cis, new Inflater(true));
            } else {
                inputStream = cis;
            }
            outputStream = targetFile.openOutputStream();
            int bufSize = 8 * 1024;
            byte[] buf = new byte[bufSize];
            long totalSize = sourceFile.getTotalSize(false);
            String key = infoMap.get("key");
            String iv = infoMap.get("iv");
            String algo = DbUtils.valueOrDefault(infoMap.get("algo"), "AES");
            String trans = DbUtils.valueOrDefault(infoMap.get("trans"), "AES/CTR/NoPadding");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(DbUtils.hexToBytes(DbUtils.valueOrDefault(iv, "00000000000000000000000000000000")));
            SecretKeySpec secretKeySpec = new SecretKeySpec(DbUtils.hexToBytes(key), algo);
            Cipher aes128Cipher = Cipher.getInstance(trans);
            aes128Cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            int len;
            // Starting at 0 makes the first chunk report progress immediately.
            long lastTime = 0;
            while ((len = inputStream.read(buf)) != -1) {
                // update may return null when no output block is ready yet, so null is skipped
                // rather than written.
                byte[] decrypted = aes128Cipher.update(buf, 0, len);
                if (decrypted != null) {
                    outputStream.write(decrypted, 0, decrypted.length);
                }
                long curTime = System.currentTimeMillis();
                // report progress at most once per second
                if (curTime - lastTime >= 1000L) {
                    float percentage = 0.0f;
                    if (totalSize > 0) {
                        // This is long division before the float conversion. For example, 2,999 of
                        // 10,000 bytes gives 29, not 29.99.
                        percentage = (cis.getBytesRead() * 100) / totalSize;
                    }
                    downloadCallback.onProgress(percentage > 100.0f ? 100.0f : percentage);
                    lastTime = curTime;
                }
            }
            try {
                byte[] decrypted = aes128Cipher.doFinal();
                if (decrypted != null) {
                    outputStream.write(decrypted, 0, decrypted.length);
                }
            } catch (Throwable ignored) {
            }
            sourceFile.refresh();
            if (!targetFile.isSameLength(sourceFile.getLength())) {
                // The old folder and name are read before ۦۤۖ and ۦۥۨ receive the target's name
                // and length.
                String folderPath = downloadInfo.ۦۗۦ();
                String fileName = downloadInfo.ۦۘۖ();
                downloadInfo.ۦۤۖ(targetFile.getName());
                downloadInfo.ۦۥۨ(targetFile.getLength());
                // Cleared so the catch block below cannot delete the finished file once it has
                // been recorded.
                targetFile = null;
                downloadDatabase.saveInfo(downloadInfo);
                DbUtils.finishFile(folderPath, fileName, true);
                downloadCallback.onCompleted(downloadInfo.ۦۗۦ(), downloadInfo.ۦۘۖ(), downloadInfo.ۦۛ۬());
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
     * Returns true if any matching segment holds a marker. It always returns false when ۦ۟ۙ() is
     * set or the chosen marker map is empty. A segment that fails to open or read is skipped
     * silently.
     */
    public final boolean containsMarker(List<ThreadInfo> threadInfoList, int type, boolean ignoreType, boolean filterEnabled) {
        if (downloadInfo.ۦ۟ۙ()) {
            return false;
        }
        byte[] buffer = new byte[8 * 1024];
        // EXTRA_MARKERS is used unless ignoreType is set or type is 1.
        Map<String, Boolean> markerMap = !ignoreType && type != 1 ? DbUtils.EXTRA_MARKERS : DbUtils.MARKERS;
        if (markerMap == null || markerMap.size() == 0) {
            return false;
        }
        // charSize is the longest key. Keeping that many trailing chars when trimming lets a
        // marker split across two reads still match. The buffer may grow to at least 1000 chars
        // before it is trimmed.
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
            // Types 1 and 2 filter segments by their type. Any other type scans all of them.
            if ((type == 1 || type == 2) && type != info.ۦۖۜ()) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = null;
            try {
                // The first scanned segment's ۦۖۦ() becomes the reference that later segments are
                // offset against.
                if (segmentSize == -1) {
                    segmentSize = info.ۦۖۦ();
                }
                StorageFile targetFile = DbUtils.getSegmentFile(downloadInfo, info);
                // Missing segments are skipped only when filtering is enabled, and they do not
                // count toward the five-segment limit.
                if (filterEnabled && !targetFile.exists()) {
                    continue;
                }
                inputStream = targetFile.openInputStreamAt(info.ۦۖۢ());
                Cipher aes128Cipher = null;
                try {
                    if (downloadInfo.ۦ۟ۤ()) {
                        int remains = segmentSize > 0 ? info.ۦۖۦ() - segmentSize : info.ۦۖۦ();
                        aes128Cipher = DbUtils.createCipher(info.ۦۖۚ(), info.ۦۖۥ(), remains);
                    }
                } catch (Throwable ignored) {
                    aes128Cipher = null;
                }
                int len;
                boolean found = false;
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
                    // Iteration order matters. The first non-empty key mapped to true decides this
                    // segment: found if the data starts with it, otherwise reading stops. Keys
                    // mapped to false that come before it only need to appear somewhere.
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
                        // Output produced only by doFinal can complete a marker, so it is added
                        // before the final check.
                        byte[] decrypted = aes128Cipher.doFinal();
                        if (decrypted != null) {
                            sb.append(new String(decrypted, 0, decrypted.length));
                        }
                    } catch (Throwable ignored) {
                    }
                }
                DbUtils.closeQuietly(inputStream);
                inputStream = null;
                // The method gives up once five segments have been read to the end without a match
                // in the loop.
                retryCount++;
                if (retryCount >= 5) {
                    return false;
                }
                String cmp = sb.toString().trim();
                // Unlike the check inside the loop, a true-mapped key that does not match here
                // does not stop the check; the remaining keys are still tried.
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
     * True when no task reports isStopping.
     */
    public final boolean allIdle() {
        for (DownloadTask task : downloadTaskList) {
            if (task.isStopping()) {
                return false;
            }
        }
        return true;
    }

    public final boolean allFinished() {
        for (DownloadTask task : downloadTaskList) {
            if (!task.isDone()) {
                return false;
            }
        }
        return true;
    }

    /**
     * An existing file takes precedence; the cache is consulted only when the file is absent.
     */
    public final boolean hasCachedFile(StorageFile sourceFile) {
        if (sourceFile.exists()) {
            return true;
        }
        return findCache(sourceFile) != null ? true : false;
    }

    public final boolean hasLocalFile(StorageFile sourceFile) {
        if (sourceFile.exists()) {
            return true;
        }
        return findLocal(sourceFile) != null ? true : false;
    }

    /**
     * When a stop was requested in state 121 and there is no error, or only a 121 error, the
     * result depends on paused tasks. In every other case it depends on stopping tasks.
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

    public final boolean noneStopping() {
        for (DownloadTask task : downloadTaskList) {
            if (task.isStopping()) {
                return false;
            }
        }
        return true;
    }

    public static class WrappedException extends Exception {

        public WrappedException(Throwable cause) {
            super(cause);
        }
    }
}
