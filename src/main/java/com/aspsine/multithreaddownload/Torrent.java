/*
 * Holds the state of one torrent: its identity and paths, live transfer figures, files, trackers
 * and peers, and it can be written to and read back from an Android Parcel. The files live in a
 * flat array and can be grouped on demand into a folder tree in fileGroups, keyed by directory
 * path with the top level under "@@null@@". getFilesInDir, getFileList, collectFiles and the
 * selection and priority methods read and change that tree. fileMap, originalFiles and fileGroups
 * are built lazily, and copyFrom, refresh and releaseFiles can set them to null so the next read
 * builds them again. Many chainable setters return this and write the same fields under several
 * names.
 */
package com.aspsine.multithreaddownload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.util.LongPair;
import com.obmerix.jlibtorrent.AnnounceEntry;
import com.obmerix.jlibtorrent.FileStorage;
import com.obmerix.jlibtorrent.Priority;
import com.obmerix.jlibtorrent.TorrentInfo;

import app.download.DbUtils;
import app.download.DbUtils2;
import app.download.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Torrent implements Parcelable {

  /**
   * When false, getTrackersWithDefaults returns only the torrent's own trackers and merges no
   * defaults.
   */
  public boolean enableDefaultTrackers = true;
  public String hash;
  public String path;
  public String name;
  public boolean active;
  public String uri;

  /**
   * Volatile makes each write visible to readers on other threads without locking, but only field
   * by field, so a reader may see figures from different updates side by side.
   */
  public volatile boolean ready;
  public long totalSize;
  public volatile long downloadSpeed;
  public volatile long uploadSpeed;
  public volatile long uploadedBytes;
  public volatile long downloadedBytes;
  public volatile long availableSize;
  public volatile long wantedSize;
  public volatile long totalDone;
  public volatile long totalRemaining;
  public volatile double availability;

  public volatile long progressBytes;
  public volatile float progress = 0.0F;
  public volatile long seedCount;
  public volatile double ratio;
  public volatile long piecesTotal;
  public volatile long sizeBytes;
  public volatile long piecesDone;
  public volatile boolean complete = false;

  /**
   * Comma-separated fallbacks used when files is empty: prioritiesString holds priority values and
   * namesString holds file sizes, as copyFrom fills them from getPrioritiesString and
   * getSizesString.
   */
  public String prioritiesString;
  public String namesString;

  /**
   * Flat file array in torrent order; its positions are the indexes getFileIndexes returns, and
   * copyFrom matches priorities and parsed sizes to it one to one.
   */
  public TorrentFile[] files;
  public Tracker[] trackers;
  public String[] urls;
  public Peer[] peers;

  /**
   * Path-to-file lookup built lazily by getFile; copyFrom sets it to null when it replaces the
   * file array.
   */
  public Map<String, TorrentFile> fileMap;

  /**
   * Per-file priorities in file order; setFiles, setFilesFromInfo and mergeFiles set it to null,
   * and copyFrom refills it from the source or by parsing prioritiesString.
   */
  public Priority[] priorities;
  /**
   * Snapshot of files taken by the first getFilesInDir call and used to build the tree; refresh,
   * releaseFiles and copyFrom (when the file count changes) set it to null.
   */
  public TorrentFile[] originalFiles;

  /**
   * One comparator instance shared by every sort in this class.
   */
  public final FileComparator fileComparator = new FileComparator();

  /**
   * One entry of a directory listing: either a single file (nested false) or a subfolder (nested
   * true) holding every file beneath it, so the same TorrentFile sits in one group at each
   * ancestor level.
   */
  public static class FileGroup {
    public boolean selected;
    public boolean nested;
    public List<TorrentFile> files;
    public Priority priority;

    public FileGroup(boolean selected, boolean nested, Priority priority, List<TorrentFile> files) {
      this.selected = selected;
      this.nested = nested;
      this.files = files;
      this.priority = priority;
    }

    /**
     * Changes only the group's own flag; the files keep their selection, unlike setSelectedAll.
     */
    public void setSelected(boolean selectedState) {
      selected = selectedState;
    }

    /**
     * Pushes the priority down to every file in the group, so a folder group changes all files
     * beneath it.
     */
    public void setPriority(Priority priority) {
      this.priority = priority;
      if (this.files != null) {
        for (int i = 0; i < files.size(); i++) {
          files.get(i).setPriority(priority);
        }
      }
    }

    public void setSelectedAll(boolean selectedState) {
      selected = selectedState;
      if (this.files != null) {
        for (int i = 0; i < files.size(); i++) {
          files.get(i).setSelected(selectedState);
        }
      }
    }

    /**
     * Used for single-file groups, whose list holds only that file; null on an empty or missing
     * list.
     */
    public TorrentFile getFirstFile() {
      if (files == null || files.size() == 0) {
        return null;
      } else {
        return files.get(0);
      }
    }

    public Priority getPriority() {
      return priority;
    }

    /**
     * A null list yields a new empty list, so anything added to that result is not kept.
     */
    public List<TorrentFile> getFiles() {
      return files == null ? new ArrayList<TorrentFile>() : files;
    }

    public boolean isEmpty() {
      return files == null || files.size() == 0;
    }

    public boolean isSelected() {
      return selected;
    }

    /**
     * Sums only selected files, so a group with nothing selected reports 0; getTotalBytes follows
     * the same rule for sizes.
     */
    public long getDoneBytes() {
      long doneBytes = 0;
      if (files != null) {
        for (TorrentFile f : files) {
          if (f.isSelected()) {
            doneBytes += f.getDoneBytes();
          }
        }
      }
      return doneBytes;
    }

    public boolean isNested() {
      return nested;
    }

    /**
     * Empties the group's own list; the TorrentFile objects stay in the torrent's files array.
     */
    public void clearFiles() {
      if (files != null) {
        files.clear();
      }
    }

    /**
     * Silently ignored when the list is null.
     */
    public void addFile(TorrentFile file) {
      if (files != null) {
        files.add(file);
      }
    }

    public long getTotalBytes() {
      long total = 0;
      if (files != null) {
        for (TorrentFile f : files) {
          if (f.isSelected()) {
            total += f.getSizeBytes();
          }
        }
      }
      return total;
    }
  }

  /**
   * Merged result of getTrackersWithDefaults, returned as is on later calls until a call that
   * skips the merge sets it to null.
   */
  public Tracker[] trackerCache;
  public Map<String, Map<String, FileGroup>> fileGroups;

  public static final Parcelable.Creator<Torrent> CREATOR = new Parcelable.Creator<Torrent>() {
    @Override
    public Torrent[] newArray(int size) {
      return new Torrent[size];
    }

    @Override
    public Torrent createFromParcel(Parcel source) {
      return new Torrent(source);
    }
  };

  public Torrent() {
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
   * mirrored in the other; booleans travel as one byte, nonzero meaning true. Fields not in the
   * parcel (the caches, the groups and every field from resumePath onward) come back null, zero or
   * false, except downloadEnabled and newTorrent, which keep their initializer value true.
   */
  public Torrent(Parcel parcel) {
    enableDefaultTrackers = parcel.readByte() != 0;
    hash = parcel.readString();
    path = parcel.readString();
    name = parcel.readString();
    active = parcel.readByte() != 0;
    uri = parcel.readString();
    ready = parcel.readByte() != 0;
    totalSize = parcel.readLong();
    downloadSpeed = parcel.readLong();
    uploadSpeed = parcel.readLong();
    uploadedBytes = parcel.readLong();
    downloadedBytes = parcel.readLong();
    availableSize = parcel.readLong();
    wantedSize = parcel.readLong();
    totalDone = parcel.readLong();
    totalRemaining = parcel.readLong();
    availability = parcel.readDouble();
    progressBytes = parcel.readLong();
    progress = parcel.readFloat();
    seedCount = parcel.readLong();
    ratio = parcel.readDouble();
    piecesTotal = parcel.readLong();
    sizeBytes = parcel.readLong();
    piecesDone = parcel.readLong();
    complete = parcel.readByte() != 0;

    prioritiesString = parcel.readString();
    namesString = parcel.readString();
    // createTypedArray returns null when a null array was written, so files, trackers and peers
    // can be null after reading.
    files = parcel.createTypedArray(TorrentFile.CREATOR);
    trackers = parcel.createTypedArray(Tracker.CREATOR);
    urls = parcel.createStringArray();
    peers = parcel.createTypedArray(Peer.CREATOR);
  }

  public Peer[] getPeers() {
    return peers;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte((byte) (enableDefaultTrackers ? 1 : 0));
    dest.writeString(hash);
    dest.writeString(path);
    dest.writeString(name);
    dest.writeByte((byte) (active ? 1 : 0));
    dest.writeString(uri);
    dest.writeByte((byte) (ready ? 1 : 0));
    dest.writeLong(totalSize);
    dest.writeLong(downloadSpeed);
    dest.writeLong(uploadSpeed);
    dest.writeLong(uploadedBytes);
    dest.writeLong(downloadedBytes);
    dest.writeLong(availableSize);
    dest.writeLong(wantedSize);
    dest.writeLong(totalDone);
    dest.writeLong(totalRemaining);
    dest.writeDouble(availability);
    dest.writeLong(progressBytes);
    dest.writeFloat(progress);
    dest.writeLong(seedCount);
    dest.writeDouble(ratio);
    dest.writeLong(piecesTotal);
    dest.writeLong(sizeBytes);
    dest.writeLong(piecesDone);
    dest.writeByte((byte) (complete ? 1 : 0));

    dest.writeString(prioritiesString);
    dest.writeString(namesString);
    dest.writeTypedArray(files, flags);
    dest.writeTypedArray(trackers, flags);
    dest.writeStringArray(urls);
    dest.writeTypedArray(peers, flags);
  }



  /**
   * Looks a file up by its exact path, building fileMap on first use and rebuilding it whenever
   * its size differs from the file count, for instance after setFiles gave an array of another
   * length.
   */
  public TorrentFile getFile(String path) {
    if (files == null) {
      return null;
    }
    if (fileMap == null || fileMap.size() != files.length) {
      if (fileMap == null) {
        fileMap = new HashMap<>(files.length);
      } else {
        fileMap.clear();
      }

      for (int i = 0; i < files.length; i++) {
        TorrentFile f = files[i];
        fileMap.put(f.getPath(), f);
      }
    }
    return fileMap.get(path);
  }

  public TorrentFile[] getFiles() {
    return files;
  }

  /**
   * Gathers every file held in any group, keyed by path so that a file listed at several levels of
   * the tree (for "a/b/c.txt": under "a", "a/b" and the top group) appears once, then sorts them.
   * With no groups, no files in them, or any failure while gathering, it falls back to the sorted
   * flat array.
   */
  public Collection<TorrentFile> collectFiles() {
    Map<String, TorrentFile> fileMap = new LinkedHashMap<>();
    List<TorrentFile> files;
    try {
      if (fileGroups != null) {
        for (Map<String, FileGroup> group : fileGroups.values()) {
          for (FileGroup gr : group.values()) {
            for (TorrentFile f : gr.getFiles()) {
              fileMap.put(f.getPath(), f);
            }
          }
        }
      }
      if (fileMap.size() == 0) {
        return getSortedFileList();
      }
      files = new ArrayList<>(fileMap.size());
      files.addAll(fileMap.values());
    } catch (Throwable e) {
      return getSortedFileList();
    }
    // A failed sort still returns the gathered list in whatever order it reached.
    try {
      if (files.size() > 0) {
        Collections.sort(files, fileComparator);
      }
    } catch (Throwable e) {
    }
    return files;
  }


  /**
   * Builds a fresh map on every call, apart from the cached fileMap; when two files share a path
   * the later one wins.
   */
  public Map<String, TorrentFile> getFileMap() {
    if (files == null || files.length == 0) {
      return new HashMap<>(0);
    }
    Map<String, TorrentFile> m = new HashMap<>(files.length);
    for (int i = 0; i < files.length; i++) {
      TorrentFile f = files[i];
      m.put(f.getPath(), f);
    }
    return m;
  }

  /**
   * One priority per file, in array order.
   */
  public List<Priority> getPriorityList() {
    if (files == null || files.length == 0) {
      return new ArrayList<>();
    }
    List<Priority> m = new ArrayList<>(files.length);
    for (TorrentFile f : files) {
      m.add(f.getPriority());
    }
    return m;
  }

  public long getDownloadSpeed() {
    return downloadSpeed;
  }

  public long getUploadedBytes() {
    return uploadedBytes;
  }

  /**
   * Comma-separated file sizes in array order, so sizes 10, 20 and 5 give "10,20,5"; with no files
   * it returns namesString, which copyFrom fills from this method's output.
   */
  public String getSizesString() {
    if (files == null || files.length == 0) {
      return namesString == null ? "" : namesString;
    }
    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i < files.length; i++) {
      stringBuilder.append(files[i].getSizeBytes());
      if (i < files.length - 1) {
        stringBuilder.append(",");
      }
    }
    return stringBuilder.toString();
  }

  // Comma separated priority values of the files
  public String getPrioritiesString() {
    // With no files the stored string is returned (empty when null); otherwise each priority is
    // written as its swig() value, and this is the string copyFrom later hands to
    // DbUtils.parsePriorities.
    if (files == null || files.length == 0) {
      return prioritiesString == null ? "" : prioritiesString;
    }

    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i < files.length; i++) {
      stringBuilder.append(files[i].getPriority().swig());
      if (i < files.length - 1) {
        stringBuilder.append(",");
      }
    }
    return stringBuilder.toString();
  }

  public double getRatio() {
    return ratio;
  }

  /**
   * Returns done and total bytes of the selected files in the child named group inside directory
   * parent, an empty parent meaning the top level. A missing level, or a tree not yet built (the
   * resulting exception is caught), yields null.
   */
  public LongPair getGroupProgress(String parent, String group) {
    try {
      if (DbUtils2.isEmpty(parent)) {
        parent = "@@null@@";
      }
      Map<String, FileGroup> groups = fileGroups.get(parent);
      if (groups == null) {
        return null;
      }
      FileGroup infoGroup = groups.get(group);
      if (infoGroup == null) {
        return null;
      }
      return new LongPair(infoGroup.getDoneBytes(), infoGroup.getTotalBytes());
    } catch (Throwable ex) {
      return null;
    }
  }

  public long getProgressBytes() {
    return progressBytes;
  }

  public long getTotalDone() {
    return totalDone;
  }

  public long getTotalRemaining() {
    return totalRemaining;
  }

  public float getProgress() {
    return progress;
  }

  public String getUri() {
    return uri;
  }

  /**
   * Registers one file in the tree: for each directory prefix of its normalized path it adds the
   * file to that directory's entry for the next segment, creating maps and groups as needed, then
   * adds it to topGroup under the first segment. For "a/b/c.txt" the loop runs for o=0 (key "a",
   * child "b", nested since 0 != 1) and o=1 (key "a/b", child "c.txt", not nested). fileGroups
   * must already exist, which buildGroups ensures through clearGroups.
   */
  public final void addFile(Map<String, FileGroup> topGroup, TorrentFile file) {
    String p = DbUtils.normalizePath(file.getPath(), "/");
    String[] fp = p.split("/");
    // fill nested


    for (int o = 0; o < fp.length - 1; o++) {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i <= o; i++) {
        if (i != 0) {
          builder.append("/");
        }
        builder.append(fp[i]);
      }
      String pfDir = builder.toString();
      String pfDirName1 = fp[o + 1];
      Map<String, FileGroup> group = fileGroups.get(pfDir);
      if (group != null) {
        FileGroup gr = group.get(pfDirName1);
        if (gr != null) {
          gr.addFile(file);
          // A group becomes selected once any selected file joins it; nothing here ever clears the
          // flag.
          if (file.isSelected()) {
            gr.setSelected(true);
          }
        } else {
          List<TorrentFile> files = new ArrayList<>();
          files.add(file);
          // nested is true unless the child segment is the last one, the file name itself.
          group.put(pfDirName1, new FileGroup(file.isSelected(), o != (fp.length - 2), file.getPriority(), files));
        }
      } else {
        Map<String, FileGroup> newGroup = new LinkedHashMap<>();
        List<TorrentFile> files = new ArrayList<>();
        files.add(file);
        newGroup.put(pfDirName1, new FileGroup(file.isSelected(), o != (fp.length - 2), file.getPriority(), files));
        fileGroups.put(pfDir, newGroup);
      }
    }


    // When DbUtils2.isEmpty reports the first segment empty, the file gets no top-level entry.
    String pfDir1 = fp[0];
    if (DbUtils2.isEmpty(pfDir1)) {
      return;
    }
    if (fp.length > 1) {
      // folder
      FileGroup gr = topGroup.get(pfDir1);
      if (gr != null) {
        gr.addFile(file);
        if (file.isSelected()) {
          gr.setSelected(true);
        }
      } else {
        List<TorrentFile> files = new ArrayList<>();
        files.add(file);
        topGroup.put(pfDir1, new FileGroup(file.isSelected(), true, file.getPriority(), files));
      }
    } else {
      // file
      List<TorrentFile> files = new ArrayList<>();
      files.add(file);
      // A top-level file gets its own group, replacing any earlier topGroup entry with the same
      // name.
      topGroup.put(pfDir1, new FileGroup(file.isSelected(), false, file.getPriority(), files));
    }
  }

  /**
   * Copies every scalar field from another torrent and returns this. With onlyGeneral false it
   * also copies trackers and peers (new arrays, same elements) and the files; with onlyGeneral
   * true, or when the source has no files, it keeps its own files and re-applies priorities and
   * sizes parsed from the source's strings.
   */
  public Torrent copyFrom(Torrent from, boolean onlyGeneral) {
    enableDefaultTrackers = from.enableDefaultTrackers;
    hash = from.hash;
    path = from.path;
    name = from.name;
    active = from.active;
    uri = from.uri;
    ready = from.ready;
    totalSize = from.totalSize;
    downloadSpeed = from.downloadSpeed;
    uploadSpeed = from.uploadSpeed;
    uploadedBytes = from.uploadedBytes;
    downloadedBytes = from.downloadedBytes;
    availableSize = from.availableSize;
    wantedSize = from.wantedSize;
    totalDone = from.totalDone;
    totalRemaining = from.totalRemaining;
    availability = from.availability;
    progressBytes = from.progressBytes;
    progress = from.progress;
    seedCount = from.seedCount;
    ratio = from.ratio;
    piecesTotal = from.piecesTotal;
    sizeBytes = from.sizeBytes;
    piecesDone = from.piecesDone;
    complete = from.complete;
    prioritiesString = from.prioritiesString;
    namesString = from.namesString;
    if (!onlyGeneral) {
      trackers = from.trackers == null ? null : Arrays.copyOf(from.trackers, from.trackers.length);
      peers = from.peers == null ? null : Arrays.copyOf(from.peers, from.peers.length);
      if (from.files != null) {
        // Same file count: the existing TorrentFile objects are updated in place, so the groups
        // and fileMap pointing at them stay usable; each takes the source file's size as its
        // progress bytes, plus the source's priority.
        if (files != null && from.files.length == files.length) {
          for (int i = 0; i < files.length; i++) {
            TorrentFile fc = files[i];
            TorrentFile ff = from.files[i];
            fc.setProgressBytes(ff.getSizeBytes());
            fc.setPriority(ff.getPriority());
          }
        } else {
          // Different count: the array is replaced and every structure derived from the old files
          // is set to null, so it is built again from the new ones.
          files = Arrays.copyOf(from.files, from.files.length);
          priorities = from.priorities;
          fileGroups = null;
          originalFiles = null;
          fileMap = null;
        }
      }
    }

    if (onlyGeneral || from.files == null) {
      // update prio and sizes
      prioritiesString = from.getPrioritiesString();
      namesString = from.getSizesString();
      if (files != null) {
        priorities = from.priorities;
        // Without source priorities the string is parsed. Priorities and sizes are each applied
        // only when their count equals the file count, so 3 parsed values for 4 files leave every
        // file unchanged.
        if (priorities == null || priorities.length == 0) {
          priorities = DbUtils.parsePriorities(prioritiesString);
        }
        if (priorities != null && priorities.length == files.length) {
          for (int i = 0; i < files.length; i++) {
            files[i].setPriority(priorities[i]);
          }
        }

        List<Long> sizes = DbUtils.parseSizes(namesString);
        if (sizes != null && sizes.size() == files.length) {
          for (int i = 0; i < files.length; i++) {
            files[i].setProgressBytes(sizes.get(i));
          }
        }
      }
    }
    // urls is copied whatever onlyGeneral says.
    urls = from.urls == null ? null : Arrays.copyOf(from.urls, from.urls.length);
    return this;
  }

  public Tracker[] getTrackers() {
    return trackers;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public String getPath() {
    return path;
  }

  public long getWantedSize() {
    return wantedSize;
  }

  public long getSeedCount() {
    return seedCount;
  }

  /**
   * For 40 of 100 pieces this gives "40/100 (", then sizeBytes formatted by DbUtils2.formatSize,
   * then ")".
   */
  public String getProgressText() {
    return piecesDone + "/" + piecesTotal + " (" + DbUtils2.formatSize(false, sizeBytes) + ")";
  }

  public String getName() {
    return name;
  }

  public double getAvailability() {
    return availability;
  }

  /**
   * Builds HTML with arrow glyphs and renders it through Html.fromHtml; with full false the
   * download speed comes first, with full true only the upload speed is shown.
   */
  public CharSequence getSpeedText(boolean full) {
    StringBuilder builder = new StringBuilder();
    if (!full) {
      builder.append(DbUtils.formatSpeed(true, downloadSpeed, 1));
      builder.append("/s<big>\u2193</big> ");
    }
    builder.append(DbUtils.formatSpeed(true, uploadSpeed, 1)).append("/s<big>\u2191</big>");
    return Html.fromHtml(builder.toString());
  }

  /**
   * Never null: a missing hash becomes the empty string.
   */
  public String getHash() {
    return hash == null ? "" : hash;
  }

  public long getAvailableSize() {
    return availableSize;
  }

  /**
   * Rebuilds the whole tree from the sorted flat list on every call, so group flags are taken
   * again from the files' own selection, then returns the top-level listing.
   */
  public List<TorrentFile> getFileList() {
    buildGroups(getSortedFileList());
    return getFilesInDir("");
  }

  /**
   * Counts files whose priority is not IGNORE, so 5 files with 2 ignored give "3 (5)".
   */
  public String getSelectedCount() {
    if (files == null || files.length == 0) {
      return "0 (0)";
    }
    int sel = 0;
    for (int i = 0; i < files.length; i++) {
      if (files[i].getPriority() != Priority.IGNORE) {
        sel++;
      }
    }
    return "" + sel + " (" + files.length + ")";
  }

  public void setAvailableSize(long availableSize) {
    this.availableSize = availableSize < 0 ? 0 : availableSize;
  }

  /**
   * Returns a new list, so changes to it leave the peers array alone.
   */
  public List<Peer> getPeerList() {
    if (peers == null) {
      return new ArrayList<>(0);
    }
    List<Peer> list = new ArrayList<>(peers.length);
    Collections.addAll(list, peers);
    return list;
  }

  public String[] getUrls() {
    return urls;
  }

  public void setSizeBytes(long sizeBytes) {
    this.sizeBytes = sizeBytes;
  }

  public void setPeers(Peer[] peers) {
    this.peers = peers;
  }

  /**
   * Joins the URLs with "~~~", so two URLs u1 and u2 give "u1~~~u2"; the empty string when there
   * are none.
   */
  public String getUrlsString() {
    if (urls == null || urls.length == 0) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < urls.length; i++) {
      builder.append(urls[i]);
      if (i < urls.length - 1) {
        builder.append("~~~");
      }
    }
    return builder.toString();
  }

  /**
   * Copies the flat array into a new list and sorts that, leaving the array in torrent order; a
   * failed sort returns the list in whatever order it reached.
   */
  public List<TorrentFile> getSortedFileList() {
    if (files == null) {
      return new ArrayList<>(0);
    }
    List<TorrentFile> list = new ArrayList<>(files.length);
    Collections.addAll(list, files);
    try {
      if (list.size() > 0) {
        Collections.sort(list, fileComparator);
      }
    } catch (Throwable e) {
    }
    return list;
  }

  /**
   * Puts non-folders before folders and otherwise orders by NaturalOrderComparator on names; any
   * exception makes the pair compare equal (0).
   */
  public static class FileComparator implements Comparator<TorrentFile> {
    public final NaturalOrderComparator naturalOrder = new NaturalOrderComparator();

    @Override
    public int compare(TorrentFile o1, TorrentFile o2) {
      // files before folders
      try {
        if (o1.isFolder() || o2.isFolder()) {
          if (!o1.isFolder()) {
            return -1;
          }
          if (!o2.isFolder()) {
            return 1;
          }
          return naturalOrder.compare(o1.getName(), o2.getName());
        } else {
          return naturalOrder.compare(o1.getName(), o2.getName());

        }
      } catch (Exception e) {
      }
      return 0;
    }
  }

  /**
   * Returns the direct children of dir, an empty dir meaning the top level. On first use it
   * snapshots files into originalFiles and builds fileGroups from that snapshot with the same
   * steps as addFile, and later calls reuse the tree until fileGroups is set to null. Folder
   * children come back as new TorrentFile objects, file children as the stored file, and the list
   * is sorted with files first.
   */
  public List<TorrentFile> getFilesInDir(String dir) {
    if (files == null || files.length == 0) {
      return new ArrayList<>(0);
    }

    List<TorrentFile> list = new ArrayList<>(files.length);

    if (originalFiles == null) {
      originalFiles = Arrays.copyOf(files, files.length);
    }

    if (fileGroups == null) {
      // build groups

      fileGroups = new LinkedHashMap<>();
      Map<String, FileGroup> topGroup = new LinkedHashMap<>();

      for (TorrentFile file : originalFiles) {
        String p = DbUtils.normalizePath(file.getPath(), "/");
        String[] fp = p.split("/");
        // fill nested


        for (int o = 0; o < fp.length - 1; o++) {
          StringBuilder builder = new StringBuilder();
          for (int i = 0; i <= o; i++) {
            if (i != 0) {
              builder.append("/");
            }
            builder.append(fp[i]);
          }
          String pfDir = builder.toString();
          String pfDirName1 = fp[o + 1];
          Map<String, FileGroup> group = fileGroups.get(pfDir);
          if (group != null) {
            FileGroup gr = group.get(pfDirName1);
            if (gr != null) {
              gr.addFile(file);
              if (file.isSelected()) {
                gr.setSelected(true);
              }
            } else {
              List<TorrentFile> files = new ArrayList<>();
              files.add(file);
              group.put(pfDirName1, new FileGroup(file.isSelected(), o != (fp.length - 2), file.getPriority(), files));
            }
          } else {
            Map<String, FileGroup> newGroup = new LinkedHashMap<>();
            List<TorrentFile> files = new ArrayList<>();
            files.add(file);
            newGroup.put(pfDirName1, new FileGroup(file.isSelected(), o != (fp.length - 2), file.getPriority(), files));
            fileGroups.put(pfDir, newGroup);
          }
        }


        String pfDir1 = fp[0];
        if (DbUtils2.isEmpty(pfDir1)) {
          continue;
        }
        if (fp.length > 1) {
          // folder
          FileGroup gr = topGroup.get(pfDir1);
          if (gr != null) {
            gr.addFile(file);
            if (file.isSelected()) {
              gr.setSelected(true);
            }
          } else {
            List<TorrentFile> files = new ArrayList<>();
            files.add(file);
            topGroup.put(pfDir1, new FileGroup(file.isSelected(), true, file.getPriority(), files));
          }
        } else {
          // file
          List<TorrentFile> files = new ArrayList<>();
          files.add(file);
          topGroup.put(pfDir1, new FileGroup(file.isSelected(), false, file.getPriority(), files));
        }

      }
      // The top-level map is stored last, under the key that stands for an empty directory.
      fileGroups.put("@@null@@", topGroup);
    }

    Map<String, FileGroup> currentGroup = fileGroups.get(DbUtils2.isEmpty(dir) ? "@@null@@" : dir);
    if (currentGroup != null) {
      for (Map.Entry<String, FileGroup> group : currentGroup.entrySet()) {
        // A failure on one entry drops only that entry from the result.
        try {
          // Groups emptied by clearGroups are skipped.
          if (!group.getValue().isEmpty()) {
            if (group.getValue().isNested()) {
              // A folder row is made on the fly with index -1 and its name as both name and path;
              // its size and transferred bytes are sums over the selected files beneath it, so
              // selected files of 100 and 50 bytes with 30 done give size 150 and 30 transferred.
              TorrentFile fr = new TorrentFile(-1, group.getKey(), group.getKey(), 0, 0,
                  group.getValue().getPriority()).setSelected(group.getValue().isSelected()).setFolder(true);

              long groupSize = 0;
              long groupDone = 0;
              for (TorrentFile ff : group.getValue().getFiles()) {
                if (ff.isSelected()) {
                  groupSize += ff.getSizeBytes();
                  groupDone += ff.getDoneBytes();
                }

              }
              fr.setSizeBytes(groupSize).setTransferredBytes(groupDone);

              list.add(fr);
            } else {
              list.add(group.getValue().getFirstFile().setFolder(false));
            }

          }
        } catch (Throwable e) {
        }

      }
    }

    try {
      if (list.size() > 0) {
        Collections.sort(list, fileComparator);
      }
    } catch (Throwable e) {
    }
    return list;

  }

  /**
   * Walks up from a path, setting each ancestor folder's selected flag from its children: a folder
   * is selected when any child group, or any file in a child group, is selected. For "a/b/c" it
   * first sets entry "b" in directory "a" from the groups under "a/b", then recurses with "a/b"
   * and sets top-level "a" from the groups under "a"; it stops when no directory part remains.
   */
  public final void updateParentState(String parentDir) {
    if (DbUtils2.isEmpty(parentDir)) {
      return;
    }
    String gpDir = parentDir.contains("/") ? parentDir.substring(0, parentDir.lastIndexOf('/')) : "";
    if (DbUtils2.isEmpty(gpDir)) {
      return;
    }
    String gpDir1 = gpDir.contains("/") ? gpDir.substring(0, gpDir.lastIndexOf('/')) : "@@null@@";
    String gpDir2 = gpDir.contains("/") ? gpDir.substring(gpDir.lastIndexOf('/') + 1) : gpDir;
    Map<String, FileGroup> tempGroup = fileGroups.get(gpDir);
    // An ancestor with no child map, or without an entry in its own parent's map, ends the walk
    // there.
    if (tempGroup != null && tempGroup.size() > 0) {
      Map<String, FileGroup> currentGroup = fileGroups.get(gpDir1);
      if (currentGroup != null) {
        FileGroup parent = currentGroup.get(gpDir2);
        if (parent != null) {
          boolean currentGroupActiveState = false;
          // The scan stops at the first selected child found.
          for (FileGroup gr : tempGroup.values()) {
            if (gr.isSelected()) {
              currentGroupActiveState = true;
            }
            if (!currentGroupActiveState) {
              for (TorrentFile f : gr.getFiles()) {
                if (f.isSelected()) {
                  currentGroupActiveState = true;
                  break;
                }
              }
            }
            if (currentGroupActiveState) {
              break;
            }
          }

          parent.setSelected(currentGroupActiveState);
          if (!gpDir.equals("@@null@@")) {
            updateParentState(gpDir);
          }
        }
      }
    }
  }

  public void setProgressBytes(long progressBytes) {
    this.progressBytes = progressBytes;
  }

  /**
   * Sets the flag on every group and on every file in every group; with fileGroups null the
   * exception is caught and nothing changes.
   */
  public void setAllSelected(boolean selected) {
    try {
      for (Map<String, FileGroup> group : fileGroups.values()) {
        try {
          for (FileGroup gr : group.values()) {
            gr.setSelectedAll(selected);
          }
        } catch (Throwable e) {
        }

      }
    } catch (Throwable e) {
    }
  }

  /**
   * Applies a selection from the listing to the item named torrentFile.getName() inside
   * parentPath. Every group keyed by the item's own path or a path below it is selected or cleared
   * in full, the item's entry in its parent directory is updated, and for items below the top
   * level the ancestors are recomputed through updateParentState. For parentPath "a" and folder
   * "b": groups "a/b" and "a/b/..." change, entry "b" under "a" changes, then top-level "a" is
   * recomputed.
   */
  public void setFileSelected(String parentPath, TorrentFile torrentFile, boolean selected) {
    try {
      if (fileGroups == null || fileGroups.size() == 0) {
        return;
      }
      // A folder row's figures are zeroed first and refilled below only when its group ends up
      // selected.
      if (torrentFile.isFolder()) {
        torrentFile.setProgressBytes(0);
        torrentFile.setDoneBytes(0);
      }
      String name = torrentFile.getName();
      String childDir;
      String parentDir;
      if (!TextUtils.isEmpty(parentPath)) {
        childDir = parentPath + "/" + torrentFile.getName();
      } else {
        childDir = torrentFile.getName();
      }
      if (DbUtils2.isEmpty(childDir)) {
        parentDir = "";
      } else {
        parentDir = DbUtils.normalizePath(childDir, "/");
      }

      // A path without a slash is a top-level item, so its parent is the "@@null@@" key and the
      // top-level map is the one updated.
      if (parentDir.contains("/")) {
        parentDir = parentDir.substring(0, parentDir.lastIndexOf('/'));
      } else {
        parentDir = "@@null@@";
      }

      for (Map.Entry<String, Map<String, FileGroup>> group : fileGroups.entrySet()) {

        // loop childs
        if (group.getKey().equals(childDir) || group.getKey().startsWith(childDir + "/")) {
          for (FileGroup gr : group.getValue().values()) {
            gr.setSelectedAll(selected);
          }
          continue;
        }
        if (DbUtils2.isEmpty(parentDir)) {
          continue;
        }
        // update current dir
        if (group.getKey().equals(parentDir)) {
          // update
          FileGroup tempGr = group.getValue().get(name);
          if (tempGr != null) {
            tempGr.setSelectedAll(selected);
            if (torrentFile.isFolder()) {
              if (tempGr.isSelected()) {
                torrentFile.setSizeBytes(tempGr.getTotalBytes()).setTransferredBytes(tempGr.getDoneBytes());
              }
            }
          }
        }
      }
      // Top-level items need no upward walk; for deeper ones the walk starts from the item's own
      // normalized path.
      if (!parentDir.equals("@@null@@")) {
        updateParentState(DbUtils.normalizePath(childDir, "/"));
      }
    } catch (Exception e) {
    }
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * Empties every group list and every directory map before clearing fileGroups, or creates
   * fileGroups sized for listSize when it is null; either way fileGroups is non-null afterwards,
   * which addFile relies on.
   */
  public final void clearGroups(int listSize) {
    if (fileGroups != null) {
      try {
        for (Map<String, FileGroup> group : fileGroups.values()) {
          try {
            for (FileGroup gr : group.values()) {
              gr.clearFiles();
            }
            group.clear();
          } catch (Throwable e) {
          }

        }
      } catch (Throwable e) {
      }
      fileGroups.clear();
    } else {
      fileGroups = new LinkedHashMap<>(listSize);
    }
  }

  public boolean isEnableDefaultTrackers() {
    return enableDefaultTrackers;
  }

  public void updateTrackerStatus() {
    if (trackers != null && trackers.length > 0) {
      for (int i = 0; i < trackers.length; i++) {
        Tracker tracker = trackers[i];
        // Enabled trackers get status 1, the others 3.
        tracker.setTrackerStatus(tracker.isEnabled() ? 1 : 3);
      }
    }
  }

  /**
   * Empties all groups as clearGroups does, then sets fileGroups and originalFiles to null so the
   * next getFilesInDir takes a new snapshot and builds the tree again.
   */
  public void releaseFiles() {
    try {
      if (fileGroups != null) {
        // clear old
        for (Map<String, FileGroup> group : fileGroups.values()) {
          try {
            for (FileGroup gr : group.values()) {
              gr.clearFiles();
            }
            group.clear();
          } catch (Throwable e) {
          }

        }
        fileGroups.clear();
      }
      originalFiles = null;
      fileGroups = null;
    } catch (Exception ex) {
    }
  }

  /**
   * Replaces the tree with one built from newFiles through addFile, storing the top-level map
   * last. A null collection throws before anything is cleared, and the exception is caught,
   * leaving the old tree.
   */
  public void buildGroups(Collection<TorrentFile> newFiles) {
    try {
      clearGroups(newFiles.size());
      LinkedHashMap<String, FileGroup> topGroup = new LinkedHashMap<>();
      for (TorrentFile file : newFiles) {
        addFile(topGroup, file);
      }
      fileGroups.put("@@null@@", topGroup);
    } catch (Exception e) {
    }
  }

  public boolean hasFiles() {
    return files != null && files.length > 0;
  }

  public long getUploadSpeed() {
    return uploadSpeed;
  }


  public long getUploadedBytesValue() {
    return uploadedBytes;
  }

  public boolean isComplete() {
    return complete;
  }

  public boolean isActive() {
    return active;
  }

  public boolean hasGroups() {
    return fileGroups != null && fileGroups.size() > 0;
  }


  /**
   * Returns the torrent's own trackers, and drops the cache, when defaults are disabled, urls is
   * set, or preferences hold no default list. Otherwise it merges own trackers and defaults by URL
   * in a LinkedHashMap: own trackers come first in their order, a default whose URL is already
   * present replaces that Tracker but keeps its position, and new defaults are appended, so own
   * [A, B] with defaults [B, C] give [A, B(default), C].
   */
  public Tracker[] getTrackersWithDefaults(final Context ctx) {
    if (!enableDefaultTrackers || urls != null || DbUtils2.getPreferences(ctx).getDefaultTrackers() == null) {
      trackerCache = null;
      return trackers;
    }
    // merge with trackers
    if (trackerCache != null) {
      return trackerCache;
    }
    String[] defTrackers = DbUtils2.getPreferences(ctx).getDefaultTrackers();
    final int size = trackers == null ? defTrackers.length : trackers.length + defTrackers.length;
    Map<String, Tracker> trackersMap = new LinkedHashMap<>(size);
    if (trackers != null) {
      for (Tracker tracker : trackers) {
        trackersMap.put(tracker.getUrl(), tracker);
      }
    }
    for (String tr : defTrackers) {
      trackersMap.put(tr, new Tracker(new AnnounceEntry(tr)));
    }
    // The merged array is cached and returned on later calls without reading preferences or
    // trackers again.
    return trackerCache = trackersMap.values().toArray(new Tracker[0]);
  }

  /**
   * Returns a new list; the local name shadows the field.
   */
  public ArrayList<Tracker> getTrackerList() {
    if (this.trackers == null) {
      return new ArrayList<>(0);
    }
    ArrayList<Tracker> trackers = new ArrayList<>(this.trackers.length);
    Collections.addAll(trackers, this.trackers);
    return trackers;
  }

  public void setEnableDefaultTrackers(boolean enableDefaultTrackers) {
    this.enableDefaultTrackers = enableDefaultTrackers;
  }

  public void setUrls(String[] urls) {
    this.urls = urls;
  }

  public void setComplete(boolean complete) {
    this.complete = complete;
  }

  public void setDownloadedBytes(long downloadedBytes) {
    this.downloadedBytes = downloadedBytes;
  }

  /**
   * The hash is the source uppercased (null stays null); path and name come from DbUtils2 using
   * the base path and the source as given, not uppercased.
   */
  public void setSource(String source) {
    this.hash = source == null ? source : source.toUpperCase();
    this.path = DbUtils2.buildPath(DbUtils2.getBasePath(), source);
    this.name = DbUtils2.buildName(DbUtils2.getBasePath(), source);

  }

  public void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Sets priorities to null, so they no longer describe an older array; fileGroups, originalFiles
   * and fileMap are not touched.
   */
  public void setFiles(TorrentFile[] files) {
    this.files = files;
    this.priorities = null;
  }

  /**
   * Builds one TorrentFile per entry in the TorrentInfo's file storage, keeping its index, name,
   * path and size, with 0 done and NORMAL priority. files is assigned only after the loop, so a
   * failure part way leaves the previous array and priorities in place.
   */
  public void setFilesFromInfo(TorrentInfo tInfo) {
    try {
      FileStorage fileStorage = tInfo.files();
      List<TorrentFile> torrentFiles = new ArrayList<>(fileStorage.numFiles());
      for (int i = 0; i < fileStorage.numFiles(); i++) {
        TorrentFile torrentFile = new TorrentFile(
            i,
            fileStorage.fileName(i),
            fileStorage.filePath(i),
            0,
            fileStorage.fileSize(i),
            Priority.NORMAL);
        torrentFiles.add(torrentFile);
      }
      this.files = torrentFiles.toArray(new TorrentFile[0]);
      this.priorities = null;
    } catch (Throwable ex) {
    }
  }

  public void setTotalRemaining(long totalRemaining) {
    this.totalRemaining = totalRemaining;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public void setTotalDone(long totalDone) {
    this.totalDone = totalDone < 0 ? 0 : totalDone;
  }

  public void setDownloadSpeed(long downloadSpeed) {
    this.downloadSpeed = downloadSpeed;
  }

  public void setPiecesDone(long pDone) {
    piecesDone = pDone;
  }

  public void setRatio(double ratio) {
    this.ratio = ratio;
  }

  public void setProgress(float progress) {
    this.progress = progress;
  }

  /**
   * Each announce entry becomes a Tracker from its URL with status 3 and an empty string; a null
   * list sets trackers to null.
   */
  public void setTrackerEntries(List<AnnounceEntry> trackerEntries) {
    if (trackerEntries != null) {
      trackers = new Tracker[trackerEntries.size()];
      for (int i = 0; i < trackers.length; i++) {
        trackers[i] = new Tracker(trackerEntries.get(i).url(), 3, "");
      }
    } else {
      trackers = null;
    }

  }

  public void setPiecesTotal(long value) {
    piecesTotal = value;
  }

  public void setUploadSpeed(long uploadSpeed) {
    this.uploadSpeed = uploadSpeed;
  }

  public void setUploadedBytes(long uploadedBytes) {
    this.uploadedBytes = uploadedBytes;
  }

  public void setTrackers(Tracker[] trackers) {
    this.trackers = trackers;
  }

  public void setSeedCount(long seedCount) {
    this.seedCount = seedCount;
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  /**
   * Here parentPath is the path of the item itself and name its last segment. Every group at that
   * path or below takes the priority, which FileGroup.setPriority pushes to its files, and the
   * item's entry in its parent directory (the top-level map when the path has no slash) is updated
   * too. For "a/b" with name "b": groups "a/b" and "a/b/..." change, and so does entry "b" under
   * "a".
   */
  public void setGroupPriority(String parentPath, String name, Priority priority) {
    try {
      if (fileGroups == null || fileGroups.size() == 0) {
        return;
      }
      String childDir = parentPath;
      String parentDir;
      if (DbUtils2.isEmpty(childDir)) {
        parentDir = "";
      } else {
        parentDir = DbUtils.normalizePath(childDir, "/");
      }

      if (parentDir.contains("/")) {
        parentDir = parentDir.substring(0, parentDir.lastIndexOf('/'));
      } else {
        parentDir = "@@null@@";
      }

      for (Map.Entry<String, Map<String, FileGroup>> group : fileGroups.entrySet()) {

        // loop childs
        if (group.getKey().equals(parentPath) || group.getKey().startsWith(parentPath + "/")) {
          for (FileGroup gr : group.getValue().values()) {
            gr.setPriority(priority);
          }
          continue;
        }
        if (DbUtils2.isEmpty(parentDir)) {
          continue;
        }
        // update current dir
        if (group.getKey().equals(parentDir)) {
          // update
          FileGroup tempGr = group.getValue().get(name);
          if (tempGr != null) {
            tempGr.setPriority(priority);
          }
        }
      }
    } catch (Exception e) {
    }
  }

  public void setWantedSize(long wantedSize) {
    this.wantedSize = wantedSize;
  }

  public void setTotalSize(long totalSize) {
    this.totalSize = totalSize;
  }

  public void setAvailability(double availability) {
    this.availability = availability;
  }


  /**
   * With no files yet it takes a copy of the incoming array. Otherwise it only copies priorities
   * onto existing files with the same path: incoming files with unknown paths are ignored, and
   * none are added or removed. priorities is set to null in every case, even for a null argument.
   */
  public void mergeFiles(TorrentFile[] files) {
    this.priorities = null;
    // merge by file paths
    if (files == null) {
      return;
    }

    if (this.files == null) {
      this.files = Arrays.copyOf(files, files.length);
    } else {
      // merge
      Map<String, TorrentFile> mapFiles = getFileMap();
      for (TorrentFile file : files) {
        TorrentFile torrentFile = mapFiles.get(file.getPath());
        if (torrentFile != null) {
          torrentFile.setPriority(file.getPriority());
        }
      }
      mapFiles.clear();
    }
  }

  // State the torrent side keeps on the torrent (resume data, session figures, the .torrent file's
  // details), and the names its callers use, the obfuscated ones included.
  public String resumePath;
  public String magnet;
  public boolean seedMode;
  public boolean sequential;
  public boolean paused;
  public String comment;
  public long creationDate;
  public int pieceLength;
  public long downloadRate;
  public long uploadRate;
  public long totalUploaded;
  public int peerCount;
  public int seeds;
  public int numPeers;
  public int numSeeds;
  public long activeDuration;
  public long seedingDuration;
  public double peerSpeed;
  public long eta;
  public boolean downloadEnabled = true;
  public boolean newTorrent = true;
  public long seeders;
  public long leechers;
  public String savePath;
  public TorrentInfo torrentInfo;
  /**
   * Held as a plain Object and set to null by close.
   */
  public Object listener;
  public boolean seeding;

  /**
   * Each method from here to setPeerList forwards to the method it calls and returns this for
   * chaining; the two taking a TorrentInfo also store it in torrentInfo.
   */
  public Torrent ۦۘۘ(boolean selected) {
    setAllSelected(selected);
    return this;
  }

  public Torrent ۦۘۙ(String parentPath, TorrentFile torrentFile, boolean selected) {
    setFileSelected(parentPath, torrentFile, selected);
    return this;
  }

  public Torrent ۦۘ۠() {
    releaseFiles();
    return this;
  }

  public Torrent ۦۘۡ(Collection<TorrentFile> files) {
    buildGroups(files);
    return this;
  }

  public Torrent ۦۙۡ(TorrentFile[] files) {
    setFiles(files);
    return this;
  }

  public Torrent setTorrentFiles(TorrentFile[] files) {
    setFiles(files);
    return this;
  }

  public Torrent ۦۙۢ(TorrentInfo info) {
    this.torrentInfo = info;
    setFilesFromInfo(info);
    return this;
  }

  public Torrent setTorrentInfo(TorrentInfo info) {
    return ۦۙۢ(info);
  }

  public Torrent ۦۚۜ(List<AnnounceEntry> entries) {
    setTrackerEntries(entries);
    return this;
  }

  public Torrent ۦۚۢ(Tracker[] trackers) {
    setTrackers(trackers);
    return this;
  }

  public Torrent setPeerList(Peer[] peers) {
    setPeers(peers);
    return this;
  }

  /** The indexes of the files chosen for download. */
  public int[] getFileIndexes() {
    // Counts first so the array has exactly the right size, then fills it in array order, skipping
    // null entries; selected files at positions 0 and 2 of 3 give [0, 2], and no files gives null,
    // not an empty array.
    if (files == null) return null;
    int count = 0;
    for (TorrentFile f : files) if (f != null && f.isSelected()) count++;
    int[] indexes = new int[count];
    int n = 0;
    for (int i = 0; i < files.length; i++) if (files[i] != null && files[i].isSelected()) indexes[n++] = i;
    return indexes;
  }

  /** Drops the file groups and the file snapshot, so they are built again from the files. */
  public void refresh() {
    fileGroups = null;
    originalFiles = null;
  }

  /** Lets go of the file lists and the listener once the details screen closes. */
  public void close() {
    releaseFiles();
    listener = null;
  }

  public String getComment() {
    return comment;
  }

  public Torrent setComment(String value) {
    this.comment = value;
    return this;
  }

  public long getCreationDate() {
    return creationDate;
  }

  public Torrent setCreationDate(long value) {
    this.creationDate = value;
    return this;
  }

  public long getDownloaded() {
    return downloadedBytes;
  }

  public Torrent setDownloaded(int value) {
    this.downloadedBytes = value;
    return this;
  }

  /**
   * Unless set, the .torrent and resume files of a torrent are the ones of its info hash in the
   * app's torrent folder, where the resolve task saves the .torrent (null without a hash).
   */
  private String hashPath(String ending) {
    if (hash == null || DbUtils2.getAppContext() == null) {
      return null;
    }
    // The file name is the lowercased hash; the ".torrent" ending is cut off by its length and
    // replaced, so a path ending "abcd.torrent" with ending ".resume" becomes one ending
    // "abcd.resume". This expects the returned path to end in ".torrent".
    String torrentFile = DbUtils2.getTorrentFilePath(DbUtils2.getAppContext(), hash.toLowerCase());
    return torrentFile.substring(0, torrentFile.length() - ".torrent".length()) + ending;
  }

  /**
   * This and the next three path getters return the same value: path when set, else the
   * hash-derived .torrent path.
   */
  public String getFilePath() {
    return path != null ? path : hashPath(".torrent");
  }

  public String getTorrentPath() {
    return path != null ? path : hashPath(".torrent");
  }

  public String getTorrentFilePath() {
    return path != null ? path : hashPath(".torrent");
  }

  public String ۦۗۘ() {
    return path != null ? path : hashPath(".torrent");
  }

  public String getInfoHash() {
    return hash;
  }

  public String ۦۗۡ() {
    return hash;
  }

  public Torrent setInfoHash(String value) {
    this.hash = value;
    return this;
  }

  public Torrent setHash(String value) {
    this.hash = value;
    return this;
  }

  public String getMagnet() {
    return magnet;
  }

  public Torrent setMagnet(String value) {
    this.magnet = value;
    return this;
  }

  public List<Priority> getPriorities() {
    return getPriorityList();
  }

  /**
   * resumePath when set, else the hash-derived .resume path; this and the getter after it behave
   * the same.
   */
  public String getResumePath() {
    return resumePath != null ? resumePath : hashPath(".resume");
  }

  public String ۦۗۜ() {
    return resumePath != null ? resumePath : hashPath(".resume");
  }

  public Torrent setResumePath(String value) {
    this.resumePath = value;
    return this;
  }

  public long getTotalUploaded() {
    return totalUploaded;
  }

  public Torrent setTotalUploaded(long value) {
    this.totalUploaded = value;
    return this;
  }

  public long getUploaded() {
    return uploadedBytes;
  }

  public Torrent setUploaded(long value) {
    this.uploadedBytes = value;
    return this;
  }

  public boolean isPaused() {
    return paused;
  }

  public Torrent setPaused(boolean value) {
    this.paused = value;
    return this;
  }

  public boolean isSeedMode() {
    return seedMode;
  }

  public Torrent setSeedMode(boolean value) {
    this.seedMode = value;
    return this;
  }

  public boolean isSequential() {
    return sequential;
  }

  public Torrent setSequential(boolean value) {
    this.sequential = value;
    return this;
  }

  /**
   * The setActiveDuration, setActiveTime and setTotalActiveTime overloads all write
   * activeDuration, with int values widened to long.
   */
  public Torrent setActiveDuration(long value) {
    this.activeDuration = value;
    return this;
  }

  public Torrent setActiveTime(long value) {
    this.activeDuration = value;
    return this;
  }

  public Torrent setActiveTime(int value) {
    this.activeDuration = value;
    return this;
  }

  public Torrent setTotalActiveTime(int value) {
    this.activeDuration = value;
    return this;
  }

  public Torrent setActiveDuration(int value) {
    this.activeDuration = value;
    return this;
  }

  /**
   * These three setters all write seedingDuration.
   */
  public Torrent setSeedingDuration(long value) {
    this.seedingDuration = value;
    return this;
  }

  public Torrent setSeedingTime(int value) {
    this.seedingDuration = value;
    return this;
  }

  public Torrent setSeedingDuration(int value) {
    this.seedingDuration = value;
    return this;
  }

  /**
   * Writes the same complete flag as setComplete.
   */
  public Torrent setDone(boolean value) {
    this.complete = value;
    return this;
  }

  public Torrent setDownloadEnabled(boolean value) {
    this.downloadEnabled = value;
    return this;
  }

  /**
   * downloadRate is a field separate from downloadSpeed: these setters and setX write only
   * downloadRate, while getDownloadSpeed and getSpeedText read downloadSpeed.
   */
  public Torrent setDownloadRate(long value) {
    this.downloadRate = value;
    return this;
  }

  public Torrent setDownloadRate(int value) {
    this.downloadRate = value;
    return this;
  }

  public Torrent setX(long value) {
    this.downloadRate = value;
    return this;
  }

  /**
   * Likewise these setters and setY write uploadRate, not the uploadSpeed that getUploadSpeed and
   * getSpeedText read.
   */
  public Torrent setUploadRate(long value) {
    this.uploadRate = value;
    return this;
  }

  public Torrent setUploadRate(int value) {
    this.uploadRate = value;
    return this;
  }

  public Torrent setY(long value) {
    this.uploadRate = value;
    return this;
  }

  public Torrent setEta(long value) {
    this.eta = value;
    return this;
  }

  /**
   * These five int setters and setPiecesDone(long) all write piecesDone, which getProgressText
   * shows.
   */
  public Torrent setHavePieceCount(int value) {
    this.piecesDone = value;
    return this;
  }

  public Torrent setHavePieces(int value) {
    this.piecesDone = value;
    return this;
  }

  public Torrent setPiecesCount(int value) {
    this.piecesDone = value;
    return this;
  }

  public Torrent setDownloadedPieces(int value) {
    this.piecesDone = value;
    return this;
  }

  public Torrent setPiecesDone(int value) {
    this.piecesDone = value;
    return this;
  }

  /**
   * setNumPieces, setPieceCount, setTotalPieces and both setPiecesTotal overloads write
   * piecesTotal.
   */
  public Torrent setNumPieces(int value) {
    this.piecesTotal = value;
    return this;
  }

  public Torrent setPieceCount(int value) {
    this.piecesTotal = value;
    return this;
  }

  public Torrent setTotalPieces(int value) {
    this.piecesTotal = value;
    return this;
  }

  public Torrent setPiecesTotal(int value) {
    this.piecesTotal = value;
    return this;
  }

  public Torrent setPieceLength(int value) {
    this.pieceLength = value;
    return this;
  }

  public long getSeeders() {
    return seeders;
  }

  public Torrent setSeeders(int value) {
    this.seeders = value;
    return this;
  }

  public Torrent setSeeders(long value) {
    this.seeders = value;
    return this;
  }

  public long getLeechers() {
    return leechers;
  }

  public Torrent setLeechers(int value) {
    this.leechers = value;
    return this;
  }

  public Torrent setLeechers(long value) {
    this.leechers = value;
    return this;
  }

  public Torrent setListener(Object value) {
    this.listener = value;
    return this;
  }

  public Torrent setName(String value) {
    this.name = value;
    return this;
  }

  public boolean isNewTorrent() {
    return newTorrent;
  }

  public Torrent setNewTorrent(boolean value) {
    this.newTorrent = value;
    return this;
  }

  /**
   * numPeers, numSeeds, seeds and peerCount are separate fields, each with its own setter, and
   * none of them feeds seedCount.
   */
  public Torrent setNumPeers(int value) {
    this.numPeers = value;
    return this;
  }

  public Torrent setNumSeeds(int value) {
    this.numSeeds = value;
    return this;
  }

  public Torrent setSeeds(int value) {
    this.seeds = value;
    return this;
  }

  public Torrent setPeers(int value) {
    this.peerCount = value;
    return this;
  }

  public Torrent setPeerSpeed(double value) {
    this.peerSpeed = value;
    return this;
  }

  /**
   * These setters, setRatio and the two that follow all write ratio, which getRatio returns.
   */
  public Torrent setRatioValue(double value) {
    this.ratio = value;
    return this;
  }

  public Torrent setSeedRatio(double value) {
    this.ratio = value;
    return this;
  }

  public Torrent setShareRatio(double value) {
    this.ratio = value;
    return this;
  }

  public Torrent ۦۙ۫(double value) {
    this.ratio = value;
    return this;
  }

  public Torrent ۦۚ۫(double value) {
    this.ratio = value;
    return this;
  }

  public Torrent setSavePath(String value) {
    this.savePath = value;
    return this;
  }

  public Torrent setSeeding(boolean value) {
    this.seeding = value;
    return this;
  }

  /**
   * Returns urls, the same array whose being non-null keeps default trackers out in
   * getTrackersWithDefaults; setUrls, setTrackerUrls, setNewTrackers and the setter after
   * setTrackerUrls all write it.
   */
  public String[] getTrackerUrls() {
    return urls;
  }

  public Torrent setTrackerUrls(String[] value) {
    this.urls = value;
    return this;
  }

  public Torrent ۦۙۚ(String[] value) {
    this.urls = value;
    return this;
  }

  public Collection<TorrentFile> getFileCollection() {
    return collectFiles();
  }

  /**
   * Same test as hasFiles.
   */
  public boolean isMetadataLoaded() {
    return files != null && files.length > 0;
  }

  /**
   * Checks only an explicitly set resumePath on disk; the hash-derived default from getResumePath
   * is not considered.
   */
  public boolean isResumed() {
    return resumePath != null && new java.io.File(resumePath).exists();
  }

  public Torrent setNewTrackers(String[] trackers) {
    this.urls = trackers;
    return this;
  }

  /**
   * Narrows to float before storing.
   */
  public void setProgress(double progress) {
    setProgress((float) progress);
  }

  public Torrent ۦۚۦ(String parentPath, String name, Priority priority) {
    setGroupPriority(parentPath, name, priority);
    return this;
  }
}
