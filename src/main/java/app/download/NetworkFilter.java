/*
 * Turns one text filter rule into a NetworkFilter, stores it in a ByteStream, builds the keys it
 * is indexed under, and tests it against requests. parse() reads the rule's options and pattern
 * into one `flags` bit set of ContentType values, plus a pattern, a hostname, domain and denyallow
 * PatternFilters and a redirect name, and then calls the seven-argument constructor. write() and
 * readFrom() move those same fields through a presence byte, in the same order. getHash(),
 * getTypeIds() and getCompiledPattern() each compute their value on first use and cache it.
 * Nothing clears these caches, so the fields must be final before any of the three is called.
 * matches() runs matchesOptions() first and calls matchesPattern() only when the options pass.
 */
package app.download;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Every field is public and can be written from outside. cachedHash, cachedTypeIds and
 * compiledPattern are filled once and then reused, so changing flags, pattern, hostname or the
 * domain filters afterwards leaves them stale.
 */
public class NetworkFilter implements DataSource {
    /**
     * The union of the fifteen request-type bits. parse() starts its allowed-type mask from it,
     * getTypeBits() masks flags with it, and isAllTypes() compares against it.
     */
    public static final int ALL_TYPES = ContentType.fromDocument.getValue() | ContentType.fromFont.getValue() | ContentType.fromImage.getValue() | ContentType.fromMedia.getValue() | ContentType.fromObject.getValue() | ContentType.fromOther.getValue() | ContentType.fromScript.getValue() | ContentType.fromStylesheet.getValue() | ContentType.fromSubdocument.getValue() | ContentType.fromWebsocket.getValue() | ContentType.fromXmlHttpRequest.getValue() | ContentType.fromPopup.getValue() | ContentType.fromNewTab.getValue() | ContentType.fromDownload.getValue() | ContentType.fromShouldOverrideUrlLoading.getValue();
    /**
     * The pattern getCompiledPattern() falls back to when the filter has no pattern or is not a
     * regex filter, so callers never get null.
     */
    public static final Pattern MATCH_ALL = Pattern.compile(".*");
    /**
     * Extra key tokens that getTypeIds() appends when a filter allows exactly one of http and
     * https.
     */
    public static final int HTTP_HASH = ByteUtils.stringToInt("http");
    public static final int HTTPS_HASH = ByteUtils.stringToInt("https");
    /**
     * The only names a redirect, redirect-rule or rewrite option may give. A name not in this set
     * makes parse() return null. The empty and mp4 options do not consult it because they set
     * "empty" and "blank-mp4" directly.
     */
    public static final Set<String> REDIRECT_RESOURCES = new HashSet<>(Arrays.asList(new String[]{"1x1.gif", "1x1-transparent.gif", "1x1-transparent-gif", "2x2.png", "2x2-transparent.png", "2x2-transparent-png", "32x32.png", "32x32-transparent.png", "32x32-transparent-png", "3x2.png", "3x2-transparent.png", "3x2-transparent-png", "addthis_widget.js", "amazon_ads.js", "amazon_apstag.js", "amazon-apstag", "ampproject_v0.js", "blank-css", "blank-html", "blank-js", "blank-mp3", "blank-mp4", "blank-text", "chartbeat.js", "click2load.html", "doubleclick_instream_ad_status.js", "empty", "google-analytics", "google-analytics_analytics.js", "google-analytics_cx_api.js", "google-analytics_ga.js", "google-analytics_inpage_linkid.js", "google-analytics-ga", "googlesyndication_adsbygoogle.js", "googlesyndication-adsbygoogle", "googletagmanager_gtm.js", "googletagmanager-gtm", "googletagservices_gpt.js", "googletagservices-gpt", "hd-main.js", "ligatus_angular-tag.js", "monkeybroker.js", "nobab.js", "noeval", "noeval.js", "noeval-silent.js", "nofab.js", "noop.html", "noop.js", "noop.txt", "noop-0.1s.mp3", "noop-1s.mp4", "noop.css", "noopcss", "noopframe", "noopjs", "noopmp3-0.1s", "noopmp4-1s", "nooptext", "noopvast-2.0", "noopvast-3.0", "noopvmap-1.0", "outbrain-widget.js", "popads.js", "popads-dummy.js", "prevent-fab-3.2.0", "prevent-popads-net", "scorecardresearch_beacon.js", "scorecardresearch-beacon", "set-popads-dummy", "json-object", "json-array-empty", "json-array-dummy"}));
    /**
     * Holds both the request-type bits (fromImage, fromScript and so on) and the rule property
     * bits (isException, isRegex, the anchors, the party and scheme bits). The is*() accessors
     * each test one of these bits.
     */
    public int flags;
    /**
     * After parse() this is either the whole /regex/ text with its slashes, left in its original
     * case, or the lowercased remainder of the rule once anchors, the hostname and a trailing '*'
     * are removed. It is null when nothing remains.
     */
    public String pattern;
    /**
     * Set only for "||" rules, lowercased, and converted to punycode when it holds non-ASCII
     * characters.
     */
    public String hostname;
    public PatternFilter domainFilter;
    public PatternFilter denyAllowFilter;
    /**
     * A resource name taken from REDIRECT_RESOURCES, or "empty" or "blank-mp4". It is null when
     * the rule has no redirect option.
     */
    public String redirect;
    /**
     * Left null by parse() and readFrom(). getCompiledPattern() builds it on first use.
     */
    public Pattern compiledPattern;
    /**
     * A boxed Integer so that null can mean "not computed yet". Any int, 0 included, is a valid
     * hash.
     */
    public Integer cachedHash;
    /**
     * The keys the filter is indexed under, built once by getTypeIds().
     */
    public int[][] cachedTypeIds;
    /**
     * Not set by parse(). It holds whatever text setRawFilter() or one of its aliases was last
     * given.
     */
    public String rawFilter;
    /** The filter had the match-case option (kept from parsing; not written by write()). */
    public boolean matchCase;

    public NetworkFilter() {
    }

    /**
     * Copies the references without checking them. cachedHash and cachedTypeIds start null, so
     * each is computed from these values on first use.
     */
    public NetworkFilter(int flags, String pattern, String hostname, PatternFilter domainFilter, PatternFilter denyAllowFilter, String redirect, Pattern compiledPattern) {
        this.pattern = pattern;
        this.hostname = hostname;
        this.flags = flags;
        this.domainFilter = domainFilter;
        this.denyAllowFilter = denyAllowFilter;
        this.redirect = redirect;
        this.compiledPattern = compiledPattern;
    }

