package app.download;

/**
 * A result handed back from a dialog or a task. Callers name the call in several ways; all come
 * to onResult.
 */
public interface DialogCallback<T> {

    void onResult(T result);

    default void onConfirm(T result) {
        onResult(result);
    }

    default void onSelect(T result) {
        onResult(result);
    }

    default void setResult(T result) {
        onResult(result);
    }

    default void call(T result) {
        onResult(result);
    }

    default void accept(T result) {
        onResult(result);
    }

    default void onDialog(T result) {
        onResult(result);
    }

    default void invoke(T result) {
        onResult(result);
    }
}
