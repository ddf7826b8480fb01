/*
 * Measures the space of the volume holding a path and describes how that path is mounted.
 * Construction calls initialize, which reads StatFs; if that throws, it reads fstatvfs on a
 * descriptor opened through the content resolver. The three-argument constructor can retry on the
 * external storage root that contains the path. resolveMounts separately matches the path against
 * a mount table to fill mountedAs and linkedPath, which getMountDescription joins for display.
 */
package app.download;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.TextUtils;

import java.util.Map;

public class StorageInfo {

    public long totalBytes = 0;
    public long freeBytes = 0;
    /**
     * The used space
     */
    public long usedBytes = 0;
    public long availableBytes = 0;
    /**
     * Whole percentages of totalBytes, truncated by integer division. They stay 0 when the total
     * is 0.
     */
    public int percentUsed = 0;
    public int percentFree = 0;
    public int percentAvailable = 0;
    public String path = "";
    public String name = "";
    /**
     * Holds the value of the matching mount-table entry. linkedPath holds a related entry's value
     * and is cleared when the two are equal ignoring case.
     */
    public String mountedAs = "";
    public String linkedPath = "";

    public StorageInfo(String path, String name) {
        this(path, name, false);
    }

    /**
     * If reading the path fails and fallbackOnError is set, retries with the
     * external storage root that contains the path.
     */
    public StorageInfo(String path, String name, boolean fallbackOnError) {
        // Any failure is swallowed, so a failed instance keeps zero sizes, although initialize has
        // already stored path and name.
        try {
            initialize(path, name);
        } catch (Throwable e) {
            if (fallbackOnError) {
                String primaryPath = DbUtils.getExternalStoragePath(DbUtils.getContext(), true);
                String secondaryPath = DbUtils.getExternalStoragePath(DbUtils.getContext(), false);
                String safeRoot = null;
                // The root plus a slash must prefix the path. For root /a/b, the path /a/bc/x does
                // not match, and neither does /a/b itself.
                if (!TextUtils.isEmpty(primaryPath) && path.startsWith(primaryPath + "/")) {
                    safeRoot = primaryPath;
                } else if (!TextUtils.isEmpty(secondaryPath) && path.startsWith(secondaryPath + "/")) {
                    safeRoot = secondaryPath;
                }
                if (!TextUtils.isEmpty(safeRoot)) {
                    try {
                        // A second failure is ignored as well. On success, path becomes the root
                        // instead of the requested path.
                        initialize(safeRoot, name);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Total: " + totalBytes + ", Free: " + freeBytes + ", Used: " + usedBytes + ", Available: " + availableBytes;
    }

    /**
     * Resolves the mount point and linked path of this storage from the given mount table.
     *
     * @param mounts mount path to mounted device
     * @return this instance
     */
    public StorageInfo resolveMounts(Map<String, String> mounts) {
        // Does nothing unless path is non-blank and the table has entries. The path and each key
        // are compared after DbUtils.stripChars with '/' is applied to both.
        if ((!DbUtils.isBlank(path)) && mounts != null && mounts.size() != 0) {
            /* Resolve link and mount point by storage path; */
            String storagePath = DbUtils.stripChars(path, "/");
            if (DbUtils.isBlank(storagePath)) return this;
            for (Map.Entry<String, String> entry : mounts.entrySet()) {
                String mountPath = DbUtils.stripChars(entry.getKey(), "/");
                if (mountPath.equals(storagePath)) {
                    // An exact match links emulated storage to the /data entry. Other storage or
                    // removable mounts link to /mnt/media_rw plus their second segment; for
                    // example, storage/sdcard1 looks up /mnt/media_rw/sdcard1.
                    if (mountPath.toLowerCase().startsWith("storage/emulated") || mountPath.toLowerCase().startsWith("mnt/shell/emulated/")) {
                        linkedPath = findMountValue(mounts, "/data");
                    } else if (mountPath.toLowerCase().startsWith("storage/") || mountPath.toLowerCase().startsWith("removable/")) {
                        String[] arr = mountPath.split("/");
                        if (arr.length > 1) {
                            linkedPath = findMountValue(mounts, "/mnt/media_rw/" + arr[1]);
                        }
                    }
                    // mountedAs is set even when no link was found. The first exact key match in
                    // the map's iteration order ends the search.
                    mountedAs = entry.getValue();
                    if (!DbUtils.isBlank(linkedPath) && !DbUtils.isBlank(mountedAs) && linkedPath.equalsIgnoreCase(mountedAs)) {
                        linkedPath = "";
                    }
                    return this;
                }
            }

            /* Resolve link and mount point by path belongs to which mount point; */
            String rootPath;
            // Without an exact match, only emulated paths get a second pass. That pass matches the
            // root DbUtils.extractStorageRoot derives from the path and links it to the /data
            // entry.
            if (path.toLowerCase().startsWith("/storage/emulated/") || path.toLowerCase().startsWith("/mnt/shell/emulated/")) {
                rootPath = DbUtils.extractStorageRoot(path);
                if (!DbUtils.isBlank(rootPath)) {
                    rootPath = DbUtils.stripChars(rootPath, "/");
                }
            } else {
                rootPath = "";
            }
            if (!DbUtils.isBlank(rootPath)) {
                for (Map.Entry<String, String> entry : mounts.entrySet()) {
                    String mountPath = DbUtils.stripChars(entry.getKey(), "/");
                    if (mountPath.equals(rootPath)) {
                        linkedPath = findMountValue(mounts, "/data");
                        mountedAs = entry.getValue();
                        if (!DbUtils.isBlank(linkedPath) && !DbUtils.isBlank(mountedAs) && linkedPath.equalsIgnoreCase(mountedAs)) {
                            linkedPath = "";
                        }
                        break;
                    }
                }
            }
        }
        return this;
    }

    public void setPercentUsed(int i) {
        percentUsed = i;
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    public final void initialize(String path, String name) {
        this.path = path;
        this.name = name;

        StatFs fs = null;
        try {
            fs = new StatFs(path);
        } catch (Throwable e) {
            // If fstatvfs also fails, the StatFs error is rethrown. If it succeeds, fs stays null
            // and the sizes come from readStatVfs.
            if (!readStatVfs()) throw e;
        }

        /*
         * Find total space, free space and available space
         * for the partition of the storage
         */
        if (fs != null) {
            totalBytes = fs.getTotalBytes();
            freeBytes = fs.getFreeBytes();
            availableBytes = fs.getAvailableBytes();
        }

        // Used space is total minus free space
        usedBytes = totalBytes - freeBytes;

        // Example: total 100, free 30 and available 25 give used 70 and percentages of 70, 30 and
        // 25. Available space does not enter the used figure.
        if (totalBytes > 0) {
            // Get the percentage for used space out of total
            percentUsed = (int) (usedBytes * 100 / totalBytes);
            percentFree = (int) (freeBytes * 100 / totalBytes);
            percentAvailable = (int) (availableBytes * 100 / totalBytes);
        }
    }

    public void setUsedBytes(long bytes) {
        usedBytes = bytes;
    }

    public int getPercentFree() {
        return percentFree;
    }

    public long getFreeBytes() {
        return freeBytes;
    }

    /**
     * Returns "mountedAs -> linkedPath" when both are set, otherwise whichever is set, checking
     * mountedAs first. With neither set, it returns linkedPath as stored.
     */
    public String getMountDescription() {
        String extra;
        if (!DbUtils.isBlank(linkedPath) && !DbUtils.isBlank(mountedAs))
            extra = mountedAs + " -> " + linkedPath;
        else if (!DbUtils.isBlank(mountedAs)) extra = mountedAs;
        else extra = linkedPath;
        return extra;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public int getPercentUsed() {
        return percentUsed;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getAvailableBytes() {
        return availableBytes;
    }

    public final boolean readStatVfs() {
        ParcelFileDescriptor pfd = null;
        try {
            Context context = DbUtils.getContext();
            DownloadFile file = new DownloadFile(path);
            pfd = context.getContentResolver().openFileDescriptor(file.getUri(false), "r");
            StructStatVfs s = Os.fstatvfs(pfd.getFileDescriptor());
            // Sizes are block counts times fragment size; for example, 1000 blocks of 4096 bytes
            // give 4,096,000 bytes.
            totalBytes = s.f_blocks * s.f_frsize;
            freeBytes = s.f_bfree * s.f_frsize;
            availableBytes = s.f_bavail * s.f_frsize;
        } catch (Throwable e) {
            // The descriptor is closed on both exits. Returning false makes initialize rethrow its
            // StatFs error.
            DbUtils.closeQuietly(pfd);
            return false;
        }
        DbUtils.closeQuietly(pfd);
        return true;
    }

    /**
     * Returns the value of the first key equal to path once DbUtils.stripChars with '/' is applied
     * to both. Returns an empty string for a blank path or when nothing matches.
     */
    public final String findMountValue(Map<String, String> mounts, String path) {
        if (DbUtils.isBlank(path)) return "";
        path = DbUtils.stripChars(path, "/");
        if (DbUtils.isBlank(path)) return "";
        for (Map.Entry<String, String> item : mounts.entrySet()) {
            String key = DbUtils.stripChars(item.getKey(), "/");
            if (key.equals(path)) {
                return item.getValue();
            }
        }
        return "";
    }
}
