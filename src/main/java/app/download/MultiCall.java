package app.download;

import app.CancelSignal;

import java.io.Closeable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cancel signal of a batch of source downloads: cancelAll stops the batch and closes the
 * connections still open in it; release forgets them once the batch is over.
 */
public class MultiCall extends CancelSignal {
    private final Set<Closeable> calls = ConcurrentHashMap.newKeySet();

    /**
     * A connection of the batch, closed by cancelAll (at once when already cancelled).
     */
    public void add(Closeable call) {
        calls.add(call);
        if (isCancelled()) {
            close(call);
        }
    }

    public void remove(Closeable call) {
        calls.remove(call);
    }

    public void cancelAll() {
        cancel();
        for (Closeable call : calls) {
            close(call);
        }
        calls.clear();
    }

    public void release() {
        calls.clear();
    }

    private static void close(Closeable call) {
        try {
            call.close();
        } catch (Throwable ignored) {
        }
    }
}
