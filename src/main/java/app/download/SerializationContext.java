package app.download;

/** Context handed to a ValueSerializer. */
public interface SerializationContext {
}
