package app.download;

import java.io.Serializable;

/**
 * Runs the initializer once, under a lock (the given one, or this holder), and keeps the value;
 * the initializer is dropped afterwards.
 */
public final class SynchronizedLazyImpl<T> implements Lazy<T>, Serializable {
    private static final Object UNINITIALIZED = new Object();

    public Initializer<? extends T> initializer;
    public volatile Object value = UNINITIALIZED;
    public final Object lock;

    public SynchronizedLazyImpl(Initializer<? extends T> initializer, Object lock) {
        this.initializer = initializer;
        this.lock = lock == null ? this : lock;
    }

    /** Bit 2 of mask means the lock was left out, so this holder is the lock. */
    public SynchronizedLazyImpl(Initializer<? extends T> initializer, Object lock, int mask, Object marker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getValue() {
        Object v1 = value;
        if (v1 != UNINITIALIZED) {
            return (T) v1;
        }
        synchronized (lock) {
            Object v2 = value;
            if (v2 != UNINITIALIZED) {
                return (T) v2;
            }
            T typedValue = initializer.invoke();
            value = typedValue;
            initializer = null;
            return typedValue;
        }
    }

    public boolean isInitialized() {
        return value != UNINITIALIZED;
    }

    @Override
    public String toString() {
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
