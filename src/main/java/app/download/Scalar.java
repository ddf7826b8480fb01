package app.download;

import java.math.BigInteger;
import java.util.Objects;

/**
 * Defines a primitive value of either String, Number, or Boolean.
 *
 * */
public final class Scalar extends Element2 {
    /**
     * Always one of Boolean, Number or String; each constructor rejects null with
     * NullPointerException.
     */
    public final Object value;

    @SuppressWarnings("WeakerAccess")
    public Scalar(final Boolean bool) {
        super();
        this.value = Objects.requireNonNull(bool);
    }

    @SuppressWarnings("WeakerAccess")
    public Scalar(final Number number) {
        super();
        this.value = Objects.requireNonNull(number);
    }

    @SuppressWarnings("WeakerAccess")
    public Scalar(final String string) {
        super();
        this.value = Objects.requireNonNull(string);
    }

    /**
     * Only BigInteger, Long, Integer, Short and Byte count as integral; Double, Float, other
     * Number types and numeric strings do not.
     */
    public static boolean isIntegral(final Scalar primitive) {
        if (primitive.value instanceof Number) {
            final Number number = (Number) primitive.value;
            return number instanceof BigInteger || number instanceof Long || number instanceof Integer ||
                    number instanceof Short || number instanceof Byte;
        }
        return false;
    }

    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && Scalar.class == obj.getClass()) {
            final Scalar other = (Scalar) obj;
            if (this.value == null) {
                return other.value == null;
            }
            if (isIntegral(this) && isIntegral(other)) {
                // Integral values of different boxed types compare as long, so Integer 5 equals
                // Long 5.
                return (this.getAsNumber()).longValue() == ((Number) other.getAsNumber()).longValue();
            }
            if (this.value instanceof Number && other.value instanceof Number) {
                final double a = (this.getAsNumber()).doubleValue();
                final double b = ((Number) other.getAsNumber()).doubleValue();
                // NaN is made equal to NaN so equals stays reflexive; mixed values such as Integer
                // 1 and Double 1.0 compare equal here.
                return a == b || Double.isNaN(a) && Double.isNaN(b);
            }
            return this.value.equals(other.value);
        }
        return false;
    }

    public int hashCode() {
        if (this.value == null) {
            return 31;
        } else {
            final long integralValue;
            if (isIntegral(this)) {
                integralValue = ((Number) this.getAsNumber()).longValue();
            } else {
                if (!(this.value instanceof Number)) {
                    return this.value.hashCode();
                }
                final double number = ((Number) this.getAsNumber()).doubleValue();
                // A whole number hashes as its long, as equals makes Double 1.0 equal Integer 1.
                integralValue = number == (long) number ? (long) number : Double.doubleToLongBits(number);
            }
            // Folds the 64 bits into 32 by xoring high and low halves; integral values hash
            // through their long so Integer 5 and Long 5 agree.
            return (int) (integralValue >>> 32 ^ integralValue);
        }
    }

    /**
     * Checks whether this primitive contains a String value.
     *
     * @return true if this primitive contains a String value, false otherwise
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isString() {
        return this.value instanceof String;
    }

    /**
     * Returns the primitive as a String.
     *
     * @return the primitive as a String
     */
    @SuppressWarnings("WeakerAccess")
    public String getAsString() {
        if (this.value instanceof String) {
            return (String) this.value;
        } else if (this.isNumber()) {
            return ((Number) this.getAsNumber()).toString();
        } else {
            if (this.isBoolean()) {
                return ((Boolean) this.value).toString();
            }
            // Reached only for a value type the constructors never accept.
            throw new AssertionError("Unexpected value type: " + this.value.getClass());
        }
    }

    /**
     * Checks whether this primitive contains a boolean value.
     *
     * @return true if this primitive contains a boolean value, false otherwise
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isBoolean() {
        return this.value instanceof Boolean;
    }

    /**
     * Returns the primitive as a long.
     *
     * @return the primitive as a long
     */
    @SuppressWarnings("WeakerAccess")
    public long getAsLong() {
        // A String goes through Long.parseLong and throws NumberFormatException unless it is a
        // plain integer; a Boolean fails the same way.
        return this.isNumber() ? (this.getAsNumber()).longValue() : Long.parseLong(this.getAsString());
    }

    /**
     * Returns the primitive as a number.
     *
     * @return the primitive as a number
     */
    @SuppressWarnings("WeakerAccess")
    public Number getAsNumber() {
        if (this.value instanceof Number) {
            return (Number) this.value;
        } else if (this.value instanceof String) {
            // A String is handed back wrapped in LazyNumber; a Boolean throws instead.
            return new LazyNumber((String) this.value);
        } else {
            throw new UnsupportedOperationException("Primitive is neither a number nor a string");
        }
    }

    /**
     * Checks whether this primitive contains a Number value.
     *
     * @return true if this primitive contains a Number value, false otherwise
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isNumber() {
        return this.value instanceof Number;
    }

    /**
     * Returns the primitive as a double.
     *
     * @return the primitive as a double
     */
    @SuppressWarnings("WeakerAccess")
    public double getAsDouble() {
        return this.isNumber() ? (this.getAsNumber()).doubleValue() : Double.parseDouble(this.getAsString());
    }

    /**
     * Returns the primitive as a int.
     *
     * @return the primitive as a int
     */
    @SuppressWarnings("WeakerAccess")
    public int getAsInt() {
        // A Number is narrowed with intValue, so 3.9 gives 3 and larger long values wrap.
        return this.isNumber() ? (this.getAsNumber()).intValue() : Integer.parseInt(this.getAsString());
    }

    /**
     * Returns the primitive as a boolean.
     *
     * @return the primitive as a boolean
     */
    @SuppressWarnings("WeakerAccess")
    public boolean getAsBoolean() {
        // A non-Boolean is true only when its text is "true" in any case; numbers always give
        // false.
        return this.isBoolean() ? (Boolean) this.value : Boolean.parseBoolean(this.getAsString());
    }

}
