/*
 * Writes at explicit offsets and resizes the file through the FileChannel of an FdOutputStream;
 * close closes that stream.
 */
package app.download;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Positioned writes to a file opened through a descriptor (see FdOutputStream).
 */
public class DescriptorChannel implements Closeable {
    public final FdOutputStream stream;
    public final FileChannel channel;

    public DescriptorChannel(FdOutputStream stream) {
        this.stream = stream;
        this.channel = stream.getChannel();
    }

    public void write(long position, byte[] data, int offset, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, length);
        // A positional write may store fewer bytes than asked, so it repeats, moving the offset by
        // each count, until the buffer is drained.
        while (buffer.hasRemaining()) {
            position += channel.write(buffer, position);
        }
    }

    public void setLength(long length) throws IOException {
        if (channel.size() > length) {
            channel.truncate(length);
        } else if (channel.size() < length && length > 0) {
            // Grows the file by writing one zero byte at its last offset: going from 10 bytes to
            // 100 puts that byte at 99.
            channel.write(ByteBuffer.wrap(new byte[1]), length - 1);
        }
    }

    public long length() throws IOException {
        return channel.size();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
