/*
 * An empty final class with no members at all.
 */
package app.download;

public final class EmptyHolderFour2 {
}
