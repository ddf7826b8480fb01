package app.download;

/** One tab of the download list: its id, position, whether it shows, and its own title (null: the stock one). */
public class TabItem {
    private final String id;
    private final int position;
    private final boolean visible;
    private final String title;

    public TabItem(String id, int position, boolean visible, String title) {
        this.id = id;
        this.position = position;
        this.visible = visible;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getTitle() {
        return title;
    }
}
