/*
 * Declares an empty final class that has no fields or methods.
 */
package app.download;

@SuppressWarnings({"WeakerAccess", "SameReturnValue"})
public final class TaskHelper {
}
