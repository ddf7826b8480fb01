package app.download;

/**
 * A fixed-size pool: release keeps an instance while there is room, acquire hands back the most
 * recently released one, or null when the pool is empty.
 */
public class SimpleObjectPool<T> implements ObjectPool<T> {
    public final Object[] pool;
    public int poolSize;

    public SimpleObjectPool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        this.pool = new Object[maxPoolSize];
    }

    @Override
    @SuppressWarnings("unchecked")
    public T acquire() {
        if (poolSize > 0) {
            int last = poolSize - 1;
            T instance = (T) pool[last];
            pool[last] = null;
            poolSize--;
            return instance;
        }
        return null;
    }

    @Override
    public boolean release(T instance) {
        for (int i = 0; i < poolSize; i++) {
            if (pool[i] == instance) {
                throw new IllegalStateException("Already in the pool!");
            }
        }
        if (poolSize < pool.length) {
            pool[poolSize] = instance;
            poolSize++;
            return true;
        }
        return false;
    }

    @Override
    public void releaseAll(T[] target, int remainingSize) {
        if (remainingSize > target.length) {
            remainingSize = target.length;
        }
        for (int i = 0; i < remainingSize; i++) {
            release(target[i]);
        }
    }
}
