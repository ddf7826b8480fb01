/*
 * Generic single-method interface whose get produces a value of type T.
 */
package app.download;

public interface Supplier<T> {

    T get();
}
