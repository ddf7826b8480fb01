package app.download;

/** A value that is computed at most once, on first use. */
public interface Lazy<T> {
    T getValue();
}
