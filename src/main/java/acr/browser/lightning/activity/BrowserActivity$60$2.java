package acr.browser.lightning.activity;

import android.content.DialogInterface;

/**
 * Closing the Wi-Fi-only prompt, by either answer: the download starts through the queued start
 * ("No" has unticked Wi-Fi only on the form first).
 */
class BrowserActivity$60$2 implements DialogInterface.OnDismissListener {
    final BrowserActivity$60 parent;
    final Runnable queue;

    public BrowserActivity$60$2(BrowserActivity$60 parent, Runnable queue) {
        this.parent = parent;
        this.queue = queue;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        queue.run();
    }
}
