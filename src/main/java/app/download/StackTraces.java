/*
 * Renders stack trace elements as text by registering a formatter with StackTraceSupport in a
 * static initializer, so it is installed when this class is first initialized, for example by the
 * first call to print or stackTraceString. Each element becomes class.method followed by a source
 * marker, optionally with bracketed class details. print and stackTraceString only delegate to
 * StackTraceSupport.
 */
package app.download;

public class StackTraces {
    /**
     * classInfo reads both fields on every call, so reassigning them changes all later formatting.
     */
    public static ClassNameMapper classNameMapper = new DefaultClassNameMapper();
    public static ClassLookup classLookup = new DefaultClassLookup();

    static {
        StackTraceSupport.setFormatter(new StackTraceFormatter() {
            public String unknownSourceText() {
                return "(Unknown Source)";
            }

            public String nativeMethodText() {
                return "(Native Method)";
            }

            @Override
            public String classInfo(StackTraceElement element) {
                StringBuilder sb = new StringBuilder();
                String className = element.getClassName();
                Class<?> cls = classLookup.loadClass(className);

                // If the class cannot be loaded, nothing is appended and classInfo returns an
                // empty string.
                if (cls != null) {
                    String textByReflected = StackTraceSupport.moduleOf(cls);
                    String textByMapping = StackTraceSupport.mappedName(classNameMapper, cls, StackTraceSupport.simpleName(className));

                    if (textByReflected != null || textByMapping != null) {
                        // Module text wins over mapped text; with module "core" and mapping "Foo"
                        // this yields " [core:Foo]", while module "core-Foo" with mapping "Foo"
                        // yields " [core-Foo]" because the mapping is already contained.
                        sb.append(" [").append(textByReflected != null ? textByReflected : textByMapping);

                        if (textByReflected != null && textByMapping != null && !textByReflected.contains(textByMapping)) {
                            sb.append(":").append(textByMapping);
                        }

                        sb.append("]");
                    }
                }

                return sb.toString();
            }

            @Override
            public String formatHeader(StackTraceElement element) {
                return "";
            }

            @Override
            public String format(StackTraceElement element, boolean enableClassinfo) {
                StringBuilder sb = new StringBuilder();
                sb.append(element.getClassName()).append(".").append(element.getMethodName());

                String name = null;

                // The native check comes first, and a null or empty file name falls through to the
                // unknown-source marker.
                if (element.isNativeMethod()) {
                    name = nativeMethodText();
                } else if (element.getFileName() != null && element.getFileName().length() > 0) {
                    sb.append("(").append(element.getFileName());

                    // Negative line numbers are dropped, giving "a.B.run(B.java)" instead of
                    // "a.B.run(B.java:12)".
                    if (element.getLineNumber() >= 0) {
                        sb.append(":").append(element.getLineNumber());
                    }
                    name = ")";
                } else {
                    name = unknownSourceText();
                }

                sb.append(name);

                if (enableClassinfo) {
                    sb.append(classInfo(element));
                }

                return sb.toString();
            }
        });
    }

    public static void print(String message) {
        StackTraceSupport.print(message);
    }

    public static String stackTraceString(Throwable throwable) {
        return StackTraceSupport.stackTraceString(throwable);
    }
}
