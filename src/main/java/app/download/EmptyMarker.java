/*
 * An empty final class that declares no fields or methods.
 */
package app.download;

public final class EmptyMarker {
}
