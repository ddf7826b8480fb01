package app.download;

import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import java.io.StringWriter;

/** A JsonWriter whose output is kept in memory and read back as a tree. */
public final class TreeJsonWriter extends JsonWriter {
    public final StringWriter buffer;

    public TreeJsonWriter() {
        this(new StringWriter());
    }

    private TreeJsonWriter(StringWriter buffer) {
        super(buffer);
        this.buffer = buffer;
        setLenient(true);
        setSerializeNulls(true);
    }

    public JsonTreeNode getResult() {
        return new JsonTreeNode(JsonParser.parseString(buffer.toString()));
    }
}
