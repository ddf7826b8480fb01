/*
 * An empty final class with no members.
 */
package app.download;

public final class Placeholder2 {
}
