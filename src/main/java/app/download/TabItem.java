package app.download;

/**
 * One tab of the download list as the settings keep it: the tab list's selectable item (key,
 * position, shown, title), so the saved list reads back as SelectableItem2.
 */
public class TabItem extends SelectableItem2 {

    public TabItem(String id, int position, boolean visible, String title) {
        super(id, position, visible, title);
    }
}
