package app.download;

import android.text.TextUtils;
import android.util.Patterns;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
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

public class DownloadUtils
{
    public static Map<String, List<Item>> itemsByKey;
    public static int defaultRetries = 8;
    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE. The class [:|=] accepts a colon, a pipe or an equals
     * sign as the separator.
     */
    public static Pattern mediaSequencePattern = Pattern.compile("^#EXT-X-MEDIA-SEQUENCE *[:|=] *([0-9]+)", 2);
    public static Pattern byteRangePattern = Pattern.compile(",? *BYTERANGE *[:|=] *\"(.+?)\"", 2);
    public static Pattern ivPattern = Pattern.compile(",? *IV *[:|=] *0x(.*)", 2);
    public static Pattern languagePattern = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", 2);
    public static Pattern aesMethodPattern = Pattern.compile(",? *MEA?THOD *[:|=] *AES-128", 2);
    /**
     * Group 1 is the length and group 3 the optional offset after ':', '|' or '@'.
     */
    public static Pattern extByteRangePattern = Pattern.compile("EXT-X-BYTERANGE *[:|=] *([0-9]+)([:|@]([0-9]+))?", 2);
    /**
     * This pattern has no flags, so #EXTINF must be upper case.
     */
    public static Pattern extInfPattern = Pattern.compile("#EXTINF *[:|=] *([0-9.]+)");
    public static final Map<String, Integer> valueMap = new HashMap<>();
    public static final Map<String, Integer> altValueMap = new HashMap<>();
    public static final Map<String, String> textMap = new HashMap<>();
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat timeFormatAmPm = new SimpleDateFormat("hh:mm:ss a");

    /** Returns the segment line when the playlist URL has a query string, else an empty string */
    public static String pickQuery(String queryString, String query) {
        // A null argument also gives "".
        return (queryString != null && query != null
            && queryString.contains("?") && !isEmpty(query)) ? query : "";
    }

    /**
     * Null, empty and unknown keys all give 0.
     */
    public static int lookupValue(String key) {
        return TextUtils.isEmpty(key) ? 0 : valueMap.get(key) != null ? valueMap.get(key) : 0;
    }

    /** Returns whether the text is a web URL with a path after the host */
    public static boolean isDirectUrl(String value) {
        boolean directUrl = false;
        try {
            value = value.toLowerCase();
            boolean seedable = value.startsWith("http://")
                || value.startsWith("https://")
                || Patterns.WEB_URL.matcher(value).matches();
            if(seedable) {
                int slash = value.indexOf("/", 8);
                directUrl = slash != -1 && value.substring(slash).split("/").length > 1;
            }
        } catch(Throwable ignored) {}
        return directUrl;
    }

