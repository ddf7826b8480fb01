package app.download;

/** Thrown inside a background task's work when the task was cancelled, to leave the work early. */
public class TaskCancelledException extends RuntimeException {
    public TaskCancelledException() {
        super("cancelled");
    }
}
