/*
 * Holds one list entry whose ticked state is a single boolean that several aliases read and write.
 * An int state maps to it as state > 0 and is read back by getValue() as 1 or 0. The host string
 * also serves as key and url.
 */
package app.download;


/**
 * A host (or other key) in a list the user ticks entries of: host sources and the host whitelist.
 */
public class SelectionItem {
    public long id;
    public String host;
    public boolean selected;
    public String title;
    public String value;

    public SelectionItem(long id, String host, boolean selected) {
        this.id = id;
        this.host = host;
        this.selected = selected;
    }

    /**
     * Any positive state selects and zero or negative clears: with state 2 the item is selected,
     * and getValue() then returns 1.
     */
    public SelectionItem(long id, String host, int state) {
        this(id, host, state > 0);
    }

    public SelectionItem setId(long id) {
        this.id = id;
        return this;
    }

    public SelectionItem setState(int state) {
        this.selected = state > 0;
        return this;
    }

    public long getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    /**
     * getHost, getKey and getUrl all return host, and setUrl replaces it, so a changed url also
     * changes the key.
     */
    public String getKey() {
        return host;
    }

    public String getUrl() {
        return host;
    }

    public SelectionItem setUrl(String value) {
        this.host = value;
        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isChecked() {
        return selected;
    }

    public SelectionItem setSelected(boolean value) {
        this.selected = value;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public SelectionItem setTitle(String value) {
        this.title = value;
        return this;
    }

    public int getValue() {
        return selected ? 1 : 0;
    }

    public SelectionItem setChecked(boolean value) {
        this.selected = value;
        return this;
    }
}
