package app.download;

/** A function that knows how many parameters it takes. */
public interface ArityFunction<R> extends Invocable<R> {
    int getArity();
}
