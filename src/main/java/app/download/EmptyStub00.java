/*
 * Final class with no fields or behavior beyond a public constructor.
 */
package app.download;

public final class EmptyStub00 {

  public EmptyStub00(){}

}
