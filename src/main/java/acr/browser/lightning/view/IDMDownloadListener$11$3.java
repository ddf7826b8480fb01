package acr.browser.lightning.view;

import android.content.DialogInterface;

/**
 * Closing the Wi-Fi-only prompt of the download dialog, by either answer: the download goes on
 * through the queued start ("Yes" has unticked Wi-Fi only first).
 */
class IDMDownloadListener$11$3 implements DialogInterface.OnDismissListener {
    final IDMDownloadListener$11 outer;
    final Runnable runnable;

    public IDMDownloadListener$11$3(IDMDownloadListener$11 outer, Runnable runnable) {
        this.outer = outer;
        this.runnable = runnable;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        runnable.run();
    }
}
