package app.download;

/** Receives the result of a suspended computation. */
public interface Resumable<T> {
    void resumeWith(Object result);
}
