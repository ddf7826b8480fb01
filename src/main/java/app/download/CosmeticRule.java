/*
 * Turns one cosmetic filter line into a rule. parse finds the "##" or "#@#" marker, reads the
 * domain list before it into a PatternFilter, and sorts the body into hiding, ":style(...)" CSS
 * injection or a "+js(...)" scriptlet, recording the kind in a flags bitmask and returning null
 * for forms it does not handle. write and read keep a rule in a ByteStream in one fixed order and
 * must stay in step. The hash and the lookup keys from getSelectors are computed on first use and
 * cached in fields. isApplicable tests a page's domain against the pattern, and resolveResource
 * expands a scriptlet into JavaScript text.
 */
package app.download;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements DataSource so the engine can store the rule (write, getSize) and index it (getKeys,
 * isUnmapped); several accessor names further down map to the same flag.
 */
public class CosmeticRule implements DataSource {
    /**
     * Bitmask of RuleFlag values, set by parse or read back from storage; its isUnicode bit also
     * picks the string encoding that write and read use for content.
     */
    public final int flags;
    /**
     * content is the selector, or the text inside "+js(...)" for a scriptlet; style is the CSS
     * inside ":style(...)" and is null for plain hiding rules.
     */
    public final String content, style;
    /**
     * Domain restriction taken from before the marker; null when nothing precedes the first '#',
     * which makes the rule unrestricted.
     */
    public final PatternFilter pattern;
    /**
     * Cache for getHash; null until first computed.
     */
    public Integer hash;
    /**
     * Cache for getSelectors; null until first computed, then kept for the life of the object.
     */
    public int[][] selectors;

    public String extraText;
    /**
     * The filter line the rule was parsed from, kept when asked (FilterManager's force mode).
     */
    public String raw;

    public CosmeticRule(final int flags, final String content, final PatternFilter pattern, final String style) {
        this.flags = flags;
        this.content = content;
        this.pattern = pattern;
        this.style = style;
    }

    /**
     * True when an href test with operator ^=, *= or = and its opening quote begins at startAt,
     * e.g. at index 2 of 'a[href^="http"]'.
     */
    public static boolean isHrefAt(final String content, final int startAt) {
        return content.startsWith("href^=\"", startAt)
                || content.startsWith("href*=\"", startAt)
                || content.startsWith("href=\"", startAt);
    }

    /**
     * Reads fields in the order write emits them: flags, the attribute slot, content, then pattern
     * and style only when their bits are set.
     */
    public static CosmeticRule read(final ByteStream lr) {
        final int flags = lr.readInt();
        final boolean unicode = ByteUtils.hasFlag(flags, RuleFlag.isUnicode.getValue());
        // write patches the bits into the first byte of its int slot. Bit 1: pattern, bit 2: style
        final int cal = lr.readInt() >>> 24;
        // The isUnicode flag selects the same content encoding that write used.
        final String content = unicode ? lr.readString() : lr.readRawString();
        final PatternFilter pattern = ((cal & 1) == 1) ? PatternFilter.read(lr) : null;
        final String style = ((cal & 2) == 2) ? lr.readRawString() : null;
        return new CosmeticRule(flags, content, pattern, style);
    }

    //region Parse

