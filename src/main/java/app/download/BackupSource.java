package app.download;

/** Where a store's entries come from: a named source, made by the user or automatically. */
public class BackupSource {
    public enum Mode {
        UNDEFINED, USER, AUTO
    }

    private final String name;
    private final Mode mode;

    public BackupSource(String name, Mode mode) {
        this.name = name;
        this.mode = mode == null ? Mode.UNDEFINED : mode;
    }

    public String getName() {
        return name;
    }

    public Mode getMode() {
        return mode;
    }
}
