/*
 * Tears down the dialog's webview when the dialog is dismissed, then shuts down the executor
 * service it was given.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.PinchWebview;

import android.content.DialogInterface;

import java.util.concurrent.ExecutorService;

public class WebViewDismissListener extends DismissListener {

    public final PinchWebview val$webview;
    public final ExecutorService val$service;

    public WebViewDismissListener(PinchWebview paramPinchWebview, ExecutorService paramExecutorService) {
        val$webview = paramPinchWebview;
        val$service = paramExecutorService;
    }

    @Override
    public void onDialogDismiss(DialogInterface paramDialogInterface) {
        // Loading is stopped and the view paused before it is destroyed; an exception part way
        // skips the remaining teardown steps.
        try {
            val$webview.stopLoading();
            val$webview.onPause();
            val$webview.clearHistory();
            // 8 is View.GONE.
            val$webview.setVisibility(8);
            val$webview.removeAllViews();
            val$webview.destroyDrawingCache();
            val$webview.destroy();
            val$webview.destroy2();
        }
        catch (Throwable e) {
        }
        // Kept in a separate try, so the executor is shut down even when webview teardown threw.
        try {
            val$service.shutdown();
        }
        catch (Throwable e2) {
        }
    }
}
