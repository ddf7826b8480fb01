/*
 * Declares an empty final class with no fields or methods.
 */
package app.download;

public final class Placeholder3 {
}
