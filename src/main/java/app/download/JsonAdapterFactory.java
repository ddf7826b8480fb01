package app.download;

import com.google.gson.reflect.TypeToken;

/** Makes the codec for a type, or returns null when it does not handle that type. */
public interface JsonAdapterFactory {
    <T> JsonCodec<T> create(JsonRegistry registry, TypeToken<T> type);
}
