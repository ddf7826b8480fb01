package app.download;

/**
 * Interface defining a procedure for mapping values.
 *
 * @param <P1> type of mapped value accepted as an input parameter by the mapper.
 * @param <R> type of return value computed by the mapper.
 */
public interface ValueMapper<P1, R> extends Invocable<R> {

    /**
     * Executes the mapping procedure.
     *
     * @param value mapped value.
     * @return computed result.
     */
    public R map(final P1 value);
}
