/*
 * Models one download or media stream as a mutable record. It holds URLs, MIME type and file name,
 * a list of ThreadInfo segments, size figures, state flags, and stream details filled in by
 * parsers. Size is derived in steps: getSize prefers the audio-plus-video sum, then totalSize,
 * then an estimate from the segments via calculateSize. The media type and display name are
 * computed on first use and cached; setMimeType and setFileName clear those caches. Many alias
 * accessors read the same few fields. copy() makes new segment copies, and copyWithIndex also
 * carries the stream details that copy() leaves behind.
 */
package app.download;

import android.text.TextUtils;

import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.ArrayList;
import java.util.Map;

public class DownloadTask3 {
    /**
     * getMediaType caches one of these values, and getTypeCode turns it back into the numeric
     * codes 9, 3 and 4 that DbUtils2.getMediaCode produces.
     */
    public enum MediaType { AUDIO, VIDEO, SUBTITLE }
    /**
     * Starts as an empty list for the URL-only constructor; the full constructor stores whatever
     * list it is given, including null, which is why the readers below check for null.
     */
    public ArrayList<ThreadInfo> threadInfos = new ArrayList<>();
    /**
     * group and subgroup start as null; getDisplayName skips them when they are empty, so only
     * fileName is needed for a name.
     */
    public String mimeType = "", referer = "", fileName = "", subgroup, group;
    /**
     * totalSize grows with each addThread; videoSize and audioSize are also written by
     * setStartOffset and setContentLength, and getSize and calculateSize prefer their sum when
     * range support is on.
     */
    public long totalSize, videoSize, audioSize;
    /**
     * threadCount is a stored number only; getThreadCount and getPartCount report the size of the
     * segment list instead.
     */
    public int threadCount = 0, queuePosition, retryCount;
    /**
     * enabled is not a constructor parameter, so any task built by copy() starts enabled whatever
     * the source had.
     */
    public boolean resumable = true, finished = false, selected = false, rangeSupported = false, multiPart = false, enabled = true,
            live = false, encrypted = false, muxed = false, locked = false, deletable, autoStart = false, silent = false, saveToDisk = false;
    /**
     * headers is kept as a single string and parsed again by getHeaderMap on every call;
     * getUserAgent and getCookies fall back to it.
     */
    public String originalUrl = "", url, title, headers, displayName = "";
    /**
     * Zero turns off the duration-based estimate in calculateSize, which then multiplies by the
     * segment count instead.
     */
    public double sizeRatio = 0;
    public MediaType mediaType;
    public boolean isLocked(){ return locked;}
    public String stripUrl(boolean removeNumbers) {
        String targetUrl = url;
        if(removeNumbers && rangeSupported && !TextUtils.isEmpty(targetUrl)) {
            // drops a trailing number together with the '&' or '?' in front of it
            int i = targetUrl.length() - 1;
            // Walks back over trailing digits. A URL made only of digits ends with i at -1 and is
            // returned whole.
            while (i >= 0 && Character.isDigit(targetUrl.charAt(i))) {
                i--;
            }
            // The i > 0 test keeps a separator at index 0. When there are no trailing digits, a
            // URL that ends in '?' or '&' still loses that last character.
            if(i > 0 && (targetUrl.charAt(i) == '&' || targetUrl.charAt(i) == '?')) {
                return targetUrl.substring(0, i);
            }
        }
        return targetUrl;
    }
    /**
     * Every other field keeps its initializer: empty strings, an empty segment list, resumable and
     * enabled true, and the rest false or zero.
     */
    public DownloadTask3(String url) {
        this.url = url;
        totalSize = 0;
    }
    public String getReferer() {
        return referer;
    }
    public int getThreadCount() {
        return threadInfos != null ? threadInfos.size() : 0;
    }
    public String getTitle() {
        return title;
    }
    public String getSubgroup() {
        return subgroup;
    }

