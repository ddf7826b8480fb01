/*
 * Turns raw MotionEvents into gesture callbacks: onTouchEvent passes each event to the
 * TouchHandler, whose GestureTouchHandler implementation feeds an Android GestureDetector that
 * calls the supplied listener.
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class GestureWrapper {
    public final TouchHandler touchHandler;

    public GestureWrapper(Context context, GestureDetector.OnGestureListener listener) {
        // A null Handler makes GestureDetector create its own handler on the constructing thread's
        // Looper, so that thread must have one.
        this(context, listener, (Handler)null);
    }

    public GestureWrapper(Context context, GestureDetector.OnGestureListener listener, Handler handler) {
        this.touchHandler = new GestureTouchHandler(context, listener, handler);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return this.touchHandler.onTouchEvent(event);
    }

    public interface TouchHandler {
        boolean onTouchEvent(MotionEvent event);
    }

    public static class GestureTouchHandler implements TouchHandler {
        public final GestureDetector detector;

        public GestureTouchHandler(Context context, GestureDetector.OnGestureListener listener, Handler handler) {
            this.detector = new GestureDetector(context, listener, handler);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The returned flag tells the caller whether the detector consumed the event.
            return this.detector.onTouchEvent(event);
        }
    }
}