    /**
     * Sets a bit when value is true and clears it when false. parse() uses it where a bit must
     * track a test result in both directions, such as isUnicode and isRegex.
     */
    public static int applyFlag(int flags, int flag, boolean value) {
        if (value)
            return ByteUtils.addFlag(flags, flag);
        else
            return ByteUtils.removeFlag(flags, flag);
    }

    /**
     * For a full regex the first and last characters, the slashes, are dropped and the rest is
     * compiled case-insensitive. For any other pattern, regex metacharacters are escaped first, so
     * that the ".*" and the separator group added by the next two replacements are not escaped
     * themselves. '*' and '^' are not in the escape set and survive to be rewritten. For example,
     * "ads^" with a right anchor becomes "ads(?:[^\w\d_.%-]|$)$". The non-regex form is compiled
     * case-sensitive, and parse() has already lowercased such patterns.
     */
    public static Pattern compilePattern(String pattern, boolean leftAnchor, boolean rightAnchor, boolean isRegex) {
        if (isRegex) {
            return Pattern.compile(pattern.substring(1, pattern.length() - 1), Pattern.CASE_INSENSITIVE);
        } else {
            String pat = pattern
                    .replaceAll("([|.$+?{}()\\[\\]\\\\])", "\\\\$1")
                    .replaceAll("\\*", ".*")
                    .replaceAll("\\^", "(?:[^\\w\\d_.%-]|$)");

            if (rightAnchor) {
                pat = pat + "$";
            }

            if (leftAnchor) {
                pat = "^" + pat;
            }

            return Pattern.compile(pat);
        }
    }

    /**
     * Reports whether a '^' or '*' lies in [start, end). parse() uses this to decide that a plain
     * pattern needs the regex path.
     */
    public static boolean hasCaretOrStar(String filter, int start, int end) {
        int caret = filter.indexOf('^', start);
        if (caret != -1 && caret < end) {
            return true;
        }
        int star = filter.indexOf('*', start);
        return star != -1 && star < end;
    }

    /**
     * The characters allowed in the hostname after "||". parse() treats the first character
     * outside this set as the end of the hostname.
     */
    public static boolean isHostnameChar(char c) {
        return ByteUtils.isAsciiLetter(c)
                || ByteUtils.isAsciiDigit(c)
                || c == '_'
                || c == '-'
                || c == '.';
    }

