/*
 * Holds the mutable state of one download part: its byte counters (start, size, finished, end,
 * total), final and temporary file names and paths, status, progress, checksum, and segment fields
 * such as uri, key and iv strings and a byte-range flag. Instances cross process or component
 * boundaries as Android Parcels: writeToParcel writes every field in a fixed order, the Parcel
 * constructor reads them back in that same order, and CREATOR connects the two. Most setters
 * return this so calls can be chained, and many getter and setter pairs are aliases that read or
 * write the same field under another name. copy rebuilds an instance field by field, and the
 * String getters for names, paths, checksum and extra return "" instead of null.
 */
package com.aspsine.multithreaddownload.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.download.DbUtils2;

public class ThreadInfo implements Parcelable {

    /**
     * Android rebuilds instances through this static field; createFromParcel hands the Parcel to
     * the Parcel constructor, and newArray only allocates an empty array of the requested length.
     */
    public static final Parcelable.Creator<ThreadInfo> CREATOR =
            new Parcelable.Creator<ThreadInfo>() {

        @Override
        public ThreadInfo createFromParcel(Parcel source) {
            return new ThreadInfo(source);
        }

        @Override
        public ThreadInfo[] newArray(int size) {
            return new ThreadInfo[size];
        }

    };

    public int threadId;
    /**
     * The value is upper-cased by setKey and by the two short constructors, but kept exactly as
     * given by the full constructor, the Parcel constructor, setTag and ۦۗۦ.
     */
    public String key;
    public long start;
    public long size;
    /**
     * Running counter; addFinished adds to it, setFinished replaces it, and getDownloaded returns
     * it.
     */
    public long finished;
    public long end;
    public long total;

    public String fileName;
    public String path;

    public String tempName;
    public String tempPath;

    public int status;

    /**
     * Stored and returned as given; no range is enforced here.
     */
    public double progress;
    /**
     * Crosses a Parcel as a single byte, 1 for true and 0 for false.
     */
    public boolean completed;
    public String checksum;
    public int type;
    public String extra;
    public long time;
    /**
     * Leaves numbers at 0, Strings at null and flags false; the null-safe getters then return ""
     * for the name, path, checksum and extra fields.
     */
    public ThreadInfo() {
    }

    /**
     * Sets only threadId, key, finished and end; start, size and total stay 0. A key of "ab1" is
     * stored as "AB1", and a null key stays null.
     */
    public ThreadInfo(int threadId, String key, long finished, long end) {
        this.threadId = threadId;
        this.key = key == null ? key : key.toUpperCase();

        this.finished = finished;
        this.end = end;
    }
    public ThreadInfo(int threadId, String key, long start, long end, long finished, long total) {
        this.threadId = threadId;
        this.key = key == null ? key : key.toUpperCase();

        this.start = start;
        this.size = end;
        this.finished = finished;
        this.end = total;
    }

    /**
     * Assigns every argument unchanged, without upper-casing key. It does not touch the fields
     * declared after setType, so copy sets those itself afterwards.
     */
    public ThreadInfo(int threadId, String key, long start, long size, long finished, long end, long total, String fileName, String path, String tempName, String tempPath, int status, long time, boolean completed, String checksum, double progress, int type, String extra) {
        this.threadId = threadId;
        this.key = key;
        this.start = start;
        this.size = size;
        this.finished = finished;
        this.end = end;
        this.total = total;
        this.fileName = fileName;
        this.path = path;
        this.tempName = tempName;
        this.tempPath = tempPath;
        this.status = status;
        this.time = time;
        this.completed = completed;
        this.checksum = checksum;
        this.progress = progress;
        this.type = type;
        this.extra = extra;
    }

