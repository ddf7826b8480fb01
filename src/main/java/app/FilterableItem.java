package app;

import android.graphics.drawable.Drawable;

import java.util.regex.Pattern;

/** A row of a list the user can filter by typing: its name, its icon and whether it matches. */
public interface FilterableItem {
    CharSequence getName();

    Drawable getIconDrawable();

    boolean isMatch(Pattern pattern);
}
