/*
 * Holds the outcome of matching one request against ad-block rules: the blocking rule that matched
 * (primary), the exception rule (secondary), whether the request is blocked, any cosmetic rule,
 * and any error. addRule files rules as they match. resolveFilters later fills in missing rule
 * text from the filter database, and isAllowed reports whether each held filter now has its text.
 * For a blocked request, buildResponse turns the secondary filter's redirect resource name into a
 * WebResourceResponse built from a bundled asset, inline JSON or an empty body, wrapped by
 * Utils.getCorsWebResourceResponse. Many of the later methods are alternate names that read or
 * write the same few fields.
 */
package app.download;

import acr.browser.lightning.utils.Utils;

import android.content.Context;
import android.webkit.WebResourceResponse;

import idm.internet.download.manager.DownloadHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Result of matching a request against the ad-block filters.
 */
public class AdBlockResponse {

    /**
     * Blocking rule; addRule puts every non-exception rule here, and hasMatch counts it as a match
     * even when matched is false.
     */
    public NetworkFilter primaryFilter;
    /**
     * Exception rule as filed by addRule; its redirect resource name also chooses the body
     * buildResponse serves.
     */
    public NetworkFilter secondaryFilter;
    /**
     * Starts false; only the cosmetic constructor and the setters turn it on, and most of the
     * query methods require it.
     */
    public boolean blocking = false;
    /**
     * NETWORK by default; COSMETIC makes resolveFilters do nothing and isAllowed return true, and
     * isBlockedByAd is false for it.
     */
    public FilterType type = FilterType.NETWORK;
    /**
     * Set by addRule, even when only an exception matched, so hasMatch can be true with no primary
     * filter.
     */
    public boolean matched = false;
    public String cosmeticRule;
    public FilterRequest request;
    /**
     * Only the Throwable constructor fills this; such a response keeps every other field at its
     * default and is not blocking.
     */
    public Throwable error;
    /**
     * A final response is the hosts list's own answer; no rule is consulted after it.
     */
    public boolean isFinal = false;

    public AdBlockResponse() {}

    /**
     * A cosmetic match is marked blocking at once and needs no database lookup; the int type and
     * url go to FilterRequest.create to describe the request.
     */
    public AdBlockResponse(int type, String url, String cosmeticRule) {
        this.cosmeticRule = cosmeticRule;
        this.blocking = true;
        this.type = FilterType.COSMETIC;
        this.request = FilterRequest.create(type, url);
    }

    public AdBlockResponse(Throwable error) {
        this.error = error;
    }

