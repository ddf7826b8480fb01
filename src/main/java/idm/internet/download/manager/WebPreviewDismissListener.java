/*
 * Tears down the WebView of the dialog preview when that dialog is dismissed, stopping its load
 * and releasing it.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

public class WebPreviewDismissListener extends DismissListener {
     private final Archive archive;
     private final WebView webView;

    public WebPreviewDismissListener(Archive archive, WebView webView) {
        this.archive = archive;
        this.webView = webView;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialogInterface) {
        try {
            // destroy comes last because a destroyed WebView must not be used again. Errors are
            // ignored, so a failing step skips the steps after it.
            webView.stopLoading();
            webView.onPause();
            webView.clearHistory();
            webView.setVisibility(View.GONE);
            webView.removeAllViews();
            webView.destroyDrawingCache();
            webView.destroy();
        } catch (Throwable e) {
        }
    }
}
