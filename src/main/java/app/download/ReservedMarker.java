/*
 * An empty interface that declares no methods, so implementing it adds nothing.
 */
package app.download;

public interface ReservedMarker {
}
