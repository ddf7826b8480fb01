package common;

/**
 * A step that may be tried again: retry gets itself, so it can schedule its next try.
 */
public interface RetryAction {
    void retry(RetryAction retryAction);
}
