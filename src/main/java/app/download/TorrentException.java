/*
 * Unchecked exception built from either a message or an underlying cause.
 */
package app.download;

public final class TorrentException extends RuntimeException {
    public TorrentException(String message) { super(message); }

    public TorrentException(Throwable cause) { super(cause); }
}
