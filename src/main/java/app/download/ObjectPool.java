package app.download;

/**
 * @param <T> The class of objects we are pooling
 */
public interface ObjectPool<T> {

     T acquire();

     boolean release(final T instance);

     void releaseAll(T[] target, int remainingSize);

}
