package app.download;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Ways of reading a JSON number. */
public enum NumberPolicy implements NumberReader {
    /** Every number is read as a Double. */
    DOUBLE {
        @Override
        public Double readNumber(JsonReader in) {
            try {
                return in.nextDouble();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