    /**
     * With group "g", subgroup "s" and fileName "a.mp4" the result is "g-s-a.mp4". It is cached in
     * displayName until setFileName clears it.
     */
    public String getDisplayName() {
        if(!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        StringBuilder builder = new StringBuilder();
        if(!TextUtils.isEmpty(group)) {
            builder.append(group);
            builder.append("-");
        }
        if(!TextUtils.isEmpty(subgroup)) {
            builder.append(subgroup);
            builder.append("-");
        }
        builder.append(fileName);
        // setGroup and setSubgroup do not clear this cache, so a name already computed keeps the
        // old group text.
        displayName = builder.toString();
        return displayName;
    }

    /**
     * Falls back to 4 for anything not detected as subtitle or audio, because getMediaType reports
     * VIDEO for unknown types.
     */
    public int getTypeCode() {
        MediaType mt = getMediaType(false);
        if (mt == MediaType.SUBTITLE) {
            return 9;
        }
        else if(mt == MediaType.AUDIO) {
            return 3;
        }
        return 4;
    }

    /**
     * With range support, totalSize 0, videoSize 600 and audioSize 400, the sum 1000 wins. Without
     * range support, a positive totalSize is returned as it is.
     */
    public long getSize() {
        if (rangeSupported && audioSize + videoSize > totalSize) {
            return audioSize + videoSize;
        }
        // A zero or negative total means nothing reliable is recorded yet, so the size is
        // estimated from the segments.
        if(totalSize <= 0) {
            return calculateSize(false);
        }
        return totalSize;
    }
    public long getTotalSize() {
        return totalSize;
    }

    public long getVideoSize() {
        return videoSize;
    }

    /**
     * force skips the audio-plus-video shortcut, so the result comes from the segment estimate
     * even when both part sizes are known.
     */
    public long calculateSize(boolean force) {
        if(!force && rangeSupported && videoSize > 0 && audioSize > 0) {
            return videoSize + audioSize;
        }
        long size = 0;
        if(threadInfos != null && threadInfos.size() > 0) {
            // estimate from one segment, with a 10% margin
            ThreadInfo threadInfo = threadInfos.get(0);
            // A first segment whose getPosition() is not positive is replaced by the second, if there is
            // one.
            if(threadInfo.getPosition() <= 0 && threadInfos.size() > 1) {
                threadInfo = threadInfos.get(1);
            }
            long ts = threadInfo.getPosition();
            // For example, ts 1,000,000, sizeRatio 0.5 and getDuration() 2 give 1,000,000 × 0.5 × 1.1 / 2
            // = 275,000.
            if(threadInfo.getDuration() > 0 && sizeRatio > 0 && ts > 0) {
                return (long) (ts * sizeRatio * 1.1 / threadInfo.getDuration());
            }
            // Without a usable ratio, the estimate is segment count × the chosen segment's
            // position × 1.1; for example 4 × 20,000 × 1.1 = 88,000. A position of 10 KiB or less
            // gives 0 unless the stream is known to be a subtitle.
            if(ts > 10 * 1024 || (mediaType != null && mediaType == MediaType.SUBTITLE)) {
                size = (long) (threadInfos.size() * ts * 1.1);
            }
        }
        // Also 0 when there are no segments, which getSize and isUnfetched treat as an unknown
        // size.
        return size;
    }

    /**
     * A new parse on every call; the result may be null, which every caller here checks.
     */
    public Map<String, String> getHeaderMap() {
        return DbUtils2.parseHeaders(headers);
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public long getAudioSize() {
        return audioSize;
    }

    public String stripOriginalUrl(boolean removeNumbers) {
        String targetUrl = originalUrl;
        if(removeNumbers && rangeSupported && !TextUtils.isEmpty(targetUrl)) {
            // drops a trailing number together with the '&' or '?' in front of it
            int i = targetUrl.length() - 1;
            while (i >= 0 && Character.isDigit(targetUrl.charAt(i))) {
                i--;
            }
            if(i > 0 && (targetUrl.charAt(i) == '&' || targetUrl.charAt(i) == '?')) {
                return targetUrl.substring(0, i);
            }
        }
        return targetUrl;
    }

    /**
     * The list is stored as given, so the caller and this task share it. displayName is reset so
     * the name is rebuilt from the new group, subgroup and fileName.
     */
    public DownloadTask3(ArrayList<ThreadInfo> threadInfo, String mimeType, String referer, String fileName, String url,
                         long totalSize, int threadCount, boolean resumable, boolean finished, boolean selected, MediaType mediaType,
                         boolean rangeSupported, boolean multiPart, boolean live, boolean encrypted, boolean muxed, double sizeRatio, long videoSize,
                         long audioSize, boolean locked, String originalUrl, String subgroup, String group, boolean deletable,
                         String title, int queuePosition, int retryCount, String headers, boolean autoStart, boolean silent, boolean saveToDisk) {
        this.threadInfos = threadInfo;
        this.mimeType = mimeType;
        this.referer = referer;
        this.fileName = fileName;
        this.displayName = "";
        this.url = url;
        this.totalSize = totalSize;
        this.threadCount = threadCount;
        this.resumable = resumable;
        this.finished = finished;
        this.selected = selected;
        this.mediaType = mediaType;
        this.rangeSupported = rangeSupported;
        this.multiPart = multiPart;
        this.live = live;
        this.encrypted = encrypted;
        this.muxed = muxed;
        this.sizeRatio = sizeRatio;
        this.videoSize = videoSize;
        this.audioSize = audioSize;
        this.locked = locked;
        this.originalUrl = originalUrl;
        this.subgroup = subgroup;
        this.group = group;
        this.deletable = deletable;
        this.title = title;
        this.queuePosition = queuePosition;
        this.retryCount = retryCount;
        this.headers = headers;
        this.autoStart = autoStart;
        this.silent = silent;
        this.saveToDisk = saveToDisk;
    }
    /**
     * Passes fresh segment copies so the two tasks do not share one list. Stream details such as
     * id, width or cookies are not constructor parameters and stay at their defaults;
     * copyWithIndex carries those too.
     */
    public DownloadTask3 copy() {
        return new DownloadTask3(getThreadInfoCopies(), mimeType, referer, fileName, url, totalSize, threadCount,
                resumable, finished, selected, mediaType, rangeSupported, multiPart, live, encrypted, muxed, sizeRatio, videoSize, audioSize,
                locked, originalUrl, subgroup, group, deletable, title, queuePosition, retryCount, headers, autoStart, silent, saveToDisk);
    }
    /**
     * A null segment is ignored. totalSize grows by the segment's getSize().
     */
    public void addThread(ThreadInfo threadInfo) {
        if(threadInfo != null) {
            threadInfos.add(threadInfo);
            totalSize += threadInfo.getSize();
        }
    }
    public String getHeaders() {
        return headers;
    }
    public boolean isDeletable() {
        return deletable;
    }
    public boolean isAutoStart() {
        return autoStart;
    }
    public boolean isSaveToDisk() {
        return saveToDisk;
    }

    public boolean isMultiPart() {
        return multiPart;
    }
    public boolean isRangeSupported() {
        return rangeSupported;
    }
    /**
     * A live stream counts as active even when not selected.
     */
    public boolean isActive() {
        return selected || live;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public boolean isSilent() {
        return silent;
    }
    public boolean isLive() {
        return live;
    }
    public ArrayList<ThreadInfo> getThreadInfos() {
        return threadInfos;
    }
    /**
     * recalculate forces a new lookup from fileName and mimeType; otherwise a cached value is
     * returned.
     */
    public MediaType getMediaType(boolean recalculate) {
        if(mediaType == null || recalculate) {
            if(mimeType != null) {
                int type = DbUtils2.getMediaCode(fileName, mimeType);
                if (type == 9) {
                    mediaType = MediaType.SUBTITLE;
                } else if (type == 3) {
                    mediaType = MediaType.AUDIO;
                } else if (type == 4) {
                    mediaType = MediaType.VIDEO;
                } else {
                    // An unrecognised code reports VIDEO without storing it, so mediaType stays as
                    // it was and the lookup runs again on the next call.
                    return MediaType.VIDEO;
                }
            }
            else {
                return MediaType.VIDEO;
            }
        }
        return mediaType;
    }
    /**
     * Returns null when the list is null, and otherwise a new list of each entry's copy().
     */
    public final ArrayList<ThreadInfo> getThreadInfoCopies() {
        if(threadInfos == null) {
            return null;
        }
        ArrayList<ThreadInfo> threadInfoCopies = new ArrayList<>(threadInfos.size());
        for (ThreadInfo threadInfo : threadInfos) {
            threadInfoCopies.add(threadInfo.copy());
        }
        return threadInfoCopies;
    }
    public boolean isLockedOrEncrypted() {
        return locked || encrypted;
    }
    public boolean isLockedOrMuxed() {
        return locked || muxed;
    }
    /**
     * Subtitles with segments take the first segment's getUri(). Everything else uses the stripped
     * url.
     */
    public String getOutputPath() {
        if (threadInfos != null && threadInfos.size() > 0) {
            // Checks the field directly instead of calling getMediaType, so a subtitle whose type
            // has not been computed yet falls through to the stripped URL.
            if (mediaType == MediaType.SUBTITLE) {
                return threadInfos.get(0).getUri();
            }
        }
        // The trailing number is dropped only when range support is on; see stripUrl.
        return stripUrl(true);
    }
    public boolean isSupported() {
        return true;
    }
    public String getGroup() {
        return group;
    }
    public double getSizeRatio() {
        return sizeRatio;
    }
    public void setMultiPart(boolean multiPart) {
        this.multiPart = multiPart;
    }
    public void setRangeSupported(boolean rangeSupported) {
        this.rangeSupported = rangeSupported;
    }
    public void setFileName(String fileName) {
        // Clearing displayName makes the next getDisplayName rebuild it from the new file name.
        this.fileName = fileName;
        this.displayName = "";
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    public void setMimeType(String mimeType) {
        // Matching ignores case, so "Application/Octet-Stream-TS" is also stored as "video/mp2t";
        // any other value, null included, is stored unchanged.
        this.mimeType = !DbUtils2.isEmpty(mimeType) && mimeType.equalsIgnoreCase("application/octet-stream-ts") ? "video/mp2t" : mimeType;
        // Clearing the cached type makes the next getMediaType derive it again from the new MIME
        // type.
        mediaType = null;
    }
    /**
     * With keepExtension false, "clip.xyz" becomes "clip.ts" when DbUtils2.isSupportedExtension
     * rejects "xyz". A name without a dot, an empty name, or keepExtension true is stored as
     * given.
     */
    public void setFileName(String fileName, boolean keepExtension) {
        String fn = fileName;
        if(!DbUtils2.isEmpty(fileName) && !keepExtension) {
            this.fileName = fileName;
            int index = fileName.lastIndexOf('.');
            if (index != -1) {
                String ext = fileName.substring(index + 1).toLowerCase().trim();
                if (!DbUtils2.isSupportedExtension(ext)) {
                    fn = fileName.substring(0, index) + ".ts";
                }
            }
        }
        // Every path ends here, so the stored name is the original or the ".ts" version, and the
        // display name cache is cleared.
        this.fileName = fn;
        this.displayName = "";
    }
    public void setMuxed(boolean muxed) {
        this.muxed = muxed;
    }
    /**
     * Returns this so the call can be chained; setThreadCount does the same.
     */
    public DownloadTask3 setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }
    public void setHeaders(String headers) {
        this.headers = headers;
    }
    public boolean isVideo() {
        return getMediaType(false) == MediaType.VIDEO;
    }
    public boolean isFinished() {
        return finished;
    }
    public void setSizeRatio(double sizeRatio) {
        this.sizeRatio = sizeRatio;
    }
    public void setQueuePosition(int queuePosition) {
        this.queuePosition = queuePosition;
    }
    public void setFinished(boolean finished) {
        this.finished = finished;
    }
    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    /**
     * Cleans both URLs through DbUtils2.cleanUrl; stripUrl and stripOriginalUrl then work on the
     * cleaned values.
     */
    public void cleanUrls() {
        this.url = DbUtils2.cleanUrl(url);
        this.originalUrl = DbUtils2.cleanUrl(originalUrl);
    }
    public void setReferer(String referer) {
        this.referer = referer;
    }
    public void setGroup(String group) {
        this.group = group;
    }
    public void setSaveToDisk(boolean saveToDisk) {
        this.saveToDisk = saveToDisk;
    }
    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }
    public void setSubgroup(String subgroup) {
        this.subgroup = subgroup;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }
    public void setAudioSize(long audioSize) {
        this.audioSize = audioSize;
    }
    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }
    public void setSilent(boolean silent) {
        this.silent = silent;
    }
    public void setLive(boolean live) {
        this.live = live;
    }
    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }
    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
    public DownloadTask3 setThreadCount(int count) {
        this.threadCount = count;
        return this;
    }
    public ArrayList<ThreadInfo> getThreads() {
        return threadInfos;
    }

