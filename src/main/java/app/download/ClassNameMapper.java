package app.download;

/** Gives the text shown for a class in a stack trace, or null for none. */
public interface ClassNameMapper {
    String map(Class<?> cls, String simpleName);
}
