/*
 * Holds one hosts-list source: its id, name, path, two numeric slots and a kind. The first
 * constructor infers the kind from the file name in the path, and the second takes the kind as
 * given. Several getters read the same two slots under different meanings.
 */
package app.download;

public class HostsSource {
    public SourceType sourceType = SourceType.NONE;
    public int id;
    public String name;
    public String path;
    public long lastUpdated;
    public long size;

    public HostsSource(int id, String name, String path, long lastUpdated, long size) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.lastUpdated = lastUpdated;
        this.size = size;
        try {
            // Only a file named hosts-online.txt, in any letter case, counts as ONLINE. Any other
            // name, or any exception while the name is read, gives FILE.
            if (new DownloadFile(path).getName().equalsIgnoreCase("hosts-online.txt"))
                sourceType = SourceType.ONLINE;
            else
                sourceType = SourceType.FILE;
        } catch (Throwable e) {
            sourceType = SourceType.FILE;
        }
    }

    public HostsSource(SourceType st, int id, String name, String path, long lastUpdated, long size) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.lastUpdated = lastUpdated;
        this.size = size;
        this.sourceType = st;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    // Callers pass the domain count in the lastUpdated slot and the time added in the size slot;
    // these read them by what they hold.
    public int getCount() {
        // The cast keeps only the low 32 bits of the long.
        return (int) lastUpdated;
    }

    public long getDate() {
        return size;
    }

    public long getAdded() {
        return size;
    }

    /**
     * Sources of one kind are listed in the order they were added.
     */
    public double getRank() {
        return size;
    }

    public SourceType getType() {
        return sourceType;
    }

    public String getFileName() {
        return path;
    }

    public enum SourceType {
        NONE(-1), INTERNAL(0), ONLINE(1), FILE(2);

        /**
         * Numeric code for each kind, from -1 for NONE to 2 for FILE.
         */
        public final int value;

        SourceType(int v) {
            this.value = v;
        }
    }
}
