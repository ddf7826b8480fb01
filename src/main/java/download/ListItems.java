package download;

import android.content.Context;

/** The kinds of rows the app's simple lists show. */
public final class ListItems {
    private ListItems() {
    }

    /** A row that shows one text. */
    public interface TextItem {
        CharSequence getText(Context context);
    }
}
