package app;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A flag a long job checks to stop early: cancel() sets it, isCancelled() reads it.
 */
public class CancelSignal implements app.download.Cancelable {
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public boolean isCancelled() {
        return cancelled.get();
    }
}
