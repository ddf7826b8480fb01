package app.download;

import java.net.URI;
import java.net.URL;

/** Resolves a link of a page against the page's URL (relative paths, "//host" and "?query" links). */
public final class UrlResolver {
    private UrlResolver() {
    }

    /** The absolute URL of link on the page at base; link itself when it cannot be resolved. */
    public static String resolve(String base, String link) {
        if (link == null) {
            return null;
        }
        String l = link.trim();
        if (base == null || base.isEmpty() || l.matches("(?i)^[a-z][a-z0-9+.-]*:.*")) {
            return l;
        }
        try {
            return new URL(new URL(base), l).toString();
        } catch (Exception e) {
            try {
                return URI.create(base).resolve(l).toString();
            } catch (Exception e2) {
                return l;
            }
        }
    }

    public static String resolveUrl(String base, String link) {
        return resolve(base, link);
    }
}
