/*
 * Describes one network or cosmetic request for the ad-block engine, mostly as final fields set in
 * the constructor. The constructor lowercases the URL, derives the host and domain of both the
 * request and its page, and works out the party when it is not given. The create factories fill in
 * a missing type from flags or from the URL's extension. getIds turns the URL tokens, the page
 * host's suffixes and the type into the int ids used for rule-index lookups, and caches the result
 * on the instance.
 */
package app.download;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;

/**
 * One request the ad-block engine decides on: the URL asked for, the page (source) it comes from,
 * its type, party and scheme, and the ids it is looked up by in the rule indexes.
 */
public class FilterRequest {
    public final int tabId;
    public final String pageUrl;
    public final String url;
    public final String host;
    public final String domain;
    public final String sourceHost;
    public final String sourceDomain;
    public final RequestType type;
    public final boolean thirdParty;
    public final boolean audio;
    public final Map<String, String> headers;
    /**
     * Taken once, when the instance is built, not when the request is decided.
     */
    public final long timestamp = System.currentTimeMillis();
    /**
     * Stays null until the first getIds call, which fills it and reuses it afterwards.
     */
    private int[] ids;

    public FilterRequest(int tabId, String pageUrl, String url, Map<String, String> headers, RequestType type,
                         Boolean thirdParty, boolean audio) {
        this.tabId = tabId;
        this.pageUrl = pageUrl;
        this.url = url == null ? null : url.toLowerCase(Locale.ROOT);
        // Passes the constructor argument rather than the lowercased field; hostOf lowercases the
        // host it extracts.
        this.host = hostOf(url);
        this.domain = DbUtils2.getDomain(host);
        this.sourceHost = hostOf(pageUrl);
        this.sourceDomain = DbUtils2.getDomain(sourceHost);
        this.headers = headers;
        this.type = type;
        // An explicit party wins. Otherwise a request is third party only when both domains are
        // non-empty and differ, so a request with no page, whose sourceDomain is empty, counts as
        // first party.
        if (thirdParty != null) {
            this.thirdParty = thirdParty;
        } else {
            this.thirdParty = !TextUtils.isEmpty(sourceDomain) && !TextUtils.isEmpty(domain)
                    && !sourceDomain.equals(domain);
        }
        this.audio = audio;
    }

    public static FilterRequest create(int tabId, String url) {
        // Has no page URL, so sourceHost is empty and the request is first party.
        return new FilterRequest(tabId, null, url, null, RequestType.cosmetic, null, false);
    }

    /**
     * The type is the one given, else popup / new tab / download / URL loading when that flag is
     * set, else the main document when isMainFrame, else guessed from the URL's extension.
     */
    public static FilterRequest create(int tabId, String pageUrl, String url, Map<String, String> headers,
                                       RequestType type, Boolean isThirdParty, Boolean isMainFrame,
                                       Boolean isPopup, Boolean isNewTab, Boolean isDownload,
                                       Boolean isLoadUrl, Boolean isAudio) {
        // Flags are tested in a fixed order, so the first one set wins: a request flagged as both
        // popup and main frame is typed popup.
        if (type == null) {
            if (Boolean.TRUE.equals(isPopup)) type = RequestType.popup;
            else if (Boolean.TRUE.equals(isNewTab)) type = RequestType.newTab;
            else if (Boolean.TRUE.equals(isDownload)) type = RequestType.download;
            else if (Boolean.TRUE.equals(isLoadUrl)) type = RequestType.loadUrl;
            else if (Boolean.TRUE.equals(isMainFrame)) type = RequestType.document;
            else type = guessType(url);
        }
        return new FilterRequest(tabId, pageUrl, url, headers, type, isThirdParty, Boolean.TRUE.equals(isAudio));
    }

    public static RequestType guessType(String url) {
        // Only the text after the last dot counts: "a/b.min.js" gives "js", a path with no dot
        // gives "" and becomes other, and "/dir.v2/file" gives "v2/file", which is also other.
        String path = ByteUtils.getPath(url).toLowerCase(Locale.ROOT);
        int dot = path.lastIndexOf('.');
        String ext = dot == -1 ? "" : path.substring(dot + 1);
        switch (ext) {
            case "js":
            case "mjs":
                return RequestType.script;
            case "css":
                return RequestType.stylesheet;
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
            case "webp":
            case "svg":
            case "ico":
            case "bmp":
                return RequestType.image;
            case "mp4":
            case "webm":
            case "mp3":
            case "m4a":
            case "ogg":
            case "m3u8":
            // "ts" is treated as a media segment here, never as a script.
            case "ts":
                return RequestType.media;
            case "woff":
            case "woff2":
            case "ttf":
            case "otf":
            case "eot":
                return RequestType.font;
            // A top-level HTML page is normally typed document through isMainFrame before this
            // guess runs, so only other HTML loads land here.
            case "html":
            case "htm":
                return RequestType.sub_frame;
            case "json":
            case "xml":
                return RequestType.xhr;
            default:
                return RequestType.other;
        }
    }

    /**
     * Returns "" rather than null for an empty or unparseable URL or a missing host, so the
     * isEmpty checks used for the party and domain work without null tests.
     */
    private static String hostOf(String url) {
        if (TextUtils.isEmpty(url)) return "";
        try {
            String host = Uri.parse(url).getHost();
            return host == null ? "" : host.toLowerCase(Locale.ROOT);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The ids of the request: each token of its URL, its page's host and each parent domain of
     * it (for the "domain=" option), and its type.
     */
    public int[] getIds() {
        if (ids == null) {
            IdList list = new IdList();
            if (url != null) ByteUtils.addTokenIds(url, false, false, list);
            String h = sourceHost;
            // Adds an id for each suffix of the page host: "a.b.example.com" yields ids for
            // "a.b.example.com", "b.example.com", "example.com" and "com". The loop ends once no
            // dot is left.
            while (!TextUtils.isEmpty(h)) {
                list.add(ByteUtils.stringToInt(h));
                int dot = h.indexOf('.');
                h = dot == -1 ? null : h.substring(dot + 1);
            }
            // The type's value is appended last.
            if (type != null) list.add(type.getValue());
            ids = list.toArray();
        }
        return ids;
    }

    public int getTabId() {
        return tabId;
    }

    public String getUrl() {
        return url;
    }

    public String getRequestUrl() {
        return url;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getHost() {
        return host;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * The hosts-list entry this request's host would be listed under.
     */
    public String getHostsPattern() {
        return "0.0.0.0 " + host;
    }

    public RequestType getType() {
        return type;
    }

    public RequestType getRequestType() {
        return type;
    }

    public String getTypeName() {
        return type == null ? "" : type.name();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isAudio() {
        return audio;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isThirdParty() {
        return thirdParty;
    }

    public boolean isFirstParty() {
        return !thirdParty;
    }

    public boolean isSecure() {
        // The URL was lowercased in the constructor, so these prefix tests ignore the case of the
        // original. This check and isHttpRequest never both hold, and any other scheme makes both
        // false.
        return url != null && (url.startsWith("https:") || url.startsWith("wss:"));
    }

    public boolean isHttpRequest() {
        return url != null && (url.startsWith("http:") || url.startsWith("ws:"));
    }

    public String getSourceHost() {
        return sourceHost;
    }

    public String getSourceHostLower() {
        // sourceHost is already lowercased by hostOf, so this returns the same value as
        // getSourceHost.
        return sourceHost;
    }

    public String getTargetHost() {
        return host;
    }

    public String getTargetHostLower() {
        return host;
    }
}