    /** The original URL when asked for and known, else the URL. */
    public String getUrl(boolean original) {
        return original && !TextUtils.isEmpty(originalUrl) ? originalUrl : url;
    }

    /**
     * An explicit userAgent wins. Otherwise the "User-Agent" entry of the parsed headers is used,
     * and null is returned when there is neither.
     */
    public String getUserAgent() {
        if (!TextUtils.isEmpty(userAgent)) {
            return userAgent;
        }
        Map<String, String> map = getHeaderMap();
        return map == null ? null : map.get("User-Agent");
    }

    /** Video streams sort before the others (see TaskOrderComparator). */
    public boolean isPriority() {
        return isVideo();
    }

    /** Locked or encrypted streams sort after the playable ones. */
    public boolean isDeferred() {
        return isLockedOrEncrypted();
    }

    /** The sort key: bigger (better) streams first. */
    public double getSortTime() {
        // The size becomes a double sort key, so an unknown or estimated size of 0 sorts with the
        // smallest streams.
        return getSize();
    }
    // Details of a media stream set by the playlist/manifest parsers (DashMpdParser and the HLS
    // parser) and read by the media dialogs.
    public String id, contentType, audioUrl, suffix, message, qualityLabel, language, report, thumbnail;
    public int index, width, height;
    public long duration, speed;
    public boolean experimental, visible = true, splittable, seekable, downloadable = true, isDefault, existing, converted;

