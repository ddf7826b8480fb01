package app.download;

/** A two-argument callback: the caller (or any source object) and the value it hands on. */
public interface Callback<T> {
    void call(Object source, T value);
}
