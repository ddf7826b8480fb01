package app.download;

/** The same type capture as TypeCapture, under the name some readers use. */
public abstract class TypeHolder<T> extends TypeCapture<T> {
}
