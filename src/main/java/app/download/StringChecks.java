/*
 * Static pass-through returning StringUtil.isValid's result for the given string.
 */
package app.download;

public class StringChecks {
    public static boolean isValid(String string) {
        return StringUtil.isValid(string);
    }
}
