/*
 * Base for text matchers: each subclass decides whether a given text matches the stored query,
 * optionally ignoring case.
 */
package app.download;

abstract public class TextQueryBase {
    public String query;

    abstract public boolean matches(CharSequence text, boolean ignoreCase);

    public String getQuery() {
        return query;
    }
}
