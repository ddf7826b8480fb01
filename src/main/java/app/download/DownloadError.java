package app.download;

/**
 * A download failure as the connection listeners receive it: the same as DownloadException, a
 * code and a message.
 */
public class DownloadError extends DownloadException {
    public DownloadError(String message) {
        super(message);
    }

    public DownloadError(Throwable throwable) {
        super(throwable);
    }

    public DownloadError(int code, String message) {
        super(code, message);
    }

    public DownloadError(int code, Throwable throwable) {
        super(code, throwable);
    }

    public DownloadError(int code, String message, Throwable throwable) {
        super(code, message, throwable);
    }
}
