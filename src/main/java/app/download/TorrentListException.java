/*
 * A checked exception that carries only a message string.
 */
package app.download;

public class TorrentListException extends Exception {
    public TorrentListException(String message) {
        super(message);
    }
}
