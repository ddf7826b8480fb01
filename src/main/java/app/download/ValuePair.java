/*
 * An immutable pair compared by both members. equals uses Objects.equals, so null members match
 * null, and hashCode XORs the two member hashes, counting null as 0.
 */
package app.download;

import java.util.Objects;

/** Two values held together. */
public class ValuePair<F, S> {
    public final F first;
    public final S second;

    public ValuePair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ValuePair)) {
            return false;
        }
        ValuePair<?, ?> p = (ValuePair<?, ?>) o;
        return Objects.equals(p.first, first) && Objects.equals(p.second, second);
    }

    @Override
    public int hashCode() {
        // With XOR, swapped pairs such as (a, b) and (b, a) get the same hash even though they are
        // unequal.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}
