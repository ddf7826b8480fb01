/*
 * A mutable pair for returning two values from one call. Either side may be null and can be
 * replaced after construction.
 */
package app.download;

/** Two results of one call. */
public class ResultPair<A, B> {
    private A first;
    private B second;

    public ResultPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public void setFirst(A first) {
        this.first = first;
    }

    public void setSecond(B second) {
        this.second = second;
    }
}
