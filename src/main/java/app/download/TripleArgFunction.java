package app.download;

/**
 * Function type taking three arguments of types P1, P2 and P3 and returning R.
 */
public interface TripleArgFunction<P1, P2, P3, R> extends Invocable<R> {}
