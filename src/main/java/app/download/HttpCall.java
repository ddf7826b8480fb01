package app.download;

/**
 * A prepared HTTP call (the same as {@link BackgroundTask2}).
 */
public interface HttpCall extends BackgroundTask2 {
}
