package app.download;

/** Makes the codec for a type, or returns null when it does not handle that type. */
public interface JsonCodecFactory {
    <T> JsonCodec<T> create(JsonMapper gson, TypeRef<T> type);
}
