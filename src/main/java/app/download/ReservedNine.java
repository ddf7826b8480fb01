/*
 * An empty final class with no members or behavior.
 */
package app.download;

public final class ReservedNine {
}
