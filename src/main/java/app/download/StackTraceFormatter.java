package app.download;

/** How one frame of a stack trace is written. */
public interface StackTraceFormatter {
    /** Where the frame's class comes from, e.g. " [app.jar:1.2]", or "" when unknown. */
    String classInfo(StackTraceElement element);

    /** Text put before each frame. */
    String formatHeader(StackTraceElement element);

    String format(StackTraceElement element, boolean enableClassinfo);
}
