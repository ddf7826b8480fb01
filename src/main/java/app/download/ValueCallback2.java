/*
 * Single-method callback that consumes one value of type T and returns nothing.
 */
package app.download;

public interface ValueCallback2<T> {
    void onValue(T value);
}
