/*
 * Wraps an already computed value as a Lazy, so getValue just returns it; toString prints "null"
 * for a null value.
 */
package app.download;

import java.io.Serializable;

public final class ValueLazy<T> implements Lazy<T>, Serializable {

    public final T value;

    public ValueLazy(T value) {
        this.value = value;
    }

    @Override
    public T getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
