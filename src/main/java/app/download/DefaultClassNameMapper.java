package app.download;

/** Shows the implementation version of the class's package, when its jar declares one. */
public class DefaultClassNameMapper implements ClassNameMapper {
    @Override
    public String map(Class<?> cls, String simpleName) {
        Package pkg = cls.getPackage();
        return pkg == null ? null : pkg.getImplementationVersion();
    }
}
