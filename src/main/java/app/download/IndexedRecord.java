package app.download;

/**
 * Two values that travel together: a first (an index, a text, a map of headers) and a second
 * (the item at that index, a state, a timestamp). The getters name the roles callers give them.
 */
public class IndexedRecord<F, S> {
    public F first;
    public S second;

    public IndexedRecord(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    public F getIndex() {
        return first;
    }

    public F getHeaders() {
        return first;
    }

    public F getText() {
        return first;
    }

    public IndexedRecord<F, S> setText(F text) {
        this.first = text;
        return this;
    }

    public S getItem() {
        return second;
    }

    public S getRecord() {
        return second;
    }

    public S getState() {
        return second;
    }

    public IndexedRecord<F, S> setState(S state) {
        this.second = state;
        return this;
    }

    public S getTimestamp() {
        return second;
    }

    public S getValue() {
        return second;
    }

    public IndexedRecord<F, S> setValue(S value) {
        this.second = value;
        return this;
    }
}
