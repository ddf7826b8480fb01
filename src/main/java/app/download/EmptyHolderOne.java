/*
 * Empty final class with no fields, methods or constructors declared.
 */
package app.download;

public final class EmptyHolderOne {
}
