package com.aspsine.multithreaddownload.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.download.DbUtils2;

/**
 * Per-thread download record sent through a Parcel. Field order in writeToParcel and in the Parcel
 * constructor must stay identical.
 */
public class ThreadInfo implements Parcelable {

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
    public String key;
    public long start;
    public long size;
    public long finished;
    public long end;
    public long total;

    public String fileName;
    public String path;

    public String tempName;
    public String tempPath;

    public int status;

    public double progress;
    public boolean completed;
    public String checksum;
    public int type;
    public String extra;
    public long time;
    public ThreadInfo() {
    }

    public ThreadInfo(int threadId, String key, long finished, long end) {
        this.threadId = threadId;
        // The key is stored upper-cased in the default locale; a null key stays null.
        this.key = key == null ? key : key.toUpperCase();

        this.finished = finished;
        this.end = end;
    }
    /**
     * Arguments map by position, not by name: end goes into size and total goes into end. The
     * total field stays 0.
     */
    public ThreadInfo(int threadId, String key, long start, long end, long finished, long total) {
        this.threadId = threadId;
        this.key = key == null ? key : key.toUpperCase();

        this.start = start;
        this.size = end;
        this.finished = finished;
        this.end = total;
    }

    /**
     * Stores key as given, without upper-casing, so copy() keeps whatever key this instance
     * already holds.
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
     * Reads must follow writeToParcel exactly in order and type. A field added on one side must be
     * added on the other at the same position.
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
        // The boolean travels as one byte, written as 1 or 0. Any non-zero byte reads as true.
        this.completed = source.readByte() != 0;
        this.checksum = source.readString();
        this.type = source.readInt();
        this.extra = source.readString();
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
        // Like the other null-safe getters, this returns "" rather than null, though the field
        // itself may still hold null.
        return checksum == null ? "" : checksum;
    }

    public long getSize() {
        return size;
    }

    public void setKey(String key) {
        this.key = key == null ? key : key.toUpperCase();
    }

    public long getFinished() {
        return finished;
    }

    public long getEnd() {
        return end;
    }

    public long getValidTotal() {
        // Returns 0 when DbUtils2.isEmpty(fileName) holds or total is 0 or negative. A stored
        // total counts only once a file name is present.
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
     * Adds to finished without checking against end or total. A negative amount lowers it.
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
        // Uses fileName when path is null or empty, and "" when both are missing.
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
        // Arguments follow the 18-parameter constructor, not field order: status, time, completed,
        // checksum, progress, type, extra.
        return new ThreadInfo(threadId, key, start, size, finished, end, total, fileName, path, tempName, tempPath, status, time, completed, checksum, progress, type, extra);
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
}
