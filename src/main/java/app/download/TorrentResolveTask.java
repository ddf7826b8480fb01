/*
 * Resolves a source string into torrent metadata and reports each outcome through
 * callback.onTorrentFetched. resolve checks, in order, for an existing path on disk, a magnet URI,
 * a content URI, and otherwise a network request made through DbUtils2.openConnection. Local
 * files, content bytes and downloaded bodies are parsed with TorrentInfo and copied or written to
 * savePath, which defaults to a path derived from the info hash. A magnet reuses a stored torrent
 * with the same hash when one parses as valid; otherwise it may start a TorrentSession to fetch
 * metadata. cancel flags the callback and cancels the BackgroundTask2 held in currentTask, which
 * is shared with the connection call.
 */
package app.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.obmerix.jlibtorrent.AnnounceEntry;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.error_code;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class TorrentResolveTask implements Runnable {

    /**
     * Used for string resources, the content resolver, the cache directory, settings and the
     * hash-based torrent storage path.
     */
    public Context context;
    /**
     * Read by every branch of resolve and passed back as the first callback argument, so the
     * callback sees the updated value after a redirect or after a content-URI save.
     */
    public String source; // url, magnet link, content uri or file path. Replaced by the redirect location or by the saved torrent file.
    /**
     * Only used as the name hint for the network connection; when it is empty, source is passed in
     * its place.
     */
    public String fileName;
    /**
     * Destination of the torrent file. When it is empty, resolve fills it from
     * DbUtils2.getTorrentFilePath using the info hash, so a second resolve on the same task keeps
     * the value set by the first.
     */
    public String savePath;
    /**
     * Receives every result of resolve and is also flagged by cancel.
     */
    public final TorrentFetchCallback callback;
    /**
     * Passed straight through to DbUtils2.openConnection; the local-file, magnet and content
     * branches do not read it.
     */
    public boolean useCache;
    /**
     * When true, a magnet with no valid stored torrent is reported without starting a
     * TorrentSession, using only the name and trackers parsed from the magnet.
     */
    public boolean skipSession = false;

    /**
     * Passed to DbUtils2.openConnection so that cancel, called from another thread, can reach the
     * running network task; the atomic reference makes that handoff visible across threads.
     */
    public final AtomicReference<BackgroundTask2> currentTask = new AtomicReference<>();

    public TorrentResolveTask(Context context, String source,
                              String fileName, String savePath,
                              TorrentFetchCallback callback, boolean useCache) {
        this.context = context;
        this.source = source;
        this.fileName = fileName;
        this.savePath = savePath;
        this.callback = callback;
        this.useCache = useCache;
    }

    /**
     * Sets the cancelled flag on the callback first, so consumers can ignore later results, then
     * cancels the current task if one is set; an exception thrown while cancelling the task is
     * swallowed.
     */
    public void cancel() {
        callback.setCancelled(true);
        try {
            BackgroundTask2 task = currentTask.get();
            if (task != null) {
                task.cancel();
            }
        } catch (Throwable th) {
            // ignore
        }
    }

    /**
     * All work happens synchronously inside resolve on whichever thread runs this task.
     */
    @Override
    public void run() {
        resolve();
    }

    /**
     * Returns this so the call can be chained after the constructor, before the task is run.
     */
    public TorrentResolveTask setSkipSession(boolean skipSession) {
        this.skipSession = skipSession;
        return this;
    }

    /**
     * Picks a branch from source: an existing path is handled as a local file and returns;
     * anything else is parsed as a URI. A throwable that escapes any branch reaches the outer
     * catch, which deletes savePath when it is set and reports FAILURE with the exception message.
     */
    public final void resolve() {

        try {
            StorageFile sf = new StorageFile(source);

            // a torrent file on the disk
            if (sf.exists()) {

                // A path that exists but is not a regular file, such as a directory, is never
                // parsed and is reported as an invalid torrent.
                if (sf.isFile()) {
                    // it is a torrent file
                    TorrentInfo ti = null;
                    // A parse failure produces one of two messages: a readable file gets
                    // invalid_torrent and an unreadable one gets cannot_read_file. ti is still
                    // null when either is reported.
                    try {
                        ti = new TorrentInfo(sf.getFile());
                    } catch (Throwable e) {

                        if (sf.canRead()) {
                            callback.onTorrentFetched(source, "", ti, sf.getName(), 0, null, TorrentFetchCallback.Result.FAILURE, context.getString(ResourceIds4.invalid_torrent));
                        } else {
                            callback.onTorrentFetched(source, "", ti, sf.getName(), 0, null, TorrentFetchCallback.Result.FAILURE, context.getString(ResourceIds4.cannot_read_file));
                        }

                        return;
                    }
                    // Only a valid torrent is copied. Without a savePath, the destination is
                    // derived from the torrent's info hash.
                    if (ti.isValid()) {
                        if (DbUtils2.isEmpty(savePath)) {
                            savePath = DbUtils2.getTorrentFilePath(context, ti.infoHash().toString());
                        }

                        File dest = new File(savePath);
                        // Empty tracker URLs are dropped, and an empty list is reported as null
                        // rather than as a zero-length array.
                        List<String> allTrackers = new ArrayList<>();
                        for (AnnounceEntry e : ti.trackers()) {
                            if (!DbUtils2.isEmpty(e.url())) {
                                allTrackers.add(e.url());
                            }
                        }
                        // only torrent file
                        if (!sf.copyTo(dest)) {
                            // A failed copy still reports the hash, name, size and trackers, but
                            // with FAILURE and cannot_save_torrent.
                            callback.onTorrentFetched(source, ti.infoHash().toString(), ti, ti.name(), ti.totalSize(),
                                    allTrackers.size() > 0 ? allTrackers.toArray(new String[0]) : null,
                                    TorrentFetchCallback.Result.FAILURE,
                                    context.getString(ResourceIds4.cannot_save_torrent));
                        } else {
                            // source keeps the original file path here, unlike the content-URI
                            // branch, which swaps in savePath.
                            callback.onTorrentFetched(source, ti.infoHash().toString(), ti, ti.name(), ti.totalSize(),
                                    allTrackers.size() > 0 ? allTrackers.toArray(new String[0]) : null,
                                    TorrentFetchCallback.Result.SUCCESS, "");
                        }
                    } else {

                        // An invalid torrent may still carry a hash; with none, the hash is
                        // reported as an empty string.
                        String infoHash = "";
                        if (ti.infoHash() != null) {
                            infoHash = ti.infoHash().toString();
                        }

                        // Uses the torrent's own name when present, otherwise the file name on
                        // disk.
                        String btn = DbUtils2.isEmpty(ti.name()) ? sf.getName() : ti.name();

                        callback.onTorrentFetched(source, infoHash, ti, btn, 0, null, TorrentFetchCallback.Result.FAILURE, context.getString(ResourceIds4.invalid_torrent));
                    }
                } else {
                    // not a regular file, let the upper layers know about that.
                    String infoHash = "";
                    // No hash is known for a non-file path, so the reported name comes from the
                    // path alone.
                    String btn = sf.getName();
                    callback.onTorrentFetched(source, infoHash, null, btn, 0, null, TorrentFetchCallback.Result.FAILURE, context.getString(ResourceIds4.invalid_torrent));
                }
                // Returning here keeps an existing path from also being parsed as a URI.
                return;
            }

            // A string whose scheme is missing or is neither magnet nor content falls through to
            // the network branch at the end.
            Uri uri = Uri.parse(source);

            if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet")) {

                // Parse errors come back through the error_code rather than as an exception; a
                // nonzero value means the magnet could not be parsed.
                error_code ec = new error_code();
                add_torrent_params p = add_torrent_params.parse_magnet_uri(source, ec);

                if (ec.value() != 0) {

                    // Even a failed parse may have filled part of the params, so any hash and name
                    // found are still passed back.
                    String infoHash = "";
                    if (p.getInfo_hash() != null) {
                        infoHash = p.getInfo_hash().to_hex();
                    }

                    String errorMessage = ec.message() == null ? context.getString(ResourceIds4.unknown_error) : ec.message();

                    callback.onTorrentFetched(source, infoHash, null, p.getName(), 0, null, TorrentFetchCallback.Result.FAILURE, errorMessage);

                } else {

                    // Trackers parsed from the magnet come first. Later sources only add URLs not
                    // already in the list, which keeps the order and avoids duplicates.
                    List<String> allTrackers = new ArrayList<>();
                    if (p.get_trackers() != null) {
                        for (int tt = 0; tt < p.get_trackers().size(); tt++) {
                            if (!DbUtils2.isEmpty(p.get_trackers().get(tt))) {
                                allTrackers.add(p.get_trackers().get(tt));
                            }
                        }
                    }

                    String name = p.getName();
                    String infoHashString = "";
                    if (p.getInfo_hash() != null) {
                        infoHashString = p.getInfo_hash().to_hex();
                    }
                    // fileSize stays 0 and ti stays null when neither a stored torrent nor a
                    // session supplies metadata; the result is still reported as SUCCESS.
                    long fileSize = 0;
                    TorrentInfo ti = null;

                    boolean needSession = true;

                    // This catch swallows any failure during the lookup or the session, so
                    // whatever was gathered before it is still reported as SUCCESS.
                    try {
                        // The torrent of this magnet may already be stored on disk - in that case
                        // we'll use the InfoHash to look it up there.
                        if (!DbUtils2.isEmpty(infoHashString)) {
                            // Loading the stored file throws when it is absent or unreadable, and
                            // the inner catch leaves needSession true.
                            TorrentInfo internalTorrent = null;
                            try {
                                String savePathLocal = DbUtils2.getTorrentFilePath(context, infoHashString);
                                internalTorrent = new TorrentInfo(new File(savePathLocal));
                                // ti is kept even when invalid, but needSession then stays true,
                                // so a session may replace it.
                                ti = internalTorrent;
                                if (internalTorrent.isValid()) {
                                    needSession = false; // no need to fire up a session to get the remaining metadata from the magnet.
                                    name = internalTorrent.name();
                                    fileSize = internalTorrent.totalSize();
                                    // for the rest of the properties we'll use the ones from our magnet.
                                    for (AnnounceEntry entry : internalTorrent.trackers()) {
                                        if (!DbUtils2.isEmpty(entry.url())) {
                                            if (!allTrackers.contains(entry.url())) {
                                                allTrackers.add(entry.url());
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable ignored) {
                                // no torrent found, fire up the session version
                            }

                            // only use the session to retrieve the torrent metadata if we don't have a valid torrent
                            // with the same info hash already on disk.
                            if (needSession) {
                                // A session starts only when it is not skipped and the
                                // magnet-metadata setting is enabled; otherwise the magnet data
                                // alone is reported.
                                if (!skipSession && DbUtils2.getSettings(context).isMagnetMetadataEnabled()) {
                                    DownloadInfo downloadInfo = new DownloadInfo();
                                    TorrentSession ts = new TorrentSession(context);

                                    try {
                                        // Waits for the session to start, with a 5000 timeout,
                                        // before asking it for metadata.
                                        ts.startAndWait(5000);
                                        List<String> sessionTrackers = new ArrayList<>();
                                        // The length and file name are read back from
                                        // downloadInfo, and extra trackers from sessionTrackers,
                                        // after this call returns.
                                        ti = ts.fetchTorrentInfo(infoHashString, source, downloadInfo, callback, sessionTrackers);

                                        if (sessionTrackers.size() > 0) {
                                            for (String st : sessionTrackers) {
                                                if (!allTrackers.contains(st)) {
                                                    allTrackers.add(st);
                                                }
                                            }
                                        }

                                        fileSize = downloadInfo.getLength();

                                        try {
                                            // A failure while choosing the name is ignored,
                                            // leaving the magnet's name in place.
                                            name = DbUtils2.firstNonEmpty(downloadInfo.getFileName(), name);
                                        } catch (Throwable ignored) {
                                        }
                                    } finally {
                                        // The stop is queued on TaskExecutor inside finally, so it
                                        // is requested even when fetching throws.
                                        TaskExecutor.getInstance().execute(ts::stop);
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }

                    // SUCCESS here only means the magnet parsed. ti may be null or invalid, and
                    // fileSize may be 0.
                    callback.onTorrentFetched(source, infoHashString, ti, name, fileSize, allTrackers.size() > 0 ? allTrackers.toArray(new String[0]) : null, TorrentFetchCallback.Result.SUCCESS, "");
                }
            } else if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("content")) {
                // handling opening a torrent via other apps.
                TorrentInfo ti = null;
                // Both streams are declared outside the try so the catch can close them as well.
                InputStream tin = null;
                ByteArrayOutputStream tos = null;
                try {
                    tin = context.getContentResolver().openInputStream(Uri.parse(source));
                    tos = new ByteArrayOutputStream();
                    // The whole content is buffered in memory because the bytes are used twice:
                    // once to parse and once to write to savePath.
                    byte[] buffer = new byte[8192];
                    int count = -1;
                    // read returns -1 at end of stream; a read of 0 bytes just loops again.
                    while ((count = tin.read(buffer)) >= 0) {
                        tos.write(buffer, 0, count);
                    }
                    byte[] dataFile = tos.toByteArray();
                    ti = new TorrentInfo(DbUtils2.toTorrentData(dataFile));

                    if (ti.isValid()) {
                        if (DbUtils2.isEmpty(savePath)) {
                            savePath = DbUtils2.getTorrentFilePath(context, ti.infoHash().toString());
                        }
                        // Without a savePath, the destination is derived from the info hash, as in
                        // the local-file branch.
                        StorageFile dest = new StorageFile(savePath);

                        List<String> allTrackers = new ArrayList<>();
                        for (AnnounceEntry e : ti.trackers()) {
                            if (!DbUtils2.isEmpty(e.url())) {
                                allTrackers.add(e.url());
                            }
                        }

                        // source changes to savePath only after a successful write, so the
                        // callback and later uses of this task see the stored file instead of the
                        // content URI.
                        if (dest.writeBytes(dataFile)) {
                            source = savePath; // the new location of the torrent file.
                            callback.onTorrentFetched(source,
                                    ti.infoHash().toString(),
                                    ti,
                                    ti.name(),
                                    ti.totalSize(),
                                    allTrackers.size() > 0 ? allTrackers.toArray(new String[0]) : null,
                                    TorrentFetchCallback.Result.SUCCESS, "");
                        } else {
                            callback.onTorrentFetched(source, ti.infoHash().toString(), ti, ti.name(), ti.totalSize(),
                                    allTrackers.size() > 0 ? allTrackers.toArray(new String[0]) : null,
                                    TorrentFetchCallback.Result.FAILURE, context.getString(ResourceIds4.cannot_save_torrent));
                        }
                    } else {

                        // An invalid torrent may still carry a hash; with none, it is reported as
                        // an empty string.
                        String infoHash = ti.infoHash() != null ? ti.infoHash().toString() : "";

                        String v = "";
                        if (!DbUtils2.isEmpty(ti.name())) {
                            v = ti.name();
                        } else {
                            if (source.contains("/")) {
                                v = source.substring(source.lastIndexOf('/') + 1);
                            }
                        }
                        callback.onTorrentFetched(source, infoHash, ti, v, 0, null, TorrentFetchCallback.Result.FAILURE, context.getString(ResourceIds4.invalid_torrent));
                    }
                    DbUtils2.closeQuietly(tin);
                    DbUtils2.closeQuietly(tos);
                } catch (Throwable e) {

                    try {
                        // This local shadows the fileName field and follows the same last-segment
                        // rule as above.
                        String fileName = "";

                        if (source.contains("/")) {
                            fileName = source.substring(source.lastIndexOf('/') + 1);
                        }
                        // ti is null unless the failure happened after parsing succeeded.
                        callback.onTorrentFetched(source, "", ti, fileName, 0, null, TorrentFetchCallback.Result.FAILURE, context.getString(ResourceIds4.invalid_torrent));
                    } finally {
                        DbUtils2.closeQuietly(tin);
                        DbUtils2.closeQuietly(tos);
                    }
                }
            } else {
                // remote endpoint / local file
                String suffix = "";
                try {
                    // The URL suffix and any stored server account are looked up on a best-effort
                    // basis; a failure leaves empty or null values.
                    suffix = DbUtils2.getUrlSuffix(source);
                } catch (Throwable ignored) {
                }
                String userName = "";

                ServerAccount sa = null;
                try {
                    // A server account matched to the source supplies the user name, password and
                    // domain for the request.
                    sa = DbUtils2.findServerAccount(this.source);
                    if (sa != null) {
                        userName = sa.getUserName();
                    }
                } catch (Exception ignored) {
                }

                InputStream in = null;
                HttpResponse res = null;
                try {
                    String userAgent = DbUtils2.getUserAgent(context);
                    int connectionTimeOut = DbUtils2.getSettings(context).getConnectionTimeout();

                    // Falls back to the full source string as the name hint when no file name was
                    // given.
                    String nameOfFile = TextUtils.isEmpty(fileName) ? source : fileName;

                    // openConnection writes any redirect location into this builder; a non-empty
                    // result replaces source, so later callbacks report the final URL.
                    StringBuilder responseRedirect = new StringBuilder();
                    // Asks for the whole body with a Range of bytes=0-, which is why both 206
                    // Partial Content and 200 are accepted below.
                    res = DbUtils2.openConnection(
                            null,
                            responseRedirect,
                            source,
                            useCache,
                            suffix,
                            userName,
                            sa != null ? sa.getPassword() : null,
                            sa != null ? sa.getDomain() : null,
                            userAgent,
                            null,
                            nameOfFile,
                            connectionTimeOut,
                            "bytes=0-",
                            DbUtils2.defaultRequestOptions,
                            true,
                            new AtomicBoolean(false),
                            null,
                            currentTask);

                    if (responseRedirect.length() > 0) {
                        source = responseRedirect.toString();
                    }

                    // The content type is guessed from the resolved URL, the response and its
                    // Content-Type header, and the header is read differently for a 206 response.
                    String httpHeaderContentType = DbUtils2.guessMimeType(DbUtils2.resolveUrl(responseRedirect, res.getUrl(), res.getRedirectUrl()), res, DbUtils2.getContentTypeHeader(res, res.getStatusCode() == HttpURLConnection.HTTP_PARTIAL));

                    // The guessed file name combines the resolved URL, Content-Disposition and the
                    // content type; the result is only checked for a .torrent ending.
                    String httpHeaderContentDisposition = DbUtils2.guessFileName(DbUtils2.resolveUrl(responseRedirect, res.getUrl(), res.getRedirectUrl()), res.getHeader("Content-Disposition"), httpHeaderContentType, null);

                    if (res.getStatusCode() == HttpURLConnection.HTTP_OK || res.getStatusCode() == HttpURLConnection.HTTP_PARTIAL) {
                        // The body is accepted when the guessed name ends in .torrent, in any
                        // case, or the type is application/x-bittorrent. Anything else is reported
                        // as not_a_torrent without reading the body.
                        if ((!DbUtils2.isEmpty(httpHeaderContentDisposition) && httpHeaderContentDisposition.toLowerCase().endsWith(".torrent")) || (!DbUtils2.isEmpty(httpHeaderContentType) && httpHeaderContentType.equalsIgnoreCase("application/x-bittorrent"))) {

                            StorageFile dest = null;
                            // Without a savePath, the body goes first to a temp file in the cache
                            // dir, because the final path depends on the info hash, which is only
                            // known after parsing.
                            if (DbUtils2.isEmpty(savePath)) {
                                dest = new StorageFile(File.createTempFile("torrent", null, context.getCacheDir()));
                            } else {
                                dest = new StorageFile(savePath);
                            }
                            OutputStream out = null;
                            TorrentInfo ti = null;
                            try {

                                in = res.getBody().getStream();
                                out = dest.openOutputStream();
                                byte[] buffer = new byte[16384];
                                int len = -1;
                                while ((len = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, len);
                                }
                                // Both streams are closed before parsing, so TorrentInfo reads the
                                // complete written file.
                                DbUtils2.closeQuietly(in);
                                DbUtils2.closeQuietly(out);

                                // ensure that the download was complete and ok.
                                ti = new TorrentInfo(dest.getFile());

                                if (ti.isValid()) {
                                    List<String> allTrackers = new ArrayList<>();
                                    for (AnnounceEntry e : ti.trackers()) {
                                        if (!DbUtils2.isEmpty(e.url())) {
                                            allTrackers.add(e.url());
                                        }
                                    }

                                    // For a temp file, copies it to the hash-based path and then
                                    // deletes the temp copy whether or not the copy succeeded.
                                    if (DbUtils2.isEmpty(savePath)) {
                                        savePath = DbUtils2.getTorrentFilePath(context, ti.infoHash().toString());
                                        boolean copied = dest.copyTo(new File(savePath));
                                        dest.delete();
                                        if (!copied) {
                                            callback.onTorrentFetched(source, ti.infoHash().toString(), ti, ti.name(), ti.totalSize(),
                                                    allTrackers.size() > 0 ? allTrackers.toArray(new String[0]) : null,
                                                    TorrentFetchCallback.Result.FAILURE,
                                                    context.getString(ResourceIds4.cannot_save_torrent));
                                            // Returning here skips the SUCCESS report below.
                                            return;
                                        }
                                    }

                                    // When savePath was given, the body was written there
                                    // directly, so no copy is needed.
                                    callback.onTorrentFetched(source, ti.infoHash().toString(), ti, ti.name(), ti.totalSize(),
                                            allTrackers.size() > 0 ? allTrackers.toArray(new String[0]) : null,
                                            TorrentFetchCallback.Result.SUCCESS, "");

                                } else {
                                    // An invalid download is deleted, so it does not remain in the
                                    // cache or at savePath.
                                    dest.delete();

                                    String infoHash = ti.infoHash() != null ? ti.infoHash().toString() : "";

                                    String v = "";
                                    if (!DbUtils2.isEmpty(ti.name())) {
                                        v = ti.name();
                                    } else {
                                        if (source.contains("/")) {
                                            v = source.substring(source.lastIndexOf('/') + 1);
                                        }
                                    }

                                    callback.onTorrentFetched(source, infoHash, ti, v, 0, null, TorrentFetchCallback.Result.FAILURE, context.getString(ResourceIds4.invalid_torrent));
                                }
                            } catch (Throwable e) {
                                // Any error while streaming or parsing deletes dest and, when
                                // savePath is set, the file at savePath too, including a path that
                                // was just filled from the hash.
                                try {
                                    dest.delete();
                                    if (!DbUtils2.isEmpty(savePath)) {
                                        new StorageFile(savePath).delete();
                                    }
                                    String errorMessage = e.getMessage() == null ? context.getString(ResourceIds4.unknown_error) : e.getMessage();

                                    callback.onTorrentFetched(source, "", ti, "", 0, null, TorrentFetchCallback.Result.FAILURE, errorMessage);
                                } finally {
                                    DbUtils2.closeQuietly(in);
                                    DbUtils2.closeQuietly(out);
                                }
                            }
                        } else {
                            // Reported with empty hash and name, since nothing was parsed.
                            callback.onTorrentFetched(source, "", null, "", 0, null, TorrentFetchCallback.Result.FAILURE, context.getString(ResourceIds4.not_a_torrent));
                        }
                    } else if (res.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // Common HTTP errors map to their own messages; 401, 404, 403 and 407 each
                        // get a distinct string.
                        callback.onTorrentFetched(source, "", null, "", 0, null, TorrentFetchCallback.Result.FAILURE, context.getString(ResourceIds4.unauthorized));
                    } else if (res.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        callback.onTorrentFetched(source, "", null, "", 0, null, TorrentFetchCallback.Result.FAILURE, context.getString(ResourceIds4.not_found));
                    } else if (res.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                        callback.onTorrentFetched(source, "", null, "", 0, null, TorrentFetchCallback.Result.FAILURE, context.getString(ResourceIds4.forbidden));
                    } else if (res.getStatusCode() == HttpURLConnection.HTTP_PROXY_AUTH) {
                        callback.onTorrentFetched(source, "", null, "", 0, null, TorrentFetchCallback.Result.FAILURE, context.getString(ResourceIds4.proxy_auth_required));
                    } else if (res.getStatusCode() == HttpURLConnection.HTTP_GONE || res.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                        // 410 Gone and 400 Bad Request share the bad_request message.
                        callback.onTorrentFetched(source, "", null, "", 0, null, TorrentFetchCallback.Result.FAILURE, context.getString(ResourceIds4.bad_request));
                    } else {
                        // Any other status builds a message such as "http_error: 500", followed by
                        // the server's error message when one can be read.
                        String message = context.getString(ResourceIds4.http_error) + ": " + res.getStatusCode();
                        try {
                            String responseErrorMessage = res.getErrorMessage();
                            if (!DbUtils2.isEmpty(responseErrorMessage)) {
                                message += ", " + context.getString(ResourceIds4.message) + ": " + responseErrorMessage;
                            }
                        } catch (Throwable ignored) {
                        }
                        callback.onTorrentFetched(source, "", null, "", 0, null, TorrentFetchCallback.Result.FAILURE, message);
                    }
                } catch (Throwable e) {
                    // A failure anywhere in the network path, including while opening the
                    // connection, deletes savePath when it is set, even if the caller supplied it.
                    if (!DbUtils2.isEmpty(savePath)) {
                        new StorageFile(savePath).delete();
                    }
                    String errorMessage = e.getMessage() == null ? context.getString(ResourceIds4.unknown_error) : e.getMessage();

                    callback.onTorrentFetched(source, "", null, "", 0, null, TorrentFetchCallback.Result.FAILURE, errorMessage);
                } finally {
                    // The response is closed in every case; the body stream was already closed on
                    // the inner path.
                    DbUtils2.closeQuietly(res);
                }
            }
        } catch (Throwable e) {
            // This catch covers every branch, for example a throwing StorageFile check or a
            // callback that throws in the local-file branch.
            if (!DbUtils2.isEmpty(savePath)) {
                new StorageFile(savePath).delete();
            }
            String errorMessage = e.getMessage() == null ? context.getString(ResourceIds4.unknown_error) : e.getMessage();

            callback.onTorrentFetched(source, "", null, "", 0, null, TorrentFetchCallback.Result.FAILURE, errorMessage);
        }
    }
}
