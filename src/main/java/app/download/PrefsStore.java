package app.download;

import android.net.Uri;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The per-website settings in memory, by id and by site (origin). One store holds the user's own
 * settings, another the bundled ones the server sends.
 */
public class PrefsStore {
    private final boolean bundled;
    private final Map<Long, WebsiteSettingsInfo> byId = new LinkedHashMap<>();
    private final Map<String, WebsiteSettingsInfo> bySite = new HashMap<>();

    public PrefsStore(boolean bundled) {
        this.bundled = bundled;
    }

    public boolean isBundled() {
        return bundled;
    }

    public synchronized void reset() {
        byId.clear();
        bySite.clear();
    }

    public synchronized void addAll(Collection<WebsiteSettingsInfo> settings) {
        for (WebsiteSettingsInfo info : settings) {
            notifyAdded(info);
        }
    }

    public synchronized void notifyAdded(WebsiteSettingsInfo info) {
        if (info == null) {
            return;
        }
        WebsiteSettingsInfo old = byId.put(info.getId(), info);
        if (old != null) {
            bySite.values().remove(old);
        }
        String site = siteOf(info.getOrigin());
        if (!site.isEmpty()) {
            bySite.put(site, info);
        }
    }

    public synchronized void notifyRemoved(WebsiteSettingsInfo info) {
        if (info == null) {
            return;
        }
        byId.remove(info.getId());
        String site = siteOf(info.getOrigin());
        if (bySite.get(site) == info) {
            bySite.remove(site);
        }
    }

    public synchronized Map<Long, WebsiteSettingsInfo> asMap() {
        return new LinkedHashMap<>(byId);
    }

    /**
     * The settings of a URL's or host's site; with inherit, a parent domain's settings that are
     * for its subdomains too when the site itself has none (a.b.example.com, then b.example.com,
     * then example.com).
     */
    public synchronized WebsiteSettingsInfo findSettings(String urlOrHost, boolean inherit) {
        String site = siteOf(urlOrHost);
        boolean parent = false;
        while (!site.isEmpty()) {
            WebsiteSettingsInfo info = bySite.get(site);
            if (info != null && (!parent || info.isUseForSubDomain()) || !inherit) {
                return info;
            }
            parent = true;
            int dot = site.indexOf('.');
            if (dot < 0 || site.indexOf('.', dot + 1) < 0) {
                break;
            }
            site = site.substring(dot + 1);
        }
        return null;
    }

    public WebsiteSettingsInfo getSettings(String urlOrHost, boolean inherit) {
        return findSettings(urlOrHost, inherit);
    }

    /** The lower-cased host of a URL (the text itself when it is a bare host), without "www.". */
    static String siteOf(String urlOrHost) {
        if (urlOrHost == null) {
            return "";
        }
        String s = urlOrHost.trim();
        if (s.contains("://")) {
            String h = Uri.parse(s).getHost();
            s = h == null ? "" : h;
        } else {
            int slash = s.indexOf('/');
            if (slash >= 0) {
                s = s.substring(0, slash);
            }
        }
        s = s.toLowerCase(Locale.ROOT);
        return s.startsWith("www.") ? s.substring(4) : s;
    }
}
