/*
 * Keeps a number as its text and parses it on each call to a value accessor. Equality and hashing
 * use the text itself, so "1" and "1.0" are not equal.
 */
package app.download;

import java.math.BigDecimal;

/** A number kept as its text and parsed only when a value is asked for. */
public final class LazyNumber extends Number {
    public final String value;

    public LazyNumber(String value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        try {
            // Three steps: for example, "42" parses as an int. "4294967297" fails as an int,
            // parses as a long and narrows to 1. "1e3" needs BigDecimal and gives 1000. Text that
            // no step can parse throws NumberFormatException.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            try {
                return (int) Long.parseLong(value);
            } catch (NumberFormatException nfe) {
                return new BigDecimal(value).intValue();
            }
        }
    }

    @Override
    public long longValue() {
        try {
            // Decimal or exponent text such as "2.9" falls back to BigDecimal, which drops the
            // fraction and gives 2.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return new BigDecimal(value).longValue();
        }
    }

    @Override
    public float floatValue() {
        return Float.parseFloat(value);
    }

    @Override
    public double doubleValue() {
        return Double.parseDouble(value);
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LazyNumber && value.equals(((LazyNumber) obj).value);
    }
}
