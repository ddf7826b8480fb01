package app.download;

/** A value kept on a view under a tag key. */
public class TagValue {
}
