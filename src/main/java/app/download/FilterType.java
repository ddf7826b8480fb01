package app.download;

/**
 * The kind of a filter line, also stored as its id in the manual filters table.
 */
public enum FilterType {
    NOT_SUPPORTED(0),
    NETWORK(1),
    HOSTS(2),
    COSMETIC(3);

    private final int id;

    FilterType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static FilterType fromId(int id) {
        for (FilterType type : values()) {
            if (type.id == id) return type;
        }
        return NOT_SUPPORTED;
    }
}
