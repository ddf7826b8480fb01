/*
 * Write, flush and close all lead to flushBuffer, which resets the StringBuilder to empty.
 */
package app.download;

import java.io.Writer;

/**
 * Writer that collects text line by line; each completed line is discarded.
 */
public final class LogWriter extends Writer {
    public final String tag;
    public StringBuilder buffer = new StringBuilder(0x80);

    public LogWriter(String tag) {
        this.tag = tag;
    }

    @Override
    public void close() {
        flushBuffer();
    }

    @Override
    public void flush() {
        flushBuffer();
    }

    @Override
    public void write(char[] data, int start, int length) {
        // The newline itself is never stored, while other characters such as '\r' stay in the
        // line.
        for (int i = 0; i < length; i++) {
            char c = data[start + i];
            if (c == '\n') {
                flushBuffer();
            } else {
                buffer.append(c);
            }
        }
    }

    public final void flushBuffer() {
        // An empty buffer is skipped, so repeated flushes or blank lines do nothing.
        if (buffer.length() > 0) {
            buffer.toString();
            buffer.delete(0, buffer.length());
        }
    }
}
