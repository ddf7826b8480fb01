/*
 * Empty final class with no fields, methods or behaviour.
 */
package app.download;

public final class ReservedMarker72 {
}
