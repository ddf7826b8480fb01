/*
 * Declares another empty final class, without fields or methods.
 */
package app.download;

public final class Holder {
}
