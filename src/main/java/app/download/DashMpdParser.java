/*
 * Turns a DASH MPD manifest string into a list of download tasks, one per usable Representation.
 * parseMpd parses the XML with DOM and walks the Period, AdaptationSet and Representation
 * elements, carrying a pair of base URLs down the tree through resolveBaseUrl. It builds each
 * task's ThreadInfo list from SegmentBase, SegmentList or SegmentTemplate data, using
 * parseDuration, replaceTemplate and replaceNumberTemplate to fill in times and segment names.
 * Audio pieces gathered along the way are then combined into extra video tasks, and finalizeTasks
 * sorts, numbers and filters the result before it is returned. All members are static and keep no
 * state between calls.
 */
package app.download;

import android.text.TextUtils;

import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import acr.browser.lightning.utils.UrlUtils;
import app.download.DownloadTask3.MediaType;

import static app.download.DbUtils2.appendSuffix;
import static app.download.DbUtils2.firstNonEmpty;
import static app.download.DbUtils2.getExtension;
import static app.download.DbUtils2.getGson;
import static app.download.DbUtils2.isFlagEnabled;
import static app.download.DbUtils2.isNumeric;
import static app.download.DbUtils2.joinPath;
import static app.download.DbUtils2.mimeToExtension;
import static app.download.DbUtils2.normalize;
import static app.download.DbUtils2.parseDouble;
import static app.download.DbUtils2.parseInt;
import static app.download.DbUtils2.parseLong;
import static app.download.DbUtils2.resolveFileName;

/**
 * Holds only static members, so callers use it without an instance, and each call works on its own
 * local data.
 */
public class DashMpdParser {

    /**
     * Matches the date part of an ISO 8601 style duration once the leading P is removed. Every
     * group is optional, so a match always succeeds at the start of the string, possibly empty.
     * Groups 2, 4, 6 and 8 carry the year, month, week and day numbers, and the trailing optional
     * T is consumed, so the match end marks where the time part begins.
     */
    public static final Pattern DATE_DURATION_PATTERN = Pattern.compile("(([\\d|.]+)Y)?(([\\d|.]+)M)?(([\\d|.]+)W)?(([\\d|.]+)D)?(T)?");
    /**
     * Matches the hour, minute and second part of a duration; groups 2, 4 and 6 hold the numbers,
     * and as with the date pattern every group is optional, so an empty match is possible.
     */
    public static final Pattern TIME_DURATION_PATTERN = Pattern.compile("(([\\d|.]+)H)?(([\\d|.]+)M)?(([\\d|.]+)S)?");

