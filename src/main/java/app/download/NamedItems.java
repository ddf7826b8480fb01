package app.download;

import java.util.List;

/** A rule set's cached forms: the selector rules as one text, and the rules kept as objects. */
public class NamedItems {
    public final String text;
    public final List<CosmeticRule> items;

    public NamedItems(String text, List<CosmeticRule> items) {
        this.text = text;
        this.items = items;
    }

    public String getText() {
        return text;
    }

    public List<CosmeticRule> getItems() {
        return items;
    }
}
