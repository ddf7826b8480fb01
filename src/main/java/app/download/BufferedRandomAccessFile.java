package app.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile that reads whole buffers at a time (the hosts file reader of FilterManager).
 */
public class BufferedRandomAccessFile extends RandomAccessFile {

    public BufferedRandomAccessFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }

    /**
     * Fills as much of buffer as the file still holds; returns the count read, or -1 at the end.
     */
    public int readBuffer(byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int read = read(buffer, total, buffer.length - total);
            if (read == -1) break;
            total += read;
        }
        return total == 0 ? -1 : total;
    }
}
