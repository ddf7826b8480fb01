package app.download;

/** A failed call to a file host's API: a DownloadException with the host's error code. */
public class ApiException extends DownloadException {
    public ApiException(int code, String message) {
        super(code, message);
    }
}
