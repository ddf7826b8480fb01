package app.download;

import java.util.regex.Pattern;

/**
 * Recognises host names that are addresses rather than names (an IPv4 address, an IPv6 literal,
 * localhost), which have no domain to take labels from.
 */
public class UrlFilter {
    public static final Pattern IPV4 = Pattern.compile(
            "^(?:[a-zA-Z][a-zA-Z0-9+.\\-]*://)?(?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)(?::\\d+)?(?:[/?#].*)?$");
    public static final Pattern IPV6 = Pattern.compile(
            "^(?:[a-zA-Z][a-zA-Z0-9+.\\-]*://)?\\[?[0-9a-fA-F]*:[0-9a-fA-F:.]*\\]?(?::\\d+)?(?:[/?#].*)?$");

    /**
     * An IPv4 address, with or without scheme, port and path.
     */
    public boolean matchesPattern(String url) {
        return url != null && IPV4.matcher(url.trim()).matches();
    }

    /**
     * An IPv6 literal or localhost.
     */
    public boolean matchesHost(String url) {
        if (url == null) return false;
        String s = url.trim().toLowerCase();
        return IPV6.matcher(s).matches() || s.equals("localhost") || s.startsWith("localhost:")
                || s.contains("://localhost");
    }
}
