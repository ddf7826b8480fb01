/*
 * A final class in this package that declares no members.
 */
package app.download;

public final class ViewConstants {
}
