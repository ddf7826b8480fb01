package download;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every period milliseconds, the first time after delay. It is
 * created paused: resume() starts it, pause() stops it until the next resume().
 */
public class RepeatingTimer {
    public final Runnable task;
    public final long delay;
    public final long period;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean running;

    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            task.run();
            if (running) {
                handler.postDelayed(this, period);
            }
        }
    };

    public RepeatingTimer(Runnable task, long delay, long period) {
        this.task = task;
        this.delay = delay;
        this.period = period;
    }

    public void resume() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(tick, delay);
    }

    public void pause() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public boolean isRunning() {
        return running;
    }
}
