/*
 * Describes one file entry of a torrent for a file list, with its library index, name, path, byte
 * counts and priority. Whether a file counts as selected is derived from its priority when the
 * object is built, and its tree depth from its name. Progress is exposed as a percent, a size text
 * and a completion check, all computed from downloaded and length, which are volatile so progress
 * updates from another thread are seen. Many alias setters write the same few fields and return
 * this for chaining, and the object travels as a Parcelable.
 */
package com.aspsine.multithreaddownload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obmerix.jlibtorrent.Priority;

import app.download.DbUtils2;
import app.download.ResourceIds4;

public class TorrentFile implements Parcelable {

    public int index;
    public String path;
    public boolean selected;
    public String name;
    public boolean marked;
    public int depth;
    public Priority priority;
    public volatile long downloaded;
    public volatile long length;

    /**
     * Sets selected from the priority, so a file with Priority.IGNORE starts unselected and every
     * other priority starts selected.
     */
    public TorrentFile(int index, String name, String path, long downloaded, long length, Priority priority) {
        this.index = index;
        this.name = name;
        this.path = path;
        this.downloaded = downloaded;
        this.length = length;
        this.priority = priority;
        selected = priority != Priority.IGNORE;
        // A "../" entry gets depth 0; any other name gets its depth from
        // DbUtils2.countOccurrences.
        if (name != null && name.equals("../")) {
            this.depth = 0;
        } else {
            this.depth = DbUtils2.countOccurrences(name, "");
        }
        marked = false;
    }

    public TorrentFile(Parcel in) {
        name = in.readString();
        path = in.readString();
        downloaded = in.readLong();
        length = in.readLong();
        // A priority is stored as its enum ordinal, and -1 stands for null (see writeToParcel).
        // Changing the order of Priority's constants would make stored ordinals map to other
        // priorities.
        int tmpPriority = in.readInt();
        priority = tmpPriority == -1 ? null : Priority.values()[tmpPriority];
        selected = in.readByte() != 0;
        marked = in.readByte() != 0;
        depth = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeLong(downloaded);
        dest.writeLong(length);
        // Must stay in step with the Parcel constructor: name, path, downloaded, length, priority
        // ordinal or -1, selected, marked, depth.
        dest.writeInt(priority == null ? -1 : priority.ordinal());
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (marked ? 1 : 0));
        dest.writeInt(depth);
    }

    public static final Creator<TorrentFile> CREATOR = new Creator<TorrentFile>() {
        @Override
        public TorrentFile createFromParcel(Parcel in) {
            return new TorrentFile(in);
        }

        @Override
        public TorrentFile[] newArray(int size) {
            return new TorrentFile[size];
        }
    };

    public boolean isSelected() {
        return selected;
    }

    public TorrentFile setMarked(boolean marked) {
        this.marked = marked;
        return this;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public long getLength() {
        return length;
    }

    public int getDepth() {
        return depth;
    }

    public int getPercent() {
        // Multiplies before dividing so integer division keeps precision: 250 of 1000 bytes gives
        // 25000 / 1000 = 25. A length of 0 returns 0 instead of dividing by zero.
        return length > 0 ? (int) ((downloaded * 100) / length) : 0;
    }

    public String getProgressText() {
        return DbUtils2.formatSize(false, downloaded) + "/" + DbUtils2.formatSize(false, length);
    }

    public boolean isComplete() {
        // A zero-length file never counts as complete, even though downloaded equals length.
        return length > 0 && length == downloaded;
    }

    public boolean isMarked() {
        return marked;
    }

    public String getPath() {
        return path;
    }

    public int getIndex() {
        return index;
    }

    public long getDownloaded() {
        return downloaded;
    }

    /**
     * Maps a numeric code to a priority: 2 gives SEVEN, 1 gives FOUR, and any other code gives
     * NORMAL. It does not change this file's priority.
     */
    public Priority priorityFromCode(int type) {
        if (type == 2) return Priority.SEVEN;
        if (type == 1) return Priority.FOUR;
        return Priority.NORMAL;
    }

    public String getPriorityName(Context context) {
        // SEVEN is labelled high and FOUR medium. Every other value, including IGNORE and null,
        // gets the normal label.
        return context.getString(priority == Priority.SEVEN ? ResourceIds4.PRIORITY_HIGH :
                (priority == Priority.FOUR) ? ResourceIds4.PRIORITY_MEDIUM : ResourceIds4.PRIORITY_NORMAL);
    }

    public String getName() {
        return name;
    }

    public Priority getPriority() {
        return priority;
    }

    /**
     * Adds to the current count rather than replacing it, so several calls accumulate; returns
     * this.
     */
    public TorrentFile addDownloaded(long downloaded) {
        this.downloaded += downloaded;
        return this;
    }

    public TorrentFile addLength(long length) {
        this.length += length;
        return this;
    }

    public TorrentFile setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    // A file stands for a folder too when the list shows the tree; the callers' other names.
    public boolean folder;

    public boolean isFolder() {
        return folder;
    }

    public TorrentFile setFolder(boolean folder) {
        this.folder = folder;
        return this;
    }

    public long getDoneBytes() {
        return downloaded;
    }

    public long getSizeBytes() {
        return length;
    }

    /**
     * setProgressBytes, setDoneBytes and setTransferredBytes all write downloaded, the same field
     * as setDownloaded.
     */
    public TorrentFile setProgressBytes(long bytes) {
        this.downloaded = bytes;
        return this;
    }

    public TorrentFile setDoneBytes(long bytes) {
        this.downloaded = bytes;
        return this;
    }

    public TorrentFile setTransferredBytes(long bytes) {
        this.downloaded = bytes;
        return this;
    }

    public TorrentFile setSizeBytes(long bytes) {
        this.length = bytes;
        return this;
    }

    /** The kind of file by its extension, as the file icons tell them: 3 music, 4 video, 5 photo, 7 torrent, 0 other. */
    public int ۦۖۙ() {
        // Uses the text after the last dot, lowercased. For example, "Clip.MKV" gives "mkv" and so
        // 4, and "a.tar.gz" gives "gz" and so 0. A null name, a name without a dot, or one ending
        // in a dot gives an empty extension and so 0.
        String n = name == null ? "" : name.toLowerCase();
        int dot = n.lastIndexOf('.');
        String ext = dot >= 0 ? n.substring(dot + 1) : "";
        switch (ext) {
            case "mp3": case "m4a": case "aac": case "flac": case "ogg": case "opus": case "wav": case "wma":
                return 3;
            case "mp4": case "mkv": case "avi": case "webm": case "mov": case "wmv": case "flv": case "m4v": case "3gp": case "ts":
                return 4;
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return 5;
            case "torrent":
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Wraps setPriority and returns this for chaining.
     */
    public TorrentFile ۦۗ۫(Priority priority) {
        setPriority(priority);
        return this;
    }

    /**
     * Wraps setDownloaded and returns this for chaining.
     */
    public TorrentFile ۦۖۗ(long downloaded) {
        setDownloaded(downloaded);
        return this;
    }
}
