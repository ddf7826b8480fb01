/*
 * Pairs an integer position with a piece of text. toString gives the text as a String, or an empty
 * string when the text is null, so callers never get a null from it.
 */
package app.download;

public class IndexedText {
    public final int index;
    public final CharSequence text;


    public IndexedText(int index, CharSequence text) {
        this.index = index;
        this.text = text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text.toString();
    }

    public CharSequence getText() {
        return text;
    }

    public int getIndex() {
        return index;
    }
}
