/*
 * Declares an empty final class that has no fields or methods.
 */
package app.download;

public final class Constants {
}
