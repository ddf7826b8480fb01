package app.download;

/** Looks classes up without initializing them, through this class's loader. */
public class DefaultClassLookup implements ClassLookup {
    @Override
    public Class<?> loadClass(String className) {
        try {
            return Class.forName(className, false, DefaultClassLookup.class.getClassLoader());
        } catch (Throwable e) {
            return null;
        }
    }
}
