package app.download;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.obmerix.jlibtorrent.FileStorage;
import com.obmerix.jlibtorrent.Priority;
import com.obmerix.jlibtorrent.TorrentHandle;
import com.obmerix.jlibtorrent.TorrentStatus;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadUtils {

    public static final Object lock = new Object();

    public static Long cachedLong = null;
    public static byte[] keyBytes = {
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0
    };
    public static Boolean cachedBoolean = null;
    public static boolean silentFlag = false;

    public static final Map<String, String> valuesByKey = new HashMap<>();
    public static final Map<String, String> namesByKey = new HashMap<>();
    public static final Map<String, Map<String, String>> nestedValuesByKey = new HashMap<>();
    public static final Map<String, Integer> orderedCounts = new LinkedHashMap<>();
    public static final Map<String, Integer> orderedNumbers = new LinkedHashMap<>();
    public static final Map<String, Integer> countsByKey = new HashMap<>();
    public static final Map<String, String> textByKey = new HashMap<>();
    public static final Set<String> markedKeys = new HashSet<>();
    public static final Set<String> knownKeys = new HashSet<>();
    public static final Map<String, Integer> numbersByKey = new HashMap<>();
    public static final Map<String, Integer> indexByKey = new HashMap<>();
    public static final Map<String, StringPair> pairsByKey = new HashMap<>();
    public static final Map<String, Boolean> flagsByKey = new HashMap<>();

    // Keeps the color as it is unless its alpha is out of range or it is white; then blends it with black.
    public static int applyAlpha(int color, float alpha, float defAlpha) {

        double red = Color.red(color);
        double green = Color.green(color);
        double blue = Color.blue(color);
        double oldAlpha = Color.alpha(color);

        boolean overflow = oldAlpha * alpha >= 255;
        boolean negativeAlpha = alpha < 0;
        boolean white = color == Color.WHITE;
        return (overflow || negativeAlpha || white) ? blendColors(Color.BLACK, color, defAlpha) :
                Color.argb((int) oldAlpha, (int) red, (int) green, (int) blue);
    }

    // Removes the temporary and part files a download left behind, and optionally the target file.
    public static void cleanUpFiles(final Context context, DownloadInfo info, boolean tempFinished,
                                    boolean alsoDelete) {
        // Any exception in the body ends the method through the outer catch, so later steps such
        // as the broadcast do not run.
        try {
            // When either value is null or empty, nothing is deleted and no broadcast is sent.
            if (isNullOrEmpty(info.ۦۗۦ()) || isNullOrEmpty(info.ۦۘۖ())) {
                return;
            }

            if (info.ۦ۟۬()) {
                String extStorage1 = getExternalStoragePath(context, true);
                String extStorage2 = getExternalStoragePath(context, false);
                String cacheRoot = context.getCacheDir().getAbsolutePath();

                // The trailing dot is part of the prefix passed to each filter below. For a name
                // "clip" the prefix is "clip.".
                String fileName = (info.ۦۢۛ() ? info.ۦۛ۟() : info.ۦۘۖ()) + ".";

                // The folder scanned is the info path with "/.tmp" appended, unless the flag in
                // the ternary is set.
                List<DownloadFile> cacheFiles = new DownloadFile(
                        info.ۦۗۦ() + (info.ۦۡۖ() ? "" : "/.tmp"))
                        .listFiles(file ->
                                isTaskFile(fileName, file));

                // The other three locations are scanned only when this first listing returns
                // non-null. A null listing skips all of them.
                if (cacheFiles != null) {
                    for (DownloadFile cacheFile : cacheFiles) {
                        cacheFile.delete();
                    }
                    cacheFiles.clear();

                    // The second external path, read with false, is matched by isTaskFileOld1. The
                    // first, read with true, is matched by isTaskFileOld2.
                    if (!TextUtils.isEmpty(extStorage2)) {

                        List<DownloadFile> otherCacheFiles2 = new DownloadFile(
                                extStorage2 + "/Android/data/" + context.getPackageName() + "/cache/.tmp")
                                .listFiles(file ->
                                        isTaskFileOld1(fileName, file));

                        if (otherCacheFiles2 != null) {

                            for (DownloadFile cacheFile2 : otherCacheFiles2) {
                                cacheFile2.delete();
                            }
                            otherCacheFiles2.clear();
                        }
                    }

                    if (!TextUtils.isEmpty(extStorage1)) {

                        List<DownloadFile> otherCacheFiles1 = new DownloadFile(
                                extStorage1 + "/Android/data/" + context.getPackageName() + "/cache/.tmp")
                                .listFiles(file ->
                                        isTaskFileOld2(fileName, file));

                        if (otherCacheFiles1 != null) {

                            for (DownloadFile cacheFile1 : otherCacheFiles1) {
                                cacheFile1.delete();
                            }
                            otherCacheFiles1.clear();
                        }
                    }

                    if (!TextUtils.isEmpty(cacheRoot)) {

                        List<DownloadFile> otherCacheFiles0 = new DownloadFile(
                                cacheRoot + "/.tmp")
                                .listFiles(file ->
                                        isTaskFileCache(fileName, file));

                        if (otherCacheFiles0 != null) {

                            for (DownloadFile cacheFile0 : otherCacheFiles0) {
                                cacheFile0.delete();
                            }
                            otherCacheFiles0.clear();
                        }
                    }
                } else {
                    List<ThreadInfo> threadList = DownloadTaskManager.getInstance().getDatabase().
                            ۦۚۦ(info.ۦۛ۟());
                    // Each thread leaves its own thread file, and it may also leave a part file.
                    for (ThreadInfo thread : threadList) {
                        // Each delete has its own catch, so one failing file does not stop the
                        // remaining threads.
                        try {
                            getThreadFile(info, thread).delete();
                        } catch (Throwable e) {
                        }
                        // The part file is removed only when one of these conditions holds.
                        // Otherwise it stays on disk.
                        if (info.ۦۡۥ() || info.ۦ۟ۤ() || !TextUtils.isEmpty(thread.ۦۖۢ()) ||
                                (info.ۦۡۤ() && info.ۦۚۧ() != 1) ||
                                (info.ۦۡۦ() && info.ۦۚۧ() != 2)) {
                            try {
                                getPartFile(info, thread).delete();
                            } catch (Throwable e) {
                            }
                        }
                    }

                    // There are three name sets. The first branch removes both video and audio
                    // intermediates, the branch where the value is 3 removes audio only, and the
                    // last removes video only.
                    if (info.ۦۢۖ() || info.ۦۜۡ()) {

                        if (info.ۦۢۖ()) {

                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_v.txt").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_a.txt").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_v.txt.ts").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_v.txt.mp4").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_a.txt.ts").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_a.txt.aac").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_a.txt.mp3").delete();

                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_v.ts").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_v.mp4").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_a.ts").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_a.aac").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_a.mp3").delete();

                            // The same names are removed under the app cache on each external
                            // storage and under the internal cache root. A location whose path is
                            // empty is skipped.
                            if (!TextUtils.isEmpty(extStorage2)) {
                                String basePath = extStorage2 + "/Android/data/" +
                                        context.getPackageName() + "/cache/.tmp";
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_v.mp4").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_a.aac").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_a.mp3").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile.mp4").delete();
                            }

                            if (!TextUtils.isEmpty(extStorage1)) {
                                String basePath = extStorage1 + "/Android/data/" +
                                        context.getPackageName() + "/cache/.tmp";
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_v.mp4").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_a.aac").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_a.mp3").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile.mp4").delete();
                            }

                            if (!TextUtils.isEmpty(cacheRoot)) {
                                String basePath = cacheRoot + "/.tmp";
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_v.mp4").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_a.aac").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_a.mp3").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile.mp4").delete();
                            }

                        } else if (info.ۦۛ۬() == 3) {

                            // Audio-only set: it removes the "_a" intermediates and the
                            // ".aac"/".mp3" outputs, with no video names.
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_a.txt").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_a.txt.ts").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_a.txt.aac").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_a.txt.mp3").delete();

                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_a.ts").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_a.aac").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_a.mp3").delete();

                            if (!TextUtils.isEmpty(extStorage2)) {
                                String basePath = extStorage2 + "/Android/data/" +
                                        context.getPackageName() + "/cache/.tmp";
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_a.aac").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_a.mp3").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile.aac").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile.mp3").delete();
                            }

                            if (!TextUtils.isEmpty(extStorage1)) {
                                String basePath = extStorage1 + "/Android/data/" +
                                        context.getPackageName() + "/cache/.tmp";
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_a.aac").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_a.mp3").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile.aac").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile.mp3").delete();
                            }

                            if (!TextUtils.isEmpty(cacheRoot)) {
                                String basePath = cacheRoot + "/.tmp";
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_a.aac").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_a.mp3").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile.aac").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile.mp3").delete();
                            }

                        } else {

                            // Video-only set: it removes the "_v" intermediates and the ".mp4"
                            // outputs.
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_v.txt").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_v.txt.ts").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_v.txt.mp4").delete();

                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_v.ts").delete();
                            new DownloadFile(info.ۦۗۦ() + "/.tmp",
                                    info.ۦۛ۟() + "_v.mp4").delete();

                            if (!TextUtils.isEmpty(extStorage2)) {
                                String basePath = extStorage2 + "/Android/data/" +
                                        context.getPackageName() + "/cache/.tmp";
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_v.mp4").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile.mp4").delete();
                            }

                            if (!TextUtils.isEmpty(extStorage1)) {
                                String basePath = extStorage1 + "/Android/data/" +
                                        context.getPackageName() + "/cache/.tmp";
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_v.mp4").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile.mp4").delete();
                            }

                            if (!TextUtils.isEmpty(cacheRoot)) {
                                String basePath = cacheRoot + "/.tmp";
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile_v.mp4").delete();
                                new DownloadFile(basePath,
                                        info.ۦۛ۟() + "_ofile.mp4").delete();
                            }
                        }
                    }
                }
            }

            if (tempFinished) {
                DownloadFile tempFile = new DownloadFile(info.ۦۗۦ(),
                        info.ۦۘۖ());
                ArrayList<String> paths = new ArrayList<>();
                // Paths under the file's directory are gathered before the delete, so cleanUpPaths
                // works from the list taken before removal.
                collectFilePaths(tempFile.getDirectory(), paths);
                tempFile.delete();
                cleanUpPaths(paths);
            }

            if (info.ۦۢۗ()) {
                deleteAll(info.ۦۚۘ().ۦۗۜ());
                deleteAll(info.ۦۚۘ().ۦۗۘ());
                deleteTaskFiles(info.ۦۗۦ(), info.ۦۘۤ());
            }

            if (alsoDelete) {
                // The broadcast goes out only if the temp step ran or the target file is already
                // gone. With alsoDelete false it never goes out.
                if (tempFinished || !new DownloadFile(info.ۦۗۦ(), info.ۦۘۖ()).exists()) {
                    sendBroadcast(info, silentFlag);
                }
            }

        } catch (Throwable e) {
        }
    }

    /**
     * This always passes alsoDelete as true, so it may broadcast.
     */
    public static void cleanUp(Context context, DownloadInfo info, boolean tempFinished) {
        cleanUpFiles(context, info, tempFinished, true);
    }

    /**
     * A null file is ignored, and delete failures are swallowed.
     */
    public static void deleteQuietly(DownloadFile file) {
        try {
            if (file != null) {
                file.delete();
            }

        } catch (Throwable e) {
        }
    }

    public static boolean isTumblrHost(String url) {
        String host = getHost(url);
        // This matches subdomains of tumblr.com, except media.tumblr.com and anything under it.
        // "foo.tumblr.com" gives true, while "64.media.tumblr.com" and the bare "tumblr.com" give
        // false.
        return !TextUtils.isEmpty(host) && host.endsWith(".tumblr.com") && !host.equals("media.tumblr.com") && !host.endsWith(".media.tumblr.com");
    }

    public static String decodeUrl(String s) {
        try {
            // The one-argument decode uses the platform default charset and turns "+" into a
            // space. On malformed input the string is returned unchanged.
            s = URLDecoder.decode(s);
        } catch (Throwable e) {
        }
        return s;
    }

    // Decodes the text and keeps only the part before the first space.
    public static String firstWord(String s) {
        // A null or malformed input is returned as given. "a+b%20c" decodes to "a b c" and yields
        // "a".
        try {
            String decoded = URLDecoder.decode(s);
            int index = decoded.indexOf(' ');
            if (index != -1) {
                return decoded.substring(0, index);
            }
            return decoded;
        } catch (Throwable e) {
            return s;
        }
    }

    public static boolean isVkUserAudio(String url) {
        String fileName = getFileName(url);
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        // Only the last extension is removed. "x.vkuseraudio.mp3" gives true, and "vkuseraudio"
        // with no dot gives false.
        int ndx = fileName.lastIndexOf('.');
        if (ndx != -1) {
            String fileNameNoExtension = fileName.substring(0, ndx);
            return fileNameNoExtension.equals("vkuseraudio")
                    || fileNameNoExtension.endsWith(".vkuseraudio");
        }
        return false;
    }

    /**
     * A null or empty path does nothing, and mkdirs failures are swallowed.
     */
    public static void createDirs(String path) {
        try {
            if (!isNullOrEmpty(path)) {
                new DownloadFile(path).mkdirs();
            }
        } catch (Throwable e) {
        }
    }

    public static void createParentDirs(DownloadFile file) {
        try {
            // A null file throws inside the try, so it is silently ignored.
            if (file.getParentPath() != null) {
                new DownloadFile(file.getParentPath()).mkdirs();
            }
        } catch (Throwable e) {
        }
    }

    // Creates the download root and its category folders.
    public static synchronized void createFolders(File folder, boolean strict) {

        // The root step runs before any folder is created.
        ensureRoot(getCachedLong());

        DownloadFile baseDir;
        // A folder already named "1DMP" is used as is, which avoids nesting ".../1DMP/1DMP". The
        // check is case-sensitive. With strict set, the folder is always used directly.
        if (strict || folder.getName().equals("1DMP")) {
            baseDir = new DownloadFile(folder);
        } else {
            baseDir = new DownloadFile(folder, "1DMP");
        }
        baseDir.mkdirs();

        new DownloadFile(baseDir.getDirectory(), "Compressed").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Documents").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Music").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Videos").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Photos").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Programs").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Others").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "General").mkdirs();
        new DownloadFile(baseDir.getDirectory(), ".hidden").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Torrents").mkdirs();
        new DownloadFile(baseDir.getDirectory(), "Subtitles").mkdirs();
    }

    /**
     * A null handle is never finished. Null arrays are read from the handle.
     */
    public static boolean isTorrentFinished(TorrentHandle th, long[] fp, Priority[] fpp,
                                            boolean fl) {
        if (th == null) {
            return false;
        }

        try {

            if (fp == null) {
                fp = th.fileProgress();
            }

            if (fpp == null) {
                fpp = th.filePriorities();
            }

            final FileStorage fs = th.torrentFile().files();

            // The per-file check runs only when progress and priority arrays have equal length.
            // Otherwise, or on any exception, the torrent status decides.
            if (fp.length == fpp.length) {
                for (int i = 0; i < fpp.length; i++) {
                    // Files set to IGNORE never hold up completion, even when they are partly
                    // downloaded.
                    if (fpp[i] != Priority.IGNORE) {
                        // The bytes done are compared with the file size at the same index. One
                        // short file makes the result false.
                        if (fp[i] < fs.fileSize(i)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        } catch (Throwable e) {
        }

        // Unlike the per-file check, an exception from status() reaches the caller.
        TorrentStatus st = th.status(fl);

        return st.isFinished();

    }

    public static Bitmap decodeSampledBitmap(Resources res, int resId,
                                             int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels, so the sample size
        // can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // This must be reset, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    // Checks write access by writing and then removing a probe file.
    public static boolean canWriteDir(String path) {
        if (isNullOrEmpty(path)) {
            return false;
        }

        // The probe name is the current time in milliseconds, placed in a file directly inside the
        // path.
        String path2 = removeSuffix(path, "/") + "/" + System.currentTimeMillis();

        try {
            // A mkdirs failure is ignored, and the write attempt below alone decides the result.
            new DownloadFile(path).mkdirs();

        } catch (Exception exc) {
        }

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(path2);
            fos.write(1);
            fos.flush();
            fos.close();
            return true;

        } catch (Throwable ex) {
            // On a failed write the stream may be open, so it is closed here before false is
            // returned.
            if(fos != null)
            {
                try {
                    fos.close();
                } catch (Exception exc) {
                }
            }
            return false;

        } finally {

            try {
                // The probe is removed after both outcomes, including after the success return.
                new DownloadFile(path2).delete();
            } catch (Exception exc) {
            }
        }
    }

    public static boolean matchesPath(String url, String... str) {

        Uri uri = Uri.parse(url);

        String path = uri.getPath();

        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // The lowercased path is compared with each entry as given, so entries must be lowercase
        // to match.
        String path2 = substringBefore(path.toLowerCase(), "/");

        for (String s : str) {

            if (s == null) {
                continue;
            }

            // Entry "video" accepts "video", "video?x" and "video/1", but not "videos".
            if (path2.equals(s) || path2.startsWith(s + "?") || path2.startsWith(s + "/")) {
                return true;
            }
        }

        return false;
    }

    public static boolean equalsAny(CharSequence a, CharSequence... b) {

        // A null or empty list never matches, even when a is null.
        if (b == null || b.length == 0) {
            return false;
        }

        String a2 = null;

        if (a != null) {
            a2 = a.toString();
        }

        for (CharSequence item : b) {

            // A null a matches a null item, and items are compared by their toString.
            if (a2 == null && item == null) {
                return true;
            }

            if (a2 != null && item != null && a2.equals(item.toString())) {
                return true;
            }
        }

        return false;
    }

    public static boolean equalsIgnoreCaseNullable(String str1, String str2) {

        // Null-or-empty on both sides counts as equal. A null-or-empty side never equals a
        // non-empty one.
        if (isNullOrEmpty(str1) && isNullOrEmpty(str2)) {
            return true;
        }

        if (!isNullOrEmpty(str1) && !isNullOrEmpty(str2)) {
            return str1.equalsIgnoreCase(str2);
        }

        return false;
    }

    // True when the stored key does not match the current one and the country code is "in".
    public static boolean isInCountry(Context context) {
        try {
            // The key comparison runs at most once per process, and the result is kept in the
            // static field.
            if (cachedBoolean == null) {
                try {
                    // This is set to false first, so a missing key, a missing locale key or any
                    // exception leaves the cached result false.
                    cachedBoolean = false;
                    String key = getSettings(context).getEncodedKey();
                    if (!TextUtils.isEmpty(key)) {
                        String key2 = getLocaleKey(context);
                        if (!TextUtils.isEmpty(key2)) {
                            // The comparison ignores case. A mismatch stores true.
                            cachedBoolean = !key2.equalsIgnoreCase(new String(Base64.decode(decodeKey(key),
                                    Base64.NO_WRAP)));
                        }
                    }
                } catch (Throwable e) {
                    cachedBoolean = false;
                }
            }
            // The country is read again on every call. Only the key comparison is cached.
            if (isTrue(cachedBoolean)) {
                String country = getCountry(context);
                return "in".equalsIgnoreCase(country);
            }
        } catch (Throwable e) {
        }
        return false;
    }
}
