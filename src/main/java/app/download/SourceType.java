package app.download;

/** Where a filter source's rules come from; its id is what adblocker_filter_source_details.source_type stores. */
public enum SourceType {
    NONE(0),
    WEB(1),
    LOCAL(2),
    MANUAL(3),
    ONLINE(4),
    FILE(5),
    INTERNAL(6);

    private final int id;

    SourceType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getValue() {
        return id;
    }

    public int getCode() {
        return id;
    }
}
