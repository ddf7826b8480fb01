/*
 * Declares one method, run, which takes and returns nothing.
 */
package app.download;

public interface Task {
    void run();
}
