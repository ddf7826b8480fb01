package app.download;

/** Context handed to a ValueDeserializer. */
public interface DeserializationContext {
}