    public void setType(FilterType type) {
        this.type = type;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public AdBlockResponse setRequest(FilterRequest request) {
        this.request = request;
        return this;
    }

    public boolean hasMatch() {
        return matched || primaryFilter != null;
    }

    /**
     * Fills in missing rule text of the filters from the filter database.
     */
    public void resolveFilters(Context context) {
        if (type == FilterType.COSMETIC) {
            return;
        }

        // A filter can arrive holding only its rule id; its text is read from the database by that
        // id and decoded with DbUtils2.decodeRule.
        if (secondaryFilter != null && secondaryFilter.getRule() == null) {
            // Any failure, including a missing database, is swallowed and leaves the rule text
            // null, which isAllowed then reports as false.
            try {
                FilterDatabase db = DownloadHelper.getFilterDatabase(context);
                if (db != null) {
                    secondaryFilter.setRule(DbUtils2.decodeRule(db.getFilterText(secondaryFilter.getRuleId())));
                }
            } catch (Throwable ignored) {
            }
        }

        // The primary filter is looked up separately, so a failure on the secondary does not stop
        // this lookup.
        if (primaryFilter != null && primaryFilter.getRule() == null) {
            try {
                FilterDatabase db = DownloadHelper.getFilterDatabase(context);
                if (db != null) {
                    primaryFilter.setRule(DbUtils2.decodeRule(db.getFilterText(primaryFilter.getRuleId())));
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public boolean isBlocking() {
        return blocking;
    }

    /**
     * Whether a blocked request should be answered with the secondary filter's redirect resource.
     */
    public boolean shouldRedirect() {
        return blocking && secondaryFilter != null && secondaryFilter.isRedirect();
    }

    public void setSecondaryFilter(NetworkFilter filter) {
        this.secondaryFilter = filter;
    }

    public void setPrimaryFilter(NetworkFilter filter) {
        this.primaryFilter = filter;
    }

    /**
     * Get the primary filter that matched the request.
     */
    public NetworkFilter getPrimaryFilter() {
        return primaryFilter;
    }

    /**
     * Get the secondary filter, whose resource is used to build the response.
     */
    public NetworkFilter getSecondaryFilter() {
        return secondaryFilter;
    }

    public FilterType getType() {
        return type;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public FilterRequest getRequest() {
        return request;
    }

    public WebResourceResponse getResponse() {
        return buildResponse();
    }

    public WebResourceResponse buildResponse() {
        // With no secondary filter the name "empty" yields a zero-length text/plain body; a null
        // resource name makes the String switch throw, and the catch below then returns the
        // fallback.
        String resourceId = secondaryFilter != null ? secondaryFilter.getRedirectResource() : "empty";
        return getResponse(resourceId);
    }

    public WebResourceResponse getResponse(String resourceId) {
        WebResourceResponse response;
        try {
            InputStream is;
            // Several aliases map to each asset, for example "noop.js", "noopjs" and "blank-js"
            // all open noop.js; images, audio and video get an empty encoding, while text types
            // get utf-8.
            switch (resourceId) {
                case "empty":
                    is = new ByteArrayInputStream(new byte[0]);
                    response = new WebResourceResponse("text/plain", "utf-8", is);
                    break;
                case "1x1.gif":
                case "1x1-transparent.gif":
                case "1x1-transparent-gif":
                    is = AdblockResources.openAsset("1x1.gif");
                    response = new WebResourceResponse("image/gif", "", is);
                    break;
                case "2x2.png":
                case "2x2-transparent.png":
                case "2x2-transparent-png":
                    is = AdblockResources.openAsset("2x2.png");
                    response = new WebResourceResponse("image/png", "", is);
                    break;
                case "3x2.png":
                case "3x2-transparent.png":
                case "3x2-transparent-png":
                    is = AdblockResources.openAsset("3x2.png");
                    response = new WebResourceResponse("image/png", "", is);
                    break;
                case "32x32.png":
                case "32x32-transparent.png":
                case "32x32-transparent-png":
                    is = AdblockResources.openAsset("32x32.png");
                    response = new WebResourceResponse("image/png", "", is);
                    break;
                case "amazon_apstag.js":
                case "amazon-apstag":
                    is = AdblockResources.openAsset("amazon_apstag.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "google-analytics_analytics.js":
                case "google-analytics":
                    is = AdblockResources.openAsset("google-analytics_analytics.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "google-analytics_ga.js":
                case "google-analytics-ga":
                    is = AdblockResources.openAsset("google-analytics_ga.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "googlesyndication_adsbygoogle.js":
                case "googlesyndication-adsbygoogle":
                    is = AdblockResources.openAsset("googlesyndication_adsbygoogle.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "googletagmanager_gtm.js":
                case "googletagmanager-gtm":
                    is = AdblockResources.openAsset("googletagmanager_gtm.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "googletagservices_gpt.js":
                case "googletagservices-gpt":
                    is = AdblockResources.openAsset("googletagservices_gpt.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "noeval-silent.js":
                case "noeval":
                    is = AdblockResources.openAsset("noeval-silent.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "noop.css":
                case "noopcss":
                case "blank-css":
                    is = AdblockResources.openAsset("noop.css");
                    response = new WebResourceResponse("text/css", "utf-8", is);
                    break;
                case "noop.html":
                case "noopframe":
                case "blank-html":
                    is = AdblockResources.openAsset("noop.html");
                    response = new WebResourceResponse("text/html", "utf-8", is);
                    break;
                case "noop.js":
                case "noopjs":
                case "blank-js":
                    is = AdblockResources.openAsset("noop.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "noop.txt":
                case "nooptext":
                case "blank-text":
                    is = AdblockResources.openAsset("noop.txt");
                    response = new WebResourceResponse("text/plain", "utf-8", is);
                    break;
                case "noop-0.1s.mp3":
                case "noopmp3-0.1s":
                case "blank-mp3":
                    is = AdblockResources.openAsset("noop-0.1s.mp3");
                    response = new WebResourceResponse("audio/mp3", "", is);
                    break;
                case "noop-1s.mp4":
                case "noopmp4-1s":
                case "blank-mp4":
                    is = AdblockResources.openAsset("noop-1s.mp4");
                    response = new WebResourceResponse("video/mp4", "", is);
                    break;
                case "noopvmap-1.0":
                    is = AdblockResources.openAsset("noopvmap01.xml");
                    response = new WebResourceResponse("text/xml", "utf-8", is);
                    break;
                case "noopvast-2.0":
                    is = AdblockResources.openAsset("noopvast02.xml");
                    response = new WebResourceResponse("text/xml", "utf-8", is);
                    break;
                case "noopvast-3.0":
                    is = AdblockResources.openAsset("noopvast03.xml");
                    response = new WebResourceResponse("text/xml", "utf-8", is);
                    break;
                case "nofab.js":
                case "prevent-fab-3.2.0":
                    is = AdblockResources.openAsset("nofab.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "popads.js":
                case "prevent-popads-net":
                    is = AdblockResources.openAsset("popads.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "scorecardresearch_beacon.js":
                case "scorecardresearch-beacon":
                    is = AdblockResources.openAsset("scorecardresearch_beacon.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "popads-dummy.js":
                case "set-popads-dummy":
                    is = AdblockResources.openAsset("popads-dummy.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "addthis_widget.js":
                    is = AdblockResources.openAsset("addthis_widget.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "amazon_ads.js":
                    is = AdblockResources.openAsset("amazon_ads.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "ampproject_v0.js":
                    is = AdblockResources.openAsset("ampproject_v0.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "chartbeat.js":
                    is = AdblockResources.openAsset("chartbeat.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "doubleclick_instream_ad_status.js":
                    is = AdblockResources.openAsset("doubleclick_instream_ad_status.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "google-analytics_cx_api.js":
                    is = AdblockResources.openAsset("google-analytics_cx_api.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "google-analytics_inpage_linkid.js":
                    is = AdblockResources.openAsset("google-analytics_inpage_linkid.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "hd-main.js":
                    is = AdblockResources.openAsset("hd-main.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "ligatus_angular-tag.js":
                    is = AdblockResources.openAsset("ligatus_angular-tag.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "monkeybroker.js":
                    is = AdblockResources.openAsset("monkeybroker.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "outbrain-widget.js":
                    is = AdblockResources.openAsset("outbrain-widget.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "nobab.js":
                    is = AdblockResources.openAsset("nobab.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "noeval.js":
                    is = AdblockResources.openAsset("noeval.js");
                    response = new WebResourceResponse("application/javascript", "utf-8", is);
                    break;
                case "click2load.html":
                    is = AdblockResources.openAsset("click2load.html");
                    response = new WebResourceResponse("text/html", "utf-8", is);
                    break;
                // The three JSON bodies are built inline rather than read from assets: an empty
                // object, an empty array, and an array holding one empty object.
                case "json-object":
                    is = new ByteArrayInputStream("{}".getBytes());
                    response = new WebResourceResponse("application/json", "utf-8", is);
                    break;
                case "json-array-empty":
                    is = new ByteArrayInputStream("[]".getBytes());
                    response = new WebResourceResponse("application/json", "utf-8", is);
                    break;
                case "json-array-dummy":
                    is = new ByteArrayInputStream("[{}]".getBytes());
                    response = new WebResourceResponse("application/json", "utf-8", is);
                    break;
                // An unknown name leaves the response null, and that null is still handed to the
                // CORS wrapper with the true flag.
                default:
                    response = null;
                    break;
            }

            return Utils.getCorsWebResourceResponse(response, true);
        } catch (Throwable ignored) {
        }

        // Reached only when opening an asset or wrapping the response throws; it returns an empty
        // text/plain body with the flag set to false.
        InputStream is = new ByteArrayInputStream("".getBytes());
        return Utils.getCorsWebResourceResponse(new WebResourceResponse("text/plain", "utf-8", is), false);
    }

    /**
     * True only when each held filter has its rule text; for example, a primary with text and a
     * secondary without gives false, and a response with no filters gives true.
     */
    public boolean isAllowed() {
        if (type == FilterType.COSMETIC) {
            return true;
        }

        if (secondaryFilter != null && secondaryFilter.getRule() == null) {
            return false;
        }

        return primaryFilter == null || primaryFilter.getRule() != null;
    }

    public String getCosmeticRule() {
        return cosmeticRule;
    }

    /**
     * Null when there is no exception filter or when its text has not been resolved yet.
     */
    public String getSecondaryRule() {
        return secondaryFilter != null ? secondaryFilter.getRule() : null;
    }

    /**
     * Get the primary filter rule string that matched.
     */
    public String getPrimaryRule() {
        return primaryFilter != null ? primaryFilter.getRule() : null;
    }

    public void setFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    public boolean isFinal() {
        return isFinal;
    }

    /**
     * setBlocked and isBlocked are other names for the blocking flag.
     */
    public void setBlocked(boolean blocked) {
        setBlocking(blocked);
    }

    public boolean isBlocked() {
        return blocking;
    }

    /**
     * Files a matched rule: an exception ("@@") becomes the secondary (allow) filter, a blocking
     * rule the primary one; an "$important" blocking rule also drops the exception. Null is
     * ignored.
     */
    public void addRule(NetworkFilter rule) {
        // A null rule leaves matched and both filters untouched.
        if (rule == null) return;
        matched = true;
        if (rule.isException()) {
            // Order matters: if an important blocking rule came first, a later exception is
            // dropped; if the exception came first, the important rule's arrival clears it at the
            // else branch.
            if (primaryFilter == null || !primaryFilter.isImportant()) secondaryFilter = rule;
        } else {
            primaryFilter = rule;
            // For example, filing "@@x" and then an important blocking rule leaves primary set and
            // secondary null, so the request stays blocked and isWhitelisted is false.
            if (rule.isImportant()) secondaryFilter = null;
        }
    }

    /**
     * Delegates to addRule, so it files the rule by kind instead of replacing a fixed slot, and
     * ignores null.
     */
    public void setRule(NetworkFilter rule) {
        addRule(rule);
    }

    /**
     * The blocking rule that matched, or null.
     */
    public NetworkFilter getRule() {
        return primaryFilter;
    }

    /**
     * The exception rule that matched, or null.
     */
    public NetworkFilter getException() {
        return secondaryFilter;
    }

    /**
     * Sets the slot directly, bypassing addRule's important check and leaving matched unchanged;
     * setAllowRule below does the same for the secondary slot.
     */
    public void setBlockRule(NetworkFilter rule) {
        primaryFilter = rule;
    }

    public NetworkFilter getBlockRule() {
        return primaryFilter;
    }

    public void setAllowRule(NetworkFilter rule) {
        secondaryFilter = rule;
    }

    public NetworkFilter getAllowRule() {
        return secondaryFilter;
    }

    // The names the browser's classes read a response by.
    public boolean isValid() {
        // The same as isBlocking; a response is valid exactly when it blocks.
        return blocking;
    }

    public boolean isBlockedByAd() {
        // Cosmetic blocks are excluded; only a blocking NETWORK response counts.
        return blocking && type == FilterType.NETWORK;
    }

    public FilterType getFilterType() {
        return type;
    }

    public String getUrl() {
        // Null when no request has been attached.
        return request != null ? request.getUrl() : null;
    }

    public AdBlockResponse setFilterRequest(FilterRequest request) {
        return setRequest(request);
    }

    // The names the browser's screens read a response by.
    public NetworkFilter getBlockFilter() {
        return primaryFilter;
    }

    public NetworkFilter getExceptionFilter() {
        return secondaryFilter;
    }

    public NetworkFilter getNetworkFilter() {
        return primaryFilter;
    }

    /**
     * The request the response is about (its URL, type and hosts).
     */
    public FilterRequest getFilter() {
        return request;
    }

    /**
     * Not blocked because an exception ("@@") rule matched.
     */
    public boolean isWhitelisted() {
        return !blocking && secondaryFilter != null;
    }

    public boolean isRedirected() {
        return shouldRedirect();
    }

    public String getFilterText() {
        return getPrimaryRule();
    }

    public String getCosmeticFilter() {
        return cosmeticRule;
    }

    /**
     * prepare and loadDetails both just run resolveFilters, so they need the same Context.
     */
    public void prepare(Context context) {
        resolveFilters(context);
    }

    public void loadDetails(Context context) {
        resolveFilters(context);
    }

    /**
     * True once every held filter has rule text, for example after resolveFilters has succeeded
     * for both filters.
     */
    public boolean isLoaded() {
        return isAllowed();
    }

    /**
     * The name of the filter list the matched rule came from; the engine keeps rules by id only,
     * so the list is not known (null), and callers show the host instead.
     */
    public String getFilterList() {
        return null;
    }
}
