package app.download;

import android.view.View;

/**
 * The dialog as its list callbacks name it.
 */
public class ListDialog extends ChoiceDialog {

    protected ListDialog(Base<?> builder) {
        super(builder);
    }

    public interface ButtonClickListener extends OnButton<ListDialog> {
    }

    /** A single choice callback under the name its users give it. */
    public interface ItemLongClickListener extends OnChoice<ListDialog> {
        boolean onItemLongClick(ListDialog dialog, View itemView, int position, CharSequence text);

        @Override
        default boolean onSelection(ListDialog dialog, View itemView, int which, CharSequence text) {
            return onItemLongClick(dialog, itemView, which, text);
        }
    }
}
