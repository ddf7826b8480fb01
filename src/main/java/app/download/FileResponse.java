/*
 * Hides two different write targets behind one seek, write, setLength, length and close interface.
 * Each constructor sets one of file and channel and leaves the other null, and every method
 * branches on file. The position field lets the descriptor path, which takes an explicit offset on
 * each write, follow the same seek-then-write sequence as RandomAccessFile.
 */
package app.download;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file opened for random-access writing, either directly (RandomAccessFile) or through a
 * storage-access descriptor (DescriptorChannel). A download part seeks to its offset and writes.
 */
public class FileResponse implements Closeable {
    public final RandomAccessFile file;
    public final DescriptorChannel channel;
    public long position;

    public FileResponse(RandomAccessFile file) {
        this.file = file;
        this.channel = null;
    }

    public FileResponse(DescriptorChannel channel) {
        this.file = null;
        this.channel = channel;
    }

    /**
     * On the descriptor path this only records the offset; the channel is not touched until the
     * next write.
     */
    public void seek(long position) throws IOException {
        this.position = position;
        if (file != null) {
            file.seek(position);
        }
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        if (file != null) {
            file.write(data, offset, length);
        } else {
            channel.write(position, data, offset, length);
        }
        // This runs after writes on both paths, so writes after one seek land back to back:
        // seek(1000) followed by a 512-byte write leaves position at 1512.
        position += length;
    }

    public void setLength(long length) throws IOException {
        if (file != null) {
            file.setLength(length);
        } else {
            channel.setLength(length);
        }
    }

    public long length() throws IOException {
        return file != null ? file.length() : channel.length();
    }

    @Override
    public void close() throws IOException {
        if (file != null) {
            file.close();
        } else {
            channel.close();
        }
    }
}
