/*
 * Delivers the outcome of a font request to a FontProvider.FontCallback on the thread of a given
 * Handler. dispatch checks whether the result succeeded, then posts either its typeface or its
 * result code.
 */
package app.download;

import android.graphics.Typeface;
import android.os.Handler;

public class FontCallbackDispatcher {

    public final FontProvider.FontCallback callback;
    public final Handler handler;

    public FontCallbackDispatcher(FontProvider.FontCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public void dispatch(FontRequestExecutor.Result result) {
        if (result.isSuccess()) {
            onTypefaceRetrieved(result.typeface);
        } else {
            onTypefaceRequestFailed(result.resultCode);
        }
    }

    public final void onTypefaceRequestFailed(final int reason) {
        final FontProvider.FontCallback localCallback = callback;
        // Posting instead of calling directly makes the callback run later on the handler's thread
        // rather than on the caller's.
        handler.post(new Runnable() {
            @Override
            public void run() {
                localCallback.onTypefaceRequestFailed(reason);
            }
        });
    }

    public final void onTypefaceRetrieved(final Typeface typeface) {
        final FontProvider.FontCallback localCallback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                localCallback.onTypefaceRetrieved(typeface);
            }
        });
    }
}
