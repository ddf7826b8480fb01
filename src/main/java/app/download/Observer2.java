/*
 * Subscription that also receives start, each value, an error, or completion.
 */
package app.download;

public interface Observer2<T> extends Subscription {
    void onComplete();
    void onError(Throwable t);
    void onStart();
    void onNext(T value);
}
