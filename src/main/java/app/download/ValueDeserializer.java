package app.download;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/** Turns a JSON tree back into a value of the given type. */
public interface ValueDeserializer<T> {
    T deserialize(JsonElement json, Type typeOfT, DeserializationContext context);
}
