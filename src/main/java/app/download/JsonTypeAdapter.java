package app.download;

/**
 * A codec that may stand for another one when serializing; asJsonCodec gives the codec that
 * really writes.
 */
public abstract class JsonTypeAdapter<T> extends JsonCodec<T> {
    public abstract JsonCodec<T> asJsonCodec();
}