    /**
     * All three lengths go through getSize, while getContentLength returns the raw totalSize with
     * no fallback or estimate.
     */
    public long getFileSize() { return getSize(); }
    public long getLength() { return getSize(); }
    public long getApproxLength() { return getSize(); }
    public long getContentLength() { return totalSize; }
    /** The length of the second (audio) part of a muxed stream; it starts at the video size. */
    public void setContentLength(Long length) { audioSize = length == null ? 0 : length; }
    /**
     * The start offset is stored as videoSize. Together with setContentLength this makes getSize
     * return offset + length when range support is on and the sum exceeds totalSize.
     */
    public void setStartOffset(long offset) { videoSize = offset; }
    public void setFileSize(long size) { totalSize = size; }
    public void setTag(String tag) { setId(tag); }
    public void setSize(long size) { totalSize = size; }
    public long getEstimatedSize(boolean force) { return calculateSize(force); }

    /** Bytes already fetched by the segments. */
    public long getDownloadedLength() {
        long done = 0;
        if (threadInfos != null) {
            for (ThreadInfo thread : threadInfos) {
                done += thread.getFinished();
            }
        }
        return done;
    }

    public int getPartCount() { return threadInfos != null ? threadInfos.size() : 0; }
    public void addThreadInfo(ThreadInfo threadInfo) { addThread(threadInfo); }

