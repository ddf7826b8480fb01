/*
 * Empty non-final class that other classes may extend; declares no members.
 */
package app.download;

public class OpenMarker {
}
