package app.download;

import android.content.DialogInterface;
import android.view.View;

/**
 * The dialog every builder makes (see AppDialog), with the callbacks named on MaterialDialog.
 */
public class MaterialDialog extends n11 {

    protected MaterialDialog(Base<?> builder) {
        super(builder);
    }

    /** Implemented with the button either as a Sentiment or as a DialogAction; each form calls the other. */
    public interface ButtonClickListener extends OnButton<MaterialDialog> {
        @Override
        default void onClick(MaterialDialog dialog, Sentiment which) {
            onClick(dialog, (DialogAction) which);
        }

        default void onClick(MaterialDialog dialog, DialogAction which) {
            onClick(dialog, (Sentiment) which);
        }
    }

    public interface OnButtonClickCallback extends OnButton<MaterialDialog> {
    }

    /** Implemented either as onSelection or as onSelect (which answers whether to select); each form calls the other. */
    public interface ItemSelectCallback extends OnItem<MaterialDialog> {
        @Override
        default void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
            onSelect(dialog, itemView, which, text);
        }

        default boolean onSelect(MaterialDialog dialog, View itemView, int which, CharSequence text) {
            onSelection(dialog, itemView, which, text);
            return true;
        }
    }

    public interface ChoiceCallback extends OnMultiChoice<MaterialDialog> {
    }

    public interface ListChoiceListener extends OnMultiChoice<MaterialDialog> {
    }

    public interface InputCallback extends OnInput<MaterialDialog> {
    }

    /** Button presses as methods to override; also taken as the dismiss listener. */
    public abstract static class Callback implements DialogInterface.OnDismissListener {
        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }

        public void onNeutral(MaterialDialog dialog) {
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    }
}
