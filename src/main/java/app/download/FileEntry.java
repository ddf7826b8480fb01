/*
 * Immutable value holder: the constructor sets all seven fields once, and each getter returns one
 * field unchanged. Nothing is checked, so null strings or a zero or negative size are kept exactly
 * as passed.
 */
package app.download;

/** One file of a shared folder link: its own link, password, folder path, name, size and key pair. */
public class FileEntry {
    private final String url;
    private final String password;
    private final String path;
    private final String name;
    private final long size;
    /**
     * The key and counter are kept as plain strings; nothing here parses, decodes or validates
     * them.
     */
    private final String key;
    private final String counter;

    public FileEntry(String url, String password, String path, String name, long size, String key, String counter) {
        this.url = url;
        this.password = password;
        this.path = path;
        this.name = name;
        this.size = size;
        this.key = key;
        this.counter = counter;
    }

    public String getUrl() {
        return url;
    }

    public String getPassword() {
        return password;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getKey() {
        return key;
    }

    public String getCounter() {
        return counter;
    }
}
