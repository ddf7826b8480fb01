/*
 * Converts values to and from JSON through an optional custom serializer and deserializer, and
 * falls back to a delegate codec for whichever side has none. The delegate is fetched from the
 * registry by factory and type token on first need and then cached in a volatile field. With
 * nullSafe set, a null value is written as JSON null and a JSON null is read back as null, so the
 * custom code never sees null on these paths. The binding object is passed as context to both
 * custom calls.
 */
package app.download;

import com.google.gson.JsonElement;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class NullSafeTypeAdapter<T> extends JsonTypeAdapter<T> {
    public final SerializationBinding binding = new SerializationBinding();
    public volatile JsonCodec<T> delegate;
    public final ValueDeserializer<T> deserializer;
    public final JsonAdapterFactory factory;
    public final JsonRegistry gson;
    public final boolean nullSafe;
    public final ValueSerializer<T> serializer;
    public final TypeToken<T> typeToken;

    public final class SerializationBinding implements SerializationContext, DeserializationContext {
        public SerializationBinding() {
        }
    }

    public NullSafeTypeAdapter(ValueSerializer<T> valueSerializer, ValueDeserializer<T> valueDeserializer, JsonRegistry jsonRegistry, TypeToken<T> typeToken, JsonAdapterFactory jsonAdapterFactory, boolean z) {
        this.serializer = valueSerializer;
        this.deserializer = valueDeserializer;
        this.gson = jsonRegistry;
        this.typeToken = typeToken;
        this.factory = jsonAdapterFactory;
        this.nullSafe = z;
    }

    @Override
    public JsonCodec<T> asJsonCodec() {
        // With a serializer this adapter is its own codec; without one, the delegate is handed out
        // instead.
        return this.serializer != null ? this : getDelegate();
    }

    public final JsonCodec<T> getDelegate() {
        JsonCodec<T> jsonCodec = this.delegate;
        // If two threads both find the field empty, each looks the codec up, and whichever
        // assignment happens last is the one kept.
        if (jsonCodec == null) {
            jsonCodec = this.gson.getAdapter(this.factory, this.typeToken);
            this.delegate = jsonCodec;
        }
        return jsonCodec;
    }

    @Override
    public void write(JsonWriter jsonWriter, T t) throws IOException {
        if (this.serializer == null) {
            getDelegate().write(jsonWriter, t);
        } else if (this.nullSafe && t == null) {
            jsonWriter.nullValue();
        } else {
            Streams.write(this.serializer.serialize(t, this.typeToken.getType(), this.binding), jsonWriter);
        }
    }

    @Override
    public T read(JsonReader jsonReader) throws IOException {
        if (this.deserializer == null) {
            return getDelegate().read(jsonReader);
        }
        // The whole value is parsed into a tree first, so a JSON null can be caught before the
        // deserializer runs.
        JsonElement parse = Streams.parse(jsonReader);
        if (this.nullSafe && parse.isJsonNull()) {
            return null;
        }
        return this.deserializer.deserialize(parse, this.typeToken.getType(), this.binding);
    }
}
