package app.download;

import android.os.Handler;
import android.os.Looper;

/** Runs work on the main thread (at once when already there). */
public final class UiThreadRunner {
    private static final UiThreadRunner INSTANCE = new UiThreadRunner();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static UiThreadRunner getInstance() {
        return INSTANCE;
    }

    public void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }
}