    /**
     * Must read in exactly the order writeToParcel writes; if a field is added or moved in only
     * one of the two places, every later value is read into the wrong field. A boolean comes back
     * true for any nonzero byte.
     */
    public ThreadInfo(Parcel source) {
        this.threadId = source.readInt();
        this.key = source.readString();
        this.start = source.readLong();
        this.size = source.readLong();
        this.finished = source.readLong();
        this.end = source.readLong();
        this.total = source.readLong();

        this.fileName = source.readString();
        this.path = source.readString();

        this.tempName = source.readString();
        this.tempPath = source.readString();

        this.status = source.readInt();
        this.time = source.readLong();
        this.progress = source.readDouble();
        this.completed = source.readByte() != 0;
        this.checksum = source.readString();
        this.type = source.readInt();
        this.extra = source.readString();
        this.uri = source.readString();
        this.uriResoluted = source.readString();
        this.position = source.readLong();
        this.m3u8Key = source.readString();
        this.m3u8Iv = source.readString();
        this.splitFileType = source.readInt();
        this.hasByteRange = source.readByte() != 0;
        this.contentEncoding = source.readString();
        this.m3u8ThreadType = source.readInt();
        this.m3u8RawUrl = source.readString();
        this.downloadId = source.readInt();
        this.duration = source.readDouble();
        this.audioUrl = source.readString();
    }

    public ThreadInfo setThreadId(int threadId) {
        this.threadId = threadId;
        return this;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.threadId);
        dest.writeString(this.key);
        dest.writeLong(this.start);
        dest.writeLong(this.size);
        dest.writeLong(this.finished);
        dest.writeLong(this.end);
        dest.writeLong(this.total);

        dest.writeString(this.fileName);
        dest.writeString(this.path);

        dest.writeString(this.tempName);
        dest.writeString(this.tempPath);

