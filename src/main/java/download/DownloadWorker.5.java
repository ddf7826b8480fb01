package download;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;

public class DownloadWorker implements DownloadControl, DownloadJob.ProgressListener, DownloadTask.TaskListener {

    public final DownloadInfo downloadInfo;

    public final DownloadDatabase database;
    public final DownloadCallback callback;
    public boolean stopRequested = false;
    /**
     * Volatile, so other threads see the current state code.
     */
    public volatile int stateCode;


    public static class DownloadException extends Exception {
        public DownloadException(Throwable error) {
            super(error);
        }
    }


    public final void splitThreads(List<ThreadInfo> collection, List<StorageFile> splitFileList, List<StorageFile> mergeFileList, boolean existOnly) {
        for (ThreadInfo info : collection) {
            StorageFile file;
            // This picks the same file that copyThreads writes decoded output to, so both methods
            // agree on which file holds a part.
            if (downloadInfo.ۦ۟ۤ() || DownloadUtils.isEncodingIn(info.ۦۖۢ(), "gzip", "deflate")) {
                file = DownloadUtils.createTargetFile(downloadInfo, info);
            } else {
                file = DownloadUtils.createSourceFile(downloadInfo, info);
            }
            if (downloadInfo.ۦۡۥ()) {
                if (info.ۦۖۜ() == 2) {
                    splitFileList.add(file);
                } else if (info.ۦۖۜ() == 1) {
                    mergeFileList.add(file);
                }
            } else {
                // When ۦۡۥ() is false, a part with ۦۖۜ() 0 goes to the split list only when
                // existOnly is false, and to the merge list only when it is true.
                if (downloadInfo.ۦۡۤ() && (info.ۦۖۜ() == 2 || (info.ۦۖۜ() == 0 && !existOnly))) {
                    splitFileList.add(file);
                }
                if (downloadInfo.ۦۡۦ() && (info.ۦۖۜ() == 1 || (info.ۦۖۜ() == 0 && existOnly))) {
                    mergeFileList.add(file);
                }
            }
        }
    }

    /**
     * Only parts whose ۦۖۜ() equals type are handled when type is 1 or 2; any other type handles
     * all parts. The returned progress count can be passed into the next call. The percentage
     * divides by collection size even when parts are filtered out, e.g. 3 of 10 gives 30%.
     */
    public final float copyThreads(List<ThreadInfo> collection, int type, List<StorageFile> splitFileList, List<StorageFile> mergeFileList, float progress, AtomicLong lastTime, boolean existOnly) throws IOException {
        int total = collection.size();

        byte[] buffer = new byte[8192];

        int endInLast = -1;

        InputStream in = null;
        OutputStream out = null;

        for (ThreadInfo info : collection) {
            if (type == 2 || type == 1) {
                if (type != info.ۦۖۜ()) {
                    continue;
                }
            }

            StorageFile srcFile = DownloadUtils.createSourceFile(downloadInfo, info);

            if (downloadInfo.ۦ۟ۤ() || DownloadUtils.isEncodingIn(info.ۦۖۢ(), "gzip", "deflate")) {

                // This is set only once, from the first part that passes the filter, and before
                // the existOnly check. A missing first part still sets the base offset.
                if (type == 1 && endInLast == -1) {
                    endInLast = info.ۦۖۦ();
                }

                if (existOnly) {
                    if (!srcFile.exists()) {
                        // A missing part still counts toward progress, so the percentage can reach
                        // 100.
                        progress++;
                        continue;
                    }
                }

                StorageFile dstFile = DownloadUtils.createTargetFile(downloadInfo, info);

                in = srcFile.openInputStreamEncoded(info.ۦۖۢ());
                out = dstFile.openOutputStream();

                Cipher cipher = null;

                // If building the cipher fails, the error is swallowed and the part is copied as
                // read.
                try {
                    if (downloadInfo.ۦ۟ۤ()) {
                        // The cipher offset is measured from endInLast. If the first type-1 part
                        // has ۦۖۦ() 4096 and this part has 12288, the offset is 8192. When
                        // endInLast is 0 or -1, the raw ۦۖۦ() is used.
                        cipher = DownloadUtils.createCipher(info.ۦۖۚ(), info.ۦۖۥ(), endInLast > 0 ? info.ۦۖۦ() - endInLast : info.ۦۖۦ());
                    }
                } catch (Throwable ignore) {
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

                    // Both files are recorded only after a full copy. If an exception is thrown,
                    // the lists are unchanged.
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

                // No decoding is needed here, so the source part itself is merged.
                mergeFileList.add(srcFile);
            }

            progress++;
            // Progress is reported at most once per second. Because lastTime is shared with the
            // caller, this limit holds across calls.
            if (System.currentTimeMillis() - lastTime.get() >= 1000) {
                lastTime.set(System.currentTimeMillis());
                updateProgress(stateCode, 100f * progress / total);
            }
        }

        return progress;
    }

    public final void writeConcatList(StorageFile file, List<StorageFile> inputList) throws IOException {
        byte[] fileSetting = "file '".getBytes();
        byte[] fileEnd = "'\n".getBytes();
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(file.openOutputStream());

            for (StorageFile source : inputList) {
                out.write(fileSetting);
                // Each path is wrapped in single quotes, and any quote inside it becomes '\''
                // (close, escaped quote, reopen), so a path like it's is written as 'it'\''s'.
                out.write(source.getPathAt("r").replace("'", "'\\''").getBytes());
                out.write(fileEnd);
            }

            out.flush();

        } finally {
            DownloadUtils.closeQuietly(out);
        }
    }

