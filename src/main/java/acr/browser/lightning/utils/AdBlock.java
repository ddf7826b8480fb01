package acr.browser.lightning.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import acr.browser.lightning.app.BrowserApp;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import app.download.AdBlockResponse;
import app.download.ByteUtils;
import app.download.CosmeticResult;
import app.download.CosmeticRule;
import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.FilterDatabase;
import app.download.FilterList;
import app.download.FilterListener;
import app.download.FilterManager;
import app.download.FilterRequest;
import app.download.FilterType;
import app.download.HostsSource;
import app.download.MethodAnnotation;
import app.download.NetworkFilter;
import app.download.RequestType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The ad blocker of the browser: decides whether a request is blocked.
 * <ul>
 * <li>Hosts lists (the built-in hosts.txt asset unless disabled, and the hosts files of
 * HostsManagement): a request to a listed host is blocked, unless the host (or a parent domain of
 * it) is on the hosts whitelist (HostsWhitelistManagement), or hosts blocking is turned off.</li>
 * <li>Filter lists: the rules FilterManager loads from its files, plus the manual filters and the
 * rules added while running; bad filters (BadFiltersManagement) are skipped.</li>
 * </ul>
 * It listens on the bus for the refresh events the management screens post.
 */
public class AdBlock implements IBadFilter {
    public final Context context;
    public final FilterManager filterManager;
    public volatile FilterList tempEngine;
    /**
     * Hashes of the hosts of the hosts lists.
     */
    public final Set<Integer> hosts = ConcurrentHashMap.newKeySet();
    /**
     * Hashes of the domains added by hand; these block their subdomains too.
     */
    public volatile Set<Integer> manualHosts = ConcurrentHashMap.newKeySet();
    public final Set<String> whitelist = ConcurrentHashMap.newKeySet();
    public final Set<Integer> badFilters = ConcurrentHashMap.newKeySet();
    public volatile Set<String> contextMenuDisabled = Collections.emptySet();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AdBlock(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.filterManager = new FilterManager(this);
        this.tempEngine = new FilterList(this);
        try {
            BrowserApp.getBus(this.context).register(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        executor.execute(() -> reload(this.context));
    }

    // region loading
    /**
     * Reads everything again: hosts lists, whitelist, bad filters, manual filters and the filter
     * files.
     */
    public synchronized void reload(Context context) {
        loadHosts();
        loadWhitelist();
        loadBadFilters();
        loadManualFilters();
        try {
            FilterManager.loadFromFiles(this.context, filterManager, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            contextMenuDisabled = DownloadDatabase.getInstance(this.context).getContextMenuDisabledDomains();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void loadHosts() {
        Set<Integer> loaded = new HashSet<>();
        if (!DbUtils2.getPrefs(context).getBoolean("disable_default_hosts_file", false)) {
            try {
                readHosts(context.getAssets().open("hosts.txt"), loaded);
            } catch (Throwable ignored) {
                // no built-in list in this build
            }
        }
        try {
            for (HostsSource source : DownloadDatabase.getInstance(context).getHostsFiles()) {
                if (TextUtils.isEmpty(source.getPath())) continue;
                File file = new File(source.getPath());
                if (!file.isAbsolute()) file = new File(context.getFilesDir(), source.getPath());
                if (file.exists()) readHosts(new FileInputStream(file), loaded);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        hosts.addAll(loaded);
        hosts.retainAll(loaded);
    }

    /**
     * Adds the hash of each host line of a hosts file ("0.0.0.0 host", "127.0.0.1 host" or a bare
     * host); other lines are skipped.
     */
    public static void readHosts(InputStream input, Set<Integer> into) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
            StringBuilder host = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (ByteUtils.classify(line, host) == FilterType.HOSTS) {
                    into.add(hostHash(host.toString()));
                }
            }
        }
    }

    public void loadWhitelist() {
        try {
            Set<String> loaded = new HashSet<>();
            for (String host : DownloadDatabase.getInstance(context).getWhitelistHosts()) {
                if (!TextUtils.isEmpty(host)) loaded.add(host.trim().toLowerCase(Locale.ROOT));
            }
            whitelist.addAll(loaded);
            whitelist.retainAll(loaded);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void loadBadFilters() {
        try {
            Set<Integer> ids = new FilterDatabase(context).getBadFilterIds();
            badFilters.addAll(ids);
            badFilters.retainAll(ids);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void loadManualFilters() {
        // Read into fresh sets that replace the live ones at the end, so requests decided while a
        // refresh runs still see the previous manual filters instead of none.
        FilterList engine = new FilterList(this);
        Set<Integer> hostHashes = ConcurrentHashMap.newKeySet();
        try {
            new FilterDatabase(context).loadFilters(new FilterListener() {
                @Override
                public void processNetworkHost(String host) {
                    hostHashes.add(hostHash(host));
                }

                @Override
                public void processNetworkFilter(String filter) {
                    NetworkFilter rule = NetworkFilter.parse(filter);
                    if (rule != null) engine.addRule(rule.setRawFilter(filter));
                }

                @Override
                public void processCosmeticFilter(String filter) {
                    CosmeticRule rule = CosmeticRule.parse(filter);
                    if (rule != null) engine.addCosmeticRule(rule);
                }

                @Override
                public void totalCount(int totalCount) {
                }
            }, () -> false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        tempEngine = engine;
        manualHosts = hostHashes;
    }

    @MethodAnnotation
    public void onAdBlockRefresh(AdBlockRefreshEvent event) {
        executor.execute(() -> reload(context));
    }

    @MethodAnnotation
    public void onManualAdBlockRefresh(ManualAdBlockRefreshEvent event) {
        executor.execute(this::loadManualFilters);
    }

    @MethodAnnotation
    public void onWhitelistRefresh(AdBlockWhitelistRefreshEvent event) {
        executor.execute(this::loadWhitelist);
    }

    @MethodAnnotation
    public void onBadFilterRefresh(AdBlockBadFilterRefreshEvent event) {
        executor.execute(this::loadBadFilters);
    }
    // endregion

    // region decisions
    public static int hostHash(String host) {
        return ByteUtils.stringToInt(host.trim().toLowerCase(Locale.ROOT));
    }

    public static String hostOf(String url) {
        if (TextUtils.isEmpty(url)) return "";
        try {
            String host = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
            return host == null ? "" : host.toLowerCase(Locale.ROOT);
        } catch (Throwable e) {
            return "";
        }
    }

    public boolean isHostsBlockingEnabled() {
        return DbUtils2.getPrefs(context).getBoolean("use_hosts_to_block_website", true);
    }

    /**
     * The host, or a parent domain of it, is on the hosts whitelist.
     */
    public boolean isWhitelisted(String host) {
        String h = host;
        while (!TextUtils.isEmpty(h)) {
            if (whitelist.contains(h)) return true;
            int dot = h.indexOf('.');
            h = dot == -1 ? null : h.substring(dot + 1);
        }
        return false;
    }

    /**
     * The host is on a loaded hosts list, or it or a parent domain was added by hand.
     */
    public boolean isHostListed(String host) {
        if (TextUtils.isEmpty(host)) return false;
        if (hosts.contains(hostHash(host)) || filterManager.containsHost(hostHash(host))) return true;
        String h = host;
        while (!TextUtils.isEmpty(h)) {
            if (manualHosts.contains(hostHash(h))) return true;
            int dot = h.indexOf('.');
            h = dot == -1 ? null : h.substring(dot + 1);
        }
        return false;
    }

    /**
     * Whether the hosts lists block this URL's host.
     */
    public boolean isHostBlocked(String url) {
        String host = hostOf(url);
        return isHostsBlockingEnabled() && isHostListed(host) && !isWhitelisted(host);
    }

    /**
     * Whether ad blocking (the filter rules) applies on this page: the site's own "block ads"
     * choice (0 off, as for a whitelisted site; 1 on), else the browser's setting.
     */
    public boolean isBlockAd(String pageUrl) {
        WebsiteSettingsInfo site = TextUtils.isEmpty(pageUrl) ? null : DbUtils2.getWebsiteSettings(pageUrl);
        int mode = site == null ? -1 : site.getAdblockMode();
        return mode == 1 || mode != 0 && DbUtils2.getPrefs(context).isAdblockEnabled();
    }

    /** The site's "enable cosmetic filters" choice (1 yes, 0 no), else whether its ads are blocked; filters loaded either way. */
    public boolean isCosmeticFilterEnabled(String pageUrlOrDomain) {
        WebsiteSettingsInfo site = TextUtils.isEmpty(pageUrlOrDomain) ? null : DbUtils2.getWebsiteSettings(pageUrlOrDomain);
        int mode = site == null ? -1 : site.getEnableCosmeticFilters();
        return (mode == 1 || mode != 0 && isBlockAd(pageUrlOrDomain)) && filterManager.cosmeticLoaded.get();
    }

    /** A site set to "force enable context menu" keeps it; else the rules' list of sites that take it away. */
    public boolean isContextMenuDisabled(String url) {
        WebsiteSettingsInfo site = TextUtils.isEmpty(url) ? null : DbUtils2.getWebsiteSettings(url);
        if (site != null && site.getForceContextMenu() == 1) {
            return false;
        }
        String host = hostOf(url);
        String h = host;
        while (!TextUtils.isEmpty(h)) {
            if (contextMenuDisabled.contains(h)) return true;
            int dot = h.indexOf('.');
            h = dot == -1 ? null : h.substring(dot + 1);
        }
        return false;
    }

    @Override
    public boolean isBadFilter(int id) {
        return badFilters.contains(id);
    }

    /**
     * The decision for one request: a hosts-list block (final), else the filter rules when ad
     * blocking applies on the page. Null when nothing matched.
     */
    public AdBlockResponse decide(FilterRequest request, boolean prepare, boolean blockAd) {
        String host = request.getHost();
        if (isHostsBlockingEnabled() && isHostListed(host) && !isWhitelisted(host)) {
            AdBlockResponse response = new AdBlockResponse();
            response.setType(FilterType.HOSTS);
            response.setFinal(true);
            response.setMatched(true);
            response.setBlocked(true);
            return response.setRequest(request);
        }
        if (!blockAd) return null;
        AdBlockResponse response = null;
        try {
            response = filterManager.matchRequest(request, prepare);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (response == null || !response.isBlocking()) {
            AdBlockResponse manual = tempEngine.match(request);
            if (manual.isBlocking() || response == null) response = manual;
        }
        return response.setRequest(request);
    }

    public AdBlockResponse getNetworkResponse(boolean enabled, int tabId, String pageUrl, String url, boolean prepare,
                                              boolean blockAd, Map<String, String> headers, Boolean isThirdParty,
                                              RequestType type, Boolean isAudio) {
        if (!enabled || TextUtils.isEmpty(url)) return null;
        return decide(FilterRequest.create(tabId, pageUrl, url, headers, type, isThirdParty, null, null, null,
                null, null, isAudio), prepare, blockAd);
    }

    public AdBlockResponse getLoadUrlResponse(boolean enabled, int tabId, String pageUrl, String url, boolean blockAd) {
        if (!enabled || TextUtils.isEmpty(url)) return null;
        return decide(FilterRequest.create(tabId, pageUrl, url, null, null, null, null, null, null,
                null, Boolean.TRUE, null), false, blockAd);
    }

    public AdBlockResponse getPopupResponse(int tabId, String parentUrl, String targetUrl, boolean isPopup, boolean blockAd) {
        if (TextUtils.isEmpty(targetUrl)) return null;
        return decide(FilterRequest.create(tabId, parentUrl, targetUrl, null, null, null, null, isPopup, !isPopup,
                null, null, null), false, blockAd);
    }

    public AdBlockResponse getDownloadResponse(boolean enabled, int tabId, String pageUrl, String url, boolean blockAd) {
        if (!enabled || TextUtils.isEmpty(url)) return null;
        return decide(FilterRequest.create(tabId, pageUrl, url, null, null, null, null, null, null,
                Boolean.TRUE, null, null), false, blockAd);
    }
    // endregion

    // region changes while running
    public void addFilterToTempEngine(NetworkFilter filter) {
        if (filter != null) tempEngine.addRule(filter);
    }

    public void addFilterToTempEngine(CosmeticRule rule) {
        if (rule != null) tempEngine.addCosmeticRule(rule);
    }

    public void addDomainToManualEngineHosts(String domain) {
        if (!TextUtils.isEmpty(domain)) manualHosts.add(hostHash(domain));
    }

    /**
     * Takes a hand-added host out of the engine (the filter database row is the caller's).
     */
    public void removeDomainFromManualEngineHosts(Activity activity, FilterDatabase filterDatabase, int filterId,
                                                  String filterName) {
        if (!TextUtils.isEmpty(filterName)) {
            int hash = hostHash(hostOf(filterName).isEmpty() ? filterName : hostOf(filterName));
            manualHosts.remove(hash);
            filterManager.removeHost(hash);
        }
    }

    public void addBadFilterToManualEngine(int filterId) {
        badFilters.add(filterId);
    }
    // endregion

    // region cosmetic filtering
    /**
     * The element-hiding selectors and scriptlets for a page, or null when cosmetic filtering is
     * off there or the cosmetic rules are not loaded.
     */
    public CosmeticResult getCosmetics(String pageUrl) {
        if (TextUtils.isEmpty(pageUrl) || !isCosmeticFilterEnabled(pageUrl)) return null;
        try {
            return filterManager.getCosmetics(hostHash(hostOf(pageUrl)), pageUrl, null, null, null,
                    false, false, false, false, true);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The CSS that hides the page's ad elements, or null when there is none.
     */
    public String getCosmeticCss(String pageUrl) {
        CosmeticResult result = getCosmetics(pageUrl);
        if (result == null || result.getSelectors() == null || result.getSelectors().length == 0) return null;
        return TextUtils.join(",\n", result.getSelectors()) + " { display: none !important; }";
    }

    /**
     * The scriptlets to inject into the page, or null when there are none.
     */
    public String getCosmeticScript(String pageUrl) {
        CosmeticResult result = getCosmetics(pageUrl);
        return result == null || TextUtils.isEmpty(result.getScript()) ? null : result.getScript();
    }
    // endregion
}
