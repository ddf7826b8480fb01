/*
 * Each method throws NullPointerException when the value is null and otherwise returns with no
 * effect; they differ only in the message text.
 */
package app.download;

/** Null checks of parameters and values, each throwing NullPointerException naming what was null. */
public final class Checks {
    private Checks() {
    }

    public static void checkNotNullParameter(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + paramName);
        }
    }

    public static void checkNotNullParam(Object value, String paramName) {
        // checkNotNullParam and checkParameterNotNull both delegate here, so all three give an
        // identical message.
        checkNotNullParameter(value, paramName);
    }

    public static void checkParameterNotNull(Object value, String paramName) {
        checkNotNullParameter(value, paramName);
    }

    public static void checkNotNull(Object value, String expression) {
        // This and checkNotNullExpressionValue build the same message from the expression text.
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
