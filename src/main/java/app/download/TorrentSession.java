/*
 * Extends the jlibtorrent session manager to do two things: build the session settings from stored
 * preferences at start, and fetch torrent metadata for magnet links. start copies the user agent,
 * proxy, listen port, discovery and encryption choices from DbUtils2 into the SettingsPack.
 * onAfterStart sets sessionStarted, which startAndWait polls together with the DHT node count.
 * fetchTorrentInfo gets bytes from fetchMagnetMetadata, writes them to a file, parses them back
 * and copies the name, size and trackers into a DownloadInfo. fetchMagnetMetadata registers an
 * alert listener, finds or adds the magnet under fetchLock, then waits on a latch and removes any
 * torrent it added.
 */
package app.download;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.obmerix.jlibtorrent.AlertListener;
import com.obmerix.jlibtorrent.AnnounceEntry;
import com.obmerix.jlibtorrent.SessionManager;
import com.obmerix.jlibtorrent.SessionParams;
import com.obmerix.jlibtorrent.SettingsPack;
import com.obmerix.jlibtorrent.TorrentFlags;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.obmerix.jlibtorrent.Vectors;
import com.obmerix.jlibtorrent.alerts.Alert;
import com.obmerix.jlibtorrent.alerts.AlertType;
import com.obmerix.jlibtorrent.alerts.MetadataReceivedAlert;
import com.obmerix.jlibtorrent.alerts.TorrentAlert;
import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.create_torrent;
import com.obmerix.jlibtorrent.swig.entry;
import com.obmerix.jlibtorrent.swig.error_code;
import com.obmerix.jlibtorrent.swig.settings_pack;
import com.obmerix.jlibtorrent.swig.sha1_hash;
import com.obmerix.jlibtorrent.swig.torrent_alert;
import com.obmerix.jlibtorrent.swig.torrent_flags_t;
import com.obmerix.jlibtorrent.swig.torrent_handle;
import com.obmerix.jlibtorrent.swig.torrent_info;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class TorrentSession extends SessionManager {
    /**
     * Used to read stored settings in start and fetchMagnetMetadata, and to resolve the torrent
     * file path.
     */
    public final Context context;
    /**
     * Held around the find-or-add step in fetchMagnetMetadata, so a second fetch of the same hash
     * finds the handle added by the first instead of adding the magnet again.
     */
    public final ReentrantLock fetchLock;
    /**
     * Covers both metadata success and failure alerts, so either one releases the waiting fetch.
     */
    public static final int[] METADATA_ALERT_TYPES = new int[]{
            AlertType.METADATA_RECEIVED.swig(),
            AlertType.METADATA_FAILED.swig()
    };
    /**
     * Stays true after stop, because stop does not clear it.
     */
    public final AtomicBoolean sessionStarted = new AtomicBoolean(false);

    public TorrentSession(Context context) {
        super();
        this.context = context;
        this.fetchLock = new ReentrantLock();
    }

    /**
     * Builds the comma-separated host:port list passed as the DHT bootstrap setting.
     */
    private String dhtBootstrapNodes() {
        String nodes = "";
        nodes += "dht.libtorrent.org:25401";
        nodes += "," + "router.bittorrent.com:6881";
        nodes += "," + "dht.transmissionbt.com:6881";
        nodes += "," + "outer.silotis.us:6881";
        return nodes;
    }

    @Override
    public void onAfterStart() {
        super.onAfterStart();
        this.sessionStarted.set(true);
    }

    @Override
    public void start() {
        SessionParams params = new SessionParams();
        // Records whether proxy settings were written to the prepared params.
        boolean proxyApplied = false;
        try {
            // Proxy details are read only when the proxy preference is on. Otherwise proxyInfo
            // stays null and the else branch sets the proxy type to none.
            ProxyInfo proxyInfo = null;
            if (DbUtils2.getSettings(context).isProxyEnabled()) {
                proxyInfo = DbUtils2.getProxyInfo();
            }
            SettingsPack settingsPack = params.settings();
            String torrentUserAgent = DbUtils2.getPreferences(context).getString("idm_pref_torrent_user_agent");
            // An empty stored user agent leaves the library default in place.
            if (!TextUtils.isEmpty(torrentUserAgent)) {
                setStringSetting(settingsPack, settings_pack.string_types.user_agent.swigValue(), torrentUserAgent);
            }
            setStringSetting(settingsPack, settings_pack.string_types.dht_bootstrap_nodes.swigValue(), dhtBootstrapNodes());
            if (proxyInfo != null && proxyInfo.isEnabled()) {
                proxyApplied = true;
                // Starts as none, so a proxy type outside the three cases keeps type none even
                // though the host, port and credentials are still written.
                settings_pack.proxy_type_t pType = settings_pack.proxy_type_t.none;
                switch (proxyInfo.getType()) {
                    case SOCKS4:
                        pType = settings_pack.proxy_type_t.socks4;
                        break;
                    case SOCKS5:
                        // A non-empty username picks the password variant; the HTTP case below
                        // uses the same rule.
                        pType = TextUtils.isEmpty(proxyInfo.getUsername()) ?
                                settings_pack.proxy_type_t.socks5 : settings_pack.proxy_type_t.socks5_pw;
                        break;
                    case HTTP:
                        pType = TextUtils.isEmpty(proxyInfo.getUsername()) ?
                                settings_pack.proxy_type_t.http : settings_pack.proxy_type_t.http_pw;
                        break;
                }
                setIntSetting(settingsPack, settings_pack.int_types.proxy_type.swigValue(), pType.swigValue());
                setIntSetting(settingsPack, settings_pack.int_types.proxy_port.swigValue(), proxyInfo.getPort());
                setStringSetting(settingsPack, settings_pack.string_types.proxy_hostname.swigValue(), proxyInfo.getHost());
                setStringSetting(settingsPack, settings_pack.string_types.proxy_username.swigValue(), proxyInfo.getUsername());
                setStringSetting(settingsPack, settings_pack.string_types.proxy_password.swigValue(), proxyInfo.getPassword());
                // Also routes peer connections through the proxy.
                setBoolSetting(settingsPack, settings_pack.bool_types.proxy_peer_connections.swigValue(), true);
            } else {
                setIntSetting(settingsPack, settings_pack.int_types.proxy_type.swigValue(), settings_pack.proxy_type_t.none.swigValue());
            }
            int listenPort = DbUtils2.getSettings(context).getListenPort();
            // Auto mode, or a stored port of 0 or less or above 65535, is replaced by a port from
            // DbUtils2.randomPort(20000, 37000).
            if (DbUtils2.getSettings(context).isAutoPort() || listenPort <= 0 || listenPort > 65535) {
                listenPort = DbUtils2.randomPort(20000, 37000);
            }
            String interfaces = "0.0.0.0:" + listenPort + ",[::]:" + listenPort;
            setStringSetting(settingsPack, settings_pack.string_types.listen_interfaces.swigValue(), interfaces);
            setBoolSetting(settingsPack, settings_pack.bool_types.enable_dht.swigValue(), DbUtils2.getSettings(context).isDhtEnabled());
            setBoolSetting(settingsPack, settings_pack.bool_types.enable_lsd.swigValue(), DbUtils2.getSettings(context).isLsdEnabled());
            // One uTP preference sets both the incoming and the outgoing uTP switch.
            setBoolSetting(settingsPack, settings_pack.bool_types.enable_incoming_utp.swigValue(), DbUtils2.getSettings(context).isUtpEnabled());
            setBoolSetting(settingsPack, settings_pack.bool_types.enable_outgoing_utp.swigValue(), DbUtils2.getSettings(context).isUtpEnabled());
            setBoolSetting(settingsPack, settings_pack.bool_types.enable_upnp.swigValue(), DbUtils2.getSettings(context).isUpnpEnabled());
            setBoolSetting(settingsPack, settings_pack.bool_types.enable_natpmp.swigValue(), DbUtils2.getSettings(context).isNatPmpEnabled());
            // Stored code 1 forces encryption, 2 disables it, and any other value, 0 included,
            // maps to pe_enabled.
            int encryptionIn = DbUtils2.getSettings(context).getEncryptionIn();
            if (encryptionIn == 1) {
                setIntSetting(settingsPack, settings_pack.int_types.in_enc_policy.swigValue(), settings_pack.enc_policy.pe_forced.swigValue());
            } else if (encryptionIn == 2) {
                setIntSetting(settingsPack, settings_pack.int_types.in_enc_policy.swigValue(), settings_pack.enc_policy.pe_disabled.swigValue());
            } else {
                setIntSetting(settingsPack, settings_pack.int_types.in_enc_policy.swigValue(), settings_pack.enc_policy.pe_enabled.swigValue());
            }
            // Outgoing policy uses the same code mapping as incoming.
            int encryptionOut = DbUtils2.getSettings(context).getEncryptionOut();
            if (encryptionOut == 1) {
                setIntSetting(settingsPack, settings_pack.int_types.out_enc_policy.swigValue(), settings_pack.enc_policy.pe_forced.swigValue());
            } else if (encryptionOut == 2) {
                setIntSetting(settingsPack, settings_pack.int_types.out_enc_policy.swigValue(), settings_pack.enc_policy.pe_disabled.swigValue());
            } else {
                setIntSetting(settingsPack, settings_pack.int_types.out_enc_policy.swigValue(), settings_pack.enc_policy.pe_enabled.swigValue());
            }
            int encryptionLevel = DbUtils2.getSettings(context).getEncryptionLevel();
            // prefer_rc4 is cleared first so that only level 1 turns it on.
            setBoolSetting(settingsPack, settings_pack.bool_types.prefer_rc4.swigValue(), false);
            // Level 1 and any unknown level both allow plaintext and RC4; level 2 allows plaintext
            // only and level 3 allows RC4 only.
            if (encryptionLevel == 1) {
                setIntSetting(settingsPack, settings_pack.int_types.allowed_enc_level.swigValue(), settings_pack.enc_level.pe_both.swigValue());
                setBoolSetting(settingsPack, settings_pack.bool_types.prefer_rc4.swigValue(), true);
            } else if (encryptionLevel == 2) {
                setIntSetting(settingsPack, settings_pack.int_types.allowed_enc_level.swigValue(), settings_pack.enc_level.pe_plaintext.swigValue());
            } else if (encryptionLevel == 3) {
                setIntSetting(settingsPack, settings_pack.int_types.allowed_enc_level.swigValue(), settings_pack.enc_level.pe_rc4.swigValue());
            } else {
                setIntSetting(settingsPack, settings_pack.int_types.allowed_enc_level.swigValue(), settings_pack.enc_level.pe_both.swigValue());
            }
            // Fixed values that are not taken from preferences: a tracker stop timeout of 0, an
            // alert queue of up to 5000 alerts, and UPnP set to ignore devices that are not
            // routers.
            setIntSetting(settingsPack, settings_pack.int_types.stop_tracker_timeout.swigValue(), 0);
            setIntSetting(settingsPack, settings_pack.int_types.alert_queue_size.swigValue(), 5000);
            setBoolSetting(settingsPack, settings_pack.bool_types.upnp_ignore_nonrouters.swigValue(), true);
        } catch (Throwable th) {
        }
        if (proxyApplied) {
            super.start(params);
        } else {
            super.start(params);
        }
    }

    @Override
    public void stop() {
        try {
            // Sets the base class's private alertsLoop field to null through reflection before the
            // base stop. A failure in either step is ignored, so stop does not throw.
            Field alertsField = SessionManager.class.getDeclaredField("alertsLoop");
            alertsField.setAccessible(true);
            alertsField.set(this, null);
        } catch (Throwable th) {
        }
        try {
            super.stop();
        } catch (Throwable th) {
        }
    }

    /**
     * Swallows any Throwable so that one rejected key does not end start's outer try and skip the
     * remaining settings.
     */
    public final void setIntSetting(SettingsPack pack, int key, int value) {
        try {
            pack.setInteger(key, value);
        } catch (Throwable th) {
        }
    }

    /**
     * Same pattern as setIntSetting, for string settings.
     */
    public final void setStringSetting(SettingsPack pack, int key, String value) {
        try {
            pack.setString(key, value);
        } catch (Throwable th) {
        }
    }

    /**
     * Same pattern as setIntSetting, for boolean settings.
     */
    public final void setBoolSetting(SettingsPack pack, int key, boolean value) {
        try {
            pack.setBoolean(key, value);
        } catch (Throwable th) {
        }
    }

    /**
     * Polls every 50 ms until the session has started and has more than five DHT nodes, or until
     * about readyTimeoutMs has passed. For example, 3000 gives 60 polls, while a value under 50
     * gives none and the method returns right after start. The caller is not told which of the two
     * ended the wait.
     */
    public void startAndWait(int readyTimeoutMs) {
        start();
        try {
            int loops = readyTimeoutMs / 50;
            for (int i = 0; i < loops; i++) {
                if (sessionStarted.get() && hasEnoughDhtNodes()) break;
                SystemClock.sleep(50);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * If the stats call throws, this returns true so startAndWait stops polling instead of running
     * to its timeout.
     */
    public final boolean hasEnoughDhtNodes() {
        try {
            return stats().dhtNodes() > 5;
        } catch (Throwable th) {
            return true;
        }
    }

    /**
     * Returns null when the resolved path is empty, no metadata arrives, the callback reports
     * cancellation, the data is not a valid torrent, or any step throws, a malformed magnet
     * included. On success it fills the DownloadInfo and appends each non-empty tracker URL to
     * outTrackers, when that list is given.
     */
    public TorrentInfo fetchTorrentInfo(String fileName, String magnet, DownloadInfo downloadInfo, TorrentFetchCallback callback, List<String> outTrackers) {
        try {
            String torrentsDir = DbUtils2.getTorrentFilePath(context, fileName);
            if (!DbUtils2.isEmpty(torrentsDir)) {
                // Waits up to 200 seconds, passes true as addMagnet, and rejects metadata over
                // 10485760 bytes (10 × 1024 × 1024, that is 10 MiB).
                byte[] metadata = fetchMagnetMetadata(magnet, 200, true, 10485760);
                if (metadata == null) {
                    return null;
                }
                // Checked after the possibly long wait, so a cancel during the fetch skips writing
                // the file.
                if (callback != null && callback.isCancelled()) {
                    return null;
                }
                StorageFile storageFile = new StorageFile(torrentsDir);
                // The TorrentInfo is parsed from the bytes read back from the file, not from the
                // fetched array.
                storageFile.write(metadata);
                byte[] buffer = storageFile.readBytes();
                TorrentInfo torrentInfo = new TorrentInfo(buffer);
                // An invalid parse returns null, but the file written above is left in place.
                if (torrentInfo.isValid()) {
                    downloadInfo.setFileName(torrentInfo.name());
                    downloadInfo.setLength(torrentInfo.totalSize());
                    if (outTrackers != null) {
                        for (AnnounceEntry entry : torrentInfo.trackers()) {
                            if (!DbUtils2.isEmpty(entry.url())) {
                                outTrackers.add(entry.url());
                            }
                        }
                    }
                    return torrentInfo;
                }
                return null;
            }
        } catch (Throwable th) {
        }
        return null;
    }

    /**
     * Returns the bencoded torrent for a magnet link. It returns null when the session has no
     * native handle, when nothing arrives within timeoutSeconds, or when the size is 0 or above
     * maxBytes. A magnet the parser rejects throws IllegalArgumentException with the parser's
     * message. Errors inside the try are logged and swallowed.
     */
    public byte[] fetchMagnetMetadata(String magnet, int timeoutSeconds, boolean addMagnet, int maxBytes) {
        if (swig() == null) {
            return null;
        }
        error_code ec = new error_code();
        add_torrent_params params = add_torrent_params.parse_magnet_uri(magnet, ec);
        if (ec.value() != 0) {
            throw new IllegalArgumentException(ec.message());
        }
        // Disabled storage keeps the temporary torrent from writing payload data to disk.
        params.set_disabled_storage();
        final sha1_hash infoHash = params.getInfo_hash();
        // A one-slot array lets both the listener and the lookup branch store the result. The
        // latch opens on the first answer, and later countDowns have no effect.
        final byte[][] result = new byte[][]{null};
        final CountDownLatch latch = new CountDownLatch(1);
        final AlertListener listener = new AlertListener() {
            @Override
            public int[] types() {
                return METADATA_ALERT_TYPES;
            }

            @Override
            public void alert(Alert<?> alert) {
                final torrent_handle handle = ((torrent_alert) ((TorrentAlert) alert).swig()).getHandle();
                // Alerts for other torrents are skipped: only a valid handle whose info hash
                // equals the magnet's is handled.
                if (handle != null && handle.is_valid() && !handle.info_hash().op_ne(infoHash)) {
                    if (alert.type().equals(AlertType.METADATA_RECEIVED)) {
                        MetadataReceivedAlert metadataAlert = (MetadataReceivedAlert) alert;
                        int size = metadataAlert.metadataSize();
                        // Oversized metadata, and failure alerts, still release the latch below,
                        // so the caller gets null at once instead of waiting out the timeout.
                        if (size > 0 && size <= maxBytes) {
                            result[0] = metadataAlert.torrentData(addMagnet);
                        }
                    }
                    latch.countDown();
                }
            }
        };
        // Registered before the magnet is added, so a metadata alert that comes quickly is not
        // missed.
        addListener(listener);
        boolean createdMagnet = false;
        torrent_handle handle = null;
        try {
            fetchLock.lock();
            try {
                // Reuse the metadata of a torrent already in the session, otherwise add the magnet temporarily.
                handle = swig().find_torrent(infoHash);
                // createdMagnet also tells the finally block to remove the torrent, so only a
                // torrent added by this call is removed.
                createdMagnet = handle == null || !handle.is_valid();
                if (!createdMagnet) {
                    torrent_info ti = handle.torrent_file_ptr();
                    // If the existing torrent has no metadata yet, the latch stays closed here and
                    // the alert listener supplies the result.
                    if (ti != null && ti.is_valid()) {
                        entry e = new create_torrent(ti).generate();
                        int size = ti.metadata_size();
                        if (size > 0 && size <= maxBytes) {
                            result[0] = Vectors.byte_vector2bytes(e.bencode());
                        }
                        latch.countDown();
                    }
                }
                if (createdMagnet) {
                    // Name and save path are a fixed prefix followed by the full magnet text.
                    params.setName("fetch_magnet___" + magnet);
                    params.setSave_path("fetch_magnet___" + magnet);
                    torrent_flags_t flags = params.getFlags();
                    flags = flags.and_(TorrentFlags.AUTO_MANAGED.inv());
                    flags = flags.or_(TorrentFlags.UPLOAD_MODE);
                    flags = flags.or_(TorrentFlags.STOP_WHEN_READY);
                    // Peer exchange for the temporary torrent follows the stored PEX preference.
                    if (DbUtils2.getSettings(context).isPexEnabled()) {
                        flags = flags.and_(TorrentFlags.DISABLE_PEX.inv());
                    } else {
                        flags = flags.or_(TorrentFlags.DISABLE_PEX);
                    }
                    params.setFlags(flags);
                    ec.clear();
                    handle = swig().add_torrent(params, ec);
                    handle.resume();
                }
            } finally {
                fetchLock.unlock();
            }
            // Waits outside fetchLock, so other fetches are not blocked for up to timeoutSeconds
            // while this one waits.
            latch.await(timeoutSeconds, TimeUnit.SECONDS);
        } catch (Throwable th) {
            Log.e("MagnetEngine", "Error fetching magnet", th);
        } finally {
            // The listener is always removed; a torrent that was already in the session is left
            // running.
            removeListener(listener);
            if (swig() != null && createdMagnet && handle != null && handle.is_valid()) {
                swig().remove_torrent(handle);
            }
        }
        // Holds whatever the lookup or the listener stored, or null if neither stored bytes.
        return result[0];
    }
}
