/*
 * Declares a single callback that receives an Observer argument.
 */
package app.download;

public interface Observer {
    void onUpdate(Observer observer);
}
