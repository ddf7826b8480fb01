/*
 * Empty final class; nothing is declared inside it.
 */
package app.download;

public final class Presets
{
}
