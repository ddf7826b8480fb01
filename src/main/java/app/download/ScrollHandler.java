package app.download;

/** Receives scroll events of a nested scrolling child. */
public interface ScrollHandler {
}
