/*
 * Final class with no members; only the default constructor exists.
 */
package app.download;

public final class EmptyStub22 {
}
