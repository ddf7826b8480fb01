package app.download;

/**
 * The outcome of an export or import: whether it failed, and the message to show either way.
 */
public class OperationResult {
    public final boolean error;
    public final String message;

    public OperationResult(boolean error, String message) {
        this.error = error;
        this.message = message;
    }

    public boolean isError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
