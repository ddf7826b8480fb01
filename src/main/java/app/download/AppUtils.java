package app.download;

/**
 * The app's helpers as some classes name them: DbUtils2's, plus the few below.
 */
public class AppUtils extends DbUtils2 {
    public static boolean stringEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** s without the given characters at both ends. */
    public static String trim(String s, String chars) {
        return trimString(s, chars);
    }

    /** Whether this is a release build (not debuggable). */
    public static boolean isReleaseBuild() {
        android.content.Context c = getAppContext();
        return c != null && (c.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
