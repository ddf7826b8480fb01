/*
 * An empty final class with no fields, methods or declared constructors.
 */
package app.download;

public final class ReservedMarkerB {
}
