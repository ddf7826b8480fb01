/*
 * Single query that reports whether an activity has been destroyed.
 */
package app.download;

public interface ActivityDestroyedChecker {
    boolean isActivityDestroyed();
}