    /**
     * Returns null for an empty line, for any rejected or unknown option, for an invalid regex,
     * and for any exception thrown while scanning. The catch at the end turns index errors on
     * short input, such as a bare "@", into null. Options are read before the pattern because they
     * decide flags that the pattern scan then changes, such as the scheme bits.
     */
    public static NetworkFilter parse(String rawLine) {
        try {
            if (TextUtils.isEmpty(rawLine)) {
                return null;
            }

            // By default both parties and both schemes are allowed. The party options and the
            // scheme-only patterns later clear bits from this set.
            int filterFlags = ContentType.thirdParty.getValue()
                    | ContentType.firstParty.getValue()
                    | ContentType.fromHttps.getValue()
                    | ContentType.fromHttp.getValue();
            // Negated type options clear bits from allowedRequestMask, and positive ones set bits
            // in types. The two are merged only after every option has been read.
            int allowedRequestMask = ALL_TYPES;
            int types = 0;
            String redirectValue = null;
            PatternFilter denyAllowFilter = null;
            PatternFilter domainFilter = null;
            boolean matchCase = false;

            String line = rawLine;
            int lineLen = line.length();
            int lineIndex = 0;

            // "@@" marks an exception rule. Pattern scanning then starts after those two
            // characters.
            if (line.charAt(0) == '@' && line.charAt(1) == '@') {
                filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isException.getValue());
                lineIndex = 2;
            }

            // The last '$' starts the option list unless a '/' follows it. For example, in
            // "/ads$/" the '$' is followed by '/', so the line is read as a regex with no options.
            // A line ending in '$' makes charAt throw, and the outer catch returns null.
            int dollarIndex = line.lastIndexOf('$');
            if (dollarIndex != -1 && line.charAt(dollarIndex + 1) != '/') {
                String optionsBlob = line.substring(dollarIndex + 1);
                // Options are separated by commas. Blank entries, such as those in
                // "script,,image", are skipped.
                String[] opts = optionsBlob.split(",");
                int optCount = opts.length;
                for (int i = 0; i < optCount; i++) {
                    String opt = opts[i].trim();
                    if (TextUtils.isEmpty(opt)) {
                        continue;
                    }

                    // A leading '~' negates the option. Some options accept it, and others reject
                    // the whole line.
                    boolean negation = opt.charAt(0) == '~';
                    if (negation) {
                        opt = opt.substring(1);
                    }

                    String value = "";
                    int typeIndex;
                    // "name=value" is split at the first '='. Options without '=' keep an empty
                    // value.
                    if ((typeIndex = opt.indexOf('=')) != -1) {
                        value = opt.substring(typeIndex + 1);
                        opt = opt.substring(0, typeIndex);
                    }
                    // Maps each known option name to a case number. Names not listed here leave t
                    // at -1 and fall through to the request-type lookup in the default branch.
                    int t = -1;
                    switch (opt) {
                        case "first-party": t = 9; break;
                        case "domain": t = 1; break;
                        case "specifichide": t = 19; break;
                        case "third-party": t = 7; break;
                        case "redirect": t = 11; break;
                        case "redirect-rule": t = 10; break;
                        case "important": t = 4; break;
                        case "elemhide": t = 17; break;
                        case "1p": t = 8; break;
                        case "3p": t = 6; break;
                        case "bad": t = 2; break;
                        case "csp": t = 15; break;
                        case "mp4": t = 14; break;
                        case "ehide": t = 16; break;
                        case "empty": t = 13; break;
                        case "ghide": t = 20; break;
                        case "shide": t = 18; break;
                        case "generichide": t = 21; break;
                        case "rewrite": t = 12; break;
                        case "match-case": t = 5; break;
                        case "denyallow": t = 0; break;
                        case "badfilter": t = 3; break;
                    }
                    switch (t) {
                        case 0: // denyallow
                            // The denyallow value is a '|'-separated host list, for example
                            // "a.com|b.com". matchesOptions() then refuses requests whose target
                            // host it matches.
                            denyAllowFilter = PatternFilter.fromPatterns(value.split("\\|"));
                            break;
                        case 1: // domain
                            // A domain list that starts or ends with '|' rejects the line. An
                            // empty value makes charAt(0) throw, which also ends in null.
                            if (value.charAt(0) == '|' || value.charAt(value.length() - 1) == '|') {
                                return null;
                            }
                            domainFilter = PatternFilter.fromPatterns(value.split("\\|"));
                            break;
                        case 2:// bad
                        case 3: // badfilter
                            // Negation is not checked here, so "~badfilter" sets the bit too.
                            // getHashIgnoringBadFilter() later pairs such a rule with the rule it
                            // names.
                            filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isBadFilter.getValue());
                            break;
                        case 4: // important
                            if (negation) {
                                return null;
                            }
                            filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isImportant.getValue());
                            break;
                        case 5:// match-case
                            if (negation) {
                                return null;
                            }
                            matchCase = true;
                            break;
                        case 6:// 3p
                        case 7:// third-party
                            // "third-party" clears the firstParty bit, so the rule applies only to
                            // third-party requests. "~third-party" clears thirdParty instead.
                            filterFlags = ByteUtils.removeFlag(filterFlags, negation ? ContentType.thirdParty.getValue() : ContentType.firstParty.getValue());
                            break;
                        case 8:// 1p
                        case 9:// first-party
                            // The mirror of the third-party case. "first-party" clears thirdParty,
                            // and "~first-party" clears firstParty.
                            filterFlags = ByteUtils.removeFlag(filterFlags, negation ? ContentType.firstParty.getValue() : ContentType.thirdParty.getValue());
                            break;
                        case 17: // elemhide
                        case 16: // ehide
                            if (negation) {
                                return null;
                            }
                            // elemhide and ehide set both hide bits, which makes isHideBoth()
                            // true.
                            filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isGenericHide.getValue());
                            filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isSpecificHide.getValue());
                            break;
                        case 19: // specifichide
                        case 18: // shide
                            if (negation) {
                                return null;
                            }
                            filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isSpecificHide.getValue());
                            break;
                        case 21: // generichide
                        case 20: // ghide
                            if (negation) {
                                return null;
                            }
                            filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isGenericHide.getValue());
                            break;
                        case 14: // mp4
                        case 13: // empty
                        case 12: // rewrite
                        case 11: // redirect
                        case 10: // redirect-rule
                            if (negation) {
                                return null;
                            }
                            // opt now holds only the option name. "empty" and "mp4" need no value,
                            // while redirect, redirect-rule and rewrite need one, so an empty
                            // value rejects the line.
                            String canonicalValue = opt.toLowerCase();
                            if ("empty".equals(canonicalValue))
                                redirectValue = "empty";
                            else if ("mp4".equals(canonicalValue))
                                redirectValue = "blank-mp4";
                            else if (value.length() == 0)
                                return null;
                            else {
                                // The 13-character "abp-resource:" prefix is dropped. For example,
                                // "abp-resource:noop.js" becomes "noop.js", and a bare prefix
                                // rejects the line.
                                if (value.startsWith("abp-resource:")) {
                                    value = value.substring(13);
                                    if (value.length() == 0)
                                        return null;
                                }
                                if (REDIRECT_RESOURCES.contains(value)) {
                                    // Only redirect-rule also sets isRedirectRule. If several
                                    // redirect-type options appear, the last one read decides
                                    // redirectValue.
                                    if ("redirect-rule".equals(canonicalValue))
                                        filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isRedirectRule.getValue());
                                    redirectValue = value;
                                } else
                                    return null;
                            }
                            break;
                        case 15:// csp
                            // Any csp option rejects the line.
                            return null;
                        default:
                            // A name that is neither a known option nor a request type maps to -1.
                            // The default case below then returns null, so one unknown option
                            // discards the whole rule.
                            switch (opt) {
                                case "image": typeIndex = 1; break;
                                case "media": typeIndex = 2; break;
                                case "object-subrequest": typeIndex = 4; break;
                                case "object": typeIndex = 3; break;
                                case "other": typeIndex = 5; break;
                                case "script": typeIndex = 6; break;
                                case "stylesheet": typeIndex = 8; break;
                                case "css": typeIndex = 7; break;
                                case "frame": typeIndex = 9; break;
                                case "subdocument": typeIndex = 10; break;
                                case "xhr": typeIndex = 11; break;
                                case "xmlhttprequest": typeIndex = 12; break;
                                case "websocket": typeIndex = 13; break;
                                case "font": typeIndex = 14; break;
                                case "popup": typeIndex = 15; break;
                                case "newtab": typeIndex = 16; break;
                                case "download": typeIndex = 17; break;
                                case "loadurl": typeIndex = 18; break;
                                case "doc": typeIndex = 19; break;
                                case "document": typeIndex = 20; break;
                                case "all": typeIndex = 0; break;
                                default:
                                    typeIndex = -1;
                                    break;
                            }

                            ContentType ct;
                            switch (typeIndex) {
                                case 0: // all
                                    if (negation) {
                                        return null;
                                    }
                                    // "all" cannot be negated, and it passes 0 on as the type
                                    // value.
                                    typeIndex = 0;
                                    break;
                                case 1: // image
                                    ct = ContentType.fromImage;
                                    typeIndex = ct.getValue();
                                    break;
                                case 2: // media
                                    ct = ContentType.fromMedia;
                                    typeIndex = ct.getValue();
                                    break;
                                case 4: // object-subrequest
                                case 3: // object
                                    ct = ContentType.fromObject;
                                    typeIndex = ct.getValue();
                                    break;
                                case 5: // other
                                    ct = ContentType.fromOther;
                                    typeIndex = ct.getValue();
                                    break;
                                case 6: // script
                                    ct = ContentType.fromScript;
                                    typeIndex = ct.getValue();
                                    break;
                                case 8: // stylesheet
                                case 7: // css
                                    ct = ContentType.fromStylesheet;
                                    typeIndex = ct.getValue();
                                    break;
                                case 9: // frame
                                case 10: // subdocument
                                    ct = ContentType.fromSubdocument;
                                    typeIndex = ct.getValue();
                                    break;
                                case 11: // xhr
                                case 12: // xmlhttprequest
                                    ct = ContentType.fromXmlHttpRequest;
                                    typeIndex = ct.getValue();
                                    break;
                                case 13: // websocket
                                    ct = ContentType.fromWebsocket;
                                    typeIndex = ct.getValue();
                                    break;
                                case 14: // font
                                    ct = ContentType.fromFont;
                                    typeIndex = ct.getValue();
                                    break;
                                case 15: // popup
                                    ct = ContentType.fromPopup;
                                    typeIndex = ct.getValue();
                                    break;
                                case 16: // newtab
                                    ct = ContentType.fromNewTab;
                                    typeIndex = ct.getValue();
                                    break;
                                case 17: // download
                                    ct = ContentType.fromDownload;
                                    typeIndex = ct.getValue();
                                    break;
                                case 18: // loadurl
                                    ct = ContentType.fromShouldOverrideUrlLoading;
                                    typeIndex = ct.getValue();
                                    break;
                                case 19: // doc
                                case 20: // document
                                    ct = ContentType.fromDocument;
                                    typeIndex = ct.getValue();
                                    break;
                                default:
                                    return null;
                            }
                            // For example, "~image" clears fromImage from the allowed mask, while
                            // "image" sets it in types.
                            if (negation) {
                                allowedRequestMask = ByteUtils.removeFlag(allowedRequestMask, typeIndex);
                            } else {
                                types = ByteUtils.addFlag(types, typeIndex);
                            }
                            break;
                    }
                }
                // Cuts the option text off, so the pattern scan below sees only the part before
                // the '$'.
                lineLen = dollarIndex;
            }

            // With no positive types, the allowed mask is used, meaning every type minus the
            // negated ones. With no negations, only the listed types are used. With both, their
            // intersection is used. For example, "$script,~image" yields script alone.
            if (types == 0) {
                filterFlags = filterFlags | allowedRequestMask;
            } else if (allowedRequestMask == ALL_TYPES) {
                filterFlags = filterFlags | types;
            } else {
                filterFlags = filterFlags | (types & allowedRequestMask);
            }

            String pattern = null;
            String hostname = null;
            // A body of at least two characters wrapped in slashes is a full regex. It is compiled
            // once here only to reject invalid syntax, and it is stored with its slashes and
            // original case.
            if ((lineLen - lineIndex >= 2) && (line.charAt(lineIndex) == '/') && (line.charAt(lineLen - 1) == '/')) {
                pattern = line.substring(lineIndex, lineLen);
                try {
                    compilePattern(pattern, false, false, true);
                } catch (Throwable e) {
                    return null;
                }
                filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isFullRegex.getValue());
            } else {
                // A trailing '|' anchors the match at the end of the URL.
                if (lineLen > 0 && line.charAt(lineLen - 1) == '|') {
                    filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isRightAnchor.getValue());
                    lineLen--;
                }

                // "||" anchors at a hostname and "|" anchors at the URL start. Checking for "||"
                // first keeps it from being read as two single anchors.
                if (lineIndex < lineLen && line.charAt(lineIndex) == '|') {
                    if (lineIndex < lineLen - 1 && line.charAt(lineIndex + 1) == '|') {
                        filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isHostnameAnchor.getValue());
                        lineIndex += 2;
                    } else {
                        filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isLeftAnchor.getValue());
                        lineIndex += 1;
                    }
                }

                // Scans the longest run of hostname characters after "||". The first other
                // character decides how the rest is matched.
                if (ByteUtils.hasFlag(filterFlags, ContentType.isHostnameAnchor.getValue())) {
                    int hostnameEnd = lineIndex;
                    while (hostnameEnd < lineLen && isHostnameChar(line.charAt(hostnameEnd))) {
                        hostnameEnd++;
                    }

                    // For example, in "||ads.com/x" the hostname is "ads.com" and the pattern "/x"
                    // gets a left anchor, so it must follow the hostname directly. When '^' or '*'
                    // comes next, that character stays in the pattern and the regex path is used.
                    // A middle '^' also gets a left anchor.
                    if (hostnameEnd != lineLen) {
                        hostname = line.substring(lineIndex, hostnameEnd);
                        final char c = line.charAt(hostnameEnd);
                        lineIndex = hostnameEnd;
                        if (c == '^') {
                            if (lineLen - hostnameEnd == 1) {
                                filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isRightAnchor.getValue());
                                // A trailing caret only closes the hostname, nothing is left to match
                                lineIndex = lineLen;
                            } else {
                                filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isRegex.getValue());
                                filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isLeftAnchor.getValue());
                            }
                        } else if (c == '*') {
                            filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isRegex.getValue());
                        } else {
                            filterFlags = ByteUtils.addFlag(filterFlags, ContentType.isLeftAnchor.getValue());
                        }
                    } else {
                        // The rest of the line is all hostname, as in "||ads.com", so no pattern
                        // remains.
                        hostname = line.substring(lineIndex, lineLen);
                        lineIndex = lineLen;
                    }
                }

                // A single trailing '*' adds nothing to a substring match, so it is dropped. Only
                // one '*' is removed.
                if ((lineLen - lineIndex > 0) && (line.charAt(lineLen - 1) == '*')) {
                    lineLen--;
                }

                // A leading '*' cancels a left anchor and is dropped. For "||" rules it is kept
                // because matchesPattern() and getTypeIds() read it as a wildcard on the
                // hostname's end.
                if (!ByteUtils.hasFlag(filterFlags, ContentType.isHostnameAnchor.getValue())) {
                    if ((lineLen - lineIndex > 0) && (line.charAt(lineIndex) == '*')) {
                        filterFlags = ByteUtils.removeFlag(filterFlags, ContentType.isLeftAnchor.getValue());
                        lineIndex++;
                    }
                }

                if (ByteUtils.hasFlag(filterFlags, ContentType.isLeftAnchor.getValue())) {
                    final int remaining = lineLen - lineIndex;
                    if ((remaining == 5 && ByteUtils.startsWithAt(line, "ws://", lineIndex)) ||
                            (remaining == 6 && ByteUtils.startsWithAt(line, "wss://", lineIndex))) {
                        filterFlags = ByteUtils.addFlag(filterFlags, ContentType.fromWebsocket.getValue());
                        filterFlags = ByteUtils.removeFlag(filterFlags, ContentType.isLeftAnchor.getValue());
                        filterFlags = ByteUtils.removeFlag(filterFlags, ContentType.fromHttp.getValue());
                        filterFlags = ByteUtils.removeFlag(filterFlags, ContentType.fromHttps.getValue());
                        lineIndex = lineLen;
                    } else if (remaining == 7 && ByteUtils.startsWithAt(line, "http://", lineIndex)) {
                        filterFlags = ByteUtils.addFlag(filterFlags, ContentType.fromHttp.getValue());
                        filterFlags = ByteUtils.removeFlag(filterFlags, ContentType.fromHttps.getValue());
                        filterFlags = ByteUtils.removeFlag(filterFlags, ContentType.isLeftAnchor.getValue());
                        lineIndex = lineLen;
                    } else if (remaining == 8 && ByteUtils.startsWithAt(line, "https://", lineIndex)) {
                        filterFlags = ByteUtils.addFlag(filterFlags, ContentType.fromHttps.getValue());
                        filterFlags = ByteUtils.removeFlag(filterFlags, ContentType.fromHttp.getValue());
                        filterFlags = ByteUtils.removeFlag(filterFlags, ContentType.isLeftAnchor.getValue());
                        lineIndex = lineLen;
                    } else if (remaining == 8 && ByteUtils.startsWithAt(line, "http*://", lineIndex)) {
                        filterFlags = ByteUtils.addFlag(filterFlags, ContentType.fromHttps.getValue());
                        filterFlags = ByteUtils.addFlag(filterFlags, ContentType.fromHttp.getValue());
                        filterFlags = ByteUtils.removeFlag(filterFlags, ContentType.isLeftAnchor.getValue());
                        lineIndex = lineLen;
                    }
                }

                // The pattern is lowercased here. isUnicode follows whether non-ASCII characters
                // remain. isRegex is set when a '^' or '*' is left, unless the hostname step
                // already set it.
                if (lineLen - lineIndex > 0) {
                    pattern = line.substring(lineIndex, lineLen).toLowerCase();
                    filterFlags = applyFlag(filterFlags, ContentType.isUnicode.getValue(), ByteUtils.hasNonAscii(pattern));

                    if (!ByteUtils.hasFlag(filterFlags, ContentType.isRegex.getValue())) {
                        filterFlags = applyFlag(filterFlags, ContentType.isRegex.getValue(), hasCaretOrStar(pattern, 0, pattern.length()));
                    }
                }

                // A non-ASCII hostname is stored as punycode and also sets isUnicode. That bit
                // then makes write() store the pattern in encoded form too.
                if (hostname != null) {
                    hostname = hostname.toLowerCase();
                    if (ByteUtils.hasNonAscii(hostname)) {
                        filterFlags = applyFlag(filterFlags, ContentType.isUnicode.getValue(), true);
                        hostname = ByteUtils.toPunycode(hostname);
                    }
                }
            }

            // compiledPattern is left null here, so getCompiledPattern() builds it on demand from
            // the final flags.
            NetworkFilter parsed = new NetworkFilter(filterFlags, pattern, hostname, domainFilter, denyAllowFilter, redirectValue, null);
            parsed.matchCase = matchCase;
            return parsed;
        } catch (Throwable e) {

        }
        return null;
    }

    /**
     * Reads the layout write() produces: the int flags, the presence byte, then each present field
     * in write() order. The pattern is read in encoded form when isUnicode is set. matchCase and
     * rawFilter are not in the stream, so a filter read back has false and null for them.
     */
    public static NetworkFilter readFrom(ByteStream stream) {
        int flags = stream.readInt();
        byte flag = stream.readByte();

        return new NetworkFilter(
                flags,
                (flag & 0x1) == (byte) 1 ? (ByteUtils.hasFlag(flags, ContentType.isUnicode.getValue()) ? stream.readString() : stream.readRawString()) : null,
                (flag & 0x2) == (byte) 2 ? stream.readString() : null,
                (flag & 0x4) == (byte) 4 ? PatternFilter.fromStream(stream) : null,
                (flag & 0x8) == (byte) 8 ? PatternFilter.fromStream(stream) : null,
                (flag & 0x10) == (byte) 16 ? stream.readValue() : null,
                null
        );
    }

    public boolean isWebsocket() {
        return ByteUtils.hasFlag(flags, ContentType.fromWebsocket.getValue());
    }

    public boolean isHttps() {
        return ByteUtils.hasFlag(flags, ContentType.fromHttps.getValue());
    }

    public boolean isImage() {
        return ByteUtils.hasFlag(flags, ContentType.fromImage.getValue());
    }

    public boolean isMedia() {
        return ByteUtils.hasFlag(flags, ContentType.fromMedia.getValue());
    }

    public boolean isDocument() {
        return ByteUtils.hasFlag(flags, ContentType.fromDocument.getValue());
    }

    public boolean isDownload() {
        return ByteUtils.hasFlag(flags, ContentType.fromDownload.getValue());
    }

    public boolean isFirstParty() {
        return ByteUtils.hasFlag(flags, ContentType.firstParty.getValue());
    }

    /**
     * True only when every one of the fifteen type bits is set, so a rule limited to any type list
     * is not all-types unless it lists every type.
     */
    public boolean isAllTypes() {
        return getTypeBits() == ALL_TYPES;
    }

    public boolean isHttp() {
        return ByteUtils.hasFlag(flags, ContentType.fromHttp.getValue());
    }

    public boolean isFont() {
        return ByteUtils.hasFlag(flags, ContentType.fromFont.getValue());
    }

    /**
     * Checks run from cheapest to costliest and stop at the first failure. A secure request needs
     * fromHttps and an http request needs fromHttp. A first-party request needs the firstParty bit
     * and a third-party request needs the thirdParty bit. The domain list is tested against the
     * source host, while a denyallow match on the target host refuses the request.
     */
    public boolean matchesOptions(NetworkFilter filter, FilterRequest request) {
        boolean typeMatches = filter.hasRequestType(request.getRequestType());
        if (!typeMatches) {
            return false;
        }

        boolean schemeMatches = (!request.isSecure() || filter.isHttps()) && (!request.isHttpRequest() || filter.isHttp());
        if (!schemeMatches) {
            return false;
        }

        boolean isFirstParty = filter.isFirstParty() || !request.isFirstParty();
        if (!isFirstParty) {
            return false;
        }

        boolean isThirdParty = filter.isThirdParty() || !request.isThirdParty();
        if (!isThirdParty) {
            return false;
        }

        if (filter.domainFilter != null && !filter.domainFilter.matches(request.getSourceHost(), request.getSourceHostLower())) {
            return false;
        }

        return !(filter.denyAllowFilter != null && filter.denyAllowFilter.matches(request.getTargetHost(), request.getTargetHostLower()));
    }

    @Override
    public void write(ByteStream stream) {
        stream.writeInt(flags);
        // The position of the placeholder byte, needed so it can be overwritten once all fields
        // are known.
        int sizeOffset = stream.getPosition();
        stream.writeByte((byte) 0);

        byte flag = 0;
        if (pattern != null) {
            flag = (byte) (flag | 0x1);
            if (isUnicode())
                stream.writeEncodedString(pattern);
            else
                stream.writeString(pattern);
        }

        if (hostname != null) {
            flag = (byte) (flag | 0x2);
            stream.writeString(hostname);
        }

        if (domainFilter != null) {
            flag = (byte) (flag | 0x4);
            domainFilter.write(stream);
        }

        if (denyAllowFilter != null) {
            flag = (byte) (flag | 0x8);
            denyAllowFilter.write(stream);
        }

        if (redirect != null) {
            flag = (byte) (flag | 0x10);
            stream.writeValue(redirect);
        }

        // Fill in the presence mask reserved above
        stream.putByte(sizeOffset, flag);
    }

    /**
     * Starts from a fixed seed XORed with the flags and lets each domain filter fold itself in.
     * Then each character of the pattern, the hostname and the redirect is mixed in with hash * 31
     * ^ char, with int overflow wrapping silently. The flags arrive as a parameter so that
     * getHashIgnoringBadFilter() can pass altered flags.
     */
    public int computeHash(int flags, String pattern, String hostname, PatternFilter domainFilter, PatternFilter denyAllowFilter, String redirect) {
        int hash = 0x3BD7D ^ flags;

        if (domainFilter != null)
            hash = domainFilter.computeHash(hash);
        if (denyAllowFilter != null)
            hash = denyAllowFilter.computeHash(hash);

        if (pattern != null) {
            for (int i = 0; i < pattern.length(); i++) {
                hash = (hash * 31) ^ (pattern.charAt(i));
            }
        }

        if (hostname != null) {
            for (int i = 0; i < hostname.length(); i++) {
                hash = (hash * 31) ^ (hostname.charAt(i));
            }
        }

        if (redirect != null) {
            for (int i = 0; i < redirect.length(); i++) {
                hash = (hash * 31) ^ (redirect.charAt(i));
            }
        }

        return hash;
    }

    public boolean matchesPattern(NetworkFilter filter, FilterRequest request) {
        boolean matched = false;
        final String url = request.getUrl();

        if (url == null) {
            return false;
        }

        final String lowercaseUrl = url;
        final String lowercasePattern = filter.getPatternLower();
        if (filter.isHostnameAnchor()) {
            String hostname = filter.getHostnameLower();
            final boolean matchesWildcard = !TextUtils.isEmpty(filter.pattern) && filter.pattern.charAt(0) == '*';
            final boolean matchesHostname = domainMatches(hostname, request.getHost(), matchesWildcard);
            if (!matchesHostname) {
                return false;
            }

            // For "||ads.com^x" the compiled pattern is left-anchored, so the separator has to
            // come right after the hostname in the remaining text.
            if (filter.isRegexOrFull()) {
                int index = lowercaseUrl.indexOf(hostname);
                final String urlAfterHostname = lowercaseUrl.substring(index + hostname.length());
                matched = filter.getCompiledPattern().matcher(urlAfterHostname).find();
            } else if (filter.isRightAnchor() && filter.isLeftAnchor()) {
                int index = lowercaseUrl.indexOf(hostname);
                final String urlAfterHostname = lowercaseUrl.substring(index + hostname.length());
                matched = lowercasePattern.equals(urlAfterHostname);
            } else if (filter.isRightAnchor()) {
                final String host = request.getHost();
                if (filter.hasPattern()) {
                    matched = lowercaseUrl.endsWith(lowercasePattern);
                } else {
                    if (hostname.length() == host.length()) {
                        matched = true;
                    } else {
                        matched = host.endsWith(hostname);
                    }
                }
            } else if (filter.isLeftAnchor()) {
                int index = lowercaseUrl.indexOf(hostname);
                final boolean urlAfterHostname = ByteUtils.startsWithAt(lowercaseUrl, lowercasePattern, index + hostname.length());
                matched = urlAfterHostname;
            } else if (filter.hasPattern()) {
                int index = lowercaseUrl.indexOf(hostname);
                final String urlAfterHostname = lowercaseUrl.substring(index + hostname.length());
                matched = urlAfterHostname.contains(lowercasePattern);
            } else {
                matched = true;
            }

        } else if (filter.isRegexOrFull()) {
            matched = filter.getCompiledPattern().matcher(lowercaseUrl).find();
        } else if (filter.isLeftAnchor() && filter.isRightAnchor()) {
            matched = lowercaseUrl.equals(lowercasePattern);
        } else if (filter.isLeftAnchor()) {
            matched = ByteUtils.startsWith(lowercaseUrl, lowercasePattern);
        } else if (filter.isRightAnchor()) {
            matched = lowercaseUrl.endsWith(lowercasePattern);
        } else if (filter.hasPattern()) {
            matched = lowercaseUrl.contains(lowercasePattern);
        } else {
            matched = true;
        }

        return matched;
    }

    /**
     * Builds the index keys once. Each inner array is one key, and the filter is meant to be found
     * under every key in the outer array. The domain, pattern and hostname tokens are collected
     * first. Then one of three shapes is chosen: one key per domain, one key per request type, or
     * a single key holding all the tokens.
     */
    public int[][] getTypeIds() {
        if (cachedTypeIds == null) {
            final IdList ids = new IdList();

            // A single plain domain option contributes its id as a token
            if (domainFilter != null
                    && domainFilter.getIncludeExact() != null
                    && domainFilter.getExcludeExact() == null
                    && domainFilter.getExcludeWildcards() == null
                    && domainFilter.getIncludeWildcards() == null
                    && domainFilter.getIncludeExact().length == 1) {
                ids.add(domainFilter.getIncludeExact()[0]);
            }

            if (!isFullRegex()) {
                if (pattern != null) {
                    // Tells ByteUtils whether the pattern's start and end are open. The end is
                    // open only for plain patterns without a right anchor, and the start is open
                    // unless the pattern is left-anchored.
                    boolean tokenizeEnd = isPlain() && !isRightAnchor();
                    boolean tokenizeStart = isLeftAnchor() == false;
                    ByteUtils.addPatternIds(pattern, tokenizeStart, tokenizeEnd, ids);
                }
                if (hostname != null) {
                    final boolean tokenizeStart = false;
                    // The hostname's start is never open. Its end is open when the pattern starts
                    // with '*', matching the wildcard mode used in matchesPattern().
                    final boolean tokenizeEnd = !TextUtils.isEmpty(pattern) && pattern.charAt(0) == '*';
                    ByteUtils.addHostnameIds(hostname, tokenizeStart, tokenizeEnd, ids);
                }
            } else {
                // Full regex filters are tokenized from the whole pattern only
                if (pattern != null) {
                    ByteUtils.addFullRegexIds(pattern, ids);
                }
            }

            // When IdList reports the tokens as simple and the domain list holds only exact
            // includes, each included domain id becomes its own one-element key. For example, a
            // rule with three domains gets three keys.
            if (ids.isSimple() && domainFilter != null &&
                    domainFilter.getIncludeExact() != null &&
                    domainFilter.getExcludeExact() == null &&
                    domainFilter.getExcludeWildcards() == null &&
                    domainFilter.getIncludeWildcards() == null) {
                cachedTypeIds = new int[domainFilter.getIncludeExact().length][1];

                for (int i = 0; i < domainFilter.getIncludeExact().length; i++) {
                    cachedTypeIds[i][0] = domainFilter.getIncludeExact()[i];
                }

                return cachedTypeIds;
            }

            // Otherwise a type-limited rule with simple tokens is keyed once per request type from
            // buildTypeIds(). An empty result falls through to the single-key form.
            if (ids.isSimple() && !isAllTypes()) {
                int[][] exactTypeIds = buildTypeIds();
                if (exactTypeIds.length > 0) {
                    cachedTypeIds = exactTypeIds;
                    return exactTypeIds;
                }
            }

            // A scheme token is added only when exactly one of http and https is allowed. When
            // both or neither are allowed, no token is added.
            if (isHttp() && !isHttps()) {
                ids.add(HTTP_HASH);
            } else if (isHttps() && !isHttp()) {
                ids.add(HTTPS_HASH);
            }

            // The fallback is one key holding every collected token.
            return cachedTypeIds = new int[][]{ids.toArray()};
        }

        return cachedTypeIds;
    }

    public boolean isBadFilter() {
        return ByteUtils.hasFlag(flags, ContentType.isBadFilter.getValue());
    }

    @Override
    public int getSize() {
        // The 5 covers the flags int and the presence byte that write() emits. The field sizes are
        // added in a different order from the one they are written in, which does not change the
        // sum.
        int size = 0x5;
        if (pattern != null) {
            size += isUnicode() ? ByteUtils.unicodeSize(pattern) : ByteUtils.asciiSize(pattern);
        }

        if (hostname != null) {
            size += ByteUtils.hostSize(hostname);
        }

        if (domainFilter != null) {
            size += domainFilter.getSerializedSize();
        }

        if (redirect != null) {
            size += ByteUtils.redirectSize(redirect);
        }

        if (denyAllowFilter != null) {
            size += denyAllowFilter.getSerializedSize();
        }

        return size;
    }

    /**
     * Returns one single-element key for each request-type bit set, in a fixed order, with at most
     * fifteen keys. A rule with no type bits gets an empty array.
     */
    public final int[][] buildTypeIds() {
        List<int[]> arr = new ArrayList<>(15);

        if (isDocument()) {
            arr.add(new int[]{RequestType.document.getValue()});
        }

        if (isImage()) {
            arr.add(new int[]{RequestType.image.getValue()});
        }

        if (isMedia()) {
            arr.add(new int[]{RequestType.media.getValue()});
        }

        if (isObject()) {
            arr.add(new int[]{RequestType.object.getValue()});
        }

        if (isOther()) {
            arr.add(new int[]{RequestType.other.getValue()});
        }

        if (isScript()) {
            arr.add(new int[]{RequestType.script.getValue()});
        }

        if (isStylesheet()) {
            arr.add(new int[]{RequestType.stylesheet.getValue()});
        }

        if (isSubdocument()) {
            arr.add(new int[]{RequestType.sub_frame.getValue()});
        }

        if (isWebsocket()) {
            arr.add(new int[]{RequestType.websocket.getValue()});
        }

        if (isXmlHttpRequest()) {
            arr.add(new int[]{RequestType.xhr.getValue()});
        }

        if (isFont()) {
            arr.add(new int[]{RequestType.font.getValue()});
        }

        if (isPopup()) {
            arr.add(new int[]{RequestType.popup.getValue()});
        }

        if (isNewTab()) {
            arr.add(new int[]{RequestType.newTab.getValue()});
        }

        if (isDownload()) {
            arr.add(new int[]{RequestType.download.getValue()});
        }

        if (isShouldOverrideUrlLoading()) {
            arr.add(new int[]{RequestType.loadUrl.getValue()});
        }

        return arr.toArray(new int[0][0]);
    }

    public String getRedirectLower() {
        return ByteUtils.toLowerSafe(redirect);
    }

    public int getFlags() {
        return flags;
    }

    public String getRawFilter() {
        return rawFilter;
    }

    public String getHostnameLower() {
        return ByteUtils.toLowerSafe(hostname);
    }

    /**
     * Computed once from the current fields. A later change to flags or the other fields is not
     * reflected.
     */
    public int getHash() {
        if (cachedHash == null) {
            cachedHash = computeHash(flags, pattern, hostname, domainFilter, denyAllowFilter, redirect);
        }
        return cachedHash;
    }

    public int getTypeBits() {
        return getFlags() & ALL_TYPES;
    }

    public String getPatternLower() {
        return ByteUtils.toLowerSafe(pattern);
    }

    /**
     * Clears only the badfilter bit before hashing. For example, "||ads.com^$badfilter" then
     * hashes the same as "||ads.com^", which lets the first be paired with the rule it cancels.
     */
    public int getHashIgnoringBadFilter() {
        final int blackMask = ~ContentType.isBadFilter.getValue();
        return computeHash(flags & blackMask, pattern, hostname, domainFilter, denyAllowFilter, redirect);
    }

    public boolean isPopup() {
        return ByteUtils.hasFlag(flags, ContentType.fromPopup.getValue());
    }

    public boolean isScript() {
        return ByteUtils.hasFlag(flags, ContentType.fromScript.getValue());
    }

    public boolean isOther() {
        return ByteUtils.hasFlag(flags, ContentType.fromOther.getValue());
    }

    public boolean isSubdocument() {
        return ByteUtils.hasFlag(flags, ContentType.fromSubdocument.getValue());
    }

    public boolean isXmlHttpRequest() {
        return ByteUtils.hasFlag(flags, ContentType.fromXmlHttpRequest.getValue());
    }

    public boolean isShouldOverrideUrlLoading() {
        return ByteUtils.hasFlag(flags, ContentType.fromShouldOverrideUrlLoading.getValue());
    }

    public boolean isStylesheet() {
        return ByteUtils.hasFlag(flags, ContentType.fromStylesheet.getValue());
    }

    public boolean isNewTab() {
        return ByteUtils.hasFlag(flags, ContentType.fromNewTab.getValue());
    }

    public boolean isObject() {
        return ByteUtils.hasFlag(flags, ContentType.fromObject.getValue());
    }

    public boolean isRightAnchor() {
        return ByteUtils.hasFlag(flags, ContentType.isRightAnchor.getValue());
    }

    public boolean isSpecificHide() {
        return ByteUtils.hasFlag(flags, ContentType.isSpecificHide.getValue());
    }

    public boolean isRedirectRule() {
        return ByteUtils.hasFlag(flags, ContentType.isRedirectRule.getValue());
    }

    /**
     * isRegex covers patterns with '^' or '*', and isFullRegex covers /…/ rules. Both send
     * matching through getCompiledPattern().
     */
    public boolean isRegexOrFull() {
        return ByteUtils.hasFlag(flags, ContentType.isRegex.getValue()) || ByteUtils.hasFlag(flags, ContentType.isFullRegex.getValue());
    }

    public boolean isHostnameAnchor() {
        return ByteUtils.hasFlag(flags, ContentType.isHostnameAnchor.getValue());
    }

    public boolean isImportant() {
        return ByteUtils.hasFlag(flags, ContentType.isImportant.getValue());
    }

    public boolean isGenericHide() {
        return ByteUtils.hasFlag(flags, ContentType.isGenericHide.getValue());
    }

    public boolean hasRedirect() {
        return this.redirect != null;
    }

    public boolean isLeftAnchor() {
        return ByteUtils.hasFlag(flags, ContentType.isLeftAnchor.getValue());
    }

    public boolean isPlain() {
        return !isRegexOrFull();
    }

    /**
     * The request type's value is tested as a bit of flags. A null type matches only all-types
     * rules.
     */
    public boolean hasRequestType(RequestType requestType) {
        if (requestType != null) {
            return ByteUtils.hasFlag(flags, requestType.getValue());
        }

        return isAllTypes();
    }

    /**
     * Matches only on whole host labels. An empty filter hostname matches any host, and a null
     * request host matches none. Only the first occurrence found by indexOf is considered. For
     * "ads.com", the host "x.ads.com" matches because a '.' comes before it, and "badads.com"
     * fails because a 'd' comes before it. In wildcard mode, a match at the start may be followed
     * by any character, so "ads.comx" passes.
     */
    public boolean domainMatches(String filterHostname, String requestHostname, boolean wildcard) {
        if (TextUtils.isEmpty(filterHostname)) {
            return true;
        }

        if (requestHostname == null) {
            return false;
        }

        final int filterLen = filterHostname.length();
        final int requestLen = requestHostname.length();

        if (filterLen > requestLen) {
            return false;
        } else if (filterLen == requestLen) {
            return filterHostname.equals(requestHostname);
        } else {
            int index = requestHostname.indexOf(filterHostname);
            if (index == -1) {
                return false;
            } else {
                if (index == 0) {
                    return wildcard ||
                            requestHostname.charAt(filterLen) == '.' ||
                            filterHostname.charAt(filterLen - 1) == '.';
                } else {
                    if (requestHostname.length() == filterLen + index) {
                        return requestHostname.charAt(index - 1) == '.' ||
                                filterHostname.charAt(0) == '.';
                    } else {
                        return (wildcard || requestHostname.charAt(index + filterLen) == '.' || filterHostname.charAt(filterLen - 1) == '.') &&
                                (requestHostname.charAt(index - 1) == '.' || filterHostname.charAt(0) == '.');
                    }
                }
            }
        }
    }

    public boolean isException() {
        return ByteUtils.hasFlag(flags, ContentType.isException.getValue());
    }

    public boolean isFullRegex() {
        return ByteUtils.hasFlag(flags, ContentType.isFullRegex.getValue());
    }

    public boolean isHideBoth() {
        return isSpecificHide() && isGenericHide();
    }

    public boolean hasPattern() {
        return pattern != null;
    }

    /**
     * Compiled once with the current anchor flags. For example, "||ads.com*x" keeps the pattern
     * "*x", which compiles to ".*x".
     */
    public Pattern getCompiledPattern() {
        if (compiledPattern == null) {
            if (pattern != null && isRegexOrFull()) {
                compiledPattern = compilePattern(pattern, isLeftAnchor(), isRightAnchor(), isFullRegex());
            } else {
                compiledPattern = MATCH_ALL;
            }
        }

        return compiledPattern;
    }

    /**
     * Returns this so the call can be chained after parse().
     */
    public NetworkFilter setRawFilter(String filter) {
        this.rawFilter = filter;
        return this;
    }

    public boolean isThirdParty() {
        return ByteUtils.hasFlag(flags, ContentType.thirdParty.getValue());
    }

    public boolean isUnicode() {
        return ByteUtils.hasFlag(flags, ContentType.isUnicode.getValue());
    }

    /**
     * The option checks run first, so the URL is scanned only for rules whose type, scheme, party
     * and domains already fit.
     */
    public boolean matches(FilterRequest request) {
        return matchesOptions(this, request) && matchesPattern(this, request);
    }

    // The names the engine's other classes call these members by.
    public int[][] getKeys() {
        return getTypeIds();
    }

    /**
     * A "$badfilter" rule is not indexed; it only cancels the rule it names.
     */
    public boolean isUnmapped() {
        return isBadFilter();
    }

    public int getId() {
        return getHash();
    }

    public int getRuleId() {
        return getHash();
    }

    public void setRaw(String raw) {
        setRawFilter(raw);
    }

    public String getRule() {
        return rawFilter;
    }

    public void setRule(String rule) {
        setRawFilter(rule);
    }

    public NetworkFilter compile(String rule) {
        return setRawFilter(rule);
    }

    public NetworkFilter toFilterRule(String rule) {
        return setRawFilter(rule);
    }

    public boolean isGeneric() {
        return isGenericHide();
    }

    public boolean isSpecial() {
        return isSpecificHide();
    }

    public boolean isHtml() {
        return isGenericHide();
    }

    public boolean isHardBlock() {
        return isHideBoth();
    }

    /**
     * The rule lists sort rules as exception ("script" list), important ("image" list), redirect
     * ("style" list) or plain; this is the redirect test.
     */
    public boolean isStyle() {
        return hasRedirect();
    }

    public boolean isPriority() {
        return isImportant();
    }

    public boolean isBlocking() {
        return !isException();
    }

    public String getOption() {
        return getRedirectLower();
    }

    public boolean isRedirect() {
        return hasRedirect();
    }

    public String getRedirectResource() {
        return redirect;
    }

    public String getHost() {
        return hostname;
    }

    public String getPattern() {
        return pattern;
    }

    public String getText() {
        return rawFilter;
    }

    public boolean isMatchCase() {
        return matchCase;
    }

    public boolean isDomainOption() {
        return domainFilter != null;
    }

    public boolean isPopupOption() {
        // True only when popup is one of a restricted set of types, not when the rule covers every
        // type.
        return isPopup() && !isAllTypes();
    }
}
