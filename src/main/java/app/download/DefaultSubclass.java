/*
 * A subclass of BaseSubclass that adds no members of its own.
 */
package app.download;

public class DefaultSubclass extends BaseSubclass {
}
