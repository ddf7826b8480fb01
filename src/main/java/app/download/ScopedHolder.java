/*
 * Adds nothing to ScopedBase and inherits its behavior unchanged.
 */
package app.download;

public class ScopedHolder extends ScopedBase {
}
