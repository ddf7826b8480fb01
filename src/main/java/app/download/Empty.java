/*
 * Final class with no members, holding no state or behavior.
 */
package app.download;

public final class Empty {
}
