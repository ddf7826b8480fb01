package app.download;

import android.net.Uri;
import android.text.TextUtils;

import java.net.IDN;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Bit, hash, token and size helpers of the ad-block engine: filter flags, the ids a filter or a
 * request is indexed by, the sizes of the serialized parts, and the classification of a filter
 * line (hosts entry, network filter or cosmetic filter).
 */
public final class ByteUtils {
    public static final String EMPTY = "";
    public static final int[][] EMPTY_ARRAYS = new int[0][0];

    private ByteUtils() {
    }

    // region flags
    public static int addFlag(int flags, int flag) {
        return flags | flag;
    }

    public static int setFlag(int flags, int flag) {
        return flags | flag;
    }

    public static int removeFlag(int flags, int flag) {
        return flags & ~flag;
    }

    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }
    // endregion

    // region strings
    public static boolean startsWithAt(String text, String prefix, int at) {
        return text != null && prefix != null && at >= 0 && text.startsWith(prefix, at);
    }

    public static boolean matchesAt(String text, String prefix, int at) {
        return startsWithAt(text, prefix, at);
    }

    public static boolean startsWith(String text, String prefix) {
        return startsWithAt(text, prefix, 0);
    }

    public static boolean isAsciiLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static boolean isAsciiDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static String toLowerSafe(String text) {
        return text == null ? null : text.toLowerCase(java.util.Locale.ROOT);
    }

    public static boolean hasNonAscii(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 127) return true;
        }
        return false;
    }

    public static String toPunycode(String hostname) {
        try {
            return IDN.toASCII(hostname, IDN.ALLOW_UNASSIGNED);
        } catch (Throwable e) {
            return hostname;
        }
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Percent-encodes '%' and every non-ASCII character (as its UTF-8 bytes), so the text can be
     * stored one byte a character by ByteStream.writeEncodedString.
     */
    public static String encode(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 128 && c != '%') {
                sb.append(c);
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < text.length() ? i + 2 : i + 1;
                for (byte b : text.substring(i, end).getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format("%02X", b & 0xFF));
                }
                i = end - 1;
            }
        }
        return sb.toString();
    }

    public static String decode(String text) {
        if (text == null || text.indexOf('%') == -1) return text;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 3 <= text.length()) {
                try {
                    out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException ignored) {
                }
            }
            out.write((byte) c);
        }
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }
    // endregion

    // region hashes and ids
    /**
     * The hash every index of the engine uses (djb2 with xor), for a whole string.
     */
    public static int stringToInt(String text) {
        return hashRange(text, 0, text.length());
    }

    public static int hashRange(CharSequence text, int start, int end) {
        int hash = 7907;
        for (int i = start; i < end; i++) {
            hash = (hash * 33) ^ text.charAt(i);
        }
        return hash;
    }

    private static boolean isTokenChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '%';
    }

    /**
     * Adds the hash of every token (a run of letters, digits and '%') of the text. A token that
     * touches a '*' is partial and left out; skipFirst and skipLast leave out a token that touches
     * the start or the end of the text, where the filter may match only part of a URL token.
     */
    public static void addTokenIds(String text, boolean skipFirst, boolean skipLast, IdList ids) {
        int len = text.length();
        int start = -1;
        for (int i = 0; i <= len; i++) {
            boolean tokenChar = i < len && isTokenChar(text.charAt(i));
            if (tokenChar) {
                if (start == -1) start = i;
            } else if (start != -1) {
                boolean partial = (start > 0 && text.charAt(start - 1) == '*') || (i < len && text.charAt(i) == '*');
                boolean first = start == 0 && skipFirst;
                boolean last = i == len && skipLast;
                if (!partial && !first && !last) {
                    ids.add(hashRange(text.toLowerCase(), start, i));
                }
                start = -1;
            }
        }
    }

    public static void addPatternIds(String pattern, boolean skipFirst, boolean skipLast, IdList ids) {
        addTokenIds(pattern, skipFirst, skipLast, ids);
    }

    public static void addHostnameIds(String hostname, boolean skipFirst, boolean skipLast, IdList ids) {
        addTokenIds(hostname, skipFirst, skipLast, ids);
    }

    /**
     * A full regex gives ids only for its literal runs that hold no regex syntax.
     */
    public static void addFullRegexIds(String pattern, IdList ids) {
        String body = pattern.length() > 2 ? pattern.substring(1, pattern.length() - 1) : "";
        if (body.indexOf('|') != -1) return;
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\\' && i + 1 < body.length()) {
                literal.append('*');
                i++;
            } else if (isTokenChar(c)) {
                literal.append(c);
            } else if (c == '/' || c == '-' || c == '_' || c == '=') {
                literal.append(c);
            } else {
                literal.append('*');
            }
        }
        addTokenIds(literal.toString(), true, true, ids);
    }

    /**
     * The ids a request is looked up by: every token of the URL.
     */
    public static int[] parseIds(String host, String url) {
        IdList ids = new IdList();
        if (url != null) addTokenIds(url.toLowerCase(), false, false, ids);
        if (host != null) addTokenIds(host.toLowerCase(), false, false, ids);
        return ids.toArray();
    }

    public static int[] parseIdArray(String[] values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = stringToInt(values[i]);
        }
        return result;
    }

    /**
     * The ids of a CSS selector: one per class and id name it holds.
     */
    public static IdList parseIdList(String selector) {
        IdList ids = new IdList();
        int i = 0;
        while (i < selector.length()) {
            char c = selector.charAt(i);
            if (c == '.' || c == '#') {
                int start = ++i;
                while (i < selector.length() && (Character.isLetterOrDigit(selector.charAt(i))
                        || selector.charAt(i) == '-' || selector.charAt(i) == '_')) {
                    i++;
                }
                if (i > start) ids.add(hashRange(selector, start, i));
            } else {
                i++;
            }
        }
        return ids;
    }

    /**
     * The ids of an href selector value: its tokens, leaving out the partial ones at the ends
     * when it matches anywhere (any) or at the start only (beginsWith).
     */
    public static int[] hrefPattern(String value, boolean any, boolean beginsWith) {
        IdList ids = new IdList();
        addTokenIds(value, any, any || beginsWith, ids);
        return ids.toArray();
    }

    public static boolean containsInt(int[] values, int value) {
        if (values == null) return false;
        for (int v : values) {
            if (v == value) return true;
        }
        return false;
    }
    // endregion

    // region sizes
    public static int varIntSize(int value) {
        return value <= 127 ? 1 : 5;
    }

    public static int sizeOfVarInt(int value) {
        return varIntSize(value);
    }

    public static int intArraySize(int[] values) {
        return varIntSize(values == null ? 0 : values.length) + (values == null ? 0 : values.length * 4);
    }

    public static int sizeOfIntArray(int[] values) {
        return intArraySize(values);
    }

    public static int stringSize(String text) {
        return text == null ? 1 : varIntSize(text.length()) + text.length() * 3;
    }

    public static int asciiSize(String text) {
        return varIntSize(text.length()) + text.length();
    }

    public static int unicodeSize(String text) {
        return varIntSize(text.length()) + text.length() * 3;
    }

    public static int utf8Size(String text) {
        return stringSize(text);
    }

    public static int utf16Size(String text) {
        return varIntSize(text.length()) + text.length() * 2;
    }

    public static int hostSize(String host) {
        return stringSize(host);
    }

    public static int redirectSize(String redirect) {
        return 1 + stringSize(redirect);
    }

    public static byte[] encodeVersion(int version) {
        return new byte[]{(byte) (version >>> 24), (byte) (version >>> 16), (byte) (version >>> 8), (byte) version};
    }

    /**
     * A count up to 127 is one byte; a larger one is 0xFF followed by the 4-byte count (the form
     * ByteStream.readLength reads).
     */
    public static byte[] encodeCount(int count) {
        if (count <= 127) return new byte[]{(byte) count};
        return new byte[]{(byte) 0xFF, (byte) (count >>> 24), (byte) (count >>> 16), (byte) (count >>> 8), (byte) count};
    }

    public static int bytesToInt(byte[] bytes) {
        return combineBytes(bytes[0], bytes[1], bytes[2], bytes[3]);
    }

    public static int combineBytes(byte b0, byte b1, byte b2, byte b3) {
        return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }
    // endregion

    // region filter lines
    /**
     * Classifies one line of a filter list. A hosts entry ("0.0.0.0 host", "127.0.0.1 host" or a
     * bare host name) is HOSTS, with the host written to hostOut; a line with an element-hiding
     * separator is COSMETIC; comments, headers and blank lines are NOT_SUPPORTED; the rest is
     * NETWORK.
     */
    public static FilterType classify(String line, StringBuilder hostOut) {
        hostOut.setLength(0);
        if (line == null) return FilterType.NOT_SUPPORTED;
        line = line.trim();
        if (line.length() == 0 || line.charAt(0) == '!' || line.charAt(0) == '[') {
            return FilterType.NOT_SUPPORTED;
        }
        if (line.charAt(0) == '#' && !line.startsWith("##") && !line.startsWith("#@#")
                && !line.startsWith("#?#") && !line.startsWith("#$#")) {
            return FilterType.NOT_SUPPORTED;
        }
        if (line.contains("##") || line.contains("#@#") || line.contains("#?#") || line.contains("#$#")
                || line.contains("#+js(")) {
            return FilterType.COSMETIC;
        }
        String host = hostOf(line);
        if (host != null) {
            if (host.length() == 0) return FilterType.NOT_SUPPORTED;
            hostOut.append(host);
            return FilterType.HOSTS;
        }
        return FilterType.NETWORK;
    }

    public static FilterType parseFilterType(String line, StringBuilder hostOut) {
        return classify(line, hostOut);
    }

    public static FilterType classifyFilter(String line, StringBuilder hostOut) {
        return classify(line, hostOut);
    }

    /**
     * The host of a hosts-file line, "" for a hosts line that names only a local host, or null
     * when the line is not a hosts entry.
     */
    private static String hostOf(String line) {
        int hash = line.indexOf('#');
        if (hash > 0) line = line.substring(0, hash).trim();
        String[] parts = line.split("\\s+");
        String host;
        if (parts.length >= 2 && (parts[0].equals("0.0.0.0") || parts[0].equals("127.0.0.1")
                || parts[0].equals("::1") || parts[0].equals("::"))) {
            host = parts[1];
        } else if (parts.length == 1) {
            host = parts[0];
        } else {
            return null;
        }
        host = host.toLowerCase();
        if (host.equals("localhost") || host.equals("0.0.0.0") || host.equals("local")
                || host.startsWith("localhost.") || host.equals("broadcasthost")) {
            return "";
        }
        if (host.indexOf('.') <= 0 || host.endsWith(".")) return null;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_')) {
                return null;
            }
        }
        return host;
    }
    // endregion

    // region cosmetic helpers
    /**
     * Appends each rule's text (its toString, the selector of a CosmeticRule) on its own line.
     */
    public static void appendRules(Collection<?> rules, StringBuilder builder) {
        for (Object rule : rules) {
            String text = rule == null ? null : rule.toString();
            if (TextUtils.isEmpty(text)) continue;
            if (builder.length() > 0) builder.append('\n');
            builder.append(text);
        }
    }

    /**
     * The part of currentDomain that the rule's domains are matched with: the host itself.
     */
    public static String domainOf(String rootDomain, String currentDomain) {
        return TextUtils.isEmpty(currentDomain) ? rootDomain : currentDomain;
    }

    /**
     * The label part of the host before its registrable domain ("ads" of ads.example.com).
     */
    public static String pathOf(String rootDomain, String currentDomain) {
        if (TextUtils.isEmpty(currentDomain) || currentDomain.equals(rootDomain)) return EMPTY;
        if (currentDomain.endsWith("." + rootDomain)) {
            return currentDomain.substring(0, currentDomain.length() - rootDomain.length() - 1);
        }
        return EMPTY;
    }

    public static String getPath(String url) {
        try {
            String path = Uri.parse(url).getPath();
            return path == null ? EMPTY : path;
        } catch (Throwable e) {
            return EMPTY;
        }
    }

    public static String extractPath(String url) {
        return getPath(url);
    }

    /**
     * The choices of a list: the given values, then the default as the last entry.
     */
    public static String[] withDefault(String value, String defaultValue) {
        if (TextUtils.isEmpty(value)) return new String[]{defaultValue};
        return new String[]{value, defaultValue};
    }

    /**
     * The host, each parent domain of it, then the default entry.
     */
    public static String[] withDefaultDomains(String domain, String defaultValue) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(domain)) {
            String d = domain;
            while (d.indexOf('.') != -1) {
                list.add(d);
                d = d.substring(d.indexOf('.') + 1);
            }
        }
        list.add(defaultValue);
        return list.toArray(new String[0]);
    }

    public static int[] copy(int[] values) {
        return Arrays.copyOf(values, values.length);
    }
    // endregion
}
