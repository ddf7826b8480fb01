/*
 * Abstract two-way converter between values of T and Gson's streaming reader and writer. nullSafe
 * wraps a codec so JSON null maps to Java null in both directions, and toJsonTree runs write into
 * an in-memory tree writer.
 */
package app.download;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class JsonCodec<T> {
    public abstract void write(JsonWriter out, T value) throws IOException;
    public abstract T read(JsonReader reader) throws IOException;


    public final JsonCodec<T> nullSafe() {
        return new JsonCodec<T>() {
            @Override public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    JsonCodec.this.write(out, value);
                }
            }

            @Override public T read(JsonReader reader) throws IOException {
                // The null token is consumed here, so the wrapped read never sees it.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }
                return JsonCodec.this.read(reader);
            }
        };
    }

    public final JsonTreeNode toJsonTree(T value) {
        try {
            TreeJsonWriter jsonWriter = new TreeJsonWriter();
            write(jsonWriter, value);
            return jsonWriter.getResult();
        } catch (IOException e) {
            // An IOException is rethrown unchecked as JsonIoFailure.
            throw new JsonIoFailure(e);
        }
    }
}
