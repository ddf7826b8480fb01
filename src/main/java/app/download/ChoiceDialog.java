package app.download;

import android.view.View;

/**
 * The dialog as its choice callbacks name it.
 */
public class ChoiceDialog extends CustomDialog {

    protected ChoiceDialog(Base<?> builder) {
        super(builder);
    }

    public interface ButtonClickListener extends OnButton<ChoiceDialog> {
    }

    /** A button press reported with the button as a DialogAction. */
    public interface OnDialogClickListener extends OnButton<ChoiceDialog> {
        void onClick(ChoiceDialog dialog, DialogAction action);

        @Override
        default void onClick(ChoiceDialog dialog, Sentiment which) {
            onClick(dialog, (DialogAction) which);
        }
    }

    /** A single choice callback under the name its users give it. */
    public interface ListLongCallback extends OnChoice<ChoiceDialog> {
        boolean onLongSelect(ChoiceDialog dialog, View itemView, int which, CharSequence text);

        @Override
        default boolean onSelection(ChoiceDialog dialog, View itemView, int which, CharSequence text) {
            return onLongSelect(dialog, itemView, which, text);
        }
    }
}
