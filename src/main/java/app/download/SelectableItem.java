package app.download;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A row of a reorderable list the user ticks entries of (ReorderableSelectableAdapter): it can be
 * selected, disabled, moved (its order id) and shows a name and maybe an icon.
 */
public interface SelectableItem {
    void setSelected(boolean selected);

    boolean isSelected();

    boolean isDisabled();

    void setOrderId(int orderId);

    CharSequence getName(Context context);

    /** The row's own icon, or null when it shows a resource icon or none. */
    default Bitmap getIconBitmap() {
        return null;
    }

    /** Items without an icon of their own have none to replace. */
    default void setIconBitmap(Bitmap bitmap) {
    }

    /** The name the row's own icon file is saved under (<key>.png); null for items without one. */
    default String getIconKey() {
        return null;
    }

    default int getIconResLight() {
        return 0;
    }

    default int getIconResDark() {
        return 0;
    }
}
