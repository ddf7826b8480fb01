package app.download;

import com.google.gson.JsonElement;

/** A value written into memory as a JSON tree. */
public final class JsonTreeNode {
    public final JsonElement element;

    public JsonTreeNode(JsonElement element) {
        this.element = element;
    }

    @Override
    public String toString() {
        return element.toString();
    }
}
