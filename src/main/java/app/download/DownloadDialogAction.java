/*
 * Captures every argument of LightningDialogBuilder.show at construction and forwards them when
 * the dialog reports its result. Only the result value is supplied later, through onResult, so the
 * captured fields act as the call's fixed context.
 */
package app.download;

import acr.browser.lightning.dialog.LightningDialogBuilder;
import acr.browser.lightning.view.LightningView;

import android.app.Activity;

public final class DownloadDialogAction implements DialogCallback {
    public final LightningDialogBuilder builder;
    public final boolean flag;
    public final TaskHost host;
    public final String first;
    public final String second;
    public final Activity activity;
    public final String third;
    public final String fourth;
    public final String fifth;
    public final LightningView view;

    /**
     * Each argument is stored unchanged in a public final field, so the captured values cannot be
     * reassigned after construction.
     */
    public DownloadDialogAction(LightningDialogBuilder builder, boolean flag,
                                TaskHost host, String first, String second, Activity activity,
                                String third , String fourth, String fifth,
                                LightningView view) {
        this.builder = builder;
        this.flag = flag;
        this.host = host;
        this.first = first;
        this.second = second;
        this.activity =activity;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.view = view;
    }

    /**
     * The value is cast to Triple, so any other non-null type throws ClassCastException.
     */
    @Override
    public final void onResult(Object value) {
        LightningDialogBuilder.show(this.builder, this.flag, this.host, this.first, this.second, this.activity, this.third, this.fourth,
                this.fifth, this.view, (Triple) value);
    }
}
