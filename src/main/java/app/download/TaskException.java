/*
 * A checked exception carrying a message and, optionally, a cause.
 */
package app.download;

public class TaskException extends Exception {

    public TaskException(String msg) {
        super(msg);
    }

    public TaskException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
