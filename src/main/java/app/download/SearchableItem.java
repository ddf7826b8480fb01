package app.download;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.regex.Pattern;

/**
 * An entry of a searchable picker list: its name, its icon (a bitmap or a drawable, or none), and
 * whether a search pattern finds it.
 */
public interface SearchableItem {

    interface Listener<T> {
        void onItemClick(int position, T item);
    }

    String getName();

    Bitmap getIconBitmap();

    Drawable getIconDrawable();

    default boolean isMatch(Pattern pattern) {
        String name = getName();
        return name != null && pattern.matcher(name).find();
    }
}
