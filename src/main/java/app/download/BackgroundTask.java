package app.download;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work run on a TaskExecutor thread with its results posted to the main thread: onPreExecute on
 * the caller's thread, doInBackground on a worker, then on the main thread onPostExecute and
 * onSuccess2 after success, onError after a failure, onCancelled once cancelled, and onCleanup
 * always last.
 */
public abstract class BackgroundTask<T> implements Cancelable {

    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean running = new AtomicBoolean();
    private volatile boolean finished;

    public BackgroundTask() {
    }

    public abstract T doInBackground() throws Exception;

    public void onPreExecute() {
    }

    public void onPostExecute(T result) {
    }

    public void onSuccess2(T result) {
    }

    public void onError(Throwable error) {
        Log.w("BackgroundTask", "task failed", error);
        onError2(error);
    }

    /** The failure under the name some tasks override; onError hands it on. */
    public void onError2(Throwable error) {
    }

    public void onCancelled(T result, Throwable error) {
    }

    public void onCleanup() {
    }

    /** Starts the task on the TaskExecutor's threads; a task runs once. */
    public BackgroundTask<T> execute() {
        return execute(TaskExecutor.getInstance().getExecutor());
    }

    /** Starts the task with its background part on the given executor. */
    public BackgroundTask<T> execute(java.util.concurrent.Executor executor) {
        if (!running.compareAndSet(false, true)) return this;
        try {
            onPreExecute();
        } catch (Throwable e) {
            deliver(null, e);
            return this;
        }
        if (cancelled.get()) {
            deliver(null, null);
            return this;
        }
        executor.execute(() -> {
            T result = null;
            Throwable error = null;
            try {
                result = doInBackground();
            } catch (Throwable e) {
                error = e;
            }
            final T r = result;
            final Throwable err = error;
            TaskExecutor.getInstance().post(() -> deliver(r, err));
        });
        return this;
    }

    /** Whether results may still go to the screen; a host that is gone gets none. */
    protected boolean canDeliver() {
        return true;
    }

    private void deliver(T result, Throwable error) {
        try {
            if (cancelled.get()) {
                onCancelled(result, error);
            } else if (!canDeliver()) {
                return;
            } else if (error != null) {
                onError(error);
            } else {
                onPostExecute(result);
                onSuccess2(result);
            }
        } finally {
            finished = true;
            onCleanup();
        }
    }

    public boolean cancel() {
        return cancel(true);
    }

    public boolean cancel(boolean mayInterrupt) {
        return !finished && cancelled.compareAndSet(false, true);
    }

    @Override
    public boolean isCancelled() {
        return cancelled.get();
    }

    /** The cancel flag itself, for work that checks it while it runs (Downloader's link resolving). */
    public AtomicBoolean getCancelledFlag() {
        return cancelled;
    }

    public boolean isRunning() {
        return running.get() && !finished;
    }

    public boolean isFinished() {
        return finished;
    }
}
