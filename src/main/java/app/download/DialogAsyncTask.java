package app.download;

import android.app.Activity;
import android.content.Context;

import idm.clone.internet.download.manager.pro.R;

/**
 * A background task that shows a {@link MaterialDialog} while it runs and dismisses it afterwards.
 */
public abstract class DialogAsyncTask extends BackgroundTask<Void> {

    private final Activity mActivity;

    private final MaterialDialog dialog;

    private boolean enableErrorToast = true;


    public DialogAsyncTask(final Activity context) {
        // Negative progress, here -1, makes the dialog start without a progress value.
        this(context, false, -1);
    }

    public DialogAsyncTask(final Activity context, final boolean cancelable) {
        this(context, cancelable, -1);
    }

    public DialogAsyncTask(final Activity context, final boolean cancelable, final int progress) {
        this(context, cancelable, progress, context.getString(R.string.working));
    }

    public DialogAsyncTask(final Activity context, final boolean cancelable, final int progress, final CharSequence message) {
        mActivity = context;
        // Create the dialog for the given activity
        MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(context).cancelable(false).canceledOnTouchOutside(false).progress(progress < 0, Math.max(progress, 0), progress >= 0).content(message).title(context.getString(R.string.please_wait));
        if (cancelable) {
            builder.negativeText(context.getString(R.string.action_cancel));
            // cancel() runs first, then onCancelled2(), which dismisses the dialog. A subclass
            // that overrides onCancelled2 without calling super leaves the dialog open.
            builder.onCancel((dialog, which) -> {
                cancel();
                onCancelled2();
            });
        }
        dialog = builder.build();
    }

    /**
     * Swallows any Throwable, so the error, cleanup and post-execute paths can all call it without
     * throwing.
     */
    private void dismiss() {
        try {
            dialog.dismiss();
        } catch (Throwable ignored) {
        }
    }

    /** Shows the progress dialog before the work starts. */
    @Override
    public void onPreExecute() {
        dialog.show();
    }

    public MaterialDialog getDialog() {
        return dialog;
    }

    /**
     * Does nothing; cancelling through the dialog calls {@link #onCancelled2()} instead.
     */
    @Override
    public final void onCancelled(final Void result, Throwable ex) {
    }


    /**
     * Called after the task was cancelled from the dialog.
     */
    public void onCancelled2() {
        dismiss();
    }

    /**
     * Dismisses the dialog.
     */
    @Override
    public void onCleanup() {
        dismiss();
    }

    /**
     * Called on an error; shows a toast if enabled and dismisses the dialog.
     *
     * @param ex the error
     */
    @Override
    public void onError(final Throwable ex) {
        // Falls back to the generic text only when ex itself is null.
        if (enableErrorToast) {
            Context mActivity = this.mActivity;
            DbUtils2.showToast(mActivity, ex != null ? ex.getMessage() : mActivity.getString(R.string.some_error_occurred));
        }
        dismiss();
    }

    @Override
    public void onPostExecute(final Void result) {
        dismiss();
    }

    /**
     * Sets the dialog title on the UI thread if the dialog exists.
     *
     * @param content Title to set
     */
    public void setDialogTitle(final CharSequence content) {
        if (dialog != null) {
            // Posted to the UI thread so background work can call this.
            mActivity.runOnUiThread(() -> dialog.setTitle(content));
        }
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public DialogAsyncTask setEnableErrorToast(boolean enableErrorToast) {
        this.enableErrorToast = enableErrorToast;
        return this;
    }

}
