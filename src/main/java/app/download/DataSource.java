/*
 * Writes itself to a ByteStream. The default methods serializedSize and writeTo delegate to
 * getSize and write.
 */
package app.download;

public interface DataSource {
    void write(ByteStream stream);

    int[][] getKeys();

    boolean isUnmapped();

    int getSize();

    default int serializedSize() {
        return getSize();
    }

    default void writeTo(ByteStream stream) {
        write(stream);
    }
}