    /**
     * Selected parts are appended to dstFile in collection order. The output stays open for the
     * whole loop, and each input is closed after its part. Missing parts are skipped without
     * counting toward progress.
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
                    if (type != info.ۦۖۜ()) {
                        continue;
                    }
                }

                StorageFile srcFile = DownloadUtils.createSourceFile(downloadInfo, info);

                if (type == 1 && endInLast == -1) {
                    endInLast = info.ۦۖۦ();
                }

                if (existOnly) {
                    if (!srcFile.exists()) {
                        continue;
                    }
                }

                in = srcFile.openInputStreamEncoded(info.ۦۖۢ());

                Cipher cipher = null;
                try {
                    if (downloadInfo.ۦ۟ۤ()) {
                        cipher = DownloadUtils.createCipher(info.ۦۖۚ(), info.ۦۖۥ(), endInLast > 0 ? info.ۦۖۦ() - endInLast : info.ۦۖۦ());
                    }
                } catch (Throwable ignore) {
                }

                try {
                    int count;

                    // Drop a recognised leading header; otherwise write the bytes read ahead back out
                    if (downloadInfo.ۦ۟۬() && !downloadInfo.ۦ۟ۤ()) {
                        // Here ۦ۟ۤ() is false, so no cipher was created. The bytes read ahead are
                        // written without decoding, just like the rest of the stream.
                        int header6count = in.read(header6);
                        if (!DownloadUtils.isHeaderEmpty(header6) && header6count > 0) {
                            int header2count = in.read(header2);
                            // When signature A matches, all 8 bytes read ahead are dropped. If
                            // neither signature matches, every byte read ahead is written back
                            // before the rest of the part.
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
     * State 153 is saved to the database before copying. On any failure, state 156 is set only in
     * memory, dstFile is deleted, and the error is rethrown.
     */
    public final void copyData(StorageFile srcFile, StorageFile dstFile, AtomicLong lastTime) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            if (srcFile == null) {
                throw new FileNotFoundException();
            }

            stateCode = 153;
            downloadInfo.ۦۦۦ(153);
            database.updateState(downloadInfo.ۦۛ۟(), stateCode);

            in = srcFile.openInputStream2();

            out = dstFile.openOutputStream();

            byte[] buffer = new byte[8192];
            int count;
            double copied = 0d;
            long total = srcFile.getLength(false);

            updateProgress(stateCode, 0);

            // With an unknown or zero length, only 0 and 100 are reported.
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

