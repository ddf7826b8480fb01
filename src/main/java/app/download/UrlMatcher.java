package app.download;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the links in a text one after another: group(1) is each link with its scheme
 * (http://..., ftp://..., magnet:?..., content://...), up to the first blank, quote or angle
 * bracket.
 */
public class UrlMatcher {
    public static final Pattern URL = Pattern.compile(
            "((?:[a-zA-Z][a-zA-Z0-9+.\\-]{1,15}://|magnet:\\?)[^\\s\"'<>]+)");
    private final Matcher matcher;

    public UrlMatcher(CharSequence text) {
        this.matcher = URL.matcher(text);
    }

    public boolean find() {
        return matcher.find();
    }

    public String group(int group) {
        return matcher.group(group);
    }
}
