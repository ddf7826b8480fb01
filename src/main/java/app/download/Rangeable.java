package app.download;

/** Something that covers a range of a text. */
public interface Rangeable {
}
