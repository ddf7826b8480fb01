/*
 * Describes one downloadable media resource found on a page: its URLs, request headers, names,
 * size, media type, and the per-segment ThreadInfo list used for streamed content. The full
 * constructor derives the id, the sanitized file names and the media Type, and the remaining state
 * changes through setters. Several getters merge fields rather than return them: size estimates,
 * type codes, URL trimming for split audio/video, and the encryption and conversion flags. matchIt
 * compares this entry with a newly seen request and caches the outcome in match. The two
 * decryption-key methods share flags and must be used as a pair.
 */
package acr.browser.lightning.utils;

import android.text.TextUtils;

import com.aspsine.multithreaddownload.db.ThreadInfo;

import app.download.DbUtils2;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class RemoteFile {

    /**
     * Coarse media kind. It is set by the full constructor and is only upgraded from NONE by
     * setFileType. It stays null after the no-argument constructor.
     */
    public enum Type {
        NONE, AUDIO, VIDEO, IMAGE, SUBTITLE
    }

    /**
     * Assigned by DbUtils2.generateId in the full constructor. The no-argument constructor leaves
     * it 0 until setId.
     */
    private int id;
    private String url;
    private String audioUri;
    private String userAgent;
    /**
     * Sanitized name with any resolution and language prefix. fileNameRaw keeps the unprefixed
     * name as given.
     */
    private String fileName;
    private String fileNameTitle;
    private String fileNameRaw;
    private String contentType;
    private long length;
    private Type type;
    /**
     * Numeric category set through setFileType and 0 until then. getFileType, isAudio and isVideo
     * give priority to type, but getTypeForSorting reads only this field.
     */
    private int fileType;
    private boolean resume;
    /**
     * Result of the last matchIt call, or of setMatch.
     */
    private boolean match;
    private String referer1;
    private String referer2;
    private boolean downloaded;
    private boolean isStream;
    private String cookies;
    /**
     * Per-segment records for streamed content. A non-empty list alone makes isM3u8 true, and null
     * is treated as zero parts.
     */
    private List<ThreadInfo> threadInfos;
    private String extension;
    private boolean hasNoAudio;
    private boolean hasSplitAudioVideo;
    private int linkType;
    private int specialType;
    private boolean lazyEncryptionResolution;
    private boolean conversionNeeded;
    private boolean conversionNeededOriginal;
    private String firstChunkUrl;
    /**
     * The no-argument constructor sets -1.
     */
    private int order;
    private double runtime;
    private long approxAudioSize;
    private long approxVideoSize;
    private boolean conversionNeededForce;
    private boolean encryptedStream;
    private String resolution;
    private String language;
    private String identifier;
    private String additionalHeaders;
    private boolean m3u8DecryptionKeyRequired;
    private String initialUrl;
    private String pageTitle;

    /**
     * True only after setM3u8DecryptionKey has written a key into the segments.
     * resetM3u8DecryptionKeyIfManuallySet reads it to undo that.
     */
    private boolean m3u8DecryptionKeySetManually;

    private boolean selected;

    private int requestId;

    public RemoteFile() {
        selected = false;
        order = -1;
        hasNoAudio = false;
        hasSplitAudioVideo = false;
        linkType = 0;
        specialType = 0;
        lazyEncryptionResolution = false;
        conversionNeeded = false;
        conversionNeededOriginal = false;
        runtime = 0;
        approxAudioSize = 0;
        approxVideoSize = 0;
        conversionNeededForce = false;
        encryptedStream = false;
        m3u8DecryptionKeyRequired = false;
        m3u8DecryptionKeySetManually = false;
    }

    /**
     * Example for the file name: resolution "720p", language "en" and fileNameRaw "clip.mp4" give
     * "720p-en-clip.mp4" before sanitizing. Empty parts add no prefix or dash. fileType is not set
     * here and stays 0.
     */
    public RemoteFile(String url, String audioUri, String userAgent, String fileNameRaw, String title, String contentType, long length, boolean resume, String referer1, String referer2, List<ThreadInfo> threadInfos, boolean isStream, String cookies, boolean hasSplitAudioVideo, boolean hasNoAudio, int order, int linkType, int specialType, boolean lazyEncryptionResolution, String firstChunkUrl, boolean conversionNeeded, boolean conversionNeededOriginal, double runtime, long approxAudioSize, long approxVideoSize, boolean conversionNeededForce, boolean encryptedStream, String resolution, String language, String identifier, String additionalHeaders, boolean m3u8DecryptionKeyRequired, String initialUrl, String pageTitle) {
        this.id = DbUtils2.generateId();
        this.url = url;
        this.audioUri = audioUri;
        this.userAgent = userAgent;
        StringBuilder sb2 = new StringBuilder();
        if (!TextUtils.isEmpty(resolution)) {
            sb2.append(resolution).append("-");
        }
        if (!TextUtils.isEmpty(language)) {
            sb2.append(language).append("-");
        }
        sb2.append(fileNameRaw);

        this.fileNameRaw = fileNameRaw;
        this.fileName = DbUtils2.sanitizeFileName(sb2.toString());
        this.fileNameTitle = DbUtils2.sanitizeFileName(title);
        this.contentType = contentType;
        this.length = length;
        // The subtitle test wins over the content type, and the others are tried in order audio,
        // video, image. So a subtitle served as "video/…" still becomes SUBTITLE. contentType must
        // not be null here.
        this.type = DbUtils2.isSubtitle(fileNameRaw, contentType) ? Type.SUBTITLE : contentType.contains("audio/") ? Type.AUDIO : contentType.contains("video/") ? Type.VIDEO : contentType.contains("image/") ? Type.IMAGE : Type.NONE;
        this.resume = resume;
        this.match = false;
        this.referer1 = referer1;
        this.referer2 = referer2;
        this.downloaded = false;
        this.threadInfos = threadInfos;
        this.isStream = isStream;
        this.cookies = cookies;
        this.hasSplitAudioVideo = hasSplitAudioVideo;
        this.hasNoAudio = hasNoAudio;
        this.order = order;
        this.linkType = linkType;
        this.specialType = specialType;
        this.lazyEncryptionResolution = lazyEncryptionResolution;
        this.firstChunkUrl = firstChunkUrl;
        this.conversionNeeded = conversionNeeded;
        this.conversionNeededOriginal = conversionNeededOriginal;
        this.runtime = runtime;
        this.approxAudioSize = approxAudioSize;
        this.approxVideoSize = approxVideoSize;
        this.conversionNeededForce = conversionNeededForce;
        this.encryptedStream = encryptedStream;
        this.resolution = resolution;
        this.language = language;
        this.identifier = identifier;
        this.additionalHeaders = additionalHeaders;
        this.m3u8DecryptionKeyRequired = m3u8DecryptionKeyRequired;
        this.initialUrl = initialUrl;
        this.pageTitle = pageTitle;
    }

    /**
     * Returns true for an empty filter. Otherwise the filter is used as a case-insensitive regex
     * that may match anywhere in the name, raw name, language or resolution. If the filter is not
     * a valid pattern, for example "720p(", the method falls back to a plain lowercase substring
     * test.
     */
    public boolean filterNameOrLanguageOrResolution(String filter) {
        if (TextUtils.isEmpty(filter))
            return true;

        try {
            Pattern pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);

            return (!TextUtils.isEmpty(fileName) && pattern.matcher(fileName).find()) || (!TextUtils.isEmpty(fileNameRaw) && pattern.matcher(fileNameRaw).find()) || (!TextUtils.isEmpty(language) && pattern.matcher(language).find()) || (!TextUtils.isEmpty(resolution) && pattern.matcher(resolution).find());
        } catch (Throwable e) {
            try {
                return TextUtils.isEmpty(filter) || (!TextUtils.isEmpty(fileName) && fileName.toLowerCase().contains(filter.toLowerCase())) || (!TextUtils.isEmpty(fileNameRaw) && fileNameRaw.toLowerCase().contains(filter.toLowerCase())) || (!TextUtils.isEmpty(language) && language.toLowerCase().contains(filter.toLowerCase())) || (!TextUtils.isEmpty(resolution) && resolution.toLowerCase().contains(filter.toLowerCase()));
            } catch (Throwable ignore) {
            }
        }

        // Reached only if the substring fallback itself throws. In that case the entry is kept
        // rather than filtered out.
        return true;
    }

    /**
     * Same as filterNameOrLanguageOrResolution, but the video and audio URLs are also searched.
     * Because of that, a pattern such as "cdn" can select entries whose names do not contain it.
     */
    public boolean filterNameOrUrlOrLanguageOrResolution(String filter) {
        if (TextUtils.isEmpty(filter))
            return true;

        try {
            Pattern pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);

            return (!TextUtils.isEmpty(fileName) && pattern.matcher(fileName).find()) || (!TextUtils.isEmpty(fileNameRaw) && pattern.matcher(fileNameRaw).find()) || (!TextUtils.isEmpty(url) && pattern.matcher(url).find()) || (!TextUtils.isEmpty(audioUri) && pattern.matcher(audioUri).find()) || (!TextUtils.isEmpty(language) && pattern.matcher(language).find()) || (!TextUtils.isEmpty(resolution) && pattern.matcher(resolution).find());
        } catch (Throwable e) {
            try {
                return TextUtils.isEmpty(filter) || (!TextUtils.isEmpty(fileName) && fileName.toLowerCase().contains(filter.toLowerCase())) || (!TextUtils.isEmpty(fileNameRaw) && fileNameRaw.toLowerCase().contains(filter.toLowerCase())) || (!TextUtils.isEmpty(url) && url.toLowerCase().contains(filter.toLowerCase())) || (!TextUtils.isEmpty(audioUri) && audioUri.toLowerCase().contains(filter.toLowerCase())) || (!TextUtils.isEmpty(language) && language.toLowerCase().contains(filter.toLowerCase())) || (!TextUtils.isEmpty(resolution) && resolution.toLowerCase().contains(filter.toLowerCase()));
            } catch (Throwable ignore) {
            }
        }

        return true;
    }

    public String getAdditionalHeaders() {
        return additionalHeaders;
    }

    public Map<String, String> getAdditionalHeadersMap() {
        return DbUtils2.parseHeaders(additionalHeaders);
    }

    public long getApproxAudioSize() {
        return approxAudioSize;
    }

    /**
     * Estimates a size when no content length is known. For split audio/video it returns the sum
     * of the two approximate sizes. Otherwise it scales one segment, and it returns 0 when there
     * are no segments or the data is too small to trust.
     */
    public long getApproxLengthFromThreadInfo() {
        if (hasSplitAudioVideo)
            return approxVideoSize + approxAudioSize;

        if (threadInfos != null && threadInfos.size() > 0) {
            ThreadInfo info = threadInfos.get(0);
            // A first segment of unknown length is replaced by the second when one exists.
            if (info.getLength() <= 0 && threadInfos.size() > 1)
                info = threadInfos.get(1);

            final long start = info.getLength();

            // Scale one segment's size by the total runtime over the segment's duration
            if (info.getDuration() > 0 && runtime > 0 && start > 0) {
                // Example: a 1,000,000-byte segment lasting 10 s in a 600 s runtime gives
                // 1,000,000 × 600 × 1.1 / 10 = 66,000,000. The 1.1 factor adds 10% headroom.
                return (long) (start * runtime * 1.1 / info.getDuration());
            }

            // Without durations, the estimate is the part count times the chosen segment's length
            // plus 10%. For example, 100 parts × 20,000 bytes × 1.1 = 2,200,000. Segments of 10240
            // bytes or less count only for subtitles.
            if (start > 10240 || (type != null && type == Type.SUBTITLE)) {
                return (long) (threadInfos.size() * start * 1.1);
            }
        }

        return 0;
    }

    public long getApproxVideoSize() {
        return approxVideoSize;
    }

    /**
     * Trimming applies only when removeSplitLinks is requested and the entry has split
     * audio/video. Example: "…/a.m4a?123" becomes "…/a.m4a", while "…/a.m4a?x=1" is unchanged
     * because a letter comes before the digits.
     */
    public String getAudioUri(boolean removeSplitLinks) {
        if (removeSplitLinks && hasSplitAudioVideo && !TextUtils.isEmpty(audioUri)) {
            // Cut off a trailing numeric value only when it directly follows '&' or '?'
            int start = -1;
            for (int i = audioUri.length() - 1; i >= 0; --i) {
                char ch = audioUri.charAt(i);
                if (Character.isDigit(ch)) {
                    continue;
                }
                if (ch == '&' || ch == '?') {
                    start = i;
                }
                break;
            }
            // A trailing '&' or '?' with no digits after it is also cut. A match at index 0 is
            // never cut.
            if (start > 0) {
                return audioUri.substring(0, start);
            }
        }
        return audioUri;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCookies() {
        return cookies;
    }

    public String getExtension() {
        return extension;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileNameRaw() {
        return fileNameRaw;
    }

    public String getFileNameTitle() {
        return fileNameTitle;
    }

    /**
     * Codes derived from type (3, 4, 5, 9) take precedence over the stored fileType, which is
     * returned only when type is NONE or null.
     */
    public int getFileType() {
        if (type == Type.AUDIO)
            return 3;
        else if (type == Type.VIDEO)
            return 4;
        else if (type == Type.IMAGE)
            return 5;
        else if (type == Type.SUBTITLE)
            return 9;

        return fileType;
    }

    public String getFirstChunkUrl() {
        return firstChunkUrl;
    }

    /**
     * Same mapping as getFileType, but it ignores the stored fileType and returns 7 for NONE or
     * null.
     */
    public int getIDMFileCategory() {
        if (type == Type.AUDIO)
            return 3;
        else if (type == Type.VIDEO)
            return 4;
        else if (type == Type.IMAGE)
            return 5;
        else if (type == Type.SUBTITLE)
            return 9;
        else
            return 7;
    }

    public int getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getInitialUrl() {
        return initialUrl;
    }

    public String getLanguage() {
        return language;
    }

    public long getLength() {
        return length;
    }

    /**
     * Returns the split estimate only when it exceeds the reported length. Otherwise it returns
     * the reported length, or the thread-info estimate when the length is 0 or negative.
     */
    public long getLengthOrApproxLength() {
        if (hasSplitAudioVideo && approxVideoSize + approxAudioSize > length) {
            return approxVideoSize + approxAudioSize;
        }
        return length <= 0 ? getApproxLengthFromThreadInfo() : length;
    }

    public int getLinkType() {
        return linkType;
    }

    public int getOrder() {
        return order;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public int getPartCount() {
        return threadInfos != null ? threadInfos.size() : 0;
    }

    public String getReferer1() {
        return referer1;
    }

    public String getReferer2() {
        return referer2;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getResolution() {
        return resolution;
    }

    public double getRuntime() {
        return runtime;
    }

    public int getSpecialType() {
        return specialType;
    }

    public List<ThreadInfo> getThreadInfos() {
        return threadInfos;
    }

    public Type getType() {
        return type;
    }

    /**
     * Ranks only by the stored fileType, so an entry whose fileType was never set (0) ranks 9 even
     * if type is VIDEO. Code 4 ranks 1 and code 3 ranks 2.
     */
    public int getTypeForSorting() {
        if (fileType == 4)
            return 1;
        else if (fileType == 3)
            return 2;
        else if (fileType == 5)
            return 3;
        else if (fileType == 9)
            return 4;
        else if (fileType == 2)
            return 5;
        else if (fileType == 1)
            return 6;
        else if (fileType == 6)
            return 7;
        else if (fileType == 8)
            return 8;

        return 9;
    }

    public String getUrl(boolean removeSplitLinks) {
        if (removeSplitLinks && hasSplitAudioVideo && !TextUtils.isEmpty(url)) {
            // Cut off a trailing numeric value only when it directly follows '&' or '?'
            int start = -1;
            for (int i = url.length() - 1; i >= 0; --i) {
                char ch = url.charAt(i);
                if (Character.isDigit(ch)) {
                    continue;
                }
                if (ch == '&' || ch == '?') {
                    start = i;
                }
                break;
            }
            if (start > 0) {
                return url.substring(0, start);
            }
        }
        return url;
    }

    /**
     * Priority order: the explicit first chunk URL, then the first segment URI for subtitles, then
     * the main URL with split-link trimming.
     */
    public String getUrlForPreviewAndStreaming() {
        if (!TextUtils.isEmpty(firstChunkUrl))
            return firstChunkUrl;
        else if (threadInfos != null && threadInfos.size() > 0 && type == Type.SUBTITLE) {
            return threadInfos.get(0).getUri();
        } else
            return getUrl(true);
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * True if either the derived type or the stored code says audio. The two can disagree, because
     * setFileType does not overwrite a type that is already set.
     */
    public boolean isAudio() {
        return type == Type.AUDIO || fileType == 3;
    }

    /**
     * The forced flag overrides both the current and the original conversion flags. Clearing
     * conversionNeeded therefore has no effect while force is set.
     */
    public boolean isConversionNeeded() {
        return conversionNeededForce || conversionNeeded;
    }

    public boolean isConversionNeededForce() {
        return conversionNeededForce;
    }

    public boolean isConversionNeededOriginal() {
        return conversionNeededForce || conversionNeededOriginal;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * Lazy encryption resolution counts as encrypted even when encryptedStream is false.
     */
    public boolean isEncryptedStream() {
        return encryptedStream || lazyEncryptionResolution;
    }

    public boolean isHasNoAudio() {
        return hasNoAudio;
    }

    public boolean isHasSplitAudioVideo() {
        return hasSplitAudioVideo;
    }

    public boolean isLazyEncryptionResolution() {
        return lazyEncryptionResolution;
    }

    /**
     * Any of these makes the entry a segmented stream: the stream flag, lazy resolution, link type
     * 1, or a non-empty segment list. An MPD entry (link type 2) counts only through the other
     * three conditions.
     */
    public boolean isM3u8() {
        return isStream || lazyEncryptionResolution || linkType == 1 || (threadInfos != null && threadInfos.size() > 0);
    }

    public boolean isM3u8DecryptionKeyRequired() {
        return m3u8DecryptionKeyRequired;
    }

    public boolean isMatch() {
        return match;
    }

    public boolean isMpd() {
        return linkType == 2;
    }

    public boolean isResume() {
        return resume;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isStream() {
        return isStream;
    }

    public boolean isVideo() {
        return type == Type.VIDEO || fileType == 4;
    }

    /**
     * Recomputes match and returns it. Here url, contentType, fileName and length are the other
     * request's values; the parameters shadow the fields. The url must match the initial URL, its
     * chars-only form or the page title.
     */
    public boolean matchIt(String url, String initialUrl, String initialUrlCharsOnly, String initialPageTitle, String contentType, String fileName, long length, boolean checkAllKeys, List<ThreadInfo> otherThreadInfos, String mpdIdentifier) {
        match = false;
        if (isM3u8()) {
            if (isMpd()) {
                // MPD entries are compared only by identifier.
                match = DbUtils2.isEqual(mpdIdentifier, identifier);
            } else if (linkType != 1 && !DbUtils2.isEmpty(url) && (DbUtils2.urlMatches(url, initialUrl) || DbUtils2.urlMatches(url, initialUrlCharsOnly) || DbUtils2.urlMatches(url, initialPageTitle)) && threadInfos != null && threadInfos.size() > 0 && otherThreadInfos != null && otherThreadInfos.size() > 0) {
                if (threadInfos.size() == otherThreadInfos.size()) {
                    // With checkAllKeys, every segment key must agree position by position, unless
                    // lazy resolution means the keys are not settled yet.
                    if (checkAllKeys && !lazyEncryptionResolution) {
                        for (int i = 0; i < threadInfos.size(); ++i) {
                            if (!DbUtils2.isSameValue(otherThreadInfos.get(i).getKey(), threadInfos.get(i).getKey())) {
                                // match is still false at this point.
                                return match;
                            }
                        }
                    }

                    ThreadInfo otherThreadInfo = otherThreadInfos.get(0);
                    ThreadInfo threadInfo = threadInfos.get(0);
                    // The second segment of both lists is used when this entry's first segment has
                    // no length. This stays in bounds because the two lists have equal sizes.
                    if (threadInfo.getLength() <= 0 && threadInfos.size() > 1) {
                        threadInfo = threadInfos.get(1);
                        otherThreadInfo = otherThreadInfos.get(1);
                    }
                    // This segment's length is compared with the other segment's total length. A
                    // zero or negative length never matches.
                    if (threadInfo.getLength() > 0 && threadInfo.getLength() == otherThreadInfo.getTotalLength()) {
                        match = true;
                    }
                }
            }
        } else if (!DbUtils2.isEmpty(url) && !DbUtils2.isEmpty(this.contentType) && !DbUtils2.isEmpty(fileName) && (DbUtils2.urlMatches(url, initialUrl) || DbUtils2.urlMatches(url, initialUrlCharsOnly) || DbUtils2.urlMatches(url, initialPageTitle)) && (((length > 0 && this.length == length) || ((length <= 0 || this.length <= 0) && DbUtils2.fileNameMatches(this.fileName, fileName))) && (DbUtils2.contentTypeMatches(this.contentType, contentType) || DbUtils2.contentTypeMatches(this.contentType, DbUtils2.getContentTypeFromName(fileName))))) {
            match = true;
        }
        return match;
    }

    /**
     * Undoes setM3u8DecryptionKey: the key is required again and every segment's key is cleared to
     * "". Nothing happens if no key was set manually. Returns this so calls can be chained.
     */
    public RemoteFile resetM3u8DecryptionKeyIfManuallySet() {
        if (m3u8DecryptionKeySetManually) {
            m3u8DecryptionKeySetManually = false;
            m3u8DecryptionKeyRequired = true;
            if (threadInfos != null) {
                for (ThreadInfo info : threadInfos) {
                    info.setDecryptionKey("");
                }
            }
        }
        return this;
    }

    public void setAdditionalHeaders(String additionalHeaders) {
        this.additionalHeaders = additionalHeaders;
    }

    public void setApproxAudioSize(long approxAudioSize) {
        this.approxAudioSize = approxAudioSize;
    }

    public void setApproxVideoSize(long approxVideoSize) {
        this.approxVideoSize = approxVideoSize;
    }

    public void setAudioUri(String audioUri) {
        this.audioUri = audioUri;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setConversionNeeded(boolean conversionNeeded) {
        this.conversionNeeded = conversionNeeded;
    }

    public void setConversionNeededForce(boolean conversionNeededForce) {
        this.conversionNeededForce = conversionNeededForce;
    }

    public void setConversionNeededOriginal(boolean conversionNeededOriginal) {
        this.conversionNeededOriginal = conversionNeededOriginal;
    }

    public void setCookies(String cookies) {
        this.cookies = cookies;
    }

    public RemoteFile setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
        return this;
    }

    public void setEncryptedStream(boolean encryptedStream) {
        this.encryptedStream = encryptedStream;
    }

    public RemoteFile setExtension(String extension) {
        this.extension = extension;
        return this;
    }

    /**
     * Both names are stored exactly as given, with no sanitizing and no resolution or language
     * prefix.
     */
    public void setFileNameOnExtensionChange(String fileName, String fileNameRaw) {
        this.fileName = fileName;
        this.fileNameRaw = fileNameRaw;
    }

    public void setFileNameTitle(String fileNameTitle) {
        this.fileNameTitle = fileNameTitle;
    }

    /**
     * Always stores the code, but changes type only when it is NONE. A null type, from the
     * no-argument constructor, is left null.
     */
    public RemoteFile setFileType(int fileType) {
        this.fileType = fileType;
        if (type == Type.NONE) {
            if (fileType == 3)
                type = Type.AUDIO;
            else if (fileType == 4)
                type = Type.VIDEO;
            else if (fileType == 5)
                type = Type.IMAGE;
            else if (fileType == 9)
                type = Type.SUBTITLE;
        }
        return this;
    }

    public void setFirstChunkUrl(String firstChunkUrl) {
        this.firstChunkUrl = firstChunkUrl;
    }

    public void setHasNoAudio(boolean hasNoAudio) {
        this.hasNoAudio = hasNoAudio;
    }

    public void setHasSplitAudioVideo(boolean hasSplitAudioVideo) {
        this.hasSplitAudioVideo = hasSplitAudioVideo;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setInitialUrl(String initialUrl) {
        this.initialUrl = initialUrl;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLazyEncryptionResolution(boolean lazyEncryptionResolution) {
        this.lazyEncryptionResolution = lazyEncryptionResolution;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /**
     * With no segment list this does nothing at all, so the flags stay unchanged. Otherwise the
     * key goes into every segment, and the entry is marked as manually keyed and no longer
     * requiring a key.
     */
    public void setM3u8DecryptionKey(String m3u8DecryptionKey) {
        if (threadInfos != null) {
            m3u8DecryptionKeySetManually = true;
            m3u8DecryptionKeyRequired = false;
            for (ThreadInfo info : threadInfos) {
                info.setDecryptionKey(m3u8DecryptionKey);
            }
        }
    }

    public void setM3u8DecryptionKeyRequired(boolean m3u8DecryptionKeyRequired) {
        this.m3u8DecryptionKeyRequired = m3u8DecryptionKeyRequired;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }

    public void setReferer1(String referer1) {
        this.referer1 = referer1;
    }

    public void setReferer2(String referer2) {
        this.referer2 = referer2;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public void setRuntime(double runtime) {
        this.runtime = runtime;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSpecialType(int specialType) {
        this.specialType = specialType;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public void setThreadInfos(List<ThreadInfo> threadInfos) {
        this.threadInfos = threadInfos;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
