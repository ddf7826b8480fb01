package app.download;

/** Finds a class by name, or gives null. */
public interface ClassLookup {
    Class<?> loadClass(String className);
}
