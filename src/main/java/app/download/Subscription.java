package app.download;

/** A subscription to a sequence of values. */
public interface Subscription {
}
