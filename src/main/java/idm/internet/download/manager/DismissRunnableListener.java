/*
 * Adapts a Runnable to the dialog dismiss callback, so the held task runs each time
 * onDialogDismiss fires for the dialog this listener is attached to; the download click listener
 * is kept alongside it.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;

public class DismissRunnableListener extends DismissListener {

    public final DownloadClickListener2 clickListener;
    public final Runnable runnable;

    public DismissRunnableListener(DownloadClickListener2 clickListener, Runnable runnable) {
        this.clickListener = clickListener;
        this.runnable = runnable;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        runnable.run();
    }
}
