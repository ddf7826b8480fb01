package app.download;

import java.io.IOException;

/** The answer of a file host's API call. */
public class ApiResponse extends HttpConnection {
    public ApiResponse(String url) throws IOException {
        super(url);
    }
}
