package app.download;

public class LazyKt {
    /**
     * Creates a [Lazy] backed by [SynchronizedLazyImpl] that runs [initializer] on first access.
     */
    public static final <T> Lazy<T> lazy(Initializer<? extends T> initializer) {
        // The initializer must not be null; this is checked before any holder is built.
        Checks.checkNotNullParam(initializer, "initializer");
        return new SynchronizedLazyImpl<>(initializer, null, 2, null);
    }
}
