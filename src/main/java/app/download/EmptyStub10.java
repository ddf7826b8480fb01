/*
 * Final class whose only member is an empty public constructor.
 */
package app.download;

public final class EmptyStub10 {
  public EmptyStub10(){}
}
