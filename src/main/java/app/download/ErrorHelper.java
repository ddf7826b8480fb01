/*
 * Empty class that declares no fields or methods.
 */
package app.download;

public class ErrorHelper {
}
