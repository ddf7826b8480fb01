package app.download;

import java.security.CodeSource;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Writes stack traces with the formatter set once at start, frame by frame. */
public final class StackTraceSupport {
    public static volatile StackTraceFormatter formatter;

    private StackTraceSupport() {
    }

    public static void setFormatter(StackTraceFormatter stackTraceFormatter) {
        formatter = stackTraceFormatter;
    }

    /** The file name of the jar or directory the class was loaded from, or null. */
    public static String moduleOf(Class<?> cls) {
        try {
            CodeSource source = cls.getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) {
                return null;
            }
            String path = source.getLocation().getPath();
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            return path.substring(path.lastIndexOf('/') + 1);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String mappedName(ClassNameMapper mapper, Class<?> cls, String simpleName) {
        return mapper == null ? null : mapper.map(cls, simpleName);
    }

    /** The class name without its package. */
    public static String simpleName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    public static void print(String message) {
        System.err.println(message);
    }

    /** The throwable, each frame on its own line, then its causes, each cause once. */
    public static String stackTraceString(Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = throwable;
        String prefix = "";
        while (current != null && seen.add(current)) {
            sb.append(prefix).append(current).append('\n');
            for (StackTraceElement element : current.getStackTrace()) {
                sb.append("\tat ");
                if (formatter != null) {
                    sb.append(formatter.formatHeader(element)).append(formatter.format(element, true));
                } else {
                    sb.append(element);
                }
                sb.append('\n');
            }
            prefix = "Caused by: ";
            current = current.getCause();
        }
        return sb.toString();
    }
}
