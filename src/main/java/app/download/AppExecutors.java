/*
 * Lazily creates and caches three shared task runners: a four-thread pool for network and
 * background work, a runner bound to the main Looper, and a single-thread executor for disk work.
 * Each getter builds its runner only when the static field is still null.
 */
package app.download;

import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressWarnings("WeakerAccess")
public final class AppExecutors {
    /**
     * Public and writable, so a runner assigned here before the first getter call is returned
     * instead of the default.
     */
    public static TaskRunner networkIO;
    public static TaskRunner mainThread;
    public static TaskRunner diskIO;

    public static TaskRunner getNetworkIO() {
        if (networkIO == null) {
            networkIO = new PooledExecutor();
        }
        return networkIO;
    }

    /** Background work off the main thread: the pooled executor. */
    public static TaskRunner getBackgroundExecutor() {
        // Returns the same pool as network I/O, so background and network tasks share its four
        // threads.
        return getNetworkIO();
    }

    public static TaskRunner getMainThread() {
        if (mainThread == null) {
            mainThread = new HandlerExecutor(Looper.getMainLooper());
        }
        return mainThread;
    }

    public static TaskRunner getDiskIO() {
        if (diskIO == null) {
            diskIO = new SerialExecutor();
        }
        return diskIO;
    }

    /**
     * Returns a new serial executor on each call, which orders tasks only among those sent to it.
     */
    public static TaskRunner newDiskIO() {
        return new SerialExecutor();
    }

    public static class PooledExecutor implements TaskRunner {
        public final Executor executor = Executors.newFixedThreadPool(4);

        @Override
        public void execute(Runnable command) {
            executor.execute(command);
        }
    }

    public static class SerialExecutor implements TaskRunner {
        public final Executor executor = Executors.newSingleThreadExecutor();

        @Override
        public void execute(Runnable command) {
            executor.execute(command);
        }
    }
}
