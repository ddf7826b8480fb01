/*
 * Declares a final class with no members, so it cannot be extended.
 */
package app.download;

public final class ReservedB {
}
