/*
 * Null guards: checkNotNull returns its argument so it fits inside expressions and throws
 * NullPointerException, with the message if one is given; checkInitialized throws
 * IllegalStateException naming the class.
 */
package app.download;

public final class Preconditions2 {
    public static <T> T checkNotNull(T reference) {
        if (reference != null) {
            return reference;
        }
        throw new NullPointerException();
    }

    public static <T> void checkInitialized(T value, Class<T> klass) {
        if (value == null) {
            throw new IllegalStateException(klass.getCanonicalName() + " must be set");
        }
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference != null) {
            return reference;
        }
        throw new NullPointerException(message);
    }
}