            // Streams are closed before the delete, and the source is removed only after a
            // complete copy.
            srcFile.delete();

        } catch (Throwable e) {
            stateCode = 156;
            downloadInfo.ۦۦۦ(156);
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
     * Errors are not thrown. Messages containing "permission denied" map to 119, read-only file
     * system messages to 123, FileNotFoundException or NullPointerException to 120 on external
     * storage (otherwise 119), and anything else to 159.
     */
    public final void moveDownloadedFile() {
        if (!downloadInfo.ۦ۟ۦ()) {
            return;
        }

        final String dstPath = DownloadUtils.getPrefs(getContext()).getString("idm_pref_move_files_download_finish_path");
        if (TextUtils.isEmpty(dstPath) || dstPath.equals(downloadInfo.ۦۗۦ())) {
            return;
        }

        StorageFile srcParent = new StorageFile(downloadInfo.ۦۗۦ(), downloadInfo.ۦۘۖ());
        StorageFile dstParent = new StorageFile(dstPath);

        boolean sameStorage = StorageFile.isSameStorage(srcParent, dstParent);

        // With this preference on (the default), a move within the same storage is skipped.
        if (DownloadUtils.getPrefs(getContext()).getBoolean("idm_pref_move_files_different_storage", true) && sameStorage) {
            return;
        }

        // ensure has subfolder or not
        StorageFile dstFile = new StorageFile(DownloadUtils.buildMoveTarget(downloadInfo.ۦۗۦ(), dstPath, DownloadUtils.getPrefs(getContext()).getBoolean("idm_pref_move_file_disable_cataloguing", true)));

        // Both absolute and canonical forms are compared, so a target that resolves to the source
        // folder is caught.
        if (dstFile.getCanonicalPath().equals(srcParent.getAbsolutePath()) || dstFile.getCanonicalPath().equals(srcParent.getCanonicalPath())) {
            return;
        }

        StorageFile newFile = null;

        try {
            stateCode = 158;
            downloadInfo.ۦۦۦ(158);
            database.updateState(downloadInfo.ۦۛ۟(), stateCode);
            callback.setProgress(0f);

            dstFile.createFile();

            String oldFolder = downloadInfo.ۦۗۦ();
            String oldName = downloadInfo.ۦۘۖ();

            // A temporary DownloadInfo is used to build the new name, so downloadInfo keeps its
            // old folder and name until the move succeeds.
            DownloadInfo tempDownloadInfo = new DownloadInfo();
            tempDownloadInfo.ۦۤۖ(dstFile.getPath());
            tempDownloadInfo.ۦۥۨ(downloadInfo.ۦۘۖ());
            tempDownloadInfo.ۦۥۨ(DownloadUtils.generateName(getContext(), tempDownloadInfo, false));

            newFile = new StorageFile(dstFile , tempDownloadInfo.ۦۘۖ());

            // The copy is skipped only when both are on the same storage and the source already
            // contains the new path.
            if (!sameStorage || !srcParent.contains(newFile.getPath())) {
                AtomicLong lastTime = new AtomicLong(0L);
                AtomicLong endInLast = new AtomicLong(0L);

                copyFile(srcParent, newFile, endInLast, lastTime);

                // Delete source
                srcParent.delete();
            }

            // Update Db
            downloadInfo.ۦۤۖ(dstFile.getPath());
            // The database is changed only after the copy and the source delete have finished.
            downloadInfo.ۦۥۨ(newFile.getName());
            database.update(downloadInfo);

            DownloadUtils.deleteOld(oldFolder, oldName, true);

            callback.onFinished(downloadInfo.ۦۗۦ(), downloadInfo.ۦۘۖ());

        } catch (Throwable error) {
            error.printStackTrace();
            // A partly written file is removed, unless it is the target folder itself.
            if (newFile != null && !newFile.equals(dstFile)) {
                DownloadUtils.deleteFile(newFile);
            }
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

    public void start(int playMode, boolean offline, boolean immediately) {
        // This returns at once; the work runs on the executor.
        getExecutor().execute(() -> runWork(playMode, offline, immediately));
    }

}
