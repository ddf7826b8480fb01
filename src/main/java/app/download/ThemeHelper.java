/*
 * Final class with no members, so it carries no behavior.
 */
package app.download;

public final class ThemeHelper {
}
