package app.download;

/** One setting to store: its key and its value (Boolean, Integer, Long, Float, String or a String set). */
public interface SettingEntry {
    String getKey();

    Object getValue();
}
