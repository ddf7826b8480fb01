package app.download;

import java.io.IOException;

/** An IOException met while reading or writing JSON, rethrown unchecked. */
public final class JsonIoFailure extends RuntimeException {
    public JsonIoFailure(IOException cause) {
        super(cause);
    }
}
