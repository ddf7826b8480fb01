/*
 * A static factory that builds a ValuePair from two values, inferring both type arguments.
 */
package app.download;

public final class Pairs {
	public static final <A, B> ValuePair<A, B> create(A first, B second) {
		return new ValuePair<>(first, second);
	}
}