        dest.writeInt(this.status);
        dest.writeLong(this.time);
        dest.writeDouble(this.progress);
        dest.writeByte(this.completed ? (byte) 1 : (byte) 0);
        dest.writeString(checksum);
        dest.writeInt(this.type);
        dest.writeString(this.extra);
        dest.writeString(this.uri);
        dest.writeString(this.uriResoluted);
        dest.writeLong(this.position);
        dest.writeString(this.m3u8Key);
        dest.writeString(this.m3u8Iv);
        dest.writeInt(this.splitFileType);
        dest.writeByte(this.hasByteRange ? (byte) 1 : (byte) 0);
        dest.writeString(this.contentEncoding);
        dest.writeInt(this.m3u8ThreadType);
        dest.writeString(this.m3u8RawUrl);
        dest.writeInt(this.downloadId);
        dest.writeDouble(this.duration);
        dest.writeString(this.audioUrl);
    }
    public long getStart() {
        return start;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getChecksum() {
        // The same null-to-"" rule is used by getFileName, getPath, getTempName, getExtra and
        // getTempPath; the other String getters return the raw field, which may be null.
        return checksum == null ? "" : checksum;
    }

    public long getSize() {
        return size;
    }

    public void setKey(String key) {
        // Upper-cases with the no-argument toUpperCase, which uses the default locale; null is
        // stored as null.
        this.key = key == null ? key : key.toUpperCase();
    }

    public long getFinished() {
        return finished;
    }

    public long getEnd() {
        return end;
    }

    /**
     * Reports 0 unless both a file name is present and total is positive. For example, fileName
     * "a.mp4" with total 500 returns 500, while the same name with total -1, or an empty name with
     * total 500, returns 0.
     */
    public long getValidTotal() {
        if (DbUtils2.isEmpty(fileName) || total <= 0) {
            return 0;
        }
        return total;
    }

    public int getType() {
        return type;
    }

    public long getTotal() {
        return total;
    }

    public int getThreadId() {
        return threadId;
    }

    public String getKey() {
        return key;
    }

    /**
     * Adds to the current count rather than replacing it: finished 100 plus 50 gives 150. A
     * negative argument lowers the count.
     */
    public ThreadInfo addFinished(long increaseFinish) {
        this.finished += increaseFinish;
        return this;
    }

    public String getFileName() {
        return fileName == null ? "" : fileName;
    }

    public ThreadInfo setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getPath() {
        return path == null ? "" : path;
    }

    public ThreadInfo setPath(String path) {
        this.path = path;
        return this;
    }

    public ThreadInfo setFileNameAndExtra(String fileName, String extra) {
        this.fileName = fileName;
        this.extra = extra;
        return this;
    }

    public String getTargetPath() {
        // Prefers path when it is non-empty. Otherwise it falls back to getFileName, so a null
        // path and a null fileName give "", while a null path with fileName "a.mp4" gives "a.mp4".
        return TextUtils.isEmpty(path) ? getFileName() : path;
    }

    public ThreadInfo setSize(long size) {
        this.size = size;
        return this;
    }

    public ThreadInfo setStart(long start) {
        this.start = start;
        return this;
    }

    public ThreadInfo setTotal(long total) {
        this.total = total;
        return this;
    }

    public ThreadInfo setEnd(long end) {
        this.end = end;
        return this;
    }

    /**
     * @return 进度
     */
    public double getProgress() {
        return progress;
    }

    public ThreadInfo setProgress(double progress) {
        this.progress = progress;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public ThreadInfo setStatus(int status) {
        this.status = status;
        return this;
    }

    public String getTempName() {
        return tempName == null ? "" : tempName;
    }

    public ThreadInfo setTempName(String tempName) {
        this.tempName = tempName;
        return this;
    }

    public String getExtra() {
        return extra == null ? "" : extra;
    }

    public ThreadInfo setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public String getTempPath() {
        return tempPath == null ? "" : tempPath;
    }

    public ThreadInfo setTempPath(String tempPath) {
        this.tempPath = tempPath;
        return this;
    }

    public ThreadInfo setCompleted(boolean completed) {
        this.completed = completed;
        return this;
    }

    public ThreadInfo copy() {
        // Goes through the full constructor so key keeps its current form. The constructor does
        // not cover the fields declared after setType, so the lines below assign those, and a new
        // field has to be added both here and to the Parcel methods.
        ThreadInfo c = new ThreadInfo(threadId, key, start, size, finished, end, total, fileName, path, tempName, tempPath, status, time, completed, checksum, progress, type, extra);
        c.uri = uri;
        c.uriResoluted = uriResoluted;
        c.position = position;
        c.m3u8Key = m3u8Key;
        c.m3u8Iv = m3u8Iv;
        c.splitFileType = splitFileType;
        c.hasByteRange = hasByteRange;
        c.contentEncoding = contentEncoding;
        c.m3u8ThreadType = m3u8ThreadType;
        c.m3u8RawUrl = m3u8RawUrl;
        c.downloadId = downloadId;
        c.duration = duration;
        c.audioUrl = audioUrl;
        return c;
    }

    public ThreadInfo setTime(long time) {
        this.time = time;
        return this;
    }

    public long getTime() {
        return time;
    }

    public ThreadInfo setFinished(long finished) {
        this.finished = finished;
        return this;
    }

    public ThreadInfo setType(int type) {
        this.type = type;
        return this;
    }

    // The columns of the threads table beyond the fields above (DownloadDao reads and writes
    // them), and the names the callers use for them.
    public String uri;
    public String uriResoluted;
    public long position;
    public String m3u8Key;
    public String m3u8Iv;
    public int splitFileType;
    public boolean hasByteRange;
    public String contentEncoding;
    public int m3u8ThreadType;
    public String m3u8RawUrl;
    public int downloadId;
    public double duration;
    public String audioUrl;

    /** The segment's url (media) and the full url it resolves to (full). */
    public ThreadInfo setUrls(String media, String full) {
        this.uri = media;
        this.uriResoluted = full;
        return this;
    }

    /**
     * Writes threadId, exactly like setThreadId and setId.
     */
    public ThreadInfo O(int value) {
        this.threadId = value;
        return this;
    }

    public ThreadInfo setId(int value) {
        this.threadId = value;
        return this;
    }

    /**
     * getIndex and getPartIndex both return threadId.
     */
    public int getIndex() {
        return threadId;
    }

    public int getPartIndex() {
        return threadId;
    }

    /**
     * Alias that returns finished.
     */
    public long getDownloaded() {
        return finished;
    }

    /**
     * getLength and setLength read and write size.
     */
    public long getLength() {
        return size;
    }

    public long getTotalLength() {
        return total;
    }

    public ThreadInfo setLength(long value) {
        this.size = value;
        return this;
    }

    public double getDuration() {
        return duration;
    }

    public ThreadInfo setDuration(double value) {
        this.duration = value;
        return this;
    }

    public long getPosition() {
        return position;
    }

    public ThreadInfo setPosition(long value) {
        this.position = value;
        return this;
    }

    /**
     * Returns the same m3u8Key field as getM3u8Key; setM3u8Key, setAesKey and setDecryptionKey all
     * write that field.
     */
    public String getKeyUri() {
        return m3u8Key;
    }

    public String getM3u8Key() {
        return m3u8Key;
    }

    public ThreadInfo setM3u8Key(String value) {
        this.m3u8Key = value;
        return this;
    }

    public ThreadInfo setAesKey(String value) {
        this.m3u8Key = value;
        return this;
    }

    public ThreadInfo setDecryptionKey(String value) {
        this.m3u8Key = value;
        return this;
    }

    /**
     * m3u8Iv is written by both setM3u8Iv and setAesIv.
     */
    public String getM3u8Iv() {
        return m3u8Iv;
    }

    public ThreadInfo setM3u8Iv(String value) {
        this.m3u8Iv = value;
        return this;
    }

    public ThreadInfo setAesIv(String value) {
        this.m3u8Iv = value;
        return this;
    }

    /**
     * Returns splitFileType, the same value as getSplitFileType.
     */
    public int getSplitCount() {
        return splitFileType;
    }

    public int getSplitFileType() {
        return splitFileType;
    }

    public ThreadInfo setSplitFileType(int value) {
        this.splitFileType = value;
        return this;
    }

    /**
     * getTag returns key; setTag stores its argument without upper-casing it, unlike setKey.
     */
    public String getTag() {
        return key;
    }

    public ThreadInfo setTag(String value) {
        this.key = value;
        return this;
    }

    /**
     * Stores the value into key unchanged, the same as setTag.
     */
    public ThreadInfo ۦۗۦ(String value) {
        this.key = value;
        return this;
    }

    public String getUri() {
        return uri;
    }

    /**
     * getUrl and getUri both return uri, which setUri, setThreadUrl and setUrls write.
     */
    public String getUrl() {
        return uri;
    }

    public ThreadInfo setUri(String value) {
        this.uri = value;
        return this;
    }

    public ThreadInfo setThreadUrl(String value) {
        this.uri = value;
        return this;
    }

    public String getUriResoluted() {
        return uriResoluted;
    }

    public ThreadInfo setUriResoluted(String value) {
        this.uriResoluted = value;
        return this;
    }

    /**
     * Writes uriResoluted, like setUriResoluted.
     */
    public ThreadInfo setThreadUrlResoluted(String value) {
        this.uriResoluted = value;
        return this;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public ThreadInfo setContentEncoding(String value) {
        this.contentEncoding = value;
        return this;
    }

    public ThreadInfo setDownloadId(int value) {
        this.downloadId = value;
        return this;
    }

    public boolean hasByteRange() {
        return hasByteRange;
    }

    public ThreadInfo setHasByteRange(boolean value) {
        this.hasByteRange = value;
        return this;
    }

    /**
     * Writes hasByteRange, like setHasByteRange.
     */
    public ThreadInfo setRanged(boolean value) {
        this.hasByteRange = value;
        return this;
    }

    /**
     * Returns m3u8RawUrl, the same value as getM3u8RawUrl.
     */
    public String getRelativePath() {
        return m3u8RawUrl;
    }

    public String getM3u8RawUrl() {
        return m3u8RawUrl;
    }

    public ThreadInfo setM3u8RawUrl(String value) {
        this.m3u8RawUrl = value;
        return this;
    }

    public int getM3u8ThreadType() {
        return m3u8ThreadType;
    }

    public ThreadInfo setM3u8ThreadType(int value) {
        this.m3u8ThreadType = value;
        return this;
    }

    /**
     * Writes status, like setStatus.
     */
    public ThreadInfo setState(int value) {
        this.status = value;
        return this;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    /** The kind of part (1 audio, 2 video in a split download), kept as the thread's type. */
    public ThreadInfo setKind(int kind) {
        return setType(kind);
    }
}
