package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application's worker threads and its main-thread handler, with the shared Gson.
 */
public final class TaskExecutor {

    private static volatile TaskExecutor instance;
    private static volatile Gson gson;

    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Object historyDatabase;

    private TaskExecutor() {
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, "task-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        executor = Executors.newCachedThreadPool(factory);
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) instance = new TaskExecutor();
            }
        }
        return instance;
    }

    public static Gson getGson() {
        if (gson == null) {
            synchronized (TaskExecutor.class) {
                if (gson == null) gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping().create();
            }
        }
        return gson;
    }

    public static Gson getJsonMapper() {
        return getGson();
    }

    public static Gson getSerializer() {
        return getGson();
    }

    /** The Gson the exported "key_" files are written with; the import reads them with getGson(). */
    public Gson getKey() {
        return getGson();
    }

    public <T> T fromJson(String json, Type type) {
        return getGson().fromJson(json, type);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return getGson().fromJson(json, type);
    }

    public String toJson(Object value) {
        return getGson().toJson(value);
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /** Runs the work on a worker thread. */
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void runInBackground(Runnable runnable) {
        execute(runnable);
    }

    /** Runs the work on a worker thread after the delay. */
    public void executeDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(() -> execute(runnable), delayMillis);
    }

    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /** Runs at once when called on the main thread, else posts to it. */
    public void runOnMainThread(Runnable runnable) {
        if (isMainThread()) runnable.run();
        else mainHandler.post(runnable);
    }

    public void runOnUiThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public void removeCallbacks(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    /** Whether a reload picks the user agent for the page's own URL instead of the URL last loaded. */
    public boolean shouldUseCurrentPageUrl() {
        return false;
    }

    /** Records a visited page in the browser history, off the main thread. */
    public void addToHistory(Context context, int tabId, String url, String title, boolean desktopMode, long orderId) {
        final Context app = context.getApplicationContext();
        execute(() -> {
            try {
                // Reached by name so the tasks do not wait on the browser side to build.
                Class<?> type = Class.forName("acr.browser.lightning.database.HistoryDatabase");
                if (historyDatabase == null) {
                    synchronized (this) {
                        if (historyDatabase == null) historyDatabase = type.getConstructor(Context.class).newInstance(app);
                    }
                }
                type.getMethod("visitHistoryItem", String.class, String.class, long.class)
                        .invoke(historyDatabase, url, title, System.currentTimeMillis());
            } catch (ReflectiveOperationException e) {
                android.util.Log.w("TaskExecutor", "history not recorded", e);
            }
        });
    }
}
