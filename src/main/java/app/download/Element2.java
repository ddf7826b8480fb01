/*
 * Empty abstract base type with no members; Scalar extends it.
 */
package app.download;

public abstract class Element2 {
}
