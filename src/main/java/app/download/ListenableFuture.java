/*
 * Extends Future with addListener, which takes a Runnable and an Executor.
 */
package app.download;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {

    void addListener(Runnable listener, Executor executor);
}
