package app.download;

/** One stored setting: its key and its value as text (the entries a settings store hands out). */
public class DownloadEntry3 {
    public final String key;
    public final String value;

    public DownloadEntry3(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
