/*
 * Declares an empty final class holding no fields or methods.
 */
package app.download;

@SuppressWarnings("WeakerAccess")
public final class Defaults2 {
}