    public static CosmeticRule parse(final String str) {
        try {
            // For "a.com##.ad", hiding is 5, marker 6 and next 7, so the body starts at ".ad";
            // with "#@#" the '@' sits at marker and next moves one further, to 8.
            final int hiding = str.indexOf('#');
            final int marker = hiding + 1;
            int next = marker + 1;

            int flags = 0;
            if (str.length() > marker && str.charAt(marker) == '@') {
                flags = ByteUtils.setFlag(0, RuleFlag.unhide.getValue());
                next++;
            }

            PatternFilter pattern = null;
            // A hiding index of 0 or -1 leaves pattern null, so the rule counts as unrestricted.
            if (hiding > 0) {
                // The text before the marker is split on commas, so "a.com,b.com" gives two
                // entries.
                pattern = PatternFilter.parse(str.substring(0, hiding).split(","));
            }

            //region extended and unsupported css selectors
            if (str.charAt(next) == '^' && ByteUtils.matchesAt(str, "script:has-text(", next + 1) && str.charAt(str.length() - 1) == ')') {
                ByteUtils.setFlag(flags, RuleFlag.htmlFiltering.getValue());
                return null; //Html filtering is not supported
            }

            String content;
            String style;
            // Scriptlet form: the body must start with "+js(" and be longer than four characters.
            if (str.length() - next > 4 && str.charAt(next) == '+' && ByteUtils.matchesAt(str, "+js(", next)) {
                if (pattern == null || (pattern.getIncludedIds() == null && pattern.getExcludedIds() == null)) { //No domain restriction
                    if (!ByteUtils.hasFlag(flags, RuleFlag.unhide.getValue())) //Do not ignore scriptlet injection if the rule is exception
                        return null;
                }
                flags = ByteUtils.setFlag(flags, RuleFlag.scriptInject.getValue());
                // Takes everything after "+js(" except the final character, so
                // "a.com##+js(noeval)" yields "noeval".
                content = str.substring(next + 4, str.length() - 1);
                // An empty scriptlet body survives only on an exception rule.
                if (!ByteUtils.hasFlag(flags, RuleFlag.unhide.getValue()) && content.length() == 0)
                    return null;
                style = null;
            } else {
                // Every colon after the marker is inspected in turn; a ":style(" must close at the
                // very end of the line, and any other pseudo-class is checked against the rejected
                // keywords, one hit dropping the whole rule.
                int colon = str.indexOf(':', next);
                content = null;
                style = null;
                while (colon != -1) {
                    final int start = colon + 1;
                    if (ByteUtils.matchesAt(str, "style", start)) {
                        if (str.charAt(start + 5) != '(' || str.charAt(str.length() - 1) != ')')
                            return null; //Not supported
                        // For "a.com##.ad:style(color: red)", content becomes ".ad" and style
                        // "color: red".
                        content = str.substring(next, colon);
                        style = str.substring(start + 6, str.length() - 1);
                    } else {
                        final String contentOfKeyword = rejectKeywordsAt(str, start);
                        if (contentOfKeyword == null) {
                            return null; //Extended selectors are not supported
                        }
                    }
                    // Scanning resumes just past this colon, so colons inside a style body are
                    // inspected too.
                    colon = str.indexOf(':', start);
                }
                // Without a style part the whole body is the selector; an empty body such as
                // "a.com##" leaves content null and the rule is dropped.
                if (content == null && next < str.length()) {
                    content = str.substring(next);
                }
                if (TextUtils.isEmpty(content))
                    return null;
            }
            //endregion

            if (content != null) {
                // Non-ASCII text switches write, read and getSize to the encoded string form.
                if (ByteUtils.hasNonAscii(content)) {
                    flags = ByteUtils.setFlag(flags, RuleFlag.isUnicode.getValue());
                }

                if (!ByteUtils.hasFlag(flags, RuleFlag.htmlFiltering.getValue())) {
                    final char c = content.charAt(0);
                    // Absent second and third characters read as 0, so one-character content is
                    // never indexed past its end.
                    final char c1 = content.length() > 1 ? content.charAt(1) : 0;
                    final char c2 = content.length() > 2 ? content.charAt(2) : 0;

                    // Scriptlet bodies are never classified as selectors.
                    if (!ByteUtils.hasFlag(flags, RuleFlag.scriptInject.getValue())) {
                        // ".ad" and ".ad > div" become class selectors; ".ad div" stays
                        // unclassified because a space followed by a letter fails
                        // isSimpleSelector.
                        if (c == '.' && isSimpleSelector(content)) {
                            flags = ByteUtils.setFlag(flags, RuleFlag.isClassSelector.getValue());
                        } else if (c == '#' && isSimpleSelector(content)) {
                            flags = ByteUtils.setFlag(flags, RuleFlag.isIdSelector.getValue());
                        } else if (c == 'a' && c1 == '[' && c2 == 'h' && isHrefAt(content, 2)) {
                            flags = ByteUtils.setFlag(flags, RuleFlag.isHrefSelector.getValue());
                        } else if (c == '[' && c1 == 'h' && isHrefAt(content, 1)) {
                            flags = ByteUtils.setFlag(flags, RuleFlag.isHrefSelector.getValue());
                        }
                    }
                }
            }

            final CosmeticRule rule = new CosmeticRule(flags, content, pattern, style);

            return rule;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Returns null when any listed extended pseudo-class begins at startAt, otherwise the whole
     * input unchanged; the caller tests only for null.
     */
    public static String rejectKeywordsAt(final String content, final int startAt) {
        if (ByteUtils.matchesAt(content, "-abp-", startAt) ||
                ByteUtils.matchesAt(content, "contains", startAt) ||
                ByteUtils.matchesAt(content, "has-text", startAt) ||
                ByteUtils.matchesAt(content, "has", startAt) ||
                ByteUtils.matchesAt(content, "if-not", startAt) ||
                ByteUtils.matchesAt(content, "if", startAt) ||
                ByteUtils.matchesAt(content, "matches-css-after", startAt) ||
                ByteUtils.matchesAt(content, "matches-css-before", startAt) ||
                ByteUtils.matchesAt(content, "matches-css", startAt) ||
                ByteUtils.matchesAt(content, "matches-attr", startAt) ||
                ByteUtils.matchesAt(content, "matches-property", startAt) ||
                ByteUtils.matchesAt(content, "min-text-length", startAt) ||
                ByteUtils.matchesAt(content, "nth-ancestor", startAt) ||
                ByteUtils.matchesAt(content, "nth-of-type", startAt) ||
                ByteUtils.matchesAt(content, "remove", startAt) ||
                ByteUtils.matchesAt(content, "upward", startAt) ||
                ByteUtils.matchesAt(content, "watch-attrs", startAt) ||
                ByteUtils.matchesAt(content, "watch-attr", startAt) ||
                ByteUtils.matchesAt(content, "xpath", startAt)) {
            return null;
        } else return content;
    }

    /**
     * Skips the leading '.' or '#', accepts letters, digits, '-' and '_', and decides at the first
     * other character: true if it is '[', '.', ':' or a space before >, +, ~, . or #, and is not
     * the last character, false otherwise. ".ad:hover" is true, ".ad," and ".ad " are false, and a
     * name of only plain characters is true.
     */
    public static boolean isSimpleSelector(final String content) {
        char c;
        for (int i = 1; i < content.length(); i++) {
            c = content.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || c == '-' || c == '_'))
                if (i < content.length() - 1) {
                    final char next = content.charAt(i + 1);
                    if (c == '[' || c == '.' || c == ':' || (c == ' ' && (next == '>' || next == '+' || next == '~' || next == '.' || next == '#'))) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
        }
        return true;
    }

    //endregion

    public boolean isIdSelector() {
        return ByteUtils.hasFlag(flags, RuleFlag.isIdSelector.getValue());
    }

    public boolean isScriptInject() {
        return ByteUtils.hasFlag(flags, RuleFlag.scriptInject.getValue());
    }

    public boolean isClassSelector() {
        return ByteUtils.hasFlag(flags, RuleFlag.isClassSelector.getValue());
    }

    /**
     * True when there is no pattern or the pattern has neither an included nor an excluded id
     * list.
     */
    public boolean isUnrestricted() {
        if (pattern == null) return true;
        return pattern.getIncludedIds() == null && pattern.getExcludedIds() == null;
    }

    public boolean hasStyle() {
        return style != null;
    }

    public boolean hasPattern() {
        return pattern != null;
    }

    public boolean isHtmlFiltering() {
        return ByteUtils.hasFlag(flags, RuleFlag.htmlFiltering.getValue());
    }

    public boolean isHrefSelector() {
        return ByteUtils.hasFlag(flags, RuleFlag.isHrefSelector.getValue());
    }

    /**
     * Starts from flags XOR a fixed constant, folds each content character as hash*31 XOR char
     * with int overflow wrapping, lets the pattern mix in, then folds the style the same way. For
     * flags 0 and content "a": 168547*31 = 5224957, XOR 97 gives 5224860.
     */
    public int computeHash(int flags, String content, PatternFilter pattern, String style) {
        int hash = flags;
        hash ^= 0x29263;
        for (int j = 0; content != null && j < content.length(); j++) {
            hash = hash * 0x1f ^ content.charAt(j);
        }
        if (pattern != null) {
            hash = pattern.hashWith(hash);
        }
        for (int j = 0; style != null && j < style.length(); j++) {
            hash = hash * 0x1f ^ style.charAt(j);
        }
        return hash;
    }

    /**
     * Writes flags, a four-byte zero placeholder, content, then pattern and style when present;
     * read expects exactly this order.
     */
    @Override
    public void write(ByteStream lr) {
        lr.writeInt(flags);
        // Remembers where the placeholder starts so its byte can be patched once the optional
        // parts are known.
        int cal = lr.getPosition();
        lr.writeInt(0);
        if (isUnicode()) {
            lr.writeEncodedString(content);
        } else {
            lr.writeString(content);
        }
        byte attributeLength = 0;
        if (pattern != null) {
            attributeLength = 1;
            pattern.write(lr);
        }
        if (style != null) {
            attributeLength |= 2;
            lr.writeString(style);
        }
        // Stores 1 for a pattern, 2 for a style and 3 for both in the placeholder's first byte,
        // which read takes from the top byte of that int.
        lr.putByte(cal, attributeLength);
    }

    public String getContent() {
        return content;
    }

    public String getStyle() {
        // Rules without a style hide their elements through this default declaration.
        return DbUtils2.firstNonNull(style, "display: none !important;");
    }

    public int getHash() {
        // Computed once from the final fields and then served from the cache.
        if (hash == null) {
            hash = computeHash(flags, content, pattern, style);
        }
        return hash;
    }

    public String resolveResource() {
        // Splits the body on commas not preceded by a backslash; the first token names the
        // resource and the rest, with "\," unescaped and trimmed, become arguments. Any failure or
        // an unknown resource returns null.
        try {
            String resourceName = getContent();
            final List<String> args = new ArrayList<>();
            if (resourceName.indexOf(',') != -1) {
                String[] tokens = resourceName.split("(?<!\\\\),");
                if (tokens.length == 0) return null;
                resourceName = tokens[0];
                if (TextUtils.isEmpty(resourceName)) return null;
                for (int i = 1; i < tokens.length; i++) {
                    args.add(tokens[i].replace("\\,", ",").trim());
                }
            }
            String content = AdblockResources.findJsResource(resourceName);
            if (!TextUtils.isEmpty(content)) {
                // Replaces the first "{{1}}" with the first argument, "{{2}}" with the second and
                // so on; quoteReplacement keeps '$' and '\' in arguments literal. For "set, foo,
                // 1" the name is "set" and the arguments are "foo" and "1".
                for (int i = 0; i < args.size(); ) {
                    content = content.replaceFirst("\\{\\{" + (++i) + "\\}\\}", java.util.regex.Matcher.quoteReplacement(args.get(i - 1)));
                }
                // Placeholders with no matching argument are removed.
                content = content.replaceAll("\\{\\{[\\d]+\\}\\}", "");
                return content;
            }
            return null;
        } catch (Throwable ignore) {
            return null;
        }
    }

    public int[][] getSelectors() {
        // Builds the keys once: one single-id key per included and then excluded domain id; a
        // generic, non-exception rule instead gets a key from its selector. An empty result is the
        // shared EMPTY_ARRAYS.
        if (selectors == null) {
            final List<int[]> selectors = new ArrayList<>();
            if (pattern != null) {
                if (pattern.getIncludedIds() != null) {
                    for (int included : pattern.getIncludedIds()) {
                        selectors.add(new int[]{included});
                    }
                }
                if (pattern.getExcludedIds() != null) {
                    for (int excluded : pattern.getExcludedIds()) {
                        selectors.add(new int[]{excluded});
                    }
                }
            }
            if (selectors.size() == 0 && !isUnhide()) {
                if (isIdSelector() || isClassSelector()) {
                    final String content = this.content;
                    int i;
                    // For ".ad-box:hover" the name stops at ':', so the key hashes "ad-box" (index
                    // 1 up to i).
                    for (i = 1; i < content.length(); i++) {
                        final char c = content.charAt(i);
                        if (c == ' ' || c == '.' || c == ':' || c == '[') {
                            break;
                        }
                    }
                    selectors.add(new int[]{ByteUtils.hashRange(content, 1, i)});
                } else if (isHrefSelector()) {
                    // The operator after "href" decides matching: '*' sets any, '^' keeps
                    // beginsWith, plain '=' clears beginsWith.
                    boolean any = false, beginsWith = true;
                    final String content = getContent();
                    int idx = content.indexOf("href");
                    if (idx == -1) {
                        this.selectors = ByteUtils.EMPTY_ARRAYS;
                        return this.selectors;
                    }
                    idx += 4;
                    if (content.charAt(idx) == '*') {
                        idx++;
                        any = true;
                    } else if (content.charAt(idx) == '^') {
                        idx++;
                    } else {
                        beginsWith = false;
                    }
                    idx += 2;
                    final int endIndex = content.indexOf('\"', idx);
                    if (endIndex == -1) {
                        this.selectors = ByteUtils.EMPTY_ARRAYS;
                        return this.selectors;
                    }
                    selectors.add(ByteUtils.hrefPattern(this.content.substring(idx, endIndex), any, beginsWith));
                }
            }
            if (selectors.size() == 0) {
                this.selectors = ByteUtils.EMPTY_ARRAYS;
                return this.selectors;
            }
            this.selectors = selectors.toArray(new int[0][0]);
        }
        return this.selectors;
    }

    public boolean isSpecial() {
        return false;
    }

    @Override
    public int getSize() {
        // Sizes content with the same encoding choice that write makes.
        int size = isUnicode() ? ByteUtils.utf16Size(content) : ByteUtils.utf8Size(content);
        size += 2;
        if (pattern != null) {
            size += pattern.getSize();
        }

        if (style != null) {
            size += ByteUtils.stringSize(style);
        }

        return size;
    }

    public boolean isApplicable(String rootDomain, String currentDomain) {
        // Without a pattern the rule applies everywhere; with one, a null rootDomain means it does
        // not apply, and an empty rootDomain matches the pattern against empty domain and path.
        if (!hasPattern()) return true;

        if (rootDomain == null && hasPattern()) return false;

        if (pattern != null) {
            return pattern.matches(
                    TextUtils.isEmpty(rootDomain) ? ByteUtils.EMPTY : ByteUtils.domainOf(rootDomain, currentDomain),
                    TextUtils.isEmpty(rootDomain) ? ByteUtils.EMPTY : ByteUtils.pathOf(rootDomain, currentDomain)
            );
        } else {
            return true;
        }
    }

    public boolean isUnicode() {
        return ByteUtils.hasFlag(flags, RuleFlag.isUnicode.getValue());
    }

    //region Extra
    public CosmeticRule withExtraText(String extraText) {
        // Mutates this rule and returns it for chaining.
        this.extraText = extraText;
        return this;
    }

    public boolean isUnhide() {
        return ByteUtils.hasFlag(flags, RuleFlag.unhide.getValue());
    }
    //endregion

    // The names the engine's other classes call these members by.
    @Override
    public int[][] getKeys() {
        return getSelectors();
    }

    @Override
    public boolean isUnmapped() {
        return isSpecial();
    }

    public String getSelector() {
        return content;
    }

    public int getId() {
        return getHash();
    }

    /**
     * An "#@#" rule: it cancels the rules with the same selector (its key) on the sites it names.
     */
    public boolean isException() {
        return isUnhide();
    }

    public boolean isUrlFilter() {
        // Gives the same result as isException.
        return isUnhide();
    }

    public boolean isHostFilter() {
        // True when the pattern carries an included or excluded id list.
        return !isUnrestricted();
    }

    public boolean isGeneric() {
        return isUnrestricted();
    }

    public String getKey() {
        return content;
    }

    /**
     * Whether the rule applies on the page of this host, whose site (registrable domain) key is
     * siteKey.
     */
    public boolean matches(String host, String siteKey) {
        // The argument order flips: siteKey goes in as the root domain and host as the current
        // domain.
        return isApplicable(siteKey, host);
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public int getSerializedSize() {
        return getSize();
    }

    public boolean isScript() {
        return isScriptInject();
    }

    /**
     * A ":style(...)" rule, which injects CSS rather than hiding.
     */
    public boolean isCss() {
        return hasStyle();
    }

    public CosmeticRule compile(String rule) {
        // The argument is not parsed; it is only stored as raw.
        setRaw(rule);
        return this;
    }

    /**
     * The rule's selector text (what ByteUtils.appendRules writes).
     */
    @Override
    public String toString() {
        return content;
    }
}
