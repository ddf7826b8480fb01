/*
 * Builds a PromptDialog from fields set by configure and relays each button press, and a cancel,
 * to an optional Callback. configure must run before the dialog is created, because onCreateDialog
 * reads the fields at that moment. The fields are not saved to a Bundle. Instead,
 * setRetainInstance(true) keeps the same fragment instance, and so its fields, across
 * configuration changes. onDestroyView pairs with that retention, so a retained dialog is not
 * dismissed when its view is torn down.
 */
package app.download;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {

    public static interface Callback {
        public void onCancel();
        public void onPositive();
        public void onNegative();
        public void onNeutral();
    }

    /**
     * A value of 0 means no icon is shown. Any other value is loaded as a drawable resource.
     */
    public int icon;
    public String title;
    public String message;
    public String positiveText;
    public String neutralText;
    public String negativeText;
    public Callback callback;

    /**
     * Only stores the values. Calling this after the dialog has been built changes only the
     * callback that later clicks see, because the listeners read the callback at click time.
     */
    public void configure(int icon, String title, String message, String positiveText, String neutralText, String negativeText, Callback callback) {
        this.icon = icon;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.neutralText = neutralText;
        this.negativeText = negativeText;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PromptDialog.Builder builder = new PromptDialog.Builder(getActivity());

        // Only a nonzero icon is set on the builder.
        if (icon != 0)
            builder.icon(getResources().getDrawable(icon));
        builder.title(title);

        // A message that DbUtils2.isEmpty treats as empty is passed as is. Any other message is
        // parsed with Html.fromHtml, so markup in it renders as formatting rather than literal
        // text.
        if( DbUtils2.isEmpty(message) ) {
            builder.content(message);
        }
        else {
            builder.content(Html.fromHtml(message));
        }
        builder.positiveText(positiveText);
        builder.negativeText(negativeText).neutralText(neutralText);

        builder.onPositive(new PromptDialog.EqualityResolver() {

            @Override
            public void onClick(PromptDialog materialDialog, Sentiment which) {
                // The callback is re-read through getCallback on each press, and the press is
                // ignored when it is null.
                if (ConfirmDialogFragment.getCallback(ConfirmDialogFragment.this) != null)
                    ConfirmDialogFragment.getCallback(ConfirmDialogFragment.this).onPositive();
            }
        });

        builder.onNegative(new PromptDialog.EqualityResolver() {

            @Override
            public void onClick(PromptDialog materialDialog, Sentiment which) {
                if (ConfirmDialogFragment.getCallback(ConfirmDialogFragment.this) != null)
                    ConfirmDialogFragment.getCallback(ConfirmDialogFragment.this).onNegative();
            }
        });

        builder.onNeutral(new PromptDialog.EqualityResolver() {

            @Override
            public void onClick(PromptDialog materialDialog, Sentiment which) {
                if (ConfirmDialogFragment.getCallback(ConfirmDialogFragment.this) != null)
                    ConfirmDialogFragment.getCallback(ConfirmDialogFragment.this).onNeutral();
            }
        });

        builder.cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Any exception from onCancel is caught and discarded, so it never propagates out
                // of the cancel listener.
                try {
                    if (ConfirmDialogFragment.getCallback(ConfirmDialogFragment.this) != null)
                        ConfirmDialogFragment.getCallback(ConfirmDialogFragment.this).onCancel();
                } catch(Exception e) {

                }
            }
        });

        return builder.build();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // On a retained fragment, clearing the dismiss message stops the view teardown during
        // recreation from dismissing the dialog.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Static accessor used by the anonymous listeners. It returns null when configure was never
     * called or was given a null callback.
     */
    public static Callback getCallback(ConfirmDialogFragment confirmDialogFragment) {
        return confirmDialogFragment.callback;
    }
}
