/*
 * Static pass-through to android.os.Trace; begin and end calls must pair on one thread.
 */
package app.download;

import android.os.Trace;

public final class TraceSections {
    public static void endSection() {
        Trace.endSection();
    }

    public static void beginSection(String paramString) {
        Trace.beginSection(paramString);
    }
}
