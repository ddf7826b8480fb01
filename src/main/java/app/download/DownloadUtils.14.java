package app.download;

import android.text.TextUtils;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.text.SimpleDateFormat;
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

public class DownloadUtils {

    public static Map<String, List<Cookie>> cookieCache;

    // Extract sequence number, byte range, IV, key method and EXTINF duration from HLS tags
    public static Pattern mediaSequencePattern = Pattern.compile("^#EXT-X-MEDIA-SEQUENCE *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern byteRangePattern = Pattern.compile(",? *BYTERANGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
    public static Pattern ivPattern = Pattern.compile(",? *IV *[:|=] *0x(.*)", Pattern.CASE_INSENSITIVE);
    public static Pattern aesMethodPattern = Pattern.compile(",? *MEA?THOD *[:|=] *AES-128", Pattern.CASE_INSENSITIVE);

    public static Pattern extByteRangePattern = Pattern.compile("EXT-X-BYTERANGE *[:|=] *([0-9]+)([:|@]([0-9]+))?", Pattern.CASE_INSENSITIVE);
    public static Pattern extInfPattern = Pattern.compile("#EXTINF *[:|=] *([0-9.]+)");

    public static final Map<String, String> durationCache = new HashMap<>();
    public static final SimpleDateFormat timeFormat24 = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat timeFormat12 = new SimpleDateFormat("hh:mm:ss a");

    public static DownloadTask4 parseMediaPlaylist(boolean singleKey, boolean cannotDecrypt, String url, String method, int taskType, String[] mediaPlaylist, long fileSizeFactor, String requestHeader,
                                                   String customUA, String requestReferer, String requestOrigin, String acceptHeader, String acceptLangHeader,
                                                   String acceptEncodingHeader, boolean overwriteCookies, AtomicBoolean abort, String userAgent,
                                                   String cookies, AtomicInteger ffmpegType, AtomicReference<RequestContext> contextRef, String probeOption,
                                                   Map<String, String> extraHeaders) {

        // Null or empty input returns null, not a failed task.
        if (mediaPlaylist == null || mediaPlaylist.length <= 0) return null;

        List<ThreadInfo> threadInfos = new ArrayList<>();
        Set<String> keyUrls = new HashSet<>();
        DownloadTask4 task = new DownloadTask4(url);
        task.setUserAgent(userAgent);
        task.setCookies(cookies);
        HashMap<String, String> tempMeta = new HashMap<>();
        ResultPair<Map<String, String>, Boolean> keySlot = new ResultPair<>(new HashMap<>(2), Boolean.TRUE);

        boolean keysUnchecked = true;
        // true once a tag announces that the next uri line is a segment
        boolean segmentPending = false;
        String keyIv = "";
        String keyRange = "";
        String keyUrl = "";
        Double firstSegmentSec = null;
        double totalDurationSec = 0.0;
        boolean m4sMap = false;
        int mediaSeqNum = 0;
        long currentOffset = 0L;
        boolean hasMapTag = false;
        for (int i = 0; i < mediaPlaylist.length; i++) {
            String line = mediaPlaylist[i].trim();
            if (line.length() == 0) continue;
            if (line.startsWith("#SEGMENT-SIZE")) continue;

            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                Matcher m = mediaSequencePattern.matcher(line);
                if (m.find()) mediaSeqNum = parseInteger(m.group(1));
            } else if (line.startsWith("#EXT-X-KEY") && !isUnsupportedKey(line)) {
                // A key tag whose method is not AES-128 marks the task failed, but parsing
                // continues so the threads can still be attached.
                if (!line.toUpperCase().contains("AES-128")) {
                    task.markFailed(true);
                }
                if (aesMethodPattern.matcher(line).find()) {
                    if (keysUnchecked) {
                        keysUnchecked = false;
                        Matcher m = getUriPattern(line).matcher(line);
                        if (m.find()) keyUrls.add(m.group(1).trim());
                        // Only on the first AES-128 key tag, collect every distinct key uri of the
                        // whole playlist, so the multi-key check below sees the full count. Any
                        // later key tag whose method is not AES-128 marks the task failed.
                        for (int j = i + 1; j < mediaPlaylist.length; j++) {
                            String tamp = mediaPlaylist[j].trim();
                            if (tamp.startsWith("#EXT-X-KEY")) {
                                if (isUnsupportedKey(tamp)) continue;
                                if (!tamp.toUpperCase().contains("AES-128")) {
                                    task.markFailed(true);
                                    continue;
                                }
                                m = getUriPattern(tamp).matcher(tamp);
                                if (m.find()) keyUrls.add(m.group(1).trim());
                            }
                        }
                    }
                    //mark multi-key if key count > 1 (single key mode only)
                    if (singleKey && keyUrls.size() > 1) {
                        task.markMultiKey(true);
                    } else {
                        if (!task.isLiveStream() && !task.isFinal()) {
                            Matcher m = getUriPattern(line).matcher(line);
                            if (m.find()) {
                                keyUrl = resolveKeyUri(keySlot, m.group(1), url, requestHeader, customUA, requestReferer, requestOrigin, acceptHeader, acceptLangHeader, acceptEncodingHeader, overwriteCookies, ffmpegType, contextRef, tempMeta, extraHeaders);

                                // A key uri that isNullKey does not accept but that resolves to
                                // nothing fails the task when there are several keys or
                                // cannotDecrypt is set. Otherwise the task is marked key-only.
                                if (!isNullKey(m.group(1), true) && isNullOrEmpty(keyUrl)) {
                                    if (keyUrls.size() > 1 || cannotDecrypt) {
                                        task.markFailed(true);
                                    } else task.markKeyOnly(true);
                                }
                                m = ivPattern.matcher(line);
                                if (m.find()) keyIv = readIvGroup(m, 1);
                                // Without an explicit IV, the media sequence number is used as a
                                // decimal string. With a sequence number of 0 the IV stays empty.
                                if (TextUtils.isEmpty(keyIv) && mediaSeqNum > 0) keyIv = String.valueOf(mediaSeqNum);
                            } else {
                                task.markFailed(true);
                            }
                        } else {
                            Matcher m = ivPattern.matcher(line);
                            if (m.find()) keyIv = readIvGroup(m, 1);
                            if (TextUtils.isEmpty(keyIv) && mediaSeqNum > 0) keyIv = String.valueOf(mediaSeqNum);
                        }
                    }
                }
            }
            // The map uri replaces the line, so the segment block below adds the init section as a
            // thread in this same pass. Its BYTERANGE attribute is rewritten as an
            // #EXT-X-BYTERANGE tag so the same range parser handles it.
            if (line.startsWith("#EXT-X-MAP")) {
                Matcher m = getUriPattern(line).matcher(line);
                if (m.find()) {
                    Matcher t = byteRangePattern.matcher(line);
                    if (t.find()) keyRange = "#EXT-X-BYTERANGE:" + t.group(1).trim();
                    else keyRange = "";
                    line = m.group(1).trim();
                    // m4sMap is set only when the map comes before any segment, which guarantees
                    // the init section is thread 0.
                    if (threadInfos.size() == 0) {
                        m4sMap = true;
                    }
                    hasMapTag = true;
                    segmentPending = true;
                }
            } else if (line.startsWith("#EXTINF")) {
                Matcher m = extInfPattern.matcher(line);
                double extInfSec = 0.0;
                if (!m.find()) {
                    task.markFailed(true);
                } else {
                    extInfSec = parseDoubleSafe(m.group(1), 0.0);
                }
                // A missing or non-positive EXTINF duration fails the task. The segment is still
                // added and its 0 is still summed.
                if (extInfSec <= 0) {
                    task.markFailed(true);
                }
                if (firstSegmentSec == null) firstSegmentSec = extInfSec;
                totalDurationSec += extInfSec;
                // Look ahead from #EXTINF to the first line that does not start with "#EXT-",
                // normally the segment uri. A BYTERANGE or KEY tag in between then applies to this
                // segment. Setting i = j - 1 makes the next pass read that line with
                // segmentPending set. A blank line or a plain "#" comment also ends the scan.
                for (int j = i + 1; j < mediaPlaylist.length; j++) {
                    String tamp = mediaPlaylist[j].trim();
                    if (tamp.startsWith("#EXT-X-BYTERANGE")) {
                        keyRange = tamp;
                    } else if (tamp.startsWith("#EXT-X-KEY")) {
                        // Once more than one distinct key uri has been collected, keys met in the
                        // lookahead are not resolved, and keyUrl keeps its previous value.
                        if (keyUrls.size() <= 1) {
                            Matcher m2 = getUriPattern(tamp).matcher(tamp);
                            if (m2.find()) {
                                keyUrl = resolveKeyUri(keySlot, m2.group(1), url, requestHeader, customUA, requestReferer, requestOrigin, acceptHeader, acceptLangHeader, acceptEncodingHeader, overwriteCookies, ffmpegType, contextRef, tempMeta, extraHeaders);
                                if (!isNullKey(m2.group(1), true) && isNullOrEmpty(keyUrl)) {
                                    if (cannotDecrypt) {
                                        task.markFailed(true);
                                    } else task.markKeyOnly(true);
                                }
                                Matcher m3 = ivPattern.matcher(tamp);
                                if (m3.find()) keyIv = readIvGroup(m3, 1);
                                if (TextUtils.isEmpty(keyIv) && mediaSeqNum > 0) keyIv = String.valueOf(mediaSeqNum);
                            } else {
                                task.markFailed(true);
                            }
                        }
                    } else if (!tamp.startsWith("#EXT-")) {
                        i = j - 1;
                        break;
                    }
                }
                segmentPending = true;
                continue;
            } else if (isPlaylistReset(line)) {
                // A reset is honoured only when exactly one thread has been collected. It discards
                // that thread and all key, range and duration state, but keeps mediaSeqNum.
                if (threadInfos.size() == 1) {
                    // reset the parser state
                    threadInfos.clear();
                    keyUrls.clear();
                    keysUnchecked = true;
                    segmentPending = false;
                    keyIv = "";
                    keyRange = "";
                    keyUrl = "";
                    firstSegmentSec = null;
                    totalDurationSec = 0.0;
                    m4sMap = false;
                    currentOffset = 0L;
                    hasMapTag = false;
                    continue;
                }
            }
            if (segmentPending) {
                /*#EXT-X-BYTERANGE:79283@176 */
                long start = -1, end = -1;
                if (!TextUtils.isEmpty(keyRange)) {
                    Matcher m = extByteRangePattern.matcher(keyRange);
                    if (m.find()) {
                        long lenOrEndByte = parseLongSafe(m.group(1), -1L);
                        // An explicit @offset replaces the running offset. Without one, the
                        // sub-range continues directly after the previous range.
                        if (!TextUtils.isEmpty(m.group(3))) currentOffset = parseLongSafe(m.group(3), 0L);

                        start = currentOffset;
                        // Worked example for "#EXT-X-BYTERANGE:79283@176": start = 176, end = 176
                        // + 79283 - 1 = 79458, and currentOffset becomes 79459. A following range
                        // with no @offset then starts at 79459.
                        end = start >= 0 ? start + lenOrEndByte - 1 : lenOrEndByte - 1;
                        currentOffset = end + 1;
                    }
                    keyRange = "";
                }
                String segmentUrl = resolveSegmentUrl(url, line);
                ThreadInfo threadInfo;
                if (start >= 0 && end >= 0) {
                    threadInfo = (new ThreadInfo(threadInfos.size(), "", start, end, 0L, 0L)).ۦۗۥ(true)
                            .ۦۘۤ(segmentUrl).ۦۗۙ(keyUrl).ۦۗۜ(keyIv).ۦۗۚ(buildFileName(url, line));
                } else {
                    threadInfo = (new ThreadInfo(threadInfos.size(), "", 0L, 0L)).ۦۘۤ(segmentUrl)
                            .ۦۗۙ(keyUrl).ۦۗۜ(keyIv).ۦۗۚ(buildFileName(url, line));
                }
                threadInfos.add(threadInfo);
                segmentPending = false;
            }
        }
        // No EXTINF at all, or only zero durations, leaves the total at 0 and fails the task
        // without stopping the probe below.
        if (totalDurationSec <= 0) {
            //invalid playlist
            task.markFailed(true);
        }
        if (abort != null && abort.get()) return null;
        // A playlist with no threads, or with only the init section, fails, but its threads are
        // still attached to the returned task.
        if (threadInfos.size() <= (m4sMap ? 1 : 0)) {
            task.markFailed(true);
            for (ThreadInfo info : threadInfos) {
                task.addThread(info);
            }
            return task;
        }
        if (m4sMap) {
            threadInfos.get(0).ۦۗ۟(1);
        }
        task.setDuration(totalDurationSec);
        // Probe the first media segment, skipping the init section when there is one.
        ThreadInfo firstTs = threadInfos.get(m4sMap ? 1 : 0);
        ResultPair<StreamInfo2, String> result = probeStream(url, firstTs.ۦۖۛ(), false, taskType, firstTs.ۦۖۦ(), firstTs.ۦۖۙ(), firstTs.ۥۡ۬ۗ(), firstTs.ۦۖ۠(), firstTs.ۦۗ۫(), new StringBuilder(), requestHeader, customUA, requestReferer, requestOrigin, acceptHeader, acceptLangHeader, overwriteCookies, ffmpegType, contextRef, abort, hasMapTag, probeOption, extraHeaders);
        if (abort != null && abort.get()) return null;
        boolean makePrivateUrl = false;
        if (result == null || result.getFirst() == null) {
            //only retry with dm.com host
            String host = getHost(firstTs.ۦۗ۫());
            // Only hosts matching this proxy pattern are retried, using the direct form of the
            // url. makePrivateUrl then rewrites every thread's url the same way.
            if (host.matches("proxy-([^/]*)\\.dailymotion\\.com")) {
                task.resetRetry();
                result = probeStream(url, firstTs.ۦۖۛ(), false, taskType, firstTs.ۦۖۦ(), firstTs.ۦۖۙ(), firstTs.ۥۡ۬ۗ(), firstTs.ۦۖ۠(), toDirectUrl(firstTs.ۦۗ۫()), new StringBuilder(), requestHeader, customUA, requestReferer, requestOrigin, acceptHeader, acceptLangHeader, overwriteCookies, ffmpegType, contextRef, abort, hasMapTag, probeOption, extraHeaders);
                makePrivateUrl = true;
            }
        }
        if (abort != null && abort.get()) return null;

        if (result != null && result.getFirst() != null) {
            if (!TextUtils.isEmpty(result.getSecond())) task.setRedirectUrl(result.getSecond());
            task.setFileSize(result.getFirst().getFileSize());
            if (isNullOrEmpty(task.getFileName())) {
                task.setFileName(result.getFirst().getUrl(), taskType == 2);
            }
            if (isMimeIn(method, "audio/mpegurl", "audio/x-mpegurl") || isAudioOnly(url)){
                task.setMimeType(isAacEnabled(true) ? "audio/aac" : "audio/mp2t");
                task.setMediaType(DownloadTask4.MediaType.AUDIO);

                String postUrl = task.getFileName();
                // Worked example: "clip.m3u8" becomes "clip.aac" or "clip.ts". A name without a
                // dot keeps its full text before the new extension.
                int idx = postUrl.lastIndexOf('.');
                if (idx != -1) {
                    postUrl = postUrl.substring(0, idx);
                }
                task.setFileName(postUrl + (isAacEnabled(true) ? ".aac" : ".ts"), true);
            } else if (isNullOrEmpty(task.getMimeTypeOrEmpty()) || hasPrefix(result.getFirst().getMimeType(), "audio/")) {
                task.setMimeType(result.getFirst().getMimeType());
                task.setMediaType(result.getFirst().getMediaType());
            }
            if (!result.getFirst().isSeekable() && (ffmpegType == null || ffmpegType.get() != 1)) {
                task.setSeekable(false);
            }

            for (ThreadInfo info : threadInfos) {
                if (makePrivateUrl) info.ۦۘۤ(toDirectUrl(info.ۦۗ۫()));
                // Only the thread whose ۦۖۦ() equals the probed thread's gets the probe values and
                // the first EXTINF duration.
                if (info.ۦۖۦ() == result.getFirst().getThreadInfo().ۦۖۦ()) {
                    info.ۦۘ۬(result.getFirst().getThreadInfo().ۦۖۤ());
                    info.ۦۗۗ(firstSegmentSec == null ? 0.0 : firstSegmentSec.doubleValue());
                    info.ۦۘۥ(result.getFirst().getThreadInfo().ۦۗۤ());
                }
                task.addThread(info);
            }
            // Total size is estimated from duration. For example, a factor of 100000 and 12.5 s
            // gives 1250000, with the fraction truncated.
            task.setTotalSize((long) (fileSizeFactor * totalDurationSec));
            task.setMultiThread(true);

            task.setResumable(isAacEnabled(false) && (hasMapTag || task.getMediaType(true) == DownloadTask4.MediaType.AUDIO));
            // keyUrl holds the last key resolved, so one resolved key anywhere marks the whole
            // task encrypted.
            if (!isNullOrEmpty(keyUrl)) {
                task.setEncrypted(true);
            }

            Map<String, String> meta = new HashMap<>(4);
            meta.put("mdur", formatDuration(task.getDurationText()));
            meta.put("width", normalizeDimension(task.getWidth()).toLowerCase());
            meta.put("height", normalizeDimension(task.getHeight()).toLowerCase());
            meta.put("tcount", String.valueOf(threadInfos.size()));
            task.setExtra(getJsonHelper().toJson(meta));
        } else {
            task.markFailed(true);
            for (ThreadInfo info : threadInfos) {
                task.addThread(info);
            }
        }
        return task;
    }
}