    public String getId() { return id; }
    public String getIdentifier() { return id; }
    public String getTag() { return id; }
    public void setId(String id) { this.id = id; }
    public void setIndex(int index) { this.index = index; }
    public int getQueuePosition() { return queuePosition; }
    /**
     * queued picks the place in the download queue; otherwise the position in the parser's stream
     * list is returned.
     */
    public int getPosition(boolean queued) { return queued ? queuePosition : index; }

    /** A copy of this stream as the given entry of its list. */
    public DownloadTask3 copyWithIndex(int index) {
        DownloadTask3 copy = copy();
        copy.id = id; copy.contentType = contentType; copy.audioUrl = audioUrl; copy.suffix = suffix;
        copy.message = message; copy.qualityLabel = qualityLabel; copy.language = language; copy.report = report;
        copy.thumbnail = thumbnail; copy.width = width; copy.height = height; copy.duration = duration;
        copy.experimental = experimental; copy.visible = visible; copy.splittable = splittable; copy.seekable = seekable;
        copy.downloadable = downloadable; copy.isDefault = isDefault; copy.existing = existing; copy.converted = converted;
        copy.durationSeconds = durationSeconds; copy.cookies = cookies; copy.origin = origin; copy.redirectUrl = redirectUrl;
        copy.sourceUrl = sourceUrl; copy.userAgent = userAgent; copy.headersJson = headersJson; copy.failed = failed;
        copy.keyOnly = keyOnly; copy.multiKey = multiKey; copy.proxyResolved = proxyResolved; copy.directDownload = directDownload;
        copy.hasAudio = hasAudio; copy.hasKey = hasKey; copy.multiThread = multiThread; copy.segmented = segmented;
        copy.index = index;
        return copy;
    }

    public String getName() { return getDisplayName(); }
    public void setName(String name) { setFileName(name); }
    public String getLink() { return url; }
    public String getPageUrl() { return referer; }
    /**
     * An empty originalUrl counts as absent, so the current url is used instead.
     */
    public String getInitialUrl() { return TextUtils.isEmpty(originalUrl) ? url : originalUrl; }
    /**
     * null for any stream that isMpd does not recognise as DASH.
     */
    public String getMpdUrl() { return isMpd() ? getInitialUrl() : null; }

