/*
 * Declares an empty final class with no fields or methods.
 */
package app.download;

@SuppressWarnings({"WeakerAccess", "EqualsAndHashcode"})
public final class Config {
}
