/*
 * Declares a final class with no members beyond its implicit constructor.
 */
package app.download;

public final class EmptyClass {
}
