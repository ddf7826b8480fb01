package app.download;

/**
 * The orders of the link grabber's list, with the id stored in the grabber's filter settings.
 */
public enum SortOrder {
    DEFAULT(0), SIZE_DESC(1), SIZE_ASC(2), NAME_ASC(3), NAME_DESC(4), DETECTED_ASC(5), DETECTED_DESC(6), FILE_TYPE(7);

    private final int id;

    SortOrder(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The order stored under id; DEFAULT for an unknown id.
     */
    public static SortOrder fromId(int id) {
        for (SortOrder order : values()) {
            if (order.id == id) {
                return order;
            }
        }
        return DEFAULT;
    }
}
