package app.download;

/** Computes the value of a Lazy. */
public interface Initializer<T> {
    T invoke();
}
