package app.download;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of codec factories; the first one that handles a type gives its codec. */
public class JsonRegistry {
    public final List<JsonAdapterFactory> factories = new ArrayList<>();

    public JsonRegistry(List<JsonAdapterFactory> factories) {
        this.factories.addAll(factories);
    }

    /**
     * The codec of the first factory after skipPast that handles the type, so a factory can
     * wrap the codec the others would have given.
     */
    public <T> JsonCodec<T> getAdapter(JsonAdapterFactory skipPast, TypeToken<T> type) {
        boolean skipped = skipPast == null || !factories.contains(skipPast);
        for (JsonAdapterFactory factory : factories) {
            if (!skipped) {
                skipped = factory == skipPast;
                continue;
            }
            JsonCodec<T> codec = factory.create(this, type);
            if (codec != null) {
                return codec;
            }
        }
        throw new IllegalArgumentException("No codec for " + type);
    }
}
