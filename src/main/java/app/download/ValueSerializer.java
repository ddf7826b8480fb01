package app.download;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/** Turns a value of the given type into a JSON tree. */
public interface ValueSerializer<T> {
    JsonElement serialize(T src, Type typeOfSrc, SerializationContext context);
}
