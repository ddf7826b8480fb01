/*
 * Forwards a dialog press to the static BrowserHistoryActivity.onClearDialogClick, handing over
 * the activity, six counters and two text views captured at construction, then the dialog and
 * action.
 */
package app.download;

import acr.browser.lightning.activity.BrowserHistoryActivity;

import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

public final class HistoryClearListener implements ChoiceDialog.OnDialogClickListener {
    public final BrowserHistoryActivity activity;
    /**
     * The counters are AtomicInteger objects shared by reference, so updates made through this
     * listener reach the code that created them without copying back.
     */
    public final AtomicInteger historyCount;
    public final AtomicInteger bookmarkCount;
    public final AtomicInteger cookieCount;
    public final AtomicInteger cacheCount;
    public final AtomicInteger passwordCount;
    public final AtomicInteger formCount;
    public final TextView statusView;
    public final TextView summaryView;

    public HistoryClearListener(BrowserHistoryActivity activity, AtomicInteger historyCount, AtomicInteger bookmarkCount, AtomicInteger cookieCount, AtomicInteger cacheCount, AtomicInteger passwordCount, AtomicInteger formCount, TextView statusView, TextView summaryView) {
        this.activity = activity;
        this.historyCount = historyCount;
        this.bookmarkCount = bookmarkCount;
        this.cookieCount = cookieCount;
        this.cacheCount = cacheCount;
        this.passwordCount = passwordCount;
        this.formCount = formCount;
        this.statusView = statusView;
        this.summaryView = summaryView;
    }

    /**
     * Delegates on every action; the helper receives the action last and decides what to do with
     * it.
     */
    @Override
    public final void onClick(final ChoiceDialog dialog, final DialogAction action) {
        BrowserHistoryActivity.onClearDialogClick(activity, historyCount, bookmarkCount, cookieCount, cacheCount, passwordCount, formCount, statusView, summaryView, dialog, action);
    }
}
