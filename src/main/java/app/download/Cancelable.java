/*
 * Lets a caller ask whether an implementing object has been cancelled.
 */
package app.download;

public interface Cancelable {
    public boolean isCancelled();
}
