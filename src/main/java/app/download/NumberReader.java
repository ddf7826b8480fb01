/*
 * Declares a single callback that turns the next value of a Gson JsonReader into a Number.
 */
package app.download;

import com.google.gson.stream.JsonReader;

public interface NumberReader {
    Number readNumber(JsonReader in);
}
