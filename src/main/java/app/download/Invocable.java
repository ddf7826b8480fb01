package app.download;

/** A function returning R; the sub-interfaces fix its parameters. */
public interface Invocable<R> {
}
