package acr.browser.lightning.utils;

import java.net.URI;

public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * Resolves a link against the page it was found on; an absolute link comes back unchanged,
     * and a link that can't be parsed comes back as it was given.
     */
    public static String resolve(String base, String link) {
        try {
            return new URI(base).resolve(link.replace(" ", "%20")).toString();
        } catch (Throwable e) {
            return link;
        }
    }

    /**
     * True for the file: and cid: schemes, local content that has no web address to refer to.
     */
    public static boolean isFileOrCidUrl(String url) {
        if (url == null) {
            return false;
        }
        String trimmed = url.trim().toLowerCase(java.util.Locale.ROOT);
        return trimmed.startsWith("file:") || trimmed.startsWith("cid:");
    }
}
