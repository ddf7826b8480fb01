package app.download;

import android.text.TextUtils;
import android.util.Base64;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that read a response body and turn a DASH manifest, an HLS playlist (plain or
 * Base64), or a JSON segment list into DownloadTask3 entries.
 */
public class DbUtils2 {

    public static Map<String, List<ScriptRule>> cookies;
    /**
     * ",? *" lets an attribute match mid-line after a comma, and "[:|=]" accepts ':', '|' or '='
     * as the separator.
     */
    public static Pattern subtitlesPattern = Pattern.compile(",? *TYPE *[:|=] *SUBTITLES", Pattern.CASE_INSENSITIVE);
    public static Pattern resolutionPattern = Pattern.compile(",? *RESOLUTION *[:|=] *([0-9]+ *x *[0-9]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern averageBandwidthPattern = Pattern.compile(",? *AVERAGE-BANDWIDTH *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern bandwidthPattern = Pattern.compile(",? *BANDWIDTH *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern languagePattern = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
    public static Pattern namePattern = Pattern.compile(",? *NAME *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
    public static Pattern audioPattern = Pattern.compile(",? *AUDIO *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
    public static Pattern videoPattern = Pattern.compile(",? *VIDEO *[:|=] *\"(.+?)\"");
    /**
     * The whole chunk must use the Base64 alphabet and line breaks, with at most two '=' at the
     * end. Because it is applied per chunk, padding is accepted only at the end of a chunk.
     */
    public static Pattern base64Pattern = Pattern.compile("^[A-Za-z0-9+/\\r\\n]+={0,2}$");
    public static Pattern livePattern = Pattern.compile("#EXT-X-PLAYLIST-TYPE *[:|=] *LIVE");

    /**
     * Returns the tasks found, or null when the body is not a usable playlist. mediaFound reports
     * whether media was recognised. Where the body is read, the text read is stored on the
     * response, including on early rejects. A DownloadException propagates, but any other failure
     * ends in null.
     */
    public static List<DownloadTask3> parseMediaList(boolean isMedia, boolean isReceived, HttpResponse2 response, String url, String originalUrl, String page, long expectedSize, String cookie, String userAgent, String referer, String header, String host, String title, String method, boolean isAudio, AtomicBoolean mediaFound, AtomicBoolean cancelled, ResourceManager.ResourceListener resourceListener, AtomicInteger total, AtomicReference<BackgroundTask2> delegate, String resultName, Map<String, String> headers, String message) throws DownloadException {
        InputStream is = null;
        String mimeType = page;
        // The URL is resolved first so that every relative URI below resolves against the final
        // location.
        url = resolveUrl(originalUrl, response.getUrl(), url);
        try {
            // Cleared up front, so any early return reports no media unless a branch sets it.
            mediaFound.set(false);
            StringBuilder builder = new StringBuilder();
            String str;
            // DASH manifests go straight to their own parser, and none of the HLS handling below
            // applies.
            if (isStreamType(page)) {
                mediaFound.set(true);
                byte[] buf = new byte[8192];
                is = response.getStream();
                int len;
                while ((len = is.read(buf)) != -1) {
                    builder.append(new String(buf, 0, len));
                }
                str = builder.toString();
                response.setContent(str);
                return DashMpdParser.parse(url, str, resultName, resourceListener);
            } else if (isM3u8Type(page)) {
                byte[] buf = new byte[8192];
                is = response.getStream();
                int len;
                while ((len = is.read(buf)) != -1) {
                    builder.append(new String(buf, 0, len));
                }
                str = builder.toString();
                response.setContent(str);
            } else {
                // Sniffed bodies are treated as HLS, so the playlist type check further down
                // accepts them.
                mimeType = "application/x-mpegurl";
                // Text is probed as Base64 only when its size is unknown, or is at most 2 MiB and
                // a multiple of 4, since unwrapped Base64 comes in 4-character groups.
                if (page.equalsIgnoreCase("text/plain") && (expectedSize <= 0 || (expectedSize > 0 && expectedSize <= 2 * 1024 * 1024 && expectedSize % 4 == 0)) && isDirectUrl(url, title)) {
                    // 纯文本可能是Base64编码的播放列表
                    byte[] buf = new byte[1024];
                    is = response.getStream();
                    int len;
                    long c = 0;
                    boolean utf8 = false;
                    while ((len = is.read(buf)) != -1) {
                        c += len;
                        String s = new String(buf, 0, len);
                        // Only the first chunk is trimmed and checked. A leading #EXTM3U marks a
                        // plain playlist, and the Base64 check is then skipped.
                        if (builder.length() == 0) {
                            s = s.trim();
                            if (s.toUpperCase().startsWith("#EXTM3U")) {
                                utf8 = true;
                            }
                        }
                        builder.append(s);
                        // Reading continues while within 2 MiB and either the text is a plain
                        // playlist or each chunk matches the Base64 alphabet. Anything else stops
                        // reading and returns null with the partial text stored.
                        if (c <= 2 * 1024 * 1024 && (utf8 || base64Pattern.matcher(s).find())) {
                            continue;
                        }
                        response.setContent(builder.toString());
                        return null;
                    }
                    String content = builder.toString();
                    if (utf8) {
                        str = content;
                    } else {
                        // The whole body is decoded at once and read as UTF-8.
                        str = new String(Base64.decode(content, Base64.NO_WRAP), "UTF-8");
                    }
                    // The response keeps the raw text, not the decoded playlist.
                    response.setContent(content);
                    if (!str.contains("#EXT-X-STREAM-INF") && !str.contains("#EXTINF") && !str.contains("#EXT-X-MEDIA")) {
                        return null;
                    }
                } else if (page.equalsIgnoreCase("application/json") && (expectedSize <= 0 || (expectedSize > 0 && expectedSize <= 5 * 1024 * 1024))) {
                    byte[] buf = new byte[1024];
                    is = response.getStream();
                    int len;
                    long count = 0;
                    boolean middleJson = false;
                    while ((len = is.read(buf)) != -1) {
                        count += len;
                        String s = new String(buf, 0, len);
                        // Only the first chunk of up to 1024 bytes is checked for keys. "m3u8url"
                        // selects the embedded-playlist path, and otherwise both "data" and "md5"
                        // must appear.
                        if (builder.length() == 0) {
                            String json = s.toLowerCase();
                            boolean hasM3u8 = json.contains("\"m3u8url\"");
                            middleJson = hasM3u8;
                            boolean hasData = json.contains("\"data\"") && (hasM3u8 || json.contains("\"md5\""));
                            if (!hasData) {
                                response.setContent(s);
                                return null;
                            } else {
                                builder.append(s);
                                continue;
                            }
                        }
                        builder.append(s);
                        if (count > 5 * 1024 * 1024) {
                            response.setContent(builder.toString());
                            return null;
                        } else if (buf.length == 1024) {
                            buf = new byte[8192];
                        }
                    }
                    String content = builder.toString();
                    builder.setLength(0);
                    response.setContent(content);
                    if (middleJson) {
                        try {
                            JSONObject json = new JSONObject(content);
                            Object m3u8 = findValue(json, "m3u8");
                            if (m3u8 == null) {
                                return null;
                            }
                            str = m3u8.toString();
                            if (!str.contains("#EXT-X-STREAM-INF") && !str.contains("#EXTINF") && !str.contains("#EXT-X-MEDIA")) {
                                return null;
                            }
                        } catch (Throwable error) {
                            return null;
                        }
                    } else {
                        try {
                            // 每个键下的data数组中，取第一组全部为http地址的分段
                            JSONObject json = new JSONObject(content);
                            // A URL that already has a query gets the index added with '&' instead
                            // of '?'.
                            boolean isToken = url.contains("?");
                            JSONArray keys = json.names();
                            List<DownloadTask3> tasks = new ArrayList<>(keys.length());
                            for (int index = 0; index < keys.length(); ++index) {
                                String key = keys.getString(index);
                                JSONObject object = json.optJSONObject(key);
                                if (object == null) {
                                    continue;
                                }
                                JSONArray otherArray = object.optJSONArray("data");
                                if (otherArray == null) {
                                    continue;
                                }
                                for (int i = 0; i < otherArray.length(); ++i) {
                                    Object item = otherArray.get(i);
                                    if (!(item instanceof JSONArray) || ((JSONArray) item).length() <= 0) {
                                        continue;
                                    }
                                    JSONArray sources = (JSONArray) item;
                                    String first = sources.getString(0);
                                    String trim = first != null ? first.trim() : "";
                                    String lower = trim.toLowerCase();
                                    if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                                        continue;
                                    }
                                    // With several top-level keys, each task URL gets the key
                                    // index. For example, index 1 turns "u?t=1" into "u?t=1&1".
                                    String taskUrl = keys.length() > 1 ? url + (isToken ? "&" : "?") + index : url;
                                    DownloadTask3 task = new DownloadTask3(taskUrl);
                                    task.setId(key);
                                    task.setLive(true);
                                    mediaFound.set(true);
                                    String name = resolveFileName(url, response.getHeader("Content-Disposition"), page, resultName);
                                    int index0 = name.lastIndexOf('.');
                                    if (index0 != -1) {
                                        name = name.substring(0, index0);
                                    }
                                    task.setFileName(name + ".mp4", true);
                                    task.setMimeType("video/mp4");
                                    for (int j = 0; j < sources.length(); ++j) {
                                        String source = sources.getString(j);
                                        if (source != null) {
                                            String part = source.trim();
                                            String p = part.toLowerCase();
                                            if (p.startsWith("http://") || p.startsWith("https://")) {
                                                // The thread number is the segment's position in the
                                                // array.
                                                task.addThreadInfo(new ThreadInfo(j, "", 0L, 0L, 0L, 0L).ۦۗ۠(0L).ۦۘۤ(part));
                                                continue;
                                            }
                                        }
                                        // One entry that is not http(s) discards the whole group,
                                        // and the next array is tried.
                                        task.getThreadInfos().clear();
                                        mediaFound.set(false);
                                        break;
                                    }
                                    if (mediaFound.get() && task.getThreadInfos().size() > 0) {
                                        if (resourceListener != null) {
                                            String source2 = "";
                                            try {
                                                source2 = getNameFromUrl(url);
                                            } catch (Throwable error) {
                                            }
                                            task.setMessage(message);
                                            resourceListener.fetched(url, header, title, task, source2, 0, 0, trim);
                                        }
                                        tasks.add(task);
                                        // At most one group per key becomes a task.
                                        break;
                                    }
                                }
                            }
                            // This can be an empty list when no group qualifies.
                            return tasks;
                        } catch (Throwable error) {
                        }
                        mediaFound.set(false);
                        return null;
                    }
                } else {
                    // This fallback accepts an empty content type, text/plain, or ".m3u8" in the
                    // URL or content type.
                    if (page.length() != 0 && !page.equalsIgnoreCase("text/plain") && !matchesAny(".m3u8", new String[]{url, response.getContentType()})) {
                        return null;
                    }
                    // A declared size over 5 MiB is rejected. An unknown size is read with the
                    // same 5 MiB cap.
                    if (expectedSize > 0 && (expectedSize <= 0 || expectedSize > 5 * 1024 * 1024)) {
                        return null;
                    }
                    // 只接受以#EXTM3U开头的内容
                    byte[] buf = new byte[256];
                    is = response.getStream();
                    int len;
                    long c = 0;
                    // The first chunk must start with #EXTM3U after trimming. Later chunks use
                    // 8192-byte buffers, and reading stops past 5 MiB.
                    while ((len = is.read(buf)) != -1) {
                        c += len;
                        String s = new String(buf, 0, len);
                        if (builder.length() == 0) {
                            String t = s.trim();
                            if (!t.toUpperCase().startsWith("#EXTM3U")) {
                                response.setContent(t);
                                return null;
                            } else {
                                builder.append(t);
                            }
                        } else {
                            builder.append(s);
                            if (c > 5 * 1024 * 1024) {
                                response.setContent(builder.toString());
                                return null;
                            } else if (buf.length == 256) {
                                buf = new byte[8192];
                            }
                        }
                    }
                    str = builder.toString();
                    response.setContent(str);
                    if (!str.contains("#EXT-X-STREAM-INF") && !str.contains("#EXTINF") && !str.contains("#EXT-X-MEDIA")) {
                        return null;
                    }
                }
            }

            builder.setLength(0);
            // Content is filled in only when the response has no body text of its own.
            if (TextUtils.isEmpty(response.readBody(-1))) {
                response.setContent(str);
            }

            // Subtitle files (WebVTT, ASS) with no HLS tags are not media.
            if ((containsText(str, "WEBVTT") || containsText(str, "[Script Info]")) && !str.contains("#EXT-X-STREAM-INF") && !str.contains("#EXTINF") && !str.contains("#EXT-X-MEDIA")) {
                mediaFound.set(false);
                return null;
            } else if (!isM3u8Type(mimeType)) {
                return null;
            } else {
                mediaFound.set(true);
                Map<List<ThreadInfo>, Triple<String, String, String>> thread_pair = new HashMap<>();
                // A live playlist returns null but leaves mediaFound set.
                if (livePattern.matcher(str).find()) {
                    // 直播列表不处理
                    return null;
                } else if (resolveFileName(url, "", "", "").endsWith(".m3u") && Pattern.compile("#EXTINF(.*?)tvg-logo *= *\"").matcher(str).find()) {
                    // 带台标的频道列表不处理
                    mediaFound.set(false);
                    return null;
                }
                String[] lines = str.split("\r?\n");
                boolean hasStreamInf = false;
                int videoCount = 0;
                boolean exists_media_audio = false;
                boolean exists_extinf = false;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXT-X-STREAM-INF")) {
                        hasStreamInf = true;
                    } else if (line.startsWith("#EXTINF")) {
                        exists_extinf = true;
                    } else if (line.startsWith("#EXT-X-MEDIA") && isVideoMedia(line)) {
                        videoCount++;
                    } else if (line.startsWith("#EXT-X-MEDIA") && isAudioMedia(line)) {
                        exists_media_audio = true;
                    }
                }
                // True for a master playlist that also lists separate video renditions.
                boolean para_audio = hasStreamInf && videoCount > 0;
                Map<String, DownloadTask3> dragons = new HashMap<>();
                // Handles a master or rendition list only when no segment tags are present. A
                // playlist with both variants and segments ends at the branch that returns null.
                if ((hasStreamInf || videoCount > 0 || exists_media_audio) && !exists_extinf) {
                    boolean exists_media_video = false;
                    boolean isDefault = true;
                    // 处理完一个条目后跳过后续行，直到下一个STREAM-INF或MEDIA标签
                    boolean skipLine = true;
                    boolean merged = false;
                    int index = 0;
                    int urlIndex = 0;
                    String videoName = "";
                    String audioName = "";
                    long filesize = 0;
                    for (String line : lines) {
                        line = line.trim();
                        String videoId = "";
                        String videoUrl = "";
                        String audioUrl = "";
                        String mediaName = "";
                        if (line.startsWith("#EXT-X-I-FRAME-STREAM-INF")) {
                            continue;
                        } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                            Matcher matcher = resolutionPattern.matcher(line);
                            if (matcher.find()) {
                                videoName = matcher.group(1).trim();
                            } else {
                                videoName = "";
                            }
                            matcher = videoPattern.matcher(line);
                            if (matcher.find()) {
                                exists_media_video = matcher.group(1).equalsIgnoreCase("audio_only");
                            } else {
                                exists_media_video = false;
                            }
                            matcher = averageBandwidthPattern.matcher(line);
                            if (matcher.find()) {
                                // AVERAGE-BANDWIDTH is in bits per second, so dividing by 8 gives
                                // bytes. For example, 4,000,000 becomes 500,000.
                                filesize = parseLongOr(matcher.group(1), 0L) / 8;
                            } else {
                                filesize = 0;
                            }
                            if (filesize <= 0) {
                                matcher = bandwidthPattern.matcher(line);
                                if (matcher.find()) {
                                    // BANDWIDTH is used only when there is no usable average. It
                                    // is scaled by 0.8 before the division, so 5,000,000 becomes
                                    // 500,000.
                                    filesize = (long) (parseLongOr(matcher.group(1), 0L) * 0.8 / 8);
                                }
                            }
                            // Estimates above 20 MiB (20,971,520) are divided by 1000. For
                            // example, 41,943,040 becomes 41,943.
                            if (filesize > 20 * 1024 * 1024) {
                                filesize /= 1000;
                            }
                            if (videoCount > 0) {
                                matcher = audioPattern.matcher(line);
                                if (matcher.find()) {
                                    isDefault = TextUtils.isEmpty(matcher.group(0).trim());
                                } else {
                                    isDefault = true;
                                }
                            }
                            // Arms the next line, the variant URI, for processing and clears any
                            // rendition name.
                            skipLine = false;
                            audioName = "";
                            continue;
                        } else if (line.startsWith("#EXT-X-MEDIA") && isVideoMedia(line)) {
                            // A video rendition without a URI resets the per-entry state and
                            // produces nothing.
                            Matcher matcher = uriPattern(line).matcher(line);
                            if (matcher.find()) {
                                videoId = matcher.group(1).trim();
                                videoUrl = videoId;
                                if (!isEmpty(videoId)) {
                                    videoUrl = resolveUri(url, videoId);
                                }
                            }
                            if (isEmpty(videoUrl)) {
                                exists_media_video = false;
                                videoName = "";
                                audioName = "";
                                filesize = 0;
                                continue;
                            }
                            matcher = namePattern.matcher(line);
                            if (matcher.find()) {
                                mediaName = matcher.group(1).trim();
                                // English names are dropped, so the default language gets no name
                                // suffix.
                                if (equalsLanguage(mediaName, "eng") || "en"
                                        .equalsIgnoreCase(mediaName)) {
                                    mediaName = "";
                                }
                            }
                            skipLine = false;
                            exists_media_video = false;
                            videoName = "";
                            audioName = mediaName;
                            filesize = 0;
                        } else if (line.startsWith("#EXT-X-MEDIA") && isAudioMedia(line)) {
                            Matcher matcher;
                            // Only subtitle-type media lines with a non-empty URI produce entries.
                            // NAME is preferred, then LANGUAGE.
                            if (subtitlesPattern.matcher(line).find() && (matcher = uriPattern(line).matcher(line)).find()) {
                                String test = matcher.group(1).trim();
                                if (test.length() > 0) {
                                    videoId = test;
                                    audioUrl = resolveUri(url, test);
                                    matcher = namePattern.matcher(line);
                                    if (matcher.find()) {
                                        audioName = matcher.group(1).trim();
                                    } else {
                                        audioName = "";
                                    }
                                    if (audioName.length() == 0) {
                                        matcher = languagePattern.matcher(line);
                                        if (matcher.find()) {
                                            audioName = matcher.group(1).trim();
                                        }
                                    }
                                    skipLine = false;
                                } else {
                                    audioName = "";
                                }
                            } else {
                                audioName = "";
                            }
                            exists_media_video = false;
                            videoName = "";
                            filesize = 0;
                        }
                        // After an entry is built, lines are ignored until the next variant or
                        // media tag re-arms processing.
                        if (skipLine) {
                            continue;
                        }
                        if (cancelled != null && cancelled.get()) {
                            return null;
                        }
                        String trackUrl;
                        if (!isEmpty(videoUrl)) {
                            trackUrl = videoUrl;
                        } else if (!isEmpty(audioUrl)) {
                            trackUrl = audioUrl;
                        } else {
                            // For a variant, the current line is its URI, resolved against the
                            // playlist URL.
                            trackUrl = resolveUri(url, line);
                        }
                        // The map is keyed by URL, so a track URL seen before is dropped and
                        // scanning waits for the next tag.
                        if (dragons.containsKey(trackUrl)) {
                            skipLine = true;
                            continue;
                        } else if (cancelled != null && cancelled.get()) {
                            return null;
                        }
                        StringBuilder key = new StringBuilder();
                        ResultPair<DownloadTask2, String> pair;
                        if (!isEmpty(videoId) && (!isEmpty(videoUrl) || !isEmpty(audioUrl))) {
                            int trackType = !isEmpty(videoUrl) ? 1 : !isEmpty(audioUrl) ? 2 : 0;
                            pair = buildTrack(url, videoId, true, trackType, 0, 0L, 0L, 0L, trackUrl, key, cookie, userAgent, referer, header, host, title, isAudio, total, delegate, cancelled, false, resultName, headers);
                        } else {
                            pair = buildTrack(url, line, true, !isEmpty(videoUrl) ? 1 : !isEmpty(audioUrl) ? 2 : 0, 0, 0L, 0L, 0L, trackUrl, key, cookie, userAgent, referer, header, host, title, isAudio, total, delegate, cancelled, false, resultName, headers);
                        }
                        String resultUrl = null;
                        if (pair != null && pair.getFirst() != null) {
                            resultUrl = pair.getFirst().getName();
                        }
                        // A non-empty second value replaces the track URL and whichever of the
                        // video or audio URL was set.
                        if (!TextUtils.isEmpty(pair.getSecond())) {
                            if (!TextUtils.isEmpty(videoUrl)) {
                                videoUrl = pair.getSecond();
                            } else if (!TextUtils.isEmpty(audioUrl)) {
                                audioUrl = pair.getSecond();
                            }
                            trackUrl = pair.getSecond();
                        }
                        if (cancelled != null && cancelled.get()) {
                            return null;
                        }
                        // An empty key means buildTrack produced no segment lines, so the entry is
                        // skipped.
                        if (key.length() <= 0) {
                            skipLine = true;
                            continue;
                        }
                        String[] blocks = key.toString().split("\r?\n");
                        key.setLength(0);
                        DownloadTask3 streamItem = null;
                        // The size-aware builder is tried only when the body was received and a
                        // bandwidth estimate exists. Otherwise the plain stream builder is used.
                        if (isReceived && filesize > 0) {
                            int trackType = !isEmpty(videoUrl) ? 1 : !isEmpty(audioUrl) ? 2 : 0;
                            streamItem = buildMediaItem(isMedia, para_audio, trackUrl, resultUrl, trackType, blocks, filesize, cookie, userAgent, referer, header, host, title, method, isAudio, cancelled, videoName, audioName, total, delegate, resultName, headers);
                        }
                        if (streamItem == null) {
                            streamItem = buildStreamItem(isMedia, para_audio, trackUrl, resultUrl, !isEmpty(videoUrl) ? 1 : !isEmpty(audioUrl) ? 2 : 0, blocks, cookie, userAgent, referer, header, host, title, method, isAudio, cancelled, videoName, audioName, total, delegate, resultName, headers);
                        }
                        if (streamItem == null) {
                            skipLine = true;
                            continue;
                        }
                        // Without a received body, the size is estimated as the bandwidth estimate
                        // times the item's ratio.
                        if (!isReceived && filesize > 0) {
                            if (streamItem.getRatio() > 0) {
                                streamItem.setSize((long) (filesize * streamItem.getRatio()));
                            }
                        }
                        streamItem.setDefault(isDefault);
                        streamItem.setIndex(++index);
                        // Items with no MIME type, a playlist type or a generic binary type become
                        // MP4 or TS, and the file extension is swapped to match.
                        if (isEmpty(streamItem.getMimeType()) || isM3u8Type(streamItem.getMimeType()) || matchesMime(streamItem.getMimeType(), "application/octet-stream")) {
                            streamItem.setMimeType(useMp4(true) ? "video/mp4" : "video/mp2t");
                            streamItem.setType(DownloadTask3.MediaType.VIDEO);
                            String ext = useMp4(true) ? ".mp4" : ".ts";
                            int pos = streamItem.getFileName().lastIndexOf('.');
                            if (pos == -1) {
                                streamItem.setFileName(streamItem.getFileName() + ext, true);
                            } else {
                                streamItem.setFileName(streamItem.getFileName().substring(0, pos) + ext, true);
                            }
                        }
                        // Video renditions keep a copied thread list in thread_pair, together with
                        // name, URL and tag, for merging into variants later. The rendition entry
                        // itself is then relabelled as audio.
                        if (!isEmpty(videoUrl)) {
                            List<ThreadInfo> block = new ArrayList<>(streamItem.getThreadInfos().size());
                            String tag = streamItem.getTag();
                            thread_pair.put(block, new Triple<>(mediaName, videoUrl, tag));
                            for (ThreadInfo threadInfo : streamItem.getThreadInfos()) {
                                block.add(threadInfo.ۦۖ۬().ۦۗۘ(1));
                            }
                            if (!isMime(streamItem.getMimeType(), "audio/aac")) {
                                streamItem.setMimeType(useMp4(true) ? "audio/aac" : "audio/mp2t");
                                String name = streamItem.getFileName();
                                int pos = name.lastIndexOf('.');
                                if (pos != -1) {
                                    name = name.substring(0, pos);
                                }
                                streamItem.setFileName(name + (useMp4(true) ? ".aac" : ".ts"), true);
                            }
                            streamItem.setType(DownloadTask3.MediaType.AUDIO);
                        } else if (videoCount == 1 && thread_pair.size() > 0 && streamItem.getMediaType(true) == DownloadTask3.MediaType.VIDEO) {
                            if (!streamItem.isLocked()) {
                                if (useMp4(false) && !streamItem.isCombined()) {
                                    // 生成视频与音轨合并后的条目
                                    DownloadTask3 clip = streamItem.copy();
                                    clip.setVisible(true);
                                    clip.setSelected(true);
                                    clip.setEnabled(true);
                                    clip.setLocked(false);
                                    String urlA = streamItem.getUrl(false);
                                    // The counter makes each clip URL unique within this call. For
                                    // example, "a.m3u8" becomes "a.m3u8?1" and "a.m3u8?x=1"
                                    // becomes "a.m3u8?x=1&2". The clip is then stored under that
                                    // URL.
                                    clip.setUrl(urlA + (urlA.contains("?") ? "&" : "?") + (++urlIndex));
                                    clip.setQueuePosition(streamItem.getPosition(true));
                                    for (ThreadInfo threadInfo : clip.getThreadInfos()) {
                                        threadInfo.ۦۗۘ(2);
                                    }
                                    Map.Entry<List<ThreadInfo>, Triple<String, String, String>> entry = thread_pair.entrySet().iterator().next();
                                    clip.setMimeType("video/mp4");
                                    clip.setName(entry.getValue().first);
                                    clip.setSuffix(null);
                                    if (entry.getKey().size() > 0) {
                                        ThreadInfo slice = entry.getKey().get(0);
                                        if (slice.ۦۖۖ() <= 0 && entry.getKey().size() > 1) {
                                            slice = entry.getKey().get(1);
                                        }
                                        // Speed is one slice's ۦۖۖ() times 1.1 times the slice
                                        // count. The second slice is used if the first is not
                                        // positive. For example, 200 * 1.1 * 10 = 2200.
                                        clip.setSpeed((long) (slice.ۦۖۖ() * 1.1 * entry.getKey().size()));
                                    }
                                    for (ThreadInfo threadInfo : entry.getKey()) {
                                        // Rendition threads are appended after the clip's own
                                        // threads, numbered from the current list size, so indexes
                                        // stay consecutive.
                                        clip.addThreadInfo(threadInfo.ۦۖ۬().O(clip.getThreadInfos().size()));
                                    }
                                    if (!TextUtils.isEmpty(clip.getFileName())) {
                                        int pos = clip.getFileName().lastIndexOf('.');
                                        if (pos == -1) {
                                            clip.setFileName(clip.getFileName() + ".mp4", true);
                                        } else {
                                            clip.setFileName(clip.getFileName().substring(0, pos) + ".mp4", true);
                                        }
                                    }
                                    // The rendition tag is joined to the variant tag with the
                                    // "`~>" separator.
                                    clip.setTag(clip.getTag() + "`~>" + entry.getValue().third);
                                    dragons.put(clip.getUrl(false), clip);
                                    if (resourceListener != null) {
                                        String b = "";
                                        try {
                                            b = getNameFromUrl(clip.getUrl(false));
                                        } catch (Throwable error) {
                                        }
                                        clip.setMessage(message);
                                        resourceListener.fetched(clip.getUrl(false), header, title, clip, b, 0, total.get(), null);
                                    }
                                }
                                // Locking keeps the second pass from merging this variant again.
                                streamItem.setLocked(true);
                            }
                            merged = true;
                        }
                        // A variant whose VIDEO attribute is "audio_only" is stored as an audio
                        // file. Its name extension follows the content type or MIME type.
                        if (exists_media_video) {
                            String name = streamItem.getFileName();
                            int pos = name.lastIndexOf('.');
                            if (pos != -1) {
                                name = name.substring(0, pos);
                            }
                            String fileName;
                            if (isMime(streamItem.getContentType(), "audio/aac")) {
                                streamItem.setMimeType("audio/aac");
                                fileName = name + ".aac";
                            } else if (isMime(streamItem.getMimeType(), "audio/aac")) {
                                fileName = name + ".aac";
                            } else {
                                streamItem.setMimeType(useMp4(true) ? "audio/aac" : "audio/mp2t");
                                fileName = name + (useMp4(true) ? ".aac" : ".ts");
                            }
                            streamItem.setFileName(fileName, true);
                            streamItem.setType(DownloadTask3.MediaType.AUDIO);
                        }
                        // Items that are not audio are deselected and disabled unless they are
                        // video, not already MP4 content, and not an image. Audio items and the
                        // remaining video items follow useMp4.
                        if (streamItem.getMediaType(true) != DownloadTask3.MediaType.AUDIO && (streamItem.getMediaType(false) != DownloadTask3.MediaType.VIDEO || isMime(streamItem.getContentType(), "video/mp4") || startsWithPrefix(streamItem.getContentType(), "image/"))) {
                            streamItem.setSelected(false);
                            streamItem.setEnabled(false);
                        } else {
                            streamItem.setSelected(useMp4(true));
                            streamItem.setEnabled(useMp4(false));
                        }
                        if (resourceListener != null) {
                            // Every URL a combined item depends on is reported, each segment
                            // resolved against the item URL.
                            if (streamItem.isCombined()) {
                                Set<String> set = new HashSet<>(streamItem.getThreadInfos().size() + 1);
                                set.add(streamItem.getUrl(true));
                                for (ThreadInfo threadInfo : streamItem.getThreadInfos()) {
                                    set.add(threadInfo.ۦۗ۫());
                                    if (!TextUtils.isEmpty(threadInfo.ۦۖۛ())) {
                                        set.add(UrlUtils.resolve(streamItem.getUrl(true), threadInfo.ۦۖۛ()));
                                    }
                                }
                                resourceListener.resourcesNotFetched(set, streamItem.getId());
                                set.clear();
                            } else if (videoCount <= 0 || streamItem.getMediaType(false) != DownloadTask3.MediaType.VIDEO || (videoCount == 1 && thread_pair.size() > 0)) {
                                String b = "";
                                try {
                                    b = getNameFromUrl(trackUrl);
                                } catch (Throwable error) {
                                }
                                streamItem.setMessage(message);
                                resourceListener.fetched(url, header, title, streamItem, b, 0, total.get(), null);
                            }
                        }
                        dragons.put(streamItem.getUrl(false), streamItem);
                        skipLine = true;
                    }
                    // The second pass runs when there are several video renditions, or when no
                    // variant was merged inline, for example because the renditions came after the
                    // variants. Each unlocked video variant gets one merged copy per stored
                    // rendition.
                    if (videoCount > 1 || !merged) {
                        if (thread_pair.size() > 0) {
                            // Each non-rendition item can gain one clip per rendition. For
                            // example, 5 items with 2 renditions give (5 - 2) * 2 = 6. A result of
                            // zero or less falls back to the default capacity.
                            int capacity = (dragons.size() - thread_pair.size()) * thread_pair.size();
                            Map<String, DownloadTask3> map;
                            if (capacity > 0) {
                                map = new HashMap<>(capacity);
                            } else {
                                map = new HashMap<>();
                            }
                            for (Map.Entry<String, DownloadTask3> entry : dragons.entrySet()) {
                                if (entry.getValue().getMediaType(false) == DownloadTask3.MediaType.VIDEO) {
                                    if (!entry.getValue().isLocked()) {
                                        if (useMp4(false) && !entry.getValue().isCombined() && thread_pair.size() > 0) {
                                            // 每条音轨与视频各生成一个合并条目
                                            String urlA = entry.getValue().getUrl(false);
                                            boolean isToken = urlA.contains("?");
                                            for (Map.Entry<List<ThreadInfo>, Triple<String, String, String>> entri : thread_pair.entrySet()) {
                                                DownloadTask3 clip = entry.getValue().copy();
                                                clip.setMimeType("video/mp4");
                                                if (!TextUtils.isEmpty(clip.getFileName())) {
                                                    int pos = clip.getFileName().lastIndexOf('.');
                                                    if (pos == -1) {
                                                        clip.setFileName(clip.getFileName() + ".mp4", true);
                                                    } else {
                                                        clip.setFileName(clip.getFileName().substring(0, pos) + ".mp4", true);
                                                    }
                                                }
                                                for (ThreadInfo threadInfo : clip.getThreadInfos()) {
                                                    threadInfo.ۦۗۘ(2);
                                                }
                                                clip.setVisible(true);
                                                clip.setSelected(true);
                                                clip.setEnabled(true);
                                                clip.setLocked(false);
                                                clip.setQueuePosition(entry.getValue().getPosition(true));
                                                clip.setUrl(urlA + (isToken ? "&" : "?") + (++urlIndex));
                                                clip.setName(entri.getValue().first);
                                                // A suffix is kept only when more than one rendition
                                                // exists, so the copies have different names.
                                                clip.setSuffix(thread_pair.size() > 1 ? entri.getValue().second : null);
                                                if (entri.getKey().size() > 0) {
                                                    ThreadInfo slice = entri.getKey().get(0);
                                                    if (slice.ۦۖۖ() <= 0 && entri.getKey().size() > 1) {
                                                        slice = entri.getKey().get(1);
                                                    }
                                                    clip.setSpeed((long) (slice.ۦۖۖ() * 1.1 * entri.getKey().size()));
                                                }
                                                for (ThreadInfo threadInfo : entri.getKey()) {
                                                    clip.addThreadInfo(threadInfo.ۦۖ۬().O(clip.getThreadInfos().size()));
                                                }
                                                clip.setTag(clip.getTag() + "`~>" + entri.getValue().third);
                                                map.put(clip.getUrl(false), clip);
                                            }
                                        }
                                        entry.getValue().setLocked(true);
                                    }
                                    if (thread_pair.size() <= 1) {
                                        entry.getValue().setSuffix(null);
                                    }
                                } else if (entry.getValue().getMediaType(false) == DownloadTask3.MediaType.AUDIO && thread_pair.size() <= 1) {
                                    entry.getValue().setSuffix(null);
                                }
                                // The original item is kept beside its clips under its own URL.
                                map.put(entry.getValue().getUrl(false), entry.getValue());
                            }
                            return toList(map);
                        }
                    }
                    // Declared video renditions with none usable yield no result.
                    if (videoCount > 0 && thread_pair.size() == 0) {
                        return null;
                    }
                    return toList(dragons);
                } else if (hasStreamInf || !exists_extinf) {
                    return null;
                } else {
                    // 只有分段的单一播放列表
                    DownloadTask3 streamItem = parseStreamItem(isMedia, para_audio, url, mimeType, 0, lines, cookie, userAgent, referer, header, host, title, method, isAudio, cancelled, "", "", total, delegate, resultName, headers);
                    if (streamItem != null) {
                        if (isEmpty(streamItem.getMimeType()) || isM3u8Type(streamItem.getMimeType()) || matchesMime(streamItem.getMimeType(), "application/octet-stream")) {
                            streamItem.setMimeType(useMp4(true) ? "video/mp4" : "video/mp2t");
                            String ext = useMp4(true) ? ".mp4" : ".ts";
                            int pos = streamItem.getFileName().lastIndexOf('.');
                            if (pos == -1) {
                                streamItem.setFileName(streamItem.getFileName() + ext, true);
                            } else {
                                streamItem.setFileName(streamItem.getFileName().substring(0, pos) + ext, true);
                            }
                        }
                        if (streamItem.getMediaType(true) != DownloadTask3.MediaType.AUDIO && (streamItem.getMediaType(false) != DownloadTask3.MediaType.VIDEO || isMime(streamItem.getContentType(), "video/mp4") || startsWithPrefix(streamItem.getContentType(), "image/"))) {
                            streamItem.setSelected(false);
                            streamItem.setEnabled(false);
                        } else {
                            streamItem.setSelected(useMp4(true));
                            streamItem.setEnabled(useMp4(false));
                        }
                        dragons.put(streamItem.getUrl(false), streamItem);
                    }
                    return toList(dragons);
                }
            }
        } catch (Throwable error) {
            // A DownloadException reaches the caller. Every other failure falls through to the
            // null return.
            if (error instanceof DownloadException) {
                throw (DownloadException) error;
            }
        } finally {
            // The stream is closed on every path, and failures while closing are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable error) {
                }
            }
        }
        return null;
    }
}
