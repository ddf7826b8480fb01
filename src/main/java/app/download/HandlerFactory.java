package app.download;

import android.os.Handler;
import android.os.Looper;

/**
 * Cria um Handler na thread atual; se ela não tiver Looper, usa o Looper da thread principal
 */

public class HandlerFactory {

    public static Handler create() {
        Handler handler = null;
        // Handler() throws when the thread has no Looper, so the main Looper is used instead.
        if(Looper.myLooper() == null)
            handler = new Handler(Looper.getMainLooper());
        else
            handler = new Handler();
        return handler;
    }
}
