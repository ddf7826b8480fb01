/*
 * Wraps one torrent download: a session TorrentHandle paired with the DownloadInfo record the rest
 * of the app reads, and keeps the record in step with the session. updateStatus is the main sync
 * path. It snapshots the handle's status, file progress and priorities once, derives a state code,
 * sizes, speeds, peer counts, ratio and ETA from them, and writes the results into info and its
 * Torrent. Tracker edits go to both the handle and the record and then request resume data. When
 * the session's alert arrives, onSaveResumeData saves the record and writes the bencoded resume
 * file. Almost every handle call is first guarded by a null and isValid check, and volatile flags
 * carry the task's lifecycle marks between threads; reset and resetDirty clear them in groups.
 */
package app.download;

import android.content.Context;
import android.util.Log;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Peer;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.TorrentFile;
import com.aspsine.multithreaddownload.Tracker;
import com.obmerix.jlibtorrent.AnnounceEntry;
import com.obmerix.jlibtorrent.FileStorage;
import com.obmerix.jlibtorrent.Priority;
import com.obmerix.jlibtorrent.SessionHandle;
import com.obmerix.jlibtorrent.TorrentFlags;
import com.obmerix.jlibtorrent.TorrentHandle;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.obmerix.jlibtorrent.TorrentStatus;
import com.obmerix.jlibtorrent.Vectors;
import com.obmerix.jlibtorrent.alerts.SaveResumeDataAlert;
import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.announce_entry;
import com.obmerix.jlibtorrent.swig.announce_entry_vector;
import com.obmerix.jlibtorrent.swig.peer_info_vector;
import com.obmerix.jlibtorrent.swig.torrent_flags_t;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TorrentTask {

    public final Context context;
    public final EngineInterface engine;
    public TorrentHandle torrentHandle;
    public DownloadInfo info;
    /**
     * Wall-clock milliseconds of the last resume-data request, used by saveResumeData to throttle
     * requests. It starts at 0, so the first unforced call always passes the 10-second window.
     */
    public volatile long lastResumeSave;

    /**
     * Code outside this class sets the dirty marks through their setters; resetDirty clears all
     * four at once, and recheck and reset both go through it.
     */
    public volatile boolean trackersDirty = false;
    public volatile boolean resumeDirty = false;
    public volatile boolean announceDirty = false;
    public volatile boolean recheckDirty = false;
    public volatile boolean metadataPending = false;
    public volatile boolean stopping = false;
    public volatile boolean limitsApplied = false;
    public volatile boolean sessionReady = false;
    public volatile boolean torrentAdded = false;
    public volatile boolean completed = false;

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Used before the torrent is in the session. The handle stays null, so every guarded method
     * returns its empty value (0, false or null) until setHandle is called. The info hash is taken
     * from the record.
     */
    public TorrentTask(Context context, EngineInterface engine, DownloadInfo info) {
        this.context = context;
        this.engine = engine;
        this.torrentHandle = null;
        this.info = info;
        this.infoHash = info.getHash();
    }

    /**
     * The hash comes from the live handle rather than the record, so a record holding a different
     * hash keeps it until setInfoHash syncs both.
     */
    public TorrentTask(Context context, EngineInterface engine, TorrentHandle handle, DownloadInfo info) {
        this.context = context;
        this.engine = engine;
        this.torrentHandle = handle;
        this.info = info;
        this.infoHash = handle.infoHash().toString();
    }

    public TorrentHandle getTorrentHandle() {
        return torrentHandle;
    }

    public void setHandle(TorrentHandle torrentHandle) {
        this.torrentHandle = torrentHandle;
    }

    public String getName() {
        return info.getTitle();
    }

    public double getRatio() {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return 0;
        }
        // Example: 500 MB uploaded, a download counter of 1 MB and 300 MB done on disk. Since 1 is
        // below 300 × 0.01 = 3, down becomes 300 and the ratio is 500 / 300 ≈ 1.67.
        long up = getTotalUploaded();
        long down = getTotalDownloaded();
        long realDown = torrentHandle.status().totalDone();
        // a download counter far below the bytes on disk falls back to the bytes on disk
        if (down < realDown * 0.01) {
            down = realDown;
        }
        // Uploading with nothing downloaded reports the 9999 cap, the same cap Math.min applies to
        // a real ratio.
        if (down == 0) {
            return up != 0 ? 9999 : 0;
        } else {
            return Math.min((double) up / down, 9999);
        }
    }

    public boolean isStopping() {
        return stopping;
    }

    public boolean isLimitsApplied() {
        return limitsApplied;
    }

    public final Priority[] getFilePriorities() {
        // The handle is not null-checked here, so callers must hold a handle. If the bulk read
        // throws, the fallback asks for each file's priority by index, using the file count from
        // the torrent info, so that path needs metadata.
        try {
            return torrentHandle.filePriorities();
        } catch (Throwable e) {
            final int fileNum = torrentHandle.torrentFile().numFiles();
            final Priority[] priorities = new Priority[fileNum];
            for (int i = 0; i < fileNum; ++i) {
                priorities[i] = torrentHandle.filePriority(i);
            }
            return priorities;
        }
    }

    public DownloadInfo getInfo() {
        return info;
    }

    public boolean isMetadataPending() {
        return metadataPending;
    }

    public boolean isTrackersDirty() {
        return trackersDirty;
    }

    public boolean isResumeDirty() {
        return resumeDirty;
    }

    public boolean isAnnounceDirty() {
        return announceDirty;
    }

    public boolean isRecheckDirty() {
        return recheckDirty;
    }

    public void setMetadataPending(boolean metadataPending) {
        this.metadataPending = metadataPending;
    }

    public void setStopping(boolean stopping) {
        this.stopping = stopping;
    }

    public void setLimitsApplied(boolean limitsApplied) {
        this.limitsApplied = limitsApplied;
    }

    public boolean isSessionReady() {
        return sessionReady;
    }

    public boolean isTorrentAdded() {
        return torrentAdded;
    }

    public void setTorrentAdded(boolean torrentAdded) {
        this.torrentAdded = torrentAdded;
    }

    public void setAnnounceDirty(boolean dirty) {
        this.announceDirty = dirty;
    }

    public void setTrackersDirty(boolean dirty) {
        this.trackersDirty = dirty;
    }

    public void setRecheckDirty(boolean dirty) {
        this.recheckDirty = dirty;
    }

    public void setResumeDirty(boolean dirty) {
        this.resumeDirty = dirty;
    }


    public String getSavePath() {
        return info.getSavePath();
    }


    /**
     * Only the record's Torrent changes. getSavePath reads from info itself, and the handle's
     * storage is not moved by this call.
     */
    public void setSavePath(String savePath) {
        info.getTorrent().setSavePath(savePath);
    }

    /**
     * Merges the given record into the held one instead of replacing it, so this.info keeps its
     * identity for anyone holding it.
     */
    public void updateInfo(DownloadInfo info) {
        this.info.mergeInfo(info, false);
    }

    /**
     * Merges new URLs into the handle's tracker list instead of replacing it. Existing entries
     * keep their order and are keyed by URL, and each new URL not yet present is appended once.
     * Example: the handle has A, B and trackers is B, C, C; the result is A, B, C. Null or empty
     * input returns before the handle is touched, but a non-empty call needs a non-null handle.
     */
    public void updateTrackers(String[] trackers) {
        if (trackers == null || trackers.length == 0) {
            return;
        }
        // When the handle yields no list, the torrent file's own trackers seed the merge.
        announce_entry_vector trackerEntries = torrentHandle.swig().trackers();
        if (trackerEntries == null) {
            trackerEntries = torrentHandle.torrentFile().swig().trackers();
        }
        announce_entry_vector updatedTrackers;
        Map<String, announce_entry> existing;
        if (trackerEntries != null) {
            // The map is sized for the worst case where every incoming URL is new.
            int totalLength = (int) trackerEntries.size() + trackers.length;
            updatedTrackers = new announce_entry_vector();
            existing = new HashMap<>(totalLength);
            for (int i = 0; i < trackerEntries.size(); i++) {
                announce_entry entry = trackerEntries.get(i);
                existing.put(Vectors.byte_vector2ascii(entry.get_url()), entry);
                updatedTrackers.push_back(entry);
            }
        } else {
            updatedTrackers = new announce_entry_vector();
            existing = new HashMap<>(trackers.length);
        }
        for (String url : trackers) {
            if (!existing.containsKey(url)) {
                announce_entry entry = new announce_entry(Vectors.ascii2byte_vector(url));
                updatedTrackers.push_back(entry);
                existing.put(url, entry);
            }
        }
        existing.clear();
        // Updating the record is best effort: if building a Tracker throws, it is swallowed and
        // the handle still gets the merged list.
        try {
            List<Tracker> updated = new ArrayList<>();
            for (int i = 0; i < updatedTrackers.size(); i++) {
                updated.add(new Tracker(updatedTrackers.get(i)));
            }
            info.getTorrent().setTrackers(updated.toArray(new Tracker[0]));
            updated.clear();
        } catch (Throwable ignored) {
        }
        // Replacing the trackers is followed by a resume-data request, so the new list reaches the
        // resume file through onSaveResumeData.
        torrentHandle.swig().replace_trackers(updatedTrackers);
        torrentHandle.saveResumeData();
    }

    /**
     * The limit is in KiB/s. Values from 8 to 10239 become bytes per second; for example, 100
     * gives 102400. Any other value, including 0, negatives and 10240 and above, sets 0, which
     * libtorrent treats as unlimited.
     */
    public void setDownloadLimit(int limit) {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return;
        }
        if (limit >= 8 && limit < 10240) {
            torrentHandle.setDownloadLimit(limit * 1024);
        } else {
            torrentHandle.setDownloadLimit(0);
        }
    }

    public void setUploadLimit(int limit) {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return;
        }
        // Same scheme as setDownloadLimit, but the lowest accepted value is 1 KiB/s instead of 8.
        if (limit >= 1 && limit < 10240) {
            torrentHandle.setUploadLimit(limit * 1024);
        } else {
            torrentHandle.setUploadLimit(0);
        }
    }

    public void resetDirty() {
        setTrackersDirty(false);
        setResumeDirty(false);
        setAnnounceDirty(false);
        setRecheckDirty(false);
    }

    /**
     * Returns the seconds left as remaining bytes divided by the payload rate in bytes per second.
     * Example: 10485760 bytes left at 1048576 B/s gives 10. It returns 0 when ETA is disabled,
     * there is no valid handle, or nothing is left, and it returns -1 when the transfer is stalled
     * at a zero rate.
     */
    public long getEta(long lastByte, long totalBytes) {
        if (torrentHandle == null || !torrentHandle.isValid() || !info.isEtaEnabled()) {
            return 0L;
        }
        final long size = totalBytes - lastByte;
        final long speed = torrentHandle.status().downloadPayloadRate();
        if (size <= 0) {
            return 0L;
        }
        if (speed <= 0) {
            return -1L;
        }
        return size / speed;
    }

    public long getTotalUploaded() {
        if (torrentHandle != null && torrentHandle.isValid()) {
            return torrentHandle.status().allTimeUpload();
        }
        return 0L;
    }

    public long getTotalDownloaded() {
        if (torrentHandle != null && torrentHandle.isValid()) {
            return torrentHandle.status().allTimeDownload();
        }
        return 0L;
    }

    /**
     * Unlike updateTrackers, this replaces the handle's trackers outright with the record's custom
     * URL list. Empty entries and the REMOVE and ADD markers (in any case) are dropped, and
     * duplicates keep their first position. Example: a, ADD, empty, a, b gives a, b. A null URL
     * list returns early and leaves the record untouched.
     */
    public void refreshTrackers() {
        String[] customTrackers = info.getTorrent().getUrls();
        if (torrentHandle == null || customTrackers == null || !torrentHandle.isValid()) {
            return;
        }
        List<String> trackers = new ArrayList<>();
        for (String tracker : customTrackers) {
            if (DbUtils2.isEmpty(tracker)) {
                continue;
            }
            if (tracker.equalsIgnoreCase("REMOVE")) {
                continue;
            }
            if (tracker.equalsIgnoreCase("ADD")) {
                continue;
            }
            if (!trackers.contains(tracker)) {
                trackers.add(tracker);
            }
        }
        // The URL list is cleared once it has been read, so the same custom list is not applied
        // again on the next refresh.
        info.getTorrent().setUrls(null);
        List<AnnounceEntry> refreshed = new ArrayList<>(trackers.size());
        for (String tracker : trackers) {
            refreshed.add(new AnnounceEntry(tracker));
        }
        try {
            List<Tracker> updated = new ArrayList<>();
            for (AnnounceEntry entry : refreshed) {
                updated.add(new Tracker(entry.swig()));
            }
            info.getTorrent().setTrackers(updated.toArray(new Tracker[0]));
            updated.clear();
        } catch (Throwable ignored) {
        }
        // The record keeps whatever it had if building a Tracker failed above; the handle still
        // receives every entry.
        torrentHandle.replaceTrackers(refreshed);
        torrentHandle.saveResumeData();
    }

    public void persist() {
        DbUtils2.saveTask(info.getUrl(), info.getTitle());
    }

    public boolean reannounce() {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return false;
        }
        torrentHandle.forceReannounce();
        return true;
    }

    // Requests resume data at most once every 10 seconds unless forced.
    public boolean saveResumeData(boolean force) {
        final long now = System.currentTimeMillis();
        if (!force) {
            if (now - lastResumeSave < 10000) {
                return false;
            }
        }
        // The timestamp moves before the handle check, so a call made while the handle is invalid
        // still restarts the 10-second window. Example: after a request at t=0, an unforced call
        // at t=5000 returns false.
        lastResumeSave = now;
        try {
            if (torrentHandle == null || !torrentHandle.isValid()) {
                return false;
            }
            // Only requests the data. The actual write happens later, in onSaveResumeData, when
            // the session's SaveResumeDataAlert arrives.
            torrentHandle.saveResumeData();
            return true;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Error triggering resume data of ").append(info.getTitle()).append(":");
            sb.append(Log.getStackTraceString(e));
            Log.e("TorrentTask", sb.toString());
        }
        return false;
    }

    /**
     * Handles the alert produced by a saveResumeData request. It saves the record through the
     * download record store first, then writes the alert's parameters, encoded as bencoded resume
     * data, to the torrent's resume path. Every error is swallowed, so a failed write leaves the
     * previous file and nothing propagates to the alert dispatcher.
     */
    public void onSaveResumeData(SaveResumeDataAlert alert) {
        try {
            if (torrentHandle == null || !torrentHandle.isValid()) {
                return;
            }
            DownloadTaskManager.getInstance().getDownloadRecord().saveDownload(info);
            StorageFile file = new StorageFile(info.getTorrent().getResumePath());
            file.write(Vectors.byte_vector2bytes(add_torrent_params.write_resume_data(alert.params().swig()).bencode()));
        } catch (Throwable ignored) {

        }
    }

    /**
     * Clears all dirty marks first, since a recheck makes pending tracker, announce and resume
     * changes moot. When asked, it resumes a paused torrent before the check so the torrent keeps
     * running after the check ends; it passes false so no forced resume save is made for that
     * step.
     */
    public void recheck(boolean startAfterCheck) {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return;
        }
        resetDirty();
        if (startAfterCheck && DbUtils2.isPaused(torrentHandle.status())) {
            resume(false);
        }
        torrentHandle.forceRecheck();
    }

    /**
     * Clears AUTO_MANAGED so the session's queuing does not pause or start the torrent on its own,
     * then sets or clears DISABLE_PEX to match the current settings. DbUtils2 receives both the
     * old and the new flag sets. After resuming, a torrent that was fetching metadata and now has
     * it gets a forced resume-data save, which bypasses the 10-second throttle.
     */
    public void resume(boolean metaDataDownload) {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return;
        }
        torrent_flags_t before = torrentHandle.flags();
        torrent_flags_t after = before.and_(TorrentFlags.AUTO_MANAGED.inv());
        final boolean pex = DbUtils2.getSettings(context).isPexEnabled();
        after = pex ? after.and_(TorrentFlags.DISABLE_PEX.inv()) : after.or_(TorrentFlags.DISABLE_PEX);
        DbUtils2.updateTorrentFlags(torrentHandle, before, after);
        torrentHandle.resume();
        if (metaDataDownload && torrentHandle.status(true).hasMetadata()) {
            saveResumeData(true);
        }
    }

    /**
     * True only for a complete torrent that is not stopped; updateStatus treats this as the
     * start-seeding case.
     */
    public boolean shouldResume(boolean complete) {
        return complete && !isStopped();
    }

    /**
     * Stopped means any of these: no handle, a valid handle whose status is paused, a paused
     * engine, or an engine that has not started. A non-null but invalid handle counts as stopped
     * only through the engine checks.
     */
    public boolean isStopped() {
        return torrentHandle == null || (torrentHandle.isValid() && DbUtils2.isPaused(torrentHandle.status(true))) || engine.isPaused() || !engine.isStarted();
    }

    /**
     * Removes the torrent from the engine, optionally deleting its downloaded files.
     *
     * @param deleteFiles whether the downloaded files being deleted.
     */
    public void remove(boolean deleteFiles) {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return;
        }
        if (deleteFiles) {
            // Without a valid handle nothing reaches the engine, so the files stay on disk even
            // when deleteFiles is true.
            engine.remove(torrentHandle, SessionHandle.DELETE_FILES);
        } else {
            engine.remove(torrentHandle);
        }
    }

    /**
     * Mirrors resume without touching PEX: it clears AUTO_MANAGED so the session queue will not
     * restart the torrent, then pauses it. It returns true only when a forced resume-data request
     * was made, which needs metadata; isResumePending relies on this return value.
     */
    public boolean pause() {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return false;
        }
        torrent_flags_t before = torrentHandle.flags();
        torrent_flags_t after = before.and_(TorrentFlags.AUTO_MANAGED.inv());
        DbUtils2.updateTorrentFlags(torrentHandle, before, after);
        torrentHandle.pause();
        if (torrentHandle.status(true).hasMetadata()) {
            return saveResumeData(true);
        }
        return false;
    }

    public synchronized void updateStatus(boolean isFinished) {
        updateStatus(isFinished, null);
    }

    /**
     * Synchronized so two status refreshes cannot interleave their writes to the same record.
     * isFinished set to true skips the state-code logic and zeroes the progress, but still
     * refreshes sizes, speeds, peers and file rows.
     */
    public synchronized void updateStatus(boolean isFinished, Priority[] filePriorities) {
        try {
            if (info == null || info.getTorrent() == null) {
                return;
            }
            // With no valid handle, or once the record is marked finished, only the progress is
            // reset to 0 and nothing else is refreshed.
            if (torrentHandle == null || !torrentHandle.isValid() || info.isFinished()) {
                if (info != null && info.getTorrent() != null) {
                    info.getTorrent().setProgress(0);
                }
                return;
            }
            if (!isFinished) {
                if (info.getTorrent().isPaused()) {
                    info.getTorrent().setProgress(0F);
                    return;
                }
            }
            final int seeds = getNumSeeds();
            final int peers = getNumPeers();

            // File progress and priorities are read once and passed to the completion test, the
            // wanted-bytes sum and the file rows, so all three work from the same snapshot.
            final long[] fileProgress = torrentHandle.fileProgress();
            if (filePriorities == null) {
                filePriorities = getFilePriorities();
            }
            boolean hasFinishedDownload = isDownloadComplete(fileProgress, filePriorities);
            boolean startSeeding = shouldResume(hasFinishedDownload);
            final long wantedBytes = getWantedSize(filePriorities);
            if (!isFinished) {
                TorrentStatus.State state = torrentHandle.status().state();
                // State codes follow the session state. Checking files or checking resume data
                // gives 133, fetching metadata 134, complete and running 135, complete but stopped
                // 105, and downloading 104. Any other state gives 137 when no peers are connected,
                // and otherwise leaves the code unchanged.
                if (state == TorrentStatus.State.CHECKING_FILES) {
                    info.getTorrent().setProgress(torrentHandle.status().progress());
                    info.setStateCode(133);
                } else {
                    info.getParentInfo().getTorrent().setProgress(0f);
                    // While only metadata is being fetched there are no files or sizes yet, so the
                    // method returns after refreshing trackers and peers.
                    if (state == TorrentStatus.State.DOWNLOADING_METADATA) {
                        info.setStateCode(134);
                        applyTrackers(info.getTorrent());
                        computePeerSpeed(seeds);
                        return;
                    }
                    if (startSeeding) {
                        info.setStateCode(135);
                    } else if (hasFinishedDownload) {
                        info.setStateCode(105);
                    } else if (state != TorrentStatus.State.CHECKING_RESUME_DATA) {
                        if (state == TorrentStatus.State.DOWNLOADING) {
                            info.setStateCode(104);
                        } else if (peers <= 0) {
                            info.setStateCode(137);
                        }
                    } else {
                        info.setStateCode(133);
                    }
                }
            } else {
                info.getTorrent().setProgress(0f);
            }
            info.setTotalSize(wantedBytes);
            info.setDownloadSpeed(getDownloadRate(hasFinishedDownload));
            if (info.getStartTime() <= 0) {
                info.setStartTime(System.currentTimeMillis());
            }
            // The completion time is stamped once; later calls keep the first value.
            if ((hasFinishedDownload || startSeeding)) {
                if (info.getCompleteTime() <= 0) {
                    info.setCompleteTime(System.currentTimeMillis());
                }
            }
            TorrentInfo ti = torrentHandle.torrentFile();
            String name = null;
            if (ti != null) {
                name = ti.name();
                if (info.getTorrent().getComment() == null) {
                    info.getTorrent().setComment(ti.comment());
                }
                if (info.getTorrent().getCreationDate() <= 0) {
                    // The torrent's creation date is in seconds and the record keeps milliseconds;
                    // for example, 1600000000 becomes 1600000000000.
                    info.getTorrent().setCreationDate(ti.creationDate() * 1000L);
                }
                info.getTorrent().setPiecesTotal(ti.numPieces());
                info.getTorrent().setPieceLength(ti.pieceLength());
            } else {
                name = torrentHandle.name();
            }
            //dont apply the title unless _metadata has named it..
            if (!DbUtils2.isEmpty(name) && !name.toLowerCase().startsWith("magnet:?")) {
                info.setName(name);
            }
            info.getTorrent().setDownloadSpeed(getDownloadRate(hasFinishedDownload));
            info.getTorrent().setUploadSpeed(getUploadRate(hasFinishedDownload));
            info.getTorrent().setUploadedBytes(getTotalUploaded());
            final int infoPeers = getListPeers();
            final int infoSeeds = getListSeeds();

            // The shown totals take the larger of the connected count and the count in the peer
            // list. setNumPeers and setNumSeeds keep the connected counts alone.
            final int numSeeds = seeds > infoSeeds ? seeds : infoSeeds;
            final int numPeers = peers > infoPeers ? peers : infoPeers;
            info.getTorrent().setPeers(numPeers);
            info.getTorrent().setSeedCount(numSeeds);
            info.getTorrent().setNumPeers(peers);
            info.getTorrent().setNumSeeds(seeds);
            info.getTorrent().setRatio(getRatio());
            info.getTorrent().setActiveDuration(getActiveDuration());
            info.getTorrent().setSeedingDuration(getSeedingDuration());
            info.getTorrent().setPiecesDone(getNumPieces());
            applyTrackers(info.getTorrent());
            // The returned value is the summed speed of connected seeds, or the seed count when
            // peer details are unavailable.
            double topSeerSpeed = computePeerSpeed(seeds);
            info.getTorrent().setPeerSpeed(topSeerSpeed);
            long lastFinishedBytes = getWantedBytes(fileProgress, filePriorities);
            // A zero wanted-bytes reading after earlier progress returns early. The last known
            // progress is kept, and the file rows and ETA are not refreshed on this pass.
            if (lastFinishedBytes <= 0 && info.getLastFinishedBytes() != 0) {
                return;
            }
            // Finished bytes are frozen while the code is 133 or 136, so a file check does not
            // replace the progress counter with partial values.
            if (info.getStateCode() != 133 && info.getStateCode() != 136) {
                info.setFinishedBytes(lastFinishedBytes);
            }
            applyFileProgress(info.getTorrent(), fileProgress);
            info.getTorrent().setEta(getEta(info.getLastFinishedBytes(), wantedBytes));
        } catch (Throwable e) {
        }
    }

    /**
     * Rebuilds the file rows when there are none or the count differs from the progress array;
     * otherwise it updates the downloaded bytes in place by index. A rebuild can store null when
     * the torrent has no file information.
     */
    public final void applyFileProgress(Torrent torrent, long[] fileProgress) {
        if (torrent.getFiles() == null || (torrent.getFiles().length != fileProgress.length)) {
            torrent.setFiles(getTorrentFiles(fileProgress));
        } else {
            for (int i = 0; i < torrent.getFiles().length; i++) {
                torrent.getFiles()[i].setDownloaded(fileProgress[i]);
            }
        }
    }

    /**
     * Called only after updateStatus has checked the handle. It follows the same pattern as
     * applyFileProgress: it rebuilds when the count changes and otherwise updates each Tracker
     * from the entry at the same index.
     */
    public final void applyTrackers(Torrent torrent) {
        announce_entry_vector trackerEntries = torrentHandle.swig().trackers();
        if (torrent.getTrackers() == null || (torrent.getTrackers().length != trackerEntries.size())) {
            torrent.setTrackers(toTrackers(trackerEntries));
        } else {
            for (int i = 0; i < torrent.getTrackers().length; i++) {
                torrent.getTrackers()[i].updateEntry(trackerEntries.get(i));
            }
        }
    }

    /**
     * An entry that fails to convert leaves a null slot, so the array length always equals
     * v.size() and indexes stay aligned with the handle's list.
     */
    public Tracker[] toTrackers(announce_entry_vector v) {
        int size = (int) v.size();
        Tracker[] trackers = new Tracker[size];
        for (int i = 0; i < size; i++) {
            try {
                trackers[i] = new Tracker(v.get(i));
            } catch (Exception ignored) {
            }
        }
        return trackers;
    }

    /**
     * A finished download (force true), a stopped task or a seeding-ready task reports 0. Only an
     * unfinished, running torrent reports its payload rate.
     */
    public long getDownloadRate(boolean force) {
        if (torrentHandle == null || !torrentHandle.isValid() || force || isStopped() || shouldResume(force)) {
            return 0L;
        }
        return torrentHandle.status().downloadPayloadRate();
    }

    /**
     * A finished torrent reports upload only while shouldResume holds, that is, while it is not
     * stopped; a stopped task always reports 0.
     */
    public long getUploadRate(boolean force) {
        if (torrentHandle == null || !torrentHandle.isValid() || (force && !shouldResume(force)) || isStopped()) {
            return 0L;
        }

        return torrentHandle.status().uploadPayloadRate();
    }


    public int getNumPeers() {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return 0;
        }
        return torrentHandle.status().numPeers();
    }

    public int getNumSeeds() {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return 0;
        }
        return torrentHandle.status().numSeeds();
    }

    public int getNumPieces() {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return 0;
        }
        return torrentHandle.status().numPieces();
    }

    public int getListPeers() {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return 0;
        }
        return torrentHandle.status().listPeers();
    }

    public int getListSeeds() {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return 0;
        }
        return torrentHandle.status().listSeeds();
    }

    public long getSeedingDuration() {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return 0;
        }
        // The status value is divided by 1000 before it is stored in the record.
        return torrentHandle.status().seedingDuration() / 1000;
    }

    public long getActiveDuration() {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return 0;
        }
        return torrentHandle.status().activeDuration() / 1000;
    }

    /**
     * Sums the downloaded bytes of every file not set to IGNORE. Example: progress 100, 200, 300
     * with priorities NORMAL, IGNORE, NORMAL gives 400. When the array lengths differ, only
     * indexes marked IGNORE in the priorities array are skipped, so files beyond that array still
     * count. Null progress gives 0.
     */
    public long getWantedBytes(long[] fileProgress, Priority[] filePriorities) {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return 0;
        }
        long wantedBytes = 0;
        if (filePriorities != null && fileProgress != null && fileProgress.length == filePriorities.length) {
            for (int i = 0; i < fileProgress.length; i++) {
                if (filePriorities[i] != Priority.IGNORE) {
                    wantedBytes += fileProgress[i];
                }
            }
        } else if (fileProgress != null) {
            Set<Integer> indexes = new HashSet<>();
            if (filePriorities != null) {
                for (int i = 0; i < filePriorities.length; i++) {
                    if (filePriorities[i] == Priority.IGNORE) {
                        indexes.add(i);
                    }
                }
            }
            for (int i = 0; i < fileProgress.length; i++) {
                if (!indexes.contains(i)) {
                    wantedBytes += fileProgress[i];
                }
            }
        }
        return wantedBytes;
    }

    /**
     * When the priority count matches the file count, it sums the sizes of the non-ignored files;
     * otherwise it uses the torrent's total size. Without metadata the result is 0. Only null is
     * checked here, not isValid.
     */
    public long getWantedSize(Priority[] filePriorities) {
        if (torrentHandle == null) {
            return 0;
        }
        long wantedSize = 0;
        TorrentInfo torrentInfo = torrentHandle.torrentFile();
        if (torrentInfo != null) {
            FileStorage torrentFiles = torrentInfo.files();
            if (filePriorities != null && (filePriorities.length == torrentInfo.numFiles())) {
                for (int i = 0; i < filePriorities.length; i++) {
                    if (filePriorities[i] != Priority.IGNORE) {
                        wantedSize += torrentFiles.fileSize(i);
                    }
                }
            } else {
                wantedSize = torrentInfo.totalSize();
            }
        }
        return wantedSize;
    }

    /**
     * Builds the torrent's file list with the downloaded bytes of each file.
     *
     * @param fileProgress file download progress - in bytes
     * @return the files, or null when the torrent has no file information
     */
    public final TorrentFile[] getTorrentFiles(long[] fileProgress) {
        // Each file's priority comes from the record, looked up by path with NORMAL as the
        // default, not from the handle. A file with no progress entry is given 0 downloaded bytes.
        if (torrentHandle == null || !torrentHandle.isValid()) return null;
        TorrentFile[] tfs = null;
        TorrentInfo tf = torrentHandle.torrentFile();
        FileStorage fs = tf == null ? null : tf.files();
        int numFiles = fs == null ? 0 : fs.numFiles();
        if (numFiles <= 0) {
            return null;
        }
        tfs = new TorrentFile[numFiles];
        for (int i = 0; i < numFiles; i++) {
            String name = fs.fileName(i);
            String path = fs.filePath(i);
            long bytes = fs.fileSize(i);
            Priority priority = info.getFilePriority(path, Priority.NORMAL);
            long isFinished = i < fileProgress.length ? fileProgress[i] : 0L;
            tfs[i] = new TorrentFile(i, name, path, isFinished, bytes, priority);
        }
        return tfs;
    }

    public boolean isDownloadComplete(long[] fileProgress, Priority[] priorities) {
        // Needs a valid handle; the decision itself is left to DbUtils2.isTorrentFinished with the
        // given snapshot.
        return torrentHandle != null && torrentHandle.isValid() && DbUtils2.isTorrentFinished(torrentHandle, fileProgress, priorities, false);
    }

    public TorrentTask setDownloadEnabled(boolean yes) {
        info.getTorrent().setDownloadEnabled(yes);
        return this;
    }

    public double computePeerSpeed(int seeds) {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return seeds;
        }
        if (!DbUtils2.getSettings(context).isPeerInfoEnabled()) {
            return seeds;
        }
        peer_info_vector peerInfo = new peer_info_vector();
        torrentHandle.swig().get_peer_info(peerInfo);
        final int size = (int) peerInfo.size();
        if (size <= 0) {
            return seeds;
        }
        Peer[] peers = new Peer[size];
        double bestSeeSpeed = 0;
        float bestSpeed = 0;
        for (int i = 0; i < size; i++) {
            try {
                Peer peer = new Peer(peerInfo.get(i));
                peers[i] = peer;
                if (peer.isSeed()) {
                    bestSeeSpeed += (double) peer.getSpeed();
                } else {
                    if (peer.getSpeed() > bestSpeed) {
                        bestSpeed = peer.getSpeed();
                    }
                }
            } catch (Exception ignored) {
            }
        }
        info.getTorrent().setPeers(peers);
        return bestSeeSpeed;
    }

    /**
     * Set by both constructors and by setInfoHash; read through getInfoHash.
     */
    public volatile String infoHash;
    public volatile boolean loading = false;
    public volatile boolean detached = false;
    public volatile boolean paused = false;
    public volatile boolean attached = false;
    public volatile boolean suspended = false;
    public volatile boolean blocked = false;
    public volatile boolean deleteFiles = false;
    public volatile boolean finished = false;
    public volatile boolean released = false;
    public volatile boolean errorMarked = false;
    public volatile boolean pendingRemoval = false;
    public volatile boolean removalRequested = false;

    public TorrentHandle getHandle() {
        return torrentHandle;
    }

    /**
     * The download's tag, the map key a task is kept under until its info hash is known.
     */
    public String getTaskId() {
        return info.getTaskId();
    }

    public String getInfoHash() {
        return infoHash;
    }

    /**
     * The hash is also stored in the record, so startDownload finds the task under it.
     */
    public void setInfoHash(String infoHash) {
        this.infoHash = infoHash;
        info.setHash(infoHash);
        info.getTorrent().setInfoHash(infoHash);
    }

    public void setInfo(DownloadInfo info) {
        this.info = info;
    }

    public TorrentTask setLoading(boolean loading) {
        this.loading = loading;
        return this;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    public boolean isDetached() {
        return detached;
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * A task restored as suspended (restoreTask) is refreshed once its torrent is added.
     */
    public boolean needsRefresh() {
        return suspended;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * Also mirrors the flag into the record's Torrent; the handle itself is neither paused nor
     * resumed here.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        info.getTorrent().setPaused(paused);
    }

    public boolean isPaused() {
        return paused;
    }

    public void setDeleteFiles(boolean deleteFiles) {
        this.deleteFiles = deleteFiles;
    }

    public boolean isDeleteFiles() {
        return deleteFiles;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Finishing: the torrent completed and waits to be removed from the session.
     */
    public boolean isFinishing() {
        return finished && pendingRemoval;
    }

    public void setPendingRemoval(boolean pendingRemoval) {
        this.pendingRemoval = pendingRemoval;
    }

    public boolean isSeeding() {
        return torrentHandle != null && torrentHandle.isValid() && torrentHandle.status().isSeeding();
    }

    /**
     * Clears the per-run marks before the task is started again.
     */
    public void reset() {
        // attached, detached, suspended, deleteFiles, stopping, metadataPending, limitsApplied,
        // torrentAdded and the info hash are left unchanged.
        loading = false;
        paused = false;
        finished = false;
        released = false;
        errorMarked = false;
        pendingRemoval = false;
        removalRequested = false;
        blocked = false;
        completed = false;
        resetDirty();
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Marks the task as failed; the torrent is paused so it does not run on in the session.
     */
    public void markError(boolean error) {
        // Clearing the mark does not resume the torrent; only setting it pauses a valid handle.
        errorMarked = error;
        if (error && torrentHandle != null && torrentHandle.isValid()) {
            torrentHandle.pause();
        }
    }

    public boolean isError() {
        return errorMarked;
    }

    /**
     * Pauses the torrent for a cancel; true when a resume data save was requested, whose alert
     * then finishes the cancel.
     */
    public boolean isResumePending() {
        return pause();
    }

    /**
     * Asks the engine to take the torrent out of the session; the TORRENT_REMOVED alert finishes
     * the removal.
     */
    public void requestRemoval(boolean force) {
        // The mark is set even when remove returns early for an invalid handle. Whether the files
        // are deleted follows the deleteFiles field, set earlier through setDeleteFiles.
        removalRequested = true;
        remove(deleteFiles);
    }

    /**
     * Whether every wanted file is complete on disk.
     */
    public boolean isRemovable(long[] fileProgress, Priority[] priorities) {
        return torrentHandle != null && torrentHandle.isValid() && DbUtils2.isTorrentFinished(torrentHandle, fileProgress, priorities, false);
    }

    /**
     * Without a valid handle the call does nothing, so the position is not kept for later.
     */
    public void setQueuePosition(int position) {
        if (torrentHandle == null || !torrentHandle.isValid()) {
            return;
        }
        torrentHandle.queuePositionSet(position);
    }

    /**
     * A torrent added from a magnet link has its metadata now: its files, size and name go into
     * the record and the magnet is dropped.
     */
    public void startFromMagnet() {
        // If there is still no metadata, the task is only marked pending and the record is left as
        // it was, so the call can be repeated once metadata arrives.
        TorrentInfo ti = torrentHandle != null ? torrentHandle.torrentFile() : null;
        if (ti == null) {
            metadataPending = true;
            return;
        }
        metadataPending = false;
        info.getTorrent().setFilesFromInfo(ti);
        info.setName(ti.name());
        info.getTorrent().setMagnet(null);
    }
}
