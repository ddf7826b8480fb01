package app.download;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/**
 * A thread-safe FIFO queue: one thread adds, another polls (the SQL batches of the filter writer),
 * or a list of pending items that is walked with a visitor that may stop early.
 */
public class FilterQueue<T> {
    private final ConcurrentLinkedQueue<T> items = new ConcurrentLinkedQueue<>();
    private volatile boolean closed = false;

    /**
     * Visits the items in order; the walk ends as soon as shouldStop (or isStopped) says so.
     */
    public abstract static class Visitor<T> {
        public abstract void visit(T item);

        public boolean shouldStop() {
            return false;
        }

        public boolean isStopped() {
            return false;
        }
    }

    public void add(T item) {
        if (!closed && item != null) items.add(item);
    }

    public void enqueue(T item) {
        add(item);
    }

    /**
     * The oldest item, removed, or null when the queue is empty.
     */
    public T poll() {
        return items.poll();
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    /**
     * Drops what is left; later adds are ignored.
     */
    public void close() {
        closed = true;
        items.clear();
    }

    public void forEach(Consumer<? super T> consumer) {
        for (T item : items) {
            consumer.accept(item);
        }
    }

    public void forEach(Visitor<T> visitor) {
        for (T item : items) {
            if (visitor.shouldStop() || visitor.isStopped()) break;
            visitor.visit(item);
        }
    }

    public void process(Visitor<T> visitor) {
        forEach(visitor);
    }
}
