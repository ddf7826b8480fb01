package idm.internet.download.manager;
import acr.browser.lightning.activity.MyAppCompatActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.download.DbUtils2;
import app.download.DownloadEntry3;
import app.download.DownloadItem2;
import util.ErrorReporter;
import app.download.ParamMap;
import app.download.StorageFile;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.TorrentFile;
import com.aspsine.multithreaddownload.Tracker;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.obmerix.jlibtorrent.AnnounceEntry;
import com.obmerix.jlibtorrent.FileStorage;
import com.obmerix.jlibtorrent.Priority;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.obmerix.jlibtorrent.Vectors;
import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.error_code;
import com.obmerix.jlibtorrent.swig.string_vector;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MainActivity extends MyAppCompatActivity implements NavigationController.OnDownloadActionListener, DialogCallbacks.OnMenuActionListener {
    public Toolbar toolbar;
    public ViewPager viewPager;
    public NavigationController navigationController;
    public final AtomicBoolean restarting = new AtomicBoolean(false);

    public volatile boolean exiting = false;

    /**
     * Builds one DownloadItem2 from a serialized download document. Only the first downloadInfo
     * element is used, and every threadInfo element in the whole document is attached to it.
     * Returns null when the document has no downloadInfo element.
     */
    public final DownloadItem2 parseDownloadItem(DocumentBuilder db, String xmlString, boolean postDownload) throws IOException, SAXException {
        // The builder may be shared between calls, so it is reset before each parse.
        db.reset();
        Document doc = db.parse(new InputSource(new StringReader(xmlString)));
        DownloadInfo info;
        NodeList downloadInfo = doc.getElementsByTagName("downloadInfo");
        NodeList threadInfo = doc.getElementsByTagName("threadInfo");
        DownloadItem2 item = null;
        if (downloadInfo.getLength() > 0) {
            Element element = (Element) downloadInfo.item(0);
            info = new DownloadInfo(true);
            // A missing version reads as 0, which sends the credentials and move-file flag down
            // the older-format paths below.
            int version = getInt(element, "version", 0);
            if (postDownload) {
                // The tag is restored only when postDownload is set; otherwise the new info keeps
                // whatever tag it was constructed with. An absent tag falls back to the info's own
                // id.
                info.setTag(getString(element, "tag", info.getId()));
            }
            info.setUserAgent(getString(element, "userAgent", ""));
            info.setDir(getString(element, "dir", ""));
            info.setName(getString(element, "name", ""));
            info.setOriginalName(getString(element, "original_name", ""));
            info.setUri(getString(element, "uri", ""));
            info.setAudioUri(getString(element, "audio_uri", ""));
            info.setReferer(getString(element, "referer", ""));
            info.setRefererOriginal(getString(element, "refererOriginal", ""));
            info.setContentType(getString(element, "contentType", ""));
            info.setLength(getLong(element, "length", 0));
            info.setAcceptRanges(getBoolean(element, "acceptRanges", false));
            info.setThreadNum(getInt(element, "threadnum", 0), false);
            info.setThreadCount(getInt(element, "threadCount", info.getDefaultThreadCount()));
            String user = getString(element, "user", "");
            String pass;
            // Version 133 and later store the credentials encoded
            if (version >= 133) {
                user = DbUtils2.decode(user);
                pass = DbUtils2.decode(getString(element, "pass", ""));
            } else {
                pass = getString(element, "pass", "");
            }
            info.setCredentials(user, pass);
            info.setStateCode(getInt(element, "state", 0));
            info.setError(getInt(element, "error", 0));
            info.setType(getInt(element, "type", 0));
            // An absent key falls back to the current app settings, not to a fixed value; the same
            // holds for wifiOnly, proxy, retry and advanceDownloadMethod.
            info.setMaxRetries(getInt(element, "maxRetries", DbUtils2.getSettings(getApplicationContext(), false).getMaxRetries()));
            info.setResume(getInt(element, "resume", 0));
            info.setAddedOn(getString(element, "addedOn", ""));
            info.setCompletedOn(getString(element, "completedOn", ""));
            info.setScheduled(getBoolean(element, "scheduled", false));
            info.setDownLimit(getInt(element, "downLimit", 0));
            info.setUpLimit(getInt(element, "upLimit", 0));
            info.setWifiOnly(getBoolean(element, "wifiOnly", DbUtils2.getSettings(getApplicationContext(), false).isWifiOnly()));
            info.setProxy(getBoolean(element, "proxy", DbUtils2.getSettings(getApplicationContext(), false).isProxy()));
            info.setRetry(getBoolean(element, "retry", DbUtils2.getSettings(getApplicationContext(), false).isRetry()));
            info.setAdvanceDownloadMethod(getBoolean(element, "advanceDownloadMethod", DbUtils2.getSettings(getApplicationContext(), false).getAdvanceDownloadMethod()));
            info.setLinkType(getInt(element, "linkType", 0));
            info.setSpecialType(getInt(element, "specialType", 0));
            info.setM3u8ThreadNum(getInt(element, "m3u8Threadnum", info.getDefaultThreadCount()));
            info.setUseReferer(getInt(element, "useReferer", 1));
            info.setUseDbResume(getBoolean(element, "useDBResume", false));
            info.setCookies(getString(element, "cookies", ""));
            info.setOldM3u8Type(getBoolean(element, "old_m3u8_type", false));
            info.setHasNoAudio(getBoolean(element, "has_no_audio", false));
            info.setOldPartsType(getBoolean(element, "old_parts_type", false));
            info.setConversionNeeded(getBoolean(element, "conversion_needed", false));
            info.setRuntime(getDouble(element, "runtime", 0));
            info.setUseUuid4Parts(getBoolean(element, "use_uuid4_parts", false));
            info.setHidden(getBoolean(element, "hidden", false));
            info.setOrderNum(getInt(element, "ordernum", 0));
            info.setContentEncoding(getString(element, "content_encoding", ""));
            info.setActiveTime(getLong(element, "active_time", 0));
            info.setM3u8(getBoolean(element, "is_m3u8", false));
            info.setM3u8Encrypted(getBoolean(element, "is_m3u8_encrypted", false));
            info.setSplitType(getBoolean(element, "is_split_type", false));
            info.setPartCount(getInt(element, "part_count", 0));
            info.setM3u8PercentCompletion(getInt(element, "m3u8_percent_completeion", 0));
            info.setDownloadInfoVersion(getInt(element, "download_info_version", 0));
            info.setTorrentFinished(getLong(element, "torrent_finished", 0));
            info.setFfmpegConcatRequired(getBoolean(element, "ffmpeg_concat_required", false));
            info.setFfmpegConcatRequiredAudio(getBoolean(element, "ffmpeg_concat_required_audio", false));
            info.setFfmpegConcatRequiredVideo(getBoolean(element, "ffmpeg_concat_required_video", false));
            // Unlike most string fields, identifier and additional_headers default to null rather
            // than "".
            info.setIdentifier(getString(element, "identifier", null));
            info.setAdditionalHeaders(getString(element, "additional_headers", null));
            info.setM3u8KeyReq(getBoolean(element, "m3u8_key_req", false));
            info.setInitialUrl(getString(element, "initial_url", ""));
            info.setSecureUri(getBoolean(element, "secure_uri", false));
            info.setAdditionalFields(getString(element, "additional_fields", ""));
            boolean torrent = getBoolean(element, "is_torrent", false);
            // The torrent state is rebuilt only when the element is flagged as a torrent and
            // torrents are supported. Any exception here is printed and swallowed. The item is
            // then returned without a Torrent, but any info settings already changed in this block
            // stay changed.
            if (torrent && DbUtils2.isTorrentSupported()) {
                try {
                    Torrent torrent1 = new Torrent();
                    torrent1.setInfoHash(getString(element, "info_hash", ""));
                    // These values override thread, range, retry and type settings read from the
                    // element above, so a torrent's stored values for them are ignored.
                    info.setThreadNum(1, true);
                    info.setAllowSeed(true);
                    info.setAcceptRanges(true);
                    info.setMaxRetries(0);
                    info.setRetry(true);
                    info.setType(8);
                    torrent1.setSequential(getBoolean(element, "is_sequential", false));
                    torrent1.setDownloadRate(0);
                    torrent1.setUploadRate(0);
                    torrent1.setProgress(0);
                    torrent1.setSeeding(false);
                    torrent1.setSeeders(getLong(element, "torrent_seeders", 0));
                    torrent1.setLeechers(getLong(element, "torrent_leechers", 0));
                    add_torrent_params params = null;
                    // Resume data is used only if the file reads to non-null bytes and libtorrent
                    // reports error code 0; otherwise params stays null and later steps take their
                    // no-resume branches.
                    if (!DbUtils2.isBlank(torrent1.getResumePath())) {
                        StorageFile file = new StorageFile(torrent1.getResumePath());
                        byte[] data = file.readBytes();
                        if (data != null) {
                            error_code ec = new error_code();
                            params = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(data), ec);
                            if (ec.value() != 0) {
                                params = null;
                            }
                        }
                    }
                    // Either list may be null or shorter than the torrent's file count. Missing
                    // entries give progress 0 and Priority.NORMAL.
                    Priority[] priorities = DbUtils2.parsePriorities(getString(element, "file_priorities", null));
                    long[] progresses = DbUtils2.parseLongs(getString(element, "file_progress", null));
                    // File list, piece data and trackers are filled only when the .torrent file
                    // exists on disk. Otherwise they stay unset on torrent1.
                    if (!DbUtils2.isBlank(torrent1.getTorrentPath()) && new File(torrent1.getTorrentPath()).exists()) {
                        TorrentInfo torrentInfo = new TorrentInfo(new File(torrent1.getTorrentPath()));
                        torrent1.setComment(torrentInfo.comment());
                        // The creation date is multiplied from seconds to milliseconds, for
                        // example 1,600,000,000 becomes 1,600,000,000,000.
                        torrent1.setCreationDate(torrentInfo.creationDate() * 1000L);
                        torrent1.setNumPieces(torrentInfo.numPieces());
                        torrent1.setPieceLength(torrentInfo.pieceLength());
                        TorrentFile[] torrentFiles = new TorrentFile[torrentInfo.numFiles()];
                        FileStorage fileStorage = torrentInfo.files();
                        for (int i = 0; i < torrentInfo.numFiles(); i++) {
                            long progress = 0;
                            Priority priority;
                            if (progresses != null && i < progresses.length) {
                                progress = progresses[i];
                            }
                            if (priorities != null && i < priorities.length) {
                                priority = priorities[i];
                            } else {
                                priority = Priority.NORMAL;
                            }
                            TorrentFile torrentFile = new TorrentFile(i, fileStorage.fileName(i), fileStorage.filePath(i), progress, fileStorage.fileSize(i), priority);
                            torrentFiles[i] = torrentFile;
                        }
                        Tracker[] trackers;
                        // Trackers from resume data take precedence over the list in the .torrent
                        // file.
                        if (params != null) {
                            string_vector urls = params.get_trackers();
                            int urls_sz = (int) urls.size();
                            trackers = new Tracker[urls_sz];
                            for (int i = 0; i < urls_sz; i++) {
                                Tracker tracker = new Tracker(urls.get(i), 3, "");
                                trackers[i] = tracker;
                            }
                        } else {
                            ArrayList<AnnounceEntry> trackerEntries = torrentInfo.trackers();
                            int ts_sz = trackerEntries.size();
                            trackers = new Tracker[ts_sz];
                            for (int i = 0; i < ts_sz; i++) {
                                Tracker tracker = new Tracker(trackerEntries.get(i).url(), 3, "");
                                trackers[i] = tracker;
                            }
                        }
                        torrent1.setFiles(torrentFiles);
                        torrent1.setTrackers(trackers);
                    }
                    // Without resume data the torrent is marked new, and uploaded, active time,
                    // seeding time and have-pieces keep their defaults.
                    if (params != null) {
                        torrent1.setNewTorrent(getBoolean(element, "new_torrent", false));
                        torrent1.setUploaded(params.getTotal_uploaded());
                        torrent1.setActiveTime(params.getActive_time());
                        torrent1.setSeedingTime(params.getSeeding_time());
                        torrent1.setHavePieces(params.getHave_pieces().count());
                    } else {
                        torrent1.setNewTorrent(true);
                    }
                    // The ratio is uploaded bytes over total length, for example 500 uploaded of
                    // 1,000 gives 0.5. The guard skips it when the length is 0, so there is no
                    // division by zero.
                    if (info.getLength() > 0) {
                        torrent1.setRatio(torrent1.getUploaded() / ((double) info.getLength()));
                    }
                    // The state is overridden only when finished is positive and does not exceed
                    // the length.
                    if (info.getFinished() > 0 && info.getFinished() <= info.getLength()) {
                        info.setStateCode(105);
                    }
                    torrent1.setNewTrackers(DbUtils2.parseNewTrackers(getString(element, "new_trackers", null)));
                    info.setTorrent(torrent1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            boolean postPload;
            // From version 133 the flag is stored in the element; older data derives it from the
            // database using the download directory.
            if (version >= 133) {
                postPload = getBoolean(element, "move_file", false);
            } else {
                postPload = DbUtils2.getDatabase(getApplicationContext()).shouldMoveFile(info.getDir());
            }
            info.setMoveFile(postPload);
            List<ThreadInfo> threadInfoList = new ArrayList<>();
            TreeMap<Integer, Float> map = new TreeMap<>();
            // Thread progress is keyed by thread id in a sorted map. A missing id becomes -1, and
            // a repeated id keeps only the last thread's value, though every thread is still added
            // to the list.
            for (int i = 0; i < threadInfo.getLength(); i++) {
                Element threadInfoElem = (Element) threadInfo.item(i);
                ThreadInfo elem = new ThreadInfo();
                elem.setDownloadId(info.getId());
                elem.setThreadId(getInt(threadInfoElem, "id", -1));
                elem.setStart(getLong(threadInfoElem, "start", 0));
                elem.setEnd(getLong(threadInfoElem, "end", 0));
                elem.setFinished(getLong(threadInfoElem, "finished", 0));
                elem.setLength(getLong(threadInfoElem, "length", 0));
                elem.setPosition(getLong(threadInfoElem, "position", 0));
                elem.setThreadUrl(getString(threadInfoElem, "threadUrl", ""));
                elem.setThreadUrlResoluted(getString(threadInfoElem, "threadUrlResoluted", ""));
                elem.setM3u8Key(getString(threadInfoElem, "m3u8key", ""));
                elem.setM3u8Iv(getString(threadInfoElem, "m3u8iv", ""));
                elem.setSplitFileType(getInt(threadInfoElem, "split_file_type", 0));
                elem.setHasByteRange(getBoolean(threadInfoElem, "has_byte_range", false));
                elem.setContentEncoding(getString(threadInfoElem, "content_encoding", ""));
                elem.setM3u8ThreadType(getInt(threadInfoElem, "m3u8_thread_type", 0));
                elem.setM3u8RawUrl(getString(threadInfoElem, "m3u8_raw_url", ""));
                threadInfoList.add(elem);
                // Progress is position over length, for example 250 of 1,000 gives 0.25. A
                // position at or past the length is stored as exactly 1, and a length of 0 or less
                // is stored as 0.
                if (elem.getLength() > 0) {
                    if (elem.getPosition() < elem.getLength()) {
                        float p = elem.getPosition() / ((float) elem.getLength());
                        map.put(elem.getThreadId(), p);
                    } else {
                        map.put(elem.getThreadId(), 1f);
                    }
                } else {
                    map.put(elem.getThreadId(), 0f);
                }
            }
            info.setThreadProgress(map);
            item = new DownloadItem2(info, threadInfoList);
        }
        return item;
    }

    // 1 for file type filters, 2 for date added filters, 0 otherwise
    public final int navigationCategory(String tag) {
        // A null or empty tag is category 0, as is any tag not listed below.
        if (TextUtils.isEmpty(tag))
            return 0;
        switch (tag) {
            case "nav_music_selection":
            case "nav_video_selection":
            case "nav_photo_selection":
            case "nav_other_selection":
            case "nav_compressed_selection":
            case "nav_document_selection":
            case "nav_program_selection":
            case "nav_torrent_selection":
            case "nav_subtitle_selection":
            case "nav_all_selection":
                return 1;
            case "nav_all_time_selection":
            case "nav_today_selection":
            case "nav_week_selection":
            case "nav_month_selection":
            case "nav_year_selection":
                return 2;
        }
        return 0;
    }

    /**
     * Sets exiting before anything else and saves a snapshot of download entries before restarting
     * the task. Failures while saving or notifying are ignored so that the restart is still
     * attempted.
     */
    public final void restartApp(boolean callGc) {
        exiting = true;
        try {
            HashMap<String, String> items;
            // The snapshot is taken only once navigation has loaded; otherwise items stays null
            // and nothing is saved.
            if (navigationController != null && navigationController.isLoaded()) {
                navigationController.setLoading(false);
                Collection<DownloadEntry3> keys = DbUtils2.getDownloads(getApplicationContext()).getEntries();
                items = new HashMap<>(keys.size());
                for (DownloadEntry3 key : keys) {
                    // A failing entry is skipped rather than aborting the whole snapshot.
                    try {
                        items.put(key.getKey(), key.getValue());
                    } catch (Throwable e) {
                    }
                }
                ParamMap params = new ParamMap(items);
                DbUtils2.getDatabase(getApplicationContext()).saveParams(getApplicationContext(), params);
            } else {
                items = null;
            }
            // The companion app's service is told that the main app stopped. The items extra is
            // attached only when a snapshot was taken.
            if (HelperUtils.isPlusInstalled(getApplicationContext())) {
                Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                intent.setAction("idm.internet.download.manager.plus:action_main_app_stopped");
                if (items != null) {
                    intent.putExtra("items", items);
                }
                HelperUtils.sendIntent(getApplicationContext(), intent);
            }
        } catch (Throwable e) {
        }
        try {
            final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            final ComponentName cn = intent.getComponent();
            // makeRestartActivityTask clears the existing task and starts MainActivity as its new
            // root. The close_app extra goes to that new instance.
            final Intent mainIntent = Intent.makeRestartActivityTask(cn);
            mainIntent.putExtra("close_app", true);
            startActivitySuper(mainIntent);
        } catch (Exception e) {
            // If the restart cannot be started, the error is reported, and the cache is cleared
            // only when callGc is set.
            ErrorReporter.reportError(MainActivity.this);
            if (callGc) {
                HelperUtils.clearCache();
            }
        }
    }

    /**
     * Stores the boolean as the text "true" or "false" through addElement.
     */
    public final void addBooleanElement(Document doc, Element dil, String name, boolean val) {
        addElement(doc, dil, name, String.valueOf(val));
    }


}