    /** The URL up to and including its last '/'. */
    public String getBaseUrl(boolean original) {
        String u = getUrl(original);
        if (u == null) {
            return null;
        }
        int query = u.indexOf('?');
        String path = query >= 0 ? u.substring(0, query) : u;
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(0, slash + 1) : path;
    }

    public String getAudioUrl(boolean original) { return audioUrl; }
    public String getAudioUri(boolean original) { return audioUrl; }
    /**
     * An explicit contentType wins over mimeType only when it is non-empty.
     */
    public String getContentType() { return TextUtils.isEmpty(contentType) ? mimeType : contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public String getMime() { return mimeType; }
    public int getCategory() { return getTypeCode(); }
    public int getDownloadType() { return getTypeCode(); }
    public void setType(MediaType type) { setMediaType(type); }
    public String getAdditionalHeaders() { return headers; }

    public String getCookies() { return getCookies(false); }

    /**
     * The cookies field is used first, then the "Cookie" header from the parsed headers; the
     * result is null when neither exists.
     */
    public String getCookies(boolean original) {
        if (!TextUtils.isEmpty(cookies)) {
            return cookies;
        }
        Map<String, String> map = getHeaderMap();
        return map == null ? null : map.get("Cookie");
    }

    public void setSuffix(String suffix) { this.suffix = suffix; }
    public void setMessage(String message) { this.message = message; }
    public String getMessage() { return message; }
    public boolean hasLinkNote() { return !TextUtils.isEmpty(message); }
    public void setQualityLabel(String qualityLabel) { this.qualityLabel = qualityLabel; }
    public String getQualityLabel() { return qualityLabel; }
    public void setLanguage(String language) { this.language = language; }
    public String getLanguage() { return language; }
    public void setReport(String report) { this.report = report; }
    public String getThumbnail() { return thumbnail; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    public void setDuration(long duration) { this.duration = duration; }
    public double getRuntime() { return duration; }
    public void setSpeed(long speed) { this.speed = speed; }
    public double getRatio() { return sizeRatio; }

    public boolean isExperimental() { return experimental; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
    public void setSplittable(boolean splittable) { this.splittable = splittable; }
    public void setSeekable(boolean seekable) { this.seekable = seekable; }
    public void setDownloadable(boolean downloadable) { this.downloadable = downloadable; }
    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }
    public boolean isRequired() { return isDefault; }
    public void setExisting(boolean existing) { this.existing = existing; }
    public void setConverted(boolean converted) { this.converted = converted; }
    public boolean isConverted() { return converted; }
    /** A DRM-protected stream cannot be fetched: it is locked. */
    public void setProtected(boolean isProtected) { setLocked(isProtected); }
    public void setMerged(boolean merged) { setMuxed(merged); }
    public boolean isMuxed() { return muxed; }
    public boolean isCombined() { return muxed; }
    public boolean isResumable() { return resumable; }
    public boolean isEncrypted() { return encrypted; }
    /**
     * Requires both the encrypted flag and an HLS or DASH URL or MIME type.
     */
    public boolean isEncryptedStream() { return encrypted && (isM3u8() || isMpd()); }
    public boolean isMatch() { return selected; }
    public boolean isMedia() { return mediaType != null; }
    public boolean isBlob() { return url != null && url.startsWith("blob:"); }

    /**
     * Matches ".m3u8" anywhere in the initial URL, query included, or any MIME type containing
     * "mpegurl", ignoring case.
     */
    public boolean isM3u8() {
        String u = getInitialUrl();
        return (u != null && u.toLowerCase().contains(".m3u8")) || (mimeType != null && mimeType.toLowerCase().contains("mpegurl"));
    }

    /**
     * Unlike isM3u8, the MIME test needs the exact type "application/dash+xml", ignoring case.
     */
    public boolean isMpd() {
        String u = getInitialUrl();
        return (u != null && u.toLowerCase().contains(".mpd")) || "application/dash+xml".equalsIgnoreCase(mimeType);
    }

    /**
     * A live flag alone makes this true even for a URL that is neither HLS nor DASH.
     */
    public boolean isStream() { return live || isM3u8() || isMpd(); }
    /**
     * True only when no size can be found, estimate included, and the segment list is empty or
     * null.
     */
    public boolean isUnfetched() { return getSize() <= 0 && getPartCount() == 0; }
    /**
     * Same test as the shortcut in calculateSize: both part sizes known and range support on.
     */
    public boolean isHasSplitAudioVideo() { return rangeSupported && audioSize > 0 && videoSize > 0; }
    /** A video stream that carries no audio of its own. */
    public boolean hasNoAudio() { return isVideo() && !muxed && audioSize <= 0 && TextUtils.isEmpty(audioUrl); }
    /**
     * A width or height from the parser marks the stream as video even when its MIME type says
     * otherwise.
     */
    public boolean shouldBeVideo() { return isVideo() || width > 0 || height > 0; }
    /** HLS segments (MPEG-TS) are joined and converted to MP4 once fetched. */
    public boolean needsConversion() { return isM3u8() && !converted; }
    public boolean isConversionNeeded() { return needsConversion(); }

    /**
     * For a subtitle named "subs.VTT" this gives "vtt"; any other media type, or a name with no
     * dot, gives null.
     */
    public String getSubtitleFormat() {
        if (getMediaType(false) != MediaType.SUBTITLE || fileName == null || !fileName.contains(".")) {
            return null;
        }
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
    }
    // Stream details the HLS parser (DownloadUtils) sets and reads.
    public double durationSeconds;
    public String cookies, origin, redirectUrl, sourceUrl, userAgent, headersJson;
    public boolean failed, keyOnly, multiKey, proxyResolved, directDownload, hasAudio = true, hasKey, multiThread = true, segmented;

    /** Length in seconds. */
    public double getDuration() { return durationSeconds > 0 ? durationSeconds : duration; }
    /**
     * Writes both fields; the long copy drops the fraction, so 12.9 seconds is kept as 12 in
     * duration.
     */
    public void setDuration(double seconds) { durationSeconds = seconds; duration = (long) seconds; }

    /** The length as H:MM:SS (or M:SS). */
    public String getDurationText() {
        long total = (long) getDuration();
        // 3725 seconds gives 1 hour, 2 minutes and 5 seconds, printed as "1:02:05"; 125 seconds
        // prints as "2:05". Locale.ROOT keeps the digits ASCII.
        long hours = total / 3600, minutes = (total % 3600) / 60, seconds = total % 60;
        return hours > 0 ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(java.util.Locale.ROOT, "%d:%02d", minutes, seconds);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /**
     * estimate gives the segment-based figure without the force override; otherwise the full
     * getSize fallback chain is used.
     */
    public long getLength(boolean estimate) { return estimate ? getEstimatedSize(false) : getSize(); }
    public String getMimeTypeOrEmpty() { return mimeType == null ? "" : mimeType; }
    /** A finished (non-live) playlist. */
    public boolean isFinal() { return !live; }
    public boolean isLiveStream() { return live; }
    /**
     * Both flags must be clear; a failed task is not pending even when it is not finished.
     */
    public boolean isPending() { return !finished && !failed; }
    public boolean isRestricted() { return locked; }
    public void markFailed(boolean failed) { this.failed = failed; }
    public void markKeyOnly(boolean keyOnly) { this.keyOnly = keyOnly; }
    public void markMultiKey(boolean multiKey) { this.multiKey = multiKey; }
    public void markProxyResolved() { proxyResolved = true; }
    public void resetRetry() { retryCount = 0; }
    public void setCookies(String cookies) { this.cookies = cookies; }
    public void setDirectDownload(boolean directDownload) { this.directDownload = directDownload; }
    public void setHasAudio(boolean hasAudio) { this.hasAudio = hasAudio; }
    public void setHasKey(boolean hasKey) { this.hasKey = hasKey; }
    public void setHeadersJson(String headersJson) { this.headersJson = headersJson; }
    public void setMultiKey(boolean multiKey) { this.multiKey = multiKey; }
    public void setMultiThread(boolean multiThread) { this.multiThread = multiThread; }
    public void setOrigin(String origin) { this.origin = origin; }
    public void setRedirectUrl(String redirectUrl) { this.redirectUrl = redirectUrl; }
    public void setSegmented(boolean segmented) { this.segmented = segmented; }
    public void setSourceUrl(String sourceUrl) { this.sourceUrl = sourceUrl; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
}
