/*
 * Declares an empty interface with no methods for classes to implement.
 */
package app.download;

public interface Listener {
}