    public static List<DownloadTask4> buildTasks(boolean allowMultipleKey, boolean forceSingleFile,
        HttpResponse response, String url, String mimeType, String fileName,
        long contentLength, String userAgent,
        String cookieHeader, String acceptHeader, String acceptLanguage, String acceptEncoding,
        String connection, String queryString, boolean autoRedirect, AtomicBoolean canceled, AtomicBoolean pause,
        ResourceListener listener, AtomicInteger retryCount, AtomicReference<HttpCall> call,
        String originHost, Map<String, String> headers, String sourceUrl) throws DownloadError
    {
        HttpResponse openedResponse = null;
        // Null when headers are null or empty, so no headers JSON is attached in that case.
        String headersJson = headers != null && headers.size() != 0 ? jsonCodec().toJson(headers) : null;
        List<DownloadTask4> tasks = createTasks(allowMultipleKey, forceSingleFile, response, url, mimeType, fileName,
            contentLength, userAgent, cookieHeader, acceptHeader, acceptLanguage, acceptEncoding,
            connection, queryString, autoRedirect, canceled, pause, listener, retryCount, call, originHost,
            headers, headersJson);
        if(tasks != null && tasks.size() > 0) {
            // Only a lone task with a separate source URL is merged with that source's task.
            if(!allowMultipleKey && !forceSingleFile && tasks.size() == 1 && !TextUtils.isEmpty(sourceUrl)) {
                // Probe the second source and append its segments to the single task
                try {
                    canceled.set(true);
                    StringBuilder name = new StringBuilder();
                    // The probe gets a fresh AtomicBoolean rather than canceled, and it asks for
                    // an open range from byte 0.
                    HttpResponse response2 = probeResponse(null, name, sourceUrl, autoRedirect,
                        fileNameOf(sourceUrl), userAgent, cookieHeader, acceptHeader, acceptLanguage,
                        acceptEncoding, connection, response.getUserAgent(), "bytes=0-",
                        defaultRetries, true, new AtomicBoolean(), retryCount, call, headers);
                    openedResponse = response2;
                    if(response2 != null && response2.isSuccessful()) {
                        long contentLength2 = parseRangeLength(response2, response2.getStatusCode() == 206);
                        fileName = resolveName(join(name, response2.getContentType(), response2.getContentRange()),
                            response2, contentLength2);
                        mimeType = name.toString();
                        List<DownloadTask4> tasks2 = createTasks(false, false, response2, sourceUrl,
                            mimeType, fileName, contentLength2, userAgent,
                            cookieHeader, acceptHeader, acceptLanguage, acceptEncoding, connection,
                            queryString, autoRedirect, canceled, pause, null, retryCount, call, originHost,
                            headers, headersJson);
                        if(tasks2 != null && tasks2.size() > 0) {
                            DownloadTask4 task1 = tasks.get(0);
                            DownloadTask4 task2 = tasks2.get(0);
                            int threadId = 0;
                            // threadId keeps counting across both loops, so 3 threads from task1
                            // and 2 from task2 become 1..3 and 4..5, with no clash after addAll.
                            for(ThreadInfo item : task1.getThreads()) {
                                threadId ++;
                                item.ۦۗۘ(1).O(threadId);
                            }

                            for(ThreadInfo item : task2.getThreads()) {
                                threadId ++;
                                item.ۦۗۘ(2).O(threadId);
                            }

                            task1.getThreads().addAll(task2.getThreads());
                            task1.setMerged(true);
                            task1.setSegmented(true);
                            task1.setHasAudio(true);
                            task1.setResumable(false);
                            task1.setSourceUrl(sourceUrl);
                            task1.setLength(task2.getLength(true));
                            List<DownloadTask4> list = new ArrayList<>(Collections.singletonList(task1));
                            return list;
                        } else {
                            // If the second source gives no task, the result is empty and task1 is
                            // dropped as well.
                            List<DownloadTask4> emptyList = new ArrayList<>(0);
                            return emptyList;
                        }
                    } else {
                        List<DownloadTask4> emptyList2 = new ArrayList<>(0);
                        return emptyList2;
                    }
                } catch(Throwable ignored) { } finally {
                    // Runs on every exit from the try, including the returns above. openedResponse
                    // is still null if the probe threw.
                    release(openedResponse);
                }
                return new ArrayList<>(0);
            } else {
                List<DownloadTask4> newTasks = new ArrayList<>(tasks.size());
                Set<String> urlList = new HashSet<>();
                boolean restricted = false;
                // Pending tasks are never returned. With a listener, their task, thread and
                // resolved thread URLs are collected and reported once after the loop. Without
                // one, they are dropped silently.
                for(DownloadTask4 task : tasks) {
                    if(task.isPending()) {
                        if(listener != null) {
                            urlList.add(task.getUrl(true));
                            for(ThreadInfo thread : task.getThreads()) {
                                urlList.add(thread.ۦۗ۫());
                                if(!TextUtils.isEmpty(thread.ۦۖۛ())) {
                                    urlList.add(UrlUtils.resolve(task.getUrl(true), thread.ۦۖۛ()));
                                }
                            }
                            if(task.isRestricted()) {
                                restricted = true;
                            }
                        }
                    } else {
                        if(!TextUtils.isEmpty(headersJson)) {
                            task.setHeadersJson(headersJson);
                        }
                        newTasks.add(task);
                    }
                }

                if(listener != null) {
                    listener.resourcesNotFetched(urlList, restricted);
                }

                // The set is cleared right after the callback, so a listener that keeps it must
                // copy it.
                urlList.clear();
                tasks.clear();
                return newTasks;
            }
        }
        // A null or empty result from createTasks is returned unchanged.
        return tasks;
    }

    public static int lookupAltValue(String key) {
        return TextUtils.isEmpty(key) ? 0 : altValueMap.get(key) != null ? altValueMap.get(key) : 0;
    }

