package app.download;

/** A failure whose message is meant for the user as it is. */
public class ShowableException extends Exception {
    public ShowableException(String message) {
        super(message);
    }

    public String getDisplayMessage() {
        return getMessage();
    }
}