    /**
     * Returns null when no MPD element exists or anything outside the per-Representation handling
     * throws; otherwise the list from finalizeTasks. url seeds both halves of the base URL pair
     * and becomes each task's identity, defaultFileName is handed to resolveFileName as its
     * fallback, and resourceListener, if present, hears about tasks left out as unfetched.
     */
    public static List<DownloadTask3> parseMpd(String url, String mpdContents, String defaultFileName,
                                               FetchTask.ResourceListener resourceListener) {
        // The outer try covers the whole parse, including the audio merge and finalizeTasks, so a
        // failure anywhere in them yields null.
        try {
            // The features are set on the factory before newDocumentBuilder, because a builder
            // that already exists does not pick up later factory settings.
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Both features are switched off in one try, so if the first setFeature throws, the
            // second one is never attempted.
            try {
                // 不加载外部实体
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Throwable ignored) {
                // 解析器不支持这些特性时保持默认设置
            }
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            StringReader xml = new StringReader(mpdContents);
            InputSource source = new InputSource(xml);
            // The whole manifest is parsed from an in-memory string; malformed XML throws here and
            // ends in the outer catch, so the method returns null.
            Document document = builder.parse(source);
            document.setDocumentURI(url);
            // getElementsByTagName searches the whole tree in document order, so the first MPD
            // element found is used.
            NodeList mpdNodeList = document.getElementsByTagName("MPD");
            if (mpdNodeList.getLength() == 0) {
                return null;
            }
            // 解析在根上的基本URL
            Element mpdNode = (Element) mpdNodeList.item(0);
            // Both halves of the pair start as the manifest URL; at each deeper level the first
            // half is extended with joinPath and the second with UrlUtils.resolve, and a level
            // without its own BaseURL inherits its parent's pair.
            StringPair rootBaseUrl = resolveBaseUrl(mpdNode, new StringPair(url, url));
            // 解析在根上的视频时长
            String mpdDurationStr = mpdNode.getAttribute("mediaPresentationDuration");
            // parseDuration returns whole seconds, and 0 when the attribute is missing, so the
            // later size and segment-count arithmetic is in seconds.
            long mpdDuration = parseDuration(mpdDurationStr);
            // 用于存放各种媒体文件下载任务
            List<DownloadTask3> downloadTasks = new ArrayList<>();
            // 存放全部音频分段，用于合并到每个视频
            Map<List<ThreadInfo>, Triple<String, String, Long>> audios = new HashMap<>();
            // 遍历全部的Period，即时间段
            NodeList periodNodes = mpdNode.getElementsByTagName("Period");
            // The label lets the segment-template code stop every remaining Period at once when it
            // cannot work out a segment count; tasks collected up to then are still merged and
            // finalized.
            periods:
            for (int j = 0; j < periodNodes.getLength(); j++) {
                Element periodNode = (Element) periodNodes.item(j);
                // 解析出在 Period 上的基本 URL
                StringPair periodBaseUrl = resolveBaseUrl(periodNode, rootBaseUrl);
                // 解析出在 Period 上的视频时长
                String periodDurationStr = periodNode.getAttribute("duration");
                long periodDuration = parseDuration(periodDurationStr);
                // A Period without its own duration falls back to the manifest-wide value, so a
                // missing duration with mediaPresentationDuration PT1M gives 60.
                periodDuration = periodDuration > 0 ? periodDuration : mpdDuration;

                // 遍历 时间线 上的全部内容子集
                NodeList adaptationSetNodes = periodNode.getElementsByTagName("AdaptationSet");
                // Unlike getChildElements, getElementsByTagName matches AdaptationSet descendants
                // at any depth under the Period, not only direct children.
                for (int i = 0; i < adaptationSetNodes.getLength(); i++) {
                    Element adaptationSetNode = (Element) adaptationSetNodes.item(i);
                    // 是否需要使用到DRM
                    boolean protectedFlag = adaptationSetNode.getElementsByTagName("ContentProtection").getLength() > 0;
                    // 内容子集上的 SegmentTemplate 节点
                    Element adaptationSegmentTemplate = null;
                    // Only a direct SegmentTemplate child counts, and only the first one is used;
                    // it serves as a fallback template and as the source of missing timescale,
                    // duration and startNumber values for Representations.
                    List<Node> segmentTemplates = getChildElements(adaptationSetNode, "SegmentTemplate");
                    if (segmentTemplates.size() > 0) {
                        adaptationSegmentTemplate = (Element) segmentTemplates.get(0);
                    }
                    // 为当前内容子集解析出基本URL
                    StringPair adaptationBaseUrl = resolveBaseUrl(adaptationSetNode, periodBaseUrl);
                    // 遍历当前内容子集下包含的实际内容集合
                    NodeList representationNodes = adaptationSetNode.getElementsByTagName("Representation");
                    // The AdaptationSet's lang is given to every task in the set and later labels
                    // the audio tracks in combined tasks.
                    String language = adaptationSetNode.getAttribute("lang");
                    // mimeType wins over contentType when both are present, and normalize is
                    // applied to whichever value firstNonEmpty picks.
                    String adaptationContentType = normalize(firstNonEmpty(adaptationSetNode.getAttribute("mimeType"),
                            adaptationSetNode.getAttribute("contentType")));
                    // Each Representation adds at most one task at this stage; extra combined
                    // video tasks are only created later, in the audio merge.
                    for (int k = 0; k < representationNodes.getLength(); k++) {
                        // 单个内容项解析出错时只跳过该项
                        try {
                            Element representationNode = (Element) representationNodes.item(k);
                            // 获取当前项的ID和带宽
                            String representationId = representationNode.getAttribute("id");
                            String bandwidth = representationNode.getAttribute("bandwidth");
                            // 为当前项解析出基本URL
                            StringPair representationBaseUrl = resolveBaseUrl(representationNode, adaptationBaseUrl);
                            // 判断实际内容类型
                            String representationContentType = normalize(firstNonEmpty(representationNode.getAttribute("mimeType"),
                                    representationNode.getAttribute("contentType")));
                            String contentType = "";
                            // ContentComponent children decide contentType by priority: any video
                            // component makes it video, otherwise any audio makes it audio,
                            // otherwise any text makes it text, so a muxed audio and video
                            // Representation counts as video. When no component matches,
                            // contentType stays empty.
                            List<Node> contentComponents = getChildElements(representationNode, "ContentComponent");
                            if (contentComponents.size() > 0) {
                                // A set is enough because only which kinds occur matters, not how
                                // many components there are of each kind.
                                Set<String> types = new HashSet<>(contentComponents.size());
                                for (int l = 0; l < contentComponents.size(); l++) {
                                    Element component = (Element) contentComponents.get(l);
                                    String mimeType = normalize(component.getAttribute("mimeType"));
                                    String ctype = normalize(component.getAttribute("contentType"));
                                    if (mimeType.contains("video") || ctype.contains("video")) {
                                        types.add("video");
                                    } else if (mimeType.contains("audio") || ctype.contains("audio")) {
                                        types.add("audio");
                                    } else if (mimeType.contains("text") || ctype.contains("text")) {
                                        types.add("text");
                                    }
                                }
                                if (types.contains("video")) {
                                    contentType = "video";
                                } else if (types.contains("audio")) {
                                    contentType = "audio";
                                } else if (types.contains("text")) {
                                    contentType = "text";
                                }
                            }

                            // 创建用于记录下载状态和进行的任务
                            DownloadTask3 downloadTask = new DownloadTask3(url);
                            // 当前任务是否需要用到DRM解码
                            downloadTask.setProtected(protectedFlag);
                            // 当前任务是否具备下载的基本条件
                            downloadTask.setDownloadable(true);
                            // The period duration in seconds is stored even when it is 0, and it
                            // also feeds the size estimate below.
                            downloadTask.setDuration(periodDuration);
                            // 当前任务是否支持使用RANGE模式加载
                            downloadTask.setRangeSupported(true);
                            // The Representation's own type takes precedence, then the
                            // ContentComponent result, then the AdaptationSet's type; toMediaType
                            // maps the chosen string and defaults to video.
                            MediaType mediaType = toMediaType(firstNonEmpty(representationContentType, contentType, adaptationContentType));
                            downloadTask.setMediaType(mediaType);
                            if (mediaType != MediaType.SUBTITLE) {
                                // Estimated size in bytes from a bandwidth in bits per second:
                                // bandwidth 800000 over a 60 second period gives 800000 * 60 / 8 =
                                // 6000000. Subtitles get no estimate.
                                downloadTask.setFileSize(parseLong(bandwidth) * periodDuration / 8L);
                            }
                            String width = representationNode.getAttribute("width");
                            String height = representationNode.getAttribute("height");
                            String qualityLabel = representationNode.getAttribute("FBQualityLabel");
                            downloadTask.setLanguage(language);
                            // A quality label and dimensions are set only when both width and
                            // height are present.
                            if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {
                                if (!TextUtils.isEmpty(qualityLabel)) {
                                    downloadTask.setQualityLabel(qualityLabel);
                                } else {
                                    // Without the custom label, height comes before width, so
                                    // width 1280 and height 720 give 720x1280.
                                    downloadTask.setQualityLabel(height + "x" + width);
                                }
                                downloadTask.setWidth(parseInt(width, 0));
                                downloadTask.setHeight(parseInt(height, 0));
                            }
                            // 取到分块信息
                            List<ThreadInfo> threadInfos = new ArrayList<>();
                            // 获取单一文件（一个或多个用于合并的分段）
                            List<Node> segmentBaseNodes = getChildElements(representationNode, "SegmentBase");
                            // Stays null unless a SegmentBase exists; the later whole-file
                            // fallback reads it only in that same case.
                            StringPair segmentBaseUrl = null;
                            if (segmentBaseNodes.size() > 0) {
                                // 解析出在 SegmentBase 上的基本URL
                                Element segmentBaseNode = (Element) segmentBaseNodes.get(0);
                                segmentBaseUrl = resolveBaseUrl(segmentBaseNode, representationBaseUrl);
                                // 解析分块下载（可能存在多段）
                                String indexRange = segmentBaseNode.getAttribute("indexRange");
                                // 是否有描述初始化内容的索引信息
                                List<Node> segmentInitializeNodes = getChildElements(segmentBaseNode, "Initialization");
                                if (segmentInitializeNodes.size() > 0) {
                                    Element segmentInitializeNode = (Element) segmentInitializeNodes.get(0);
                                    // The range is split at the dash, so 0-799 gives beg 0 and end
                                    // 799; a missing attribute yields one empty piece, which
                                    // parses to the fallback 0.
                                    String[] range = segmentInitializeNode.getAttribute("range").split("-");
                                    long beg = 0, end = 0;
                                    if (range.length > 0) {
                                        beg = parseLong(range[0], 0L);
                                    }
                                    if (range.length > 1) {
                                        end = parseLong(range[1], 0L);
                                    }
                                    // 如果含有来自Facebook的私有属性标记，这里就忽略掉
                                    if (!segmentBaseNode.hasAttribute("FBFirstSegmentRange")) {
                                        // A sourceURL on Initialization names a separate init file
                                        // resolved against the SegmentBase URLs; without it the
                                        // byte range is taken from the SegmentBase's own URL, and
                                        // if that URL is empty no init piece is added.
                                        String sourceUrl = segmentInitializeNode.getAttribute("sourceURL");
                                        ThreadInfo threadInfo;
                                        if (!TextUtils.isEmpty(sourceUrl)) {
                                            // Kind 1 marks initialization data; each id equals the
                                            // list size at creation, so ids run 0, 1, 2 in
                                            // insertion order.
                                            threadInfo = new ThreadInfo(threadInfos.size(), "", beg, end, 0, 0).setUrls(
                                                    joinPath(segmentBaseUrl.getFirst(), sourceUrl), UrlUtils.resolve(segmentBaseUrl.getSecond(), sourceUrl))
                                                    .setKind(1);
                                            threadInfos.add(threadInfo);
                                        } else if (!TextUtils.isEmpty(segmentBaseUrl.getFirst())) {
                                            threadInfo = new ThreadInfo(threadInfos.size(), "", beg, end, 0, 0).setUrls(
                                                    segmentBaseUrl.getFirst(), segmentBaseUrl.getSecond())
                                                    .setKind(1);
                                            threadInfos.add(threadInfo);
                                        }
                                    }
                                }
                                // 是否含有分块下载所用到的索引
                                if (!TextUtils.isEmpty(indexRange)) {
                                    // indexRange is split the same way, and the index piece gets
                                    // kind 2 and points at the SegmentBase URL itself, never at a
                                    // sourceURL.
                                    String[] range = indexRange.split("-");
                                    long beg = 0, end = 0;
                                    if (range.length > 0) {
                                        beg = parseLong(range[0], 0L);
                                    }
                                    if (range.length > 1) {
                                        end = parseLong(range[1], 0L);
                                    }
                                    // 如果含有来自Facebook的私有属性标记，这里就忽略掉
                                    if (!segmentBaseNode.hasAttribute("FBFirstSegmentRange")) {
                                        ThreadInfo threadInfo = new ThreadInfo(threadInfos.size(), "", beg, end, 0, 0).setUrls(
                                                segmentBaseUrl.getFirst(), segmentBaseUrl.getSecond())
                                                .setKind(2);
                                        threadInfos.add(threadInfo);
                                    }
                                }
                            }
                            // 解析视频分片下载（每一段都是一个独立文件）
                            List<Node> segmentListNodes = getChildElements(representationNode, "SegmentList");
                            // Only the first SegmentList is read, and its presence skips all
                            // SegmentTemplate handling below; any SegmentBase pieces added above
                            // stay in front of its entries.
                            if (segmentListNodes.size() > 0) {
                                Element segmentListNode = (Element) segmentListNodes.get(0);
                                // 将每一段的地址解析出来
                                List<Node> segmentUrlNodes = getChildElements(segmentListNode, "SegmentURL");
                                if (segmentUrlNodes.size() > 0) {
                                    // Segment URLs resolve against a BaseURL inside the
                                    // SegmentList, falling back to the Representation's pair.
                                    StringPair segmentUrl = resolveBaseUrl(segmentListNode, representationBaseUrl);
                                    // 解析分块下载（可能存在多段）
                                    String initializationUrl = replaceTemplate(
                                            replaceTemplate(segmentListNode.getAttribute("initialization"),
                                                    "RepresentationID", representationId), "Bandwidth", bandwidth);
                                    // An initialization attribute wins over an Initialization
                                    // child; it has RepresentationID and Bandwidth filled in and
                                    // is added with beg and end both 0.
                                    if (!TextUtils.isEmpty(initializationUrl)) {
                                        ThreadInfo threadInfo = new ThreadInfo(threadInfos.size(), "", 0, 0,
                                                0, 0).setUrls(joinPath(segmentUrl.getFirst(), initializationUrl),
                                                UrlUtils.resolve(segmentUrl.getSecond(), initializationUrl))
                                                .setKind(1);
                                        threadInfos.add(threadInfo);
                                    } else {
                                        List<Node> segmentInitializeNodes = getChildElements(segmentListNode, "Initialization");
                                        if (segmentInitializeNodes.size() > 0) {
                                            Element segmentInitializeNode = (Element) segmentInitializeNodes.get(0);
                                            String[] range = segmentInitializeNode.getAttribute("range").split("-");
                                            long beg = 0, end = 0;
                                            if (range.length > 0) {
                                                beg = parseLong(range[0], 0L);
                                            }
                                            if (range.length > 1) {
                                                end = parseLong(range[1], 0L);
                                            }
                                            // 如果含有来自Facebook的私有属性标记，这里就忽略掉
                                            if (!segmentListNode.hasAttribute("FBFirstSegmentRange")) {
                                                String sourceUrl = segmentInitializeNode.getAttribute("sourceURL");
                                                ThreadInfo threadInfo;
                                                if (!TextUtils.isEmpty(sourceUrl)) {
                                                    threadInfo = new ThreadInfo(threadInfos.size(), "", beg, end, 0, 0).setUrls(
                                                            joinPath(segmentUrl.getFirst(), sourceUrl), UrlUtils.resolve(segmentUrl.getSecond(), sourceUrl))
                                                            .setKind(1);
                                                    threadInfos.add(threadInfo);
                                                } else if (!TextUtils.isEmpty(segmentUrl.getFirst())) {
                                                    threadInfo = new ThreadInfo(threadInfos.size(), "", beg, end, 0, 0).setUrls(
                                                            segmentUrl.getFirst(), segmentUrl.getSecond())
                                                            .setKind(1);
                                                    threadInfos.add(threadInfo);
                                                }
                                            }
                                        }
                                    }

                                    // Each SegmentURL adds one piece in document order, so the
                                    // segment order in the task follows the manifest.
                                    for (int c = 0; c < segmentUrlNodes.size(); c++) {
                                        Element segmentUrlNode = (Element) segmentUrlNodes.get(c);
                                        String media = joinPath(segmentUrl.getFirst(), segmentUrlNode.getAttribute("media"));
                                        // The media attribute is used as written, without template
                                        // substitution, for both URL forms.
                                        String furl = UrlUtils.resolve(segmentUrl.getSecond(), segmentUrlNode.getAttribute("media"));
                                        String mediaRange = segmentUrlNode.getAttribute("mediaRange");
                                        ThreadInfo threadInfo;
                                        // A mediaRange such as 1000-1999 marks the piece as ranged
                                        // with those bounds; without one the piece has zero bounds
                                        // and is not marked ranged.
                                        if (!TextUtils.isEmpty(mediaRange)) {
                                            String[] range = mediaRange.split("-");
                                            long beg = 0, end = 0;
                                            if (range.length > 0) {
                                                beg = parseLong(range[0], 0L);
                                            }
                                            if (range.length > 1) {
                                                end = parseLong(range[1], 0L);
                                            }
                                            threadInfo = new ThreadInfo(threadInfos.size(), "", beg, end, 0, 0).setRanged(true);
                                        } else {
                                            threadInfo = new ThreadInfo(threadInfos.size(), "", 0, 0, 0, 0);
                                        }
                                        threadInfos.add(threadInfo.setUrls(media, furl));
                                    }
                                } else {
                                    // 没有任何分段地址时，抛弃当前下载项
                                    continue;
                                }
                            } else {
                                // 优先使用当前项上的 SegmentTemplate，其次是单一文件，再次是内容子集上的 SegmentTemplate
                                Element segmentTemplate = null;
                                // Records which base URL pair the chosen template resolves
                                // against: the Representation's pair for its own template, the
                                // AdaptationSet's pair for the inherited one.
                                StringPair templateParentUrl = null;
                                List<Node> representationTemplates = getChildElements(representationNode, "SegmentTemplate");
                                if (representationTemplates.size() > 0) {
                                    segmentTemplate = (Element) representationTemplates.get(0);
                                    templateParentUrl = representationBaseUrl;
                                } else if (segmentBaseNodes.size() > 0) {
                                    // 整个单一文件作为一个分块
                                    threadInfos.add(new ThreadInfo(threadInfos.size(), "", 0, 0,
                                            0, 0).setUrls(segmentBaseUrl.getFirst(), segmentBaseUrl.getSecond()));
                                } else if (adaptationSegmentTemplate != null) {
                                    segmentTemplate = adaptationSegmentTemplate;
                                    templateParentUrl = adaptationBaseUrl;
                                } else if (representationBaseUrl.getFirst().length() > 0) {
                                    // 只使用与清单地址不同的基本URL
                                    if (!url.equals(representationBaseUrl.getFirst())) {
                                        // Reached only when there is no SegmentBase, so the list
                                        // is still empty; when the base URL equals the manifest
                                        // URL nothing is added and the Representation is dropped
                                        // further down.
                                        threadInfos.add(new ThreadInfo(threadInfos.size(), "", 0, 0,
                                                0, 0).setUrls(representationBaseUrl.getFirst(), representationBaseUrl.getSecond()));
                                    }
                                }

                                // 解析视频分片模板
                                if (segmentTemplate != null) {
                                    // Remembers whether the template came from the AdaptationSet,
                                    // which changes how an empty SegmentTimeline is treated below.
                                    boolean fromAdaptation = segmentTemplate == adaptationSegmentTemplate;
                                    StringPair segmentUrl = resolveBaseUrl(segmentTemplate, templateParentUrl);
                                    // 存放前段初始化索引的地址
                                    String init = replaceTemplate(segmentTemplate.getAttribute("initialization"), "RepresentationID", representationId);
                                    // Fixed values are substituted first, leaving only $Number$ or
                                    // $Time$ style placeholders for the per-segment loops; a
                                    // numeric bandwidth may also fill a width-formatted
                                    // placeholder.
                                    init = replaceTemplate(init, "Bandwidth", bandwidth);
                                    // 存放全部分段的地址
                                    String frags = replaceTemplate(segmentTemplate.getAttribute("media"), "RepresentationID", representationId);
                                    frags = replaceTemplate(frags, "Bandwidth", bandwidth);
                                    // 初始化初始化分段下载任务
                                    if (!TextUtils.isEmpty(init)) {
                                        ThreadInfo threadInfo = new ThreadInfo(threadInfos.size(), "", 0, 0, 0, 0)
                                                .setUrls(joinPath(segmentUrl.getFirst(), init), UrlUtils.resolve(segmentUrl.getSecond(), init))
                                                .setKind(1);
                                        threadInfos.add(threadInfo);
                                    } else {
                                        List<Node> segmentInitializeNodes = getChildElements(segmentTemplate, "Initialization");
                                        if (segmentInitializeNodes.size() > 0) {
                                            Element segmentInitializeNode = (Element) segmentInitializeNodes.get(0);
                                            String[] range = segmentInitializeNode.getAttribute("range").split("-");
                                            long beg = 0, end = 0;
                                            if (range.length > 0) {
                                                beg = parseLong(range[0], 0L);
                                            }
                                            if (range.length > 1) {
                                                end = parseLong(range[1], 0L);
                                            }
                                            // 如果含有来自Facebook的私有属性标记，这里就忽略掉
                                            if (!segmentTemplate.hasAttribute("FBFirstSegmentRange")) {
                                                String sourceUrl = segmentInitializeNode.getAttribute("sourceURL");
                                                ThreadInfo threadInfo;
                                                if (!TextUtils.isEmpty(sourceUrl)) {
                                                    threadInfo = new ThreadInfo(threadInfos.size(), "", beg, end, 0, 0).setUrls(
                                                            joinPath(segmentUrl.getFirst(), sourceUrl), UrlUtils.resolve(segmentUrl.getSecond(), sourceUrl))
                                                            .setKind(1);
                                                    threadInfos.add(threadInfo);
                                                } else if (!TextUtils.isEmpty(segmentUrl.getFirst())) {
                                                    threadInfo = new ThreadInfo(threadInfos.size(), "", beg, end, 0, 0).setUrls(
                                                            segmentUrl.getFirst(), segmentUrl.getSecond())
                                                            .setKind(1);
                                                    threadInfos.add(threadInfo);
                                                }
                                            }
                                        }
                                    }

                                    // null rather than an empty string marks an absent
                                    // startNumber, so the duration branch can fall back to the
                                    // AdaptationSet template's value.
                                    String startNumber = segmentTemplate.hasAttribute("startNumber") ? segmentTemplate.getAttribute("startNumber") : null;
                                    // 解析分块列表
                                    Element segmentTimeline = null;
                                    List<Node> segmentTimelines = getChildElements(segmentTemplate, "SegmentTimeline");
                                    if (segmentTimelines.size() > 0) {
                                        segmentTimeline = (Element) segmentTimelines.get(0);
                                    }
                                    // segments is null when there is no SegmentTimeline and an
                                    // empty list when the timeline has no S children; the two
                                    // cases are handled differently below.
                                    List<Node> segments = segmentTimeline != null ? getChildElements(segmentTimeline, "S") : null;
                                    if (segments != null && segments.size() > 0) {
                                        // Without $Time in the media template, the timeline only
                                        // supplies the segment count and URLs are numbered; this
                                        // check is case sensitive.
                                        if (!frags.contains("$Time")) {
                                            int number = startNumber != null ? parseInt(startNumber, 0) : 1;
                                            // 计算除第一段外的分段数量
                                            int repeat = 0;
                                            // repeat counts the segments after the first: each S
                                            // after the first adds one, and every r adds its
                                            // value. S elements with r=2, no r and r=1 give 2 + 1
                                            // + 2 = 5, so 6 URLs numbered from startNumber, or
                                            // from 1 when it is absent.
                                            for (int l = 0; l < segments.size(); l++) {
                                                Element segment = (Element) segments.get(l);
                                                if (l != 0) {
                                                    repeat++;
                                                }
                                                repeat += parseInt(segment.getAttribute("r"), 0);
                                            }
                                            String template = frags;
                                            ThreadInfo firstThreadInfo = new ThreadInfo(threadInfos.size(), "", 0, 0,
                                                    0, 0).setUrls(joinPath(segmentUrl.getFirst(), replaceNumberTemplate(template, "Number", number)),
                                                    UrlUtils.resolve(segmentUrl.getSecond(), replaceNumberTemplate(template, "Number", number)));
                                            threadInfos.add(firstThreadInfo);
                                            // The first URL uses number itself and each further
                                            // one pre-increments it, so the numbers are
                                            // consecutive.
                                            for (int l = 0; l < repeat; l++) {
                                                ThreadInfo threadInfo = new ThreadInfo(threadInfos.size(), "", 0, 0,
                                                        0, 0).setUrls(joinPath(segmentUrl.getFirst(), replaceNumberTemplate(template, "Number", ++number)),
                                                        UrlUtils.resolve(segmentUrl.getSecond(), replaceNumberTemplate(template, "Number", number)));
                                                threadInfos.add(threadInfo);
                                            }
                                        } else {
                                            // With $Time, each S gives its start time through t,
                                            // or continues from where the previous S ended, and
                                            // each repeat advances the time by d. For t=0, d=2000
                                            // and r=2 the times are 0, 2000 and 4000, and a
                                            // following S without t starts at 6000.
                                            long number = 0;
                                            for (int l = 0; l < segments.size(); l++) {
                                                Element segment = (Element) segments.get(l);
                                                if (segment.hasAttribute("t")) {
                                                    number = parseLong(segment.getAttribute("t"), 0L);
                                                }
                                                int repeat = 1;
                                                if (segment.hasAttribute("r")) {
                                                    // r counts additional repeats, so the segment is
                                                    // emitted r + 1 times; without r it is emitted once.
                                                    repeat = parseInt(segment.getAttribute("r"), 0) + 1;
                                                }
                                                long duration = parseLong(segment.getAttribute("d"), 0L);
                                                String template = frags;
                                                for (int c = 0; c < repeat; c++) {
                                                    ThreadInfo threadInfo = new ThreadInfo(threadInfos.size(), "", 0, 0,
                                                            0, 0).setUrls(joinPath(segmentUrl.getFirst(), replaceNumberTemplate(template, "Time", number)),
                                                            UrlUtils.resolve(segmentUrl.getSecond(), replaceNumberTemplate(template, "Time", number)));
                                                    threadInfos.add(threadInfo);
                                                    number += duration;
                                                }
                                            }
                                        }
                                    } else if (segments == null || !fromAdaptation) {
                                        // 无法计算分段数量时，停止解析其余内容
                                        if (periodDuration <= 0) {
                                            break periods;
                                        }
                                        // This branch runs without a SegmentTimeline, or with an
                                        // empty one on a Representation-level template; an empty
                                        // timeline on the AdaptationSet template adds no media
                                        // pieces. The count then comes from timing, with timescale
                                        // in ticks per second and duration in ticks per segment.
                                        long timescale = parseLong(segmentTemplate.getAttribute("timescale"), 0L);
                                        long partDuration = parseLong(segmentTemplate.getAttribute("duration"), 0L);
                                        if ((timescale <= 0 || partDuration <= 0) && adaptationSegmentTemplate != null) {
                                            // 缺少的值从内容子集上的 SegmentTemplate 中取
                                            if (timescale <= 0) {
                                                timescale = parseLong(adaptationSegmentTemplate.getAttribute("timescale"), 0L);
                                            }
                                            if (partDuration <= 0) {
                                                partDuration = parseLong(adaptationSegmentTemplate.getAttribute("duration"), 0L);
                                            }
                                        }
                                        // If either value is still missing, the count cannot be
                                        // computed, so parsing of every remaining Period stops, as
                                        // above.
                                        if (timescale <= 0 || partDuration <= 0) {
                                            break periods;
                                        }
                                        // eptDelta is in timescale ticks; dividing turns it into
                                        // seconds, so eptDelta 2000 with timescale 1000 becomes
                                        // 2.0 and shortens the span to be covered.
                                        double presentationTimeOffset = parseDouble(segmentTemplate.getAttribute("eptDelta"), 0.0);
                                        presentationTimeOffset /= timescale;
                                        int number;
                                        // startNumber comes from this template, then from the
                                        // AdaptationSet template, then defaults to 1.
                                        if (startNumber != null) {
                                            number = parseInt(startNumber, 0);
                                        } else if (adaptationSegmentTemplate != null && adaptationSegmentTemplate.hasAttribute("startNumber")) {
                                            number = parseInt(adaptationSegmentTemplate.getAttribute("startNumber"), 0);
                                        } else {
                                            number = 1;
                                        }
                                        // Counts the segments after the first: the remaining span
                                        // in ticks divided by ticks per segment, rounded up. A 60
                                        // second period with timescale 1000 and duration 4000
                                        // gives ceil(60000 / 4000) - 1 = 14, so 15 URLs in total.
                                        int repeat = (int) Math.ceil((periodDuration - presentationTimeOffset) * timescale / partDuration) - 1;
                                        String template = frags;
                                        ThreadInfo firstThreadInfo = new ThreadInfo(threadInfos.size(), "", 0, 0,
                                                0, 0).setUrls(joinPath(segmentUrl.getFirst(), replaceNumberTemplate(template, "Number", number)),
                                                UrlUtils.resolve(segmentUrl.getSecond(), replaceNumberTemplate(template, "Number", number)));
                                        threadInfos.add(firstThreadInfo);
                                        for (int l = 0; l < repeat; l++) {
                                            ThreadInfo threadInfo = new ThreadInfo(threadInfos.size(), "", 0, 0,
                                                    0, 0).setUrls(joinPath(segmentUrl.getFirst(), replaceNumberTemplate(template, "Number", ++number)),
                                                    UrlUtils.resolve(segmentUrl.getSecond(), replaceNumberTemplate(template, "Number", number)));
                                            threadInfos.add(threadInfo);
                                        }
                                    }
                                }
                            }

                            // 如果最终也没有获取到任何分块信息，则抛弃当前下载项
                            if (threadInfos.size() <= 0) {
                                continue;
                            }

                            // 记录当前下载任务的文件名
                            String fileName = resolveFileName(threadInfos.get(0).getUrl(), null, null, defaultFileName);
                            // The name is derived from the first piece's URL; when that yields an
                            // init file name such as init.mp4 and more pieces exist, the second
                            // piece's URL is used instead.
                            if (threadInfos.size() > 1 && fileName.toLowerCase().startsWith("init.")) {
                                fileName = resolveFileName(threadInfos.get(1).getUrl(), null, null, defaultFileName);
                            }
                            String lowerFileName = fileName.toLowerCase();
                            String contentTypeMatch = null;
                            // A type found through ContentComponent becomes a concrete MIME type,
                            // using the transport stream type when the name ends in .ts and mp4
                            // otherwise; for text, the file name's extension is used, or text/vtt
                            // when there is none.
                            if (!TextUtils.isEmpty(contentType)) {
                                if (contentType.contains("video")) {
                                    contentTypeMatch = lowerFileName.endsWith(".ts") ? "video/mp2t" : "video/mp4";
                                } else if (contentType.contains("audio")) {
                                    contentTypeMatch = lowerFileName.endsWith(".ts") ? "audio/mp2t" : "audio/mp4";
                                } else if (contentType.contains("text")) {
                                    contentTypeMatch = firstNonEmpty(getExtension(fileName), "text/vtt");
                                }
                            }
                            // Without a ContentComponent result, the Representation's type is
                            // tried, then the AdaptationSet's.
                            if (TextUtils.isEmpty(contentTypeMatch)) {
                                contentTypeMatch = firstNonEmpty(representationContentType, contentTypeMatch, adaptationContentType);
                            }
                            // The same value is stored as both the content type and the MIME type.
                            downloadTask.setContentType(contentTypeMatch);
                            downloadTask.setMimeType(contentTypeMatch);
                            // Subtitles are never splittable, whatever the flag returns.
                            boolean splittable = mediaType != MediaType.SUBTITLE && isFlagEnabled(true);
                            downloadTask.setSplittable(splittable);

                            // An audio task's locked state comes from a flag, and a locked one
                            // gets .aac; subtitles get an extension from their MIME type, or .srt
                            // when none is found, and tasks for which shouldBeVideo holds get
                            // .mp4.
                            if (mediaType == MediaType.AUDIO) {
                                downloadTask.setLocked(isFlagEnabled(false));
                                if (downloadTask.isLocked()) {
                                    fileName = appendSuffix(fileName, ".aac");
                                }
                            } else if (mediaType == MediaType.SUBTITLE) {
                                fileName = appendSuffix(fileName, firstNonEmpty(mimeToExtension(contentTypeMatch), ".srt"));
                            } else if (downloadTask.shouldBeVideo()) {
                                fileName = appendSuffix(fileName, ".mp4");
                            }

                            downloadTask.setFileName(fileName);
                            downloadTask.setMediaType(mediaType);

                            // 如果是音频，则创建一个列表，用于记录单独的音轨分片
                            List<ThreadInfo> mergeAudioThreadInfos = null;
                            // Only audio tasks get this second list, which holds threadInfo.copy()
                            // results marked with state 1 while the task itself keeps the pieces
                            // it was given.
                            if (mediaType == MediaType.AUDIO) {
                                mergeAudioThreadInfos = new ArrayList<>(threadInfos.size());
                            }

                            for (ThreadInfo threadInfo : threadInfos) {
                                downloadTask.addThreadInfo(threadInfo);
                                if (mergeAudioThreadInfos != null) {
                                    mergeAudioThreadInfos.add(threadInfo.copy().setState(1));
                                }
                            }

                            // The report records the raw manifest values behind this task as
                            // lower-cased strings, plus the piece count, serialized to JSON with
                            // Gson.
                            Map<String, String> report = new HashMap<>(10);
                            report.put("mdur", mpdDurationStr.toLowerCase());
                            report.put("pdur", periodDurationStr.toLowerCase());
                            report.put("repid", representationId.toLowerCase());
                            report.put("actype", adaptationContentType.toLowerCase());
                            report.put("rctype", representationContentType.toLowerCase());
                            report.put("cctype", contentType.toLowerCase());
                            report.put("width", width.toLowerCase());
                            report.put("height", height.toLowerCase());
                            report.put("bandwidth", bandwidth.toLowerCase());
                            report.put("tcount", String.valueOf(threadInfos.size()));
                            downloadTask.setReport(getGson().toJson(report));

                            // 如果存在独立的音频轨道，记录到这里做一下统一合并
                            if (mergeAudioThreadInfos != null) {
                                // The audio piece list becomes the map key, with language, task
                                // name and estimated size as the value; these feed the merge step
                                // after all Periods.
                                audios.put(mergeAudioThreadInfos, new Triple<>(language, downloadTask.getName(), downloadTask.getFileSize()));
                            }

                            // A task is added only after every step above has succeeded for its
                            // Representation.
                            downloadTasks.add(downloadTask);
                        } catch (Throwable error) {
                            error.printStackTrace();
                        }
                    }
                }
            }

            // 将音频轨道与视频任务合并
            if (audios.size() > 0) {
                List<DownloadTask3> updatedTasks = null;
                // Capacity guess of tasks minus audio tracks, times audio tracks: 5 tasks with 2
                // audio tracks give (5 - 2) * 2 = 6; a non-positive result falls back to a default
                // list.
                int arraySize = (downloadTasks.size() - audios.size()) * audios.size();
                if (arraySize > 0) {
                    updatedTasks = new ArrayList<>(arraySize);
                } else {
                    updatedTasks = new ArrayList<>();
                }
                for (DownloadTask3 task : downloadTasks) {
                    // getMediaType(false) splits the tasks into video, audio and other; other
                    // tasks pass through unchanged.
                    if (task.getMediaType(false) == MediaType.VIDEO) {
                        // 根据当前配置，决定视频是不是需要独立于声音进行录制
                        if (!isFlagEnabled(false) || task.isUnfetched()) {
                            // 无需独立录制，直接标记为已合并
                            task.setMerged(true);
                        } else {
                            // 如果需要将视频和声音进行混音，直接创建一个将视频和声音绑定的下载任务
                            for (Map.Entry<List<ThreadInfo>, Triple<String, String, Long>> entry : audios.entrySet()) {
                                // Each audio track yields one combined task built from a copy of
                                // the video task, so n audio tracks give n combined tasks, placed
                                // before the video task itself.
                                DownloadTask3 newTask = task.copy();
                                newTask.setSeekable(true);
                                newTask.setSplittable(true);
                                newTask.setEnabled(true);
                                newTask.setMerged(false);
                                newTask.setContentType("video/mp4");
                                // The audio part starts right after the video bytes: a 6000000
                                // byte video and a 960000 byte audio track give start offset
                                // 6000000, content length 960000 and file size 6960000.
                                newTask.setStartOffset(task.getFileSize());
                                newTask.setContentLength(entry.getValue().third);
                                newTask.setFileSize(task.getFileSize() + entry.getValue().third);
                                // A language is set only when there is more than one audio track
                                // to choose from.
                                newTask.setLanguage(audios.size() > 1 ? entry.getValue().first : null);
                                if (!TextUtils.isEmpty(newTask.getFileName())) {
                                    newTask.setFileName(appendSuffix(newTask.getFileName(), ".mp4"));
                                }
                                // The video's pieces get state 2, and the audio pieces are
                                // appended after them with thread ids continuing from the current
                                // count, so the ids stay sequential.
                                for (ThreadInfo info : newTask.getThreadInfos()) {
                                    info.setState(2);
                                }
                                for (ThreadInfo info : entry.getKey()) {
                                    newTask.addThreadInfo(info.copy().setThreadId(newTask.getThreadInfos().size()));
                                }
                                newTask.setMediaType(MediaType.VIDEO);
                                // The report is replaced by the video task's name and the audio
                                // task's name joined by a fixed marker.
                                newTask.setReport(newTask.getName() + "`~>" + entry.getValue().second);
                                updatedTasks.add(newTask);
                            }
                            // The original video task stays in the list, marked merged and without
                            // a language.
                            task.setLanguage(null);
                            task.setMerged(true);
                        }
                        updatedTasks.add(task);
                    } else if (task.getMediaType(false) == MediaType.AUDIO) {
                        // With a single audio track its language is cleared, just as the combined
                        // tasks carry none in that case.
                        if (audios.size() <= 1) {
                            task.setLanguage(null);
                        }
                        updatedTasks.add(task);
                    } else {
                        updatedTasks.add(task);
                    }
                }
                // 先对自带的待下载任务列表进行清空
                downloadTasks.clear();
                // 然后把混音与独立的视频音轨进行合并
                downloadTasks.addAll(updatedTasks);
                // 清空临时列表
                updatedTasks.clear();
            }
            // Also reached after a break out of the Period loop, so partial results are finalized
            // too.
            return finalizeTasks(url, downloadTasks, resourceListener);
        } catch (Throwable error) {
            // Failures outside the per-Representation catch, such as invalid XML, end up here, and
            // the method returns null.
            error.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike getElementsByTagName, this checks only direct children and compares tag names
     * ignoring case; the result is a new list in document order, empty when nothing matches.
     */
    public static List<Node> getChildElements(Element element, String name) {
        NodeList childNodes = element.getChildNodes();
        if (childNodes.getLength() == 0) {
            return new ArrayList<>(0);
        }
        List<Node> list = new ArrayList(childNodes.getLength());
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node item = childNodes.item(i);
            if (item instanceof Element) {
                Element elem = (Element) item;
                if (elem.getTagName().equalsIgnoreCase(name)) {
                    list.add(elem);
                }
            }
        }
        return list;
    }

    /**
     * Video is recognized only as a prefix, audio and text anywhere in the string, checked in that
     * order; anything else counts as video. For example, audio/mp4 gives AUDIO, text/vtt gives
     * SUBTITLE and application/mp4 gives VIDEO.
     */
    public static MediaType toMediaType(String mimeType) {
        if (mimeType.startsWith("video")) {
            return MediaType.VIDEO;
        } else if (mimeType.contains("audio")) {
            return MediaType.AUDIO;
        } else if (mimeType.contains("text")) {
            return MediaType.SUBTITLE;
        }
        return MediaType.VIDEO;
    }

    /**
     * The parent pair is the first non-null argument, or two empty strings. Only the first BaseURL
     * child with non-blank text is applied, extending the pair with joinPath and UrlUtils.resolve;
     * without one, the parent pair object itself is returned.
     */
    public static StringPair resolveBaseUrl(Element element, StringPair... baseUrls) {
        List<Node> baseURLNodes = getChildElements(element, "BaseURL");
        StringPair pair = firstNonNull(baseUrls);
        if (baseURLNodes.size() > 0) {
            for (int i = 0; i < baseURLNodes.size(); i++) {
                String baseUrl = baseURLNodes.get(i).getTextContent().trim();
                if (!TextUtils.isEmpty(baseUrl)) {
                    StringPair sonPair = new StringPair(
                            joinPath(pair.getFirst(), baseUrl), UrlUtils.resolve(pair.getSecond(), baseUrl));
                    return sonPair;
                }
            }
        }
        return pair;
    }

    /**
     * Returns null only for a null list. Tasks are sorted, then each gets an indexed copy whose
     * URL is the manifest URL plus its 1-based position, appended as ?1, ?2 and so on, or as &1,
     * &2 when the URL already has a query. Unfetched tasks are left out but still use up a
     * position, and the caller's list is emptied before returning.
     */
    public static List<DownloadTask3> finalizeTasks(String url, List<DownloadTask3> downloadTasks,
                                                    FetchTask.ResourceListener resourceListener) {
        if (downloadTasks == null) {
            return null;
        }
        // 按指定方式排序
        Collections.sort(downloadTasks, new TaskOrderComparator());
        boolean suffixCanceled = url.contains("?");
        List<DownloadTask3> filteredTasks = new ArrayList<>(downloadTasks.size());
        Set<String> discardTasks = new HashSet<>();
        boolean required = false;
        int index = 0;
        for (DownloadTask3 task : downloadTasks) {
            DownloadTask3 indexedTask;
            // An empty url is replaced by the first piece URL of the first task, and that value
            // then serves all later tasks too.
            if (TextUtils.isEmpty(url)) {
                url = task.getThreadInfos().get(0).getUrl();
                suffixCanceled = url.contains("?");
                indexedTask = task.copyWithIndex(index);
            } else {
                indexedTask = task.copyWithIndex(index);
            }
            index++;
            indexedTask.setUrl(url + (suffixCanceled ? "&" : "?") + index);
            // Unfetched tasks are reported, not returned: when a listener exists, each piece URL,
            // and each relative path resolved against the task's base URL, goes into one set, and
            // any required task sets the flag.
            if (task.isUnfetched()) {
                if (resourceListener != null) {
                    for (ThreadInfo threadInfo : task.getThreadInfos()) {
                        discardTasks.add(threadInfo.getUrl());
                        if (!TextUtils.isEmpty(threadInfo.getRelativePath())) {
                            discardTasks.add(UrlUtils.resolve(task.getBaseUrl(true), threadInfo.getRelativePath()));
                        }
                    }
                    if (task.isRequired()) {
                        required = true;
                    }
                }
                continue;
            }
            filteredTasks.add(indexedTask);
        }
        // The listener is called once per call, even when the set is empty.
        if (resourceListener != null) {
            resourceListener.resourcesNotFetched(discardTasks, required);
        }
        discardTasks.clear();
        downloadTasks.clear();
        return filteredTasks;
    }

    /**
     * Converts an ISO 8601 style duration into whole seconds, truncating any fraction, and gives 0
     * for empty input. Years count as 365 days and months as 30 days, so PT1H2M3.5S gives 3600 +
     * 120 + 3.5, truncated to 3723, and P1DT2H gives 86400 + 7200 = 93600.
     */
    public static long parseDuration(String durationStr) {
        if (TextUtils.isEmpty(durationStr)) {
            return 0;
        }
        // Upper-casing lets lower-case designators match the upper-case patterns.
        durationStr = durationStr.toUpperCase();
        double duration = 0;
        if (durationStr.startsWith("P")) {
            durationStr = durationStr.substring(1);
            Matcher matcher = DATE_DURATION_PATTERN.matcher(durationStr);
            // Every group of the date pattern is optional, so find succeeds at the start, and any
            // input that begins with P returns from inside this block.
            if (matcher.find()) {
                duration += parseDouble(matcher.group(2), 0) * 365.0D * 24D * 3600D;
                duration += parseDouble(matcher.group(4), 0) * 30.0D * 24D * 3600D;
                duration += parseDouble(matcher.group(6), 0) * 7.0D * 24D * 3600D;
                duration += parseDouble(matcher.group(8), 0) * 24D * 3600D;
                // The date match ends after the optional T, so the rest holds the time fields: for
                // 1DT2H that is 2H, and for PT1H2M3.5S the date match is just the T.
                int end = matcher.end();
                if (durationStr.length() > end) {
                    matcher = TIME_DURATION_PATTERN.matcher(durationStr.substring(end));
                    if (matcher.find()) {
                        duration += parseDouble(matcher.group(2), 0) * 3600D;
                        duration += parseDouble(matcher.group(4), 0) * 60D;
                        duration += parseDouble(matcher.group(6), 0);
                    }
                }
                return (long) duration;
            }
        }
        // Input without P is read as a bare time with an optional leading T, so 1H30M gives 5400.
        if (durationStr.startsWith("T")) {
            durationStr = durationStr.substring(1);
        }
        Matcher matcher = TIME_DURATION_PATTERN.matcher(durationStr);
        if (matcher.find()) {
            duration += parseDouble(matcher.group(2), 0) * 3600D;
            duration += parseDouble(matcher.group(4), 0) * 60D;
            duration += parseDouble(matcher.group(6), 0);
        }
        return (long) duration;
    }

    public static String replaceNumberTemplate(String template, String key, long value) {
        try {
            // Width-formatted placeholders such as $Number%05d$ are found ignoring case, and each
            // distinct one is formatted with String.format, so seg-$Number%05d$.m4s with 42
            // becomes seg-00042.m4s.
            Matcher matcher = Pattern.compile("\\$" + key + "(%[\\d]+d)\\$", Pattern.CASE_INSENSITIVE).matcher(template);
            // A LinkedHashMap keeps the distinct placeholders in the order they appear.
            Map<String, String> replacements = new LinkedHashMap<>();
            while (matcher.find()) {
                replacements.put(matcher.group(0), matcher.group(1));
            }
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                // Pattern.quote makes the $ and % in the placeholder literal for replaceFirst, and
                // Locale.ROOT keeps the digits plain ASCII whatever the device locale.
                template = template.replaceFirst(Pattern.quote(entry.getKey()), String.format(Locale.ROOT, entry.getValue(), value));
            }
        } catch (Throwable e) {
            // 格式无效时只做简单替换
        }
        // Plain $key$ placeholders, matched case sensitively, get the decimal value; this step
        // runs even when formatting threw.
        return template.replace("$" + key + "$", String.valueOf(value));
    }

    /**
     * Returns the first non-null argument; with no arguments, or all null, it returns a new pair
     * of two empty strings.
     */
    public static StringPair firstNonNull(StringPair... values) {
        for (StringPair value : values) {
            if (value != null) {
                return value;
            }
        }
        return new StringPair("", "");
    }

    // 用实际的数字填充模板中描述的信息
    public static String replaceTemplate(String template, String key, String value) {
        // Numeric values go through replaceNumberTemplate so width formats apply, for example
        // Bandwidth 800000 in $Bandwidth%08d$ gives 00800000; other values, such as a
        // RepresentationID of video-1, only replace the plain $key$ form.
        if (isNumeric(value)) {
            return replaceNumberTemplate(template, key, DbUtils2.parseLong(value));
        } else {
            return template.replace("$" + key + "$", value);
        }
    }
}
