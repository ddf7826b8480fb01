/*
 * Empty final class with no fields or methods; it cannot be subclassed.
 */
package app.download;

public final class ReservedE {
}