    public static DownloadTask4 parseSegments(boolean allowMultipleKey, boolean forceSingleFile, String url,
        String mimeType, int extractor, String[] lines, String defaultFileName, String userAgent,
        String cookieHeader, String acceptHeader, String acceptLanguage, String acceptEncoding,
        String connection, boolean autoRedirect, AtomicBoolean canceled, String referer,
        String originHost, AtomicInteger retryCount, AtomicReference<HttpCall> call, String sourceUrl,
        Map<String, String> headers)
    {
        try {
            String line;
            List<ThreadInfo> segments = new ArrayList<>();
            Set<String> keyUris = new HashSet<>();
            DownloadTask4 task = new DownloadTask4(url);
            task.setReferer(referer);
            task.setOrigin(originHost);
            HashMap<String, String> headerMap = new HashMap<>();
            ResultPair<Map<String, String>, Boolean> cookieDetail = new ResultPair<>(new HashMap<String, String>(2), true);
            boolean firstKey = true;
            boolean newSegment = true;
            String iv = "";
            String byteRange = "";
            String keyUri = "";
            Double firstExtInfDuration = null;
            boolean hasFirst = false;
            int sequence = 0;
            long rangeStart = 0L;
            double duration = 0.0D;
            boolean hasMapTag = false;
            for(int index = 0; index < lines.length; ++index) {
                line = lines[index].trim();
                // Blank lines and #SEGMENT-SIZE lines are skipped.
                if(line.length() == 0 || line.startsWith("#SEGMENT-SIZE")) {
                    continue;
                }

                // Parse sequence number
                if(line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                    Matcher mediaSequenceMatcher = mediaSequencePattern.matcher(line);
                    if(mediaSequenceMatcher.find()) {
                        sequence = parseInt(mediaSequenceMatcher.group(1));
                    }
                } else if((line.startsWith("#EXT-X-KEY") && !isKeyIgnored(line))) {
                    // Any key line without AES-128 in it marks the whole task encrypted.
                    if(!line.toUpperCase().contains("AES-128")) {
                        task.setEncrypted(true);
                    }

                    if(aesMethodPattern.matcher(line).find()) {
                        // On the first AES-128 key, the rest of the playlist is scanned once to
                        // collect the distinct key URIs. The set drops repeats, so one URI used
                        // throughout counts as one key. Only the discontinuity reset sets firstKey
                        // back to true.
                        if(firstKey) {
                            // Collect the key URIs of the whole playlist once
                            Matcher keyUriMatcher = uriPatternFor(line).matcher(line);
                            if(keyUriMatcher.find()) {
                                keyUris.add(keyUriMatcher.group(1).trim());
                            }

                            for(int next = index + 1; next < lines.length; ++next) {
                                String nextLine = lines[next].trim();
                                if(nextLine.startsWith("#EXT-X-KEY") && !isKeyIgnored(nextLine)) {
                                    if(!nextLine.toUpperCase().contains("AES-128")) {
                                        task.setEncrypted(true);
                                    } else {
                                        Matcher nextKeyMatcher = uriPatternFor(nextLine).matcher(nextLine);
                                        if(nextKeyMatcher.find()) {
                                            keyUris.add(nextKeyMatcher.group(1).trim());
                                        }
                                    }
                                }
                            }
                            firstKey = false;
                        }

                        // Several distinct keys with allowMultipleKey mark the task multi-key, and
                        // no key is fetched here.
                        if(allowMultipleKey && keyUris.size() > 1) {
                            task.setMultiKey(true);
                        } else if(!task.isEncrypted() && !task.isPending()) {
                            Matcher keyUriMatcher = uriPatternFor(line).matcher(line);
                            if(keyUriMatcher.find()) {
                                keyUri = resolveKeyUri(cookieDetail, keyUriMatcher.group(1), url, defaultFileName, userAgent,
                                    cookieHeader, acceptHeader, acceptLanguage, acceptEncoding, connection,
                                    autoRedirect, retryCount, call, headerMap, headers);
                                // A key URI that is not ignored but resolves to an empty key makes
                                // the task encrypted when several keys exist or forceSingleFile is
                                // set. Otherwise it makes the task a direct download.
                                if(!isIgnoredKeyUri(keyUriMatcher.group(1), true) && isEmpty(keyUri)) {
                                    if(keyUris.size() > 1 || forceSingleFile) {
                                        task.setEncrypted(true);
                                    } else {
                                        task.setDirectDownload(true);
                                    }
                                }

                                Matcher ivMatcher = ivPattern.matcher(line);
                                if(ivMatcher.find()) {
                                    iv = matchGroup(ivMatcher, 1);
                                }

                                // When no IV has been read, a positive media sequence number is
                                // used as its decimal text, so sequence 42 gives "42". Sequence 0
                                // leaves the IV empty.
                                if(TextUtils.isEmpty(iv) && sequence > 0) {
                                    iv = String.valueOf(sequence);
                                }
                            } else {
                                task.setEncrypted(true);
                            }
                        } else {
                            Matcher ivMatcher = ivPattern.matcher(line);
                            if(ivMatcher.find()) {
                                iv = matchGroup(ivMatcher, 1);
                            }

                            if(TextUtils.isEmpty(iv) && sequence > 0) {
                                iv = String.valueOf(sequence);
                            }
                        }
                    }
                }

                // The init segment URI replaces line and newSegment is cleared, so the block below
                // adds it as an ordinary segment. It counts as the init segment only when no
                // segment precedes it.
                if(line.startsWith("#EXT-X-MAP")) {
                    Matcher mapUriMatcher = uriPatternFor(line).matcher(line);
                    if(mapUriMatcher.find()) {
                        Matcher byteRangeMatcher = byteRangePattern.matcher(line);
                        if(byteRangeMatcher.find()) {
                            // Rewritten into #EXT-X-BYTERANGE form so extByteRangePattern can
                            // parse it: BYTERANGE="720@0" becomes "#EXT-X-BYTERANGE:720@0".
                            byteRange = "#EXT-X-BYTERANGE:" + byteRangeMatcher.group(1).trim();
                        } else {
                            byteRange = "";
                        }

                        line = mapUriMatcher.group(1).trim();
                        if(segments.size() == 0) {
                            hasFirst = true;
                        }

                        newSegment = false;
                        hasMapTag = true;
                    }
                } else if(line.startsWith("#EXTINF")) {
                    Matcher extInfMatcher = extInfPattern.matcher(line);
                    if(extInfMatcher.find()) {
                        double extinfDuration = parseDouble(extInfMatcher.group(1), 0.0D);
                        // Non-positive durations are left out of the total. The first value is
                        // kept even if it is 0, and a #EXTINF the pattern cannot read sets it to
                        // 0.
                        if(extinfDuration > 0.0D) {
                            duration += extinfDuration;
                        }

                        if(firstExtInfDuration == null) {
                            firstExtInfDuration = extinfDuration;
                        }
                    } else {
                        firstExtInfDuration = 0.0D;
                    }

                    // Read the tags up to the segment URI line
                    for(int next = index + 1; next < lines.length; ++next) {
                        String nextLine = lines[next].trim();
                        if(nextLine.startsWith("#EXT-X-BYTERANGE")) {
                            byteRange = nextLine;
                        } else if(nextLine.startsWith("#EXT-X-KEY")) {
                            // Per-segment keys are resolved only when the playlist has at most one
                            // distinct key URI.
                            if(keyUris.size() <= 1) {
                                Matcher keyUriMatcher = uriPatternFor(nextLine).matcher(nextLine);
                                if(keyUriMatcher.find()) {
                                    keyUri = resolveKeyUri(cookieDetail, keyUriMatcher.group(1), url, defaultFileName,
                                        userAgent, cookieHeader, acceptHeader, acceptLanguage, acceptEncoding,
                                        connection, autoRedirect, retryCount, call, headerMap, headers);
                                    if(!isIgnoredKeyUri(keyUriMatcher.group(1), true) && isEmpty(keyUri)) {
                                        if(forceSingleFile) {
                                            task.setEncrypted(true);
                                        } else {
                                            task.setDirectDownload(true);
                                        }
                                    }

                                    Matcher ivMatcher = ivPattern.matcher(nextLine);
                                    if(ivMatcher.find()) {
                                        iv = matchGroup(ivMatcher, 1);
                                    }

                                    if(TextUtils.isEmpty(iv) && sequence > 0) {
                                        iv = String.valueOf(sequence);
                                    }
                                } else {
                                    task.setEncrypted(true);
                                }
                            }
                        } else if(!nextLine.startsWith("#EXT-")) {
                            index = next - 1;
                            break;
                        }
                    }

                    newSegment = false;
                    continue;
                } else if(isDiscontinuityTag(line) && segments.size() == 1) {
                    segments.clear();
                    keyUris.clear();
                    firstKey = true;
                    newSegment = true;
                    iv = "";
                    byteRange = "";
                    keyUri = "";
                    firstExtInfDuration = null;
                    duration = 0.0D;
                    hasFirst = false;
                    rangeStart = 0L;
                    hasMapTag = false;
                    continue;
                }

                // A tag above has set newSegment to false, so this line becomes a segment URL.
                if(!newSegment) {
                    if(canceled != null && canceled.get()) {
                        return null;
                    }

                    long start = -1L;
                    long end;
                    // Parse segment byte range
                    if(!TextUtils.isEmpty(byteRange)) {
                        Matcher byteRangeMatcher = extByteRangePattern.matcher(byteRange);
                        if(byteRangeMatcher.find()) {
                            long length = parseLong(byteRangeMatcher.group(1), -1L);
                            if(!TextUtils.isEmpty(byteRangeMatcher.group(3))) {
                                rangeStart = parseLong(byteRangeMatcher.group(3), 0L);
                            }

                            if(rangeStart >= 0L) {
                                length = rangeStart + length;
                            }

                            end = length - 1L;
                            start = rangeStart;
                            rangeStart = end + 1L;
                        } else {
                            end = -1L;
                        }

                        // Cleared so that a range applies to one segment only.
                        byteRange = "";
                    } else {
                        start = -1L;
                        end = -1L;
                    }

                    String segmentUrl = resolveSegmentUrl(url, line);
                    ThreadInfo threadInfo;
                    // Only a range with both ends known gives a ranged thread. The thread id is
                    // segments.size(), so ids run from 0 in playlist order, and an init segment,
                    // if any, is 0.
                    if(start >= 0L && end >= 0L) {
                        threadInfo = new ThreadInfo(segments.size(), "", start, end, 0L, 0L)
                            .ۦۗۥ(true)
                            .ۦۘۤ(segmentUrl)
                            .ۦۗۙ(keyUri)
                            .ۦۗۜ(iv)
                            .ۦۗۚ(pickQuery(url, line));
                    } else {
                        // Segment without a byte range
                        threadInfo = new ThreadInfo(segments.size(), "", 0L, 0L)
                            .ۦۘۤ(segmentUrl)
                            .ۦۗۙ(keyUri)
                            .ۦۗۜ(iv)
                            .ۦۗۚ(pickQuery(url, line));
                    }

                    segments.add(threadInfo);
                    newSegment = true;
                }
            }

            // Cancellation gives null, never a partial task. It is checked again after each probe.
            if(canceled != null && canceled.get()) {
                return null;
            }

            if(hasFirst) {
                // The first segment is the #EXT-X-MAP init segment
                segments.get(0).ۦۗ۟(1);
            }

            task.setDuration(duration);

            // Probe the first media segment, after the init segment if there is one
            ThreadInfo mediaSegment = hasFirst ? segments.get(1) : segments.get(0);
            ResultPair<StreamInfo2, String> streamResult = resolveStream(url, mediaSegment.ۦۖۛ(),
                false, extractor, mediaSegment.ۦۖۦ(), mediaSegment.ۦۖۙ(),
                mediaSegment.ۥۡ۬ۗ(), mediaSegment.ۦۖ۠(), mediaSegment.ۦۗ۫(),
                new StringBuilder(), defaultFileName, userAgent, cookieHeader, acceptHeader, acceptLanguage,
                acceptEncoding, autoRedirect, retryCount, call, canceled, hasMapTag, sourceUrl, headers);
            if(canceled != null && canceled.get()) {
                return null;
            }

            // A second probe runs only when the first one failed and the segment host matches the
            // proxy host pattern. It uses the unwrapped URL, and on success every segment URL is
            // unwrapped below.
            boolean proxied;
            if(streamResult != null && streamResult.getFirst() != null
                || !hostPart(mediaSegment.ۦۗ۫()).matches("proxy-([^/]*)\\.dailymotion\\.com")) {
                proxied = false;
            } else {
                task.markProxyResolved();
                streamResult = resolveStream(url, mediaSegment.ۦۖۛ(), false, extractor,
                    mediaSegment.ۦۖۦ(), mediaSegment.ۦۖۙ(), mediaSegment.ۥۡ۬ۗ(),
                    mediaSegment.ۦۖ۠(), unwrapProxy(mediaSegment.ۦۗ۫()),
                    new StringBuilder(), defaultFileName, userAgent, cookieHeader, acceptHeader, acceptLanguage,
                    acceptEncoding, autoRedirect, retryCount, call, canceled, hasMapTag, sourceUrl, headers);
                proxied = true;
            }

            if(canceled != null && canceled.get()) {
                return null;
            }

            // When no stream info is obtained, the task is marked encrypted and the segments are
            // added without metadata.
            if(streamResult != null && streamResult.getFirst() != null) {
                if(!TextUtils.isEmpty(streamResult.getSecond())) {
                    task.setRedirectUrl(streamResult.getSecond());
                }

                task.setContainerType(streamResult.getFirst().getContainer());
                if(isEmpty(task.getFileName())) {
                    task.setFileName(streamResult.getFirst().getFileName(), extractor == 2);
                }

                if(matchesAny(mimeType, "audio/mpegurl", "audio/x-mpegurl") || isAudioPath(url)) {
                    task.setMimeType(flagEnabled(true) ? "audio/aac" : "audio/mp2t");
                    task.setMediaType(DownloadTask4.MediaType.AUDIO);

                    String fileName3 = task.getFileName();
                    // The extension after the last dot is replaced, so "a.b.ts" becomes "a.b.aac".
                    // A name with no dot just gains one.
                    int extIndex = fileName3.lastIndexOf('.');
                    String baseName = extIndex != -1 ? fileName3.substring(0, extIndex) : fileName3;

                    task.setFileName(baseName + (flagEnabled(true) ? ".aac" : ".ts"), true);
                } else if(isEmpty(task.getMimeType()) || startsWithType(streamResult.getFirst().getMimeType(), "audio/")) {
                    task.setMimeType(streamResult.getFirst().getMimeType());
                    task.setMediaType(streamResult.getFirst().getMediaType());
                }

                // Seeking is turned off unless the stream is audio-only or retryCount holds
                // exactly 1. A null retryCount counts as not 1.
                if(!streamResult.getFirst().isAudioOnly() && (retryCount == null || retryCount.get() != 1)) {
                    task.setSeekable(false);
                }

                for(ThreadInfo threadInfo : segments) {
                    if(proxied) {
                        threadInfo.ۦۘۤ(unwrapProxy(threadInfo.ۦۗ۫()));
                    }

                    // Only the segment whose id equals the probed meta id gets the content type,
                    // the first #EXTINF duration and the file size.
                    if(threadInfo.ۦۖۦ() == streamResult.getFirst().getMeta().getId()) {
                        threadInfo.ۦۘ۬(streamResult.getFirst().getMeta().getContentType());
                        threadInfo.ۦۗۗ(firstExtInfDuration == null ? 0.0D : firstExtInfDuration.doubleValue());
                        threadInfo.ۦۘۥ(streamResult.getFirst().getMeta().getFileSize());
                    }

                    task.addThread(threadInfo);
                }

                task.setHasAudio(flagEnabled(false) && (hasMapTag || task.getMediaType(true) == DownloadTask4.MediaType.AUDIO));

                if(!isEmpty(keyUri)) {
                    task.setHasKey(true);
                }

                Map<String, String> segmentMetadata = new HashMap<>(4);
                segmentMetadata.put("mdur", formatDuration(task.getDuration()));
                segmentMetadata.put("width", join(task.getWidth()).toLowerCase());
                segmentMetadata.put("height", join(task.getHeight()).toLowerCase());
                // The count includes the init segment.
                segmentMetadata.put("tcount", String.valueOf(segments.size()));
                task.setMetadata(jsonCodec().toJson(segmentMetadata));
            } else {
                task.setEncrypted(true);

                for(ThreadInfo threadInfo : segments) {
                    task.addThread(threadInfo);
                }
            }
            return task;
        } catch(Throwable error) {
            // A DownloadError reaches the caller. Any other failure, including a malformed
            // playlist, gives null.
            if(error instanceof DownloadError) {
                throw rethrow(error);
            }
            return null;
        }
    }
}
