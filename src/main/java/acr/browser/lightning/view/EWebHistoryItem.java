/*
 * Wraps a WebView history entry with a flag for the current page and renders it through IText as a
 * numbered list line.
 */
package acr.browser.lightning.view;

import android.text.TextUtils;
import android.webkit.WebHistoryItem;

import app.download.DbUtils2;

public class EWebHistoryItem implements IText {
    private WebHistoryItem item;
    private boolean current;
    public EWebHistoryItem(WebHistoryItem item, boolean current) {
        this.item = item;
        this.current = current;
    }

    public WebHistoryItem getItem() {
        return item;
    }

    @Override
    public CharSequence getText(int index) {
        // index is zero-based, so index 2 with title "News" gives "3. News". The URL stands in
        // through orDefault when there is no title, the line is highlighted when current, and a
        // null item gives empty text.
        return item != null ? current ?
                DbUtils2.highlight(TextUtils.concat(String.valueOf(index + 1), ". ", DbUtils2.orDefault(item.getTitle(), item.getUrl())))
                : TextUtils.concat(String.valueOf(index + 1), ". ", DbUtils2.orDefault(item.getTitle(), item.getUrl())) : "";
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public void setItem(WebHistoryItem item) {
        this.item = item;
    }
}
