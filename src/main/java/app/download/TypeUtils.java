package app.download;

import java.lang.reflect.Type;

public final class TypeUtils {
    /**
     * Get the boxed class of a given {@link Class}.
     * <p>
     * For a primitive class (including {@code void}), it returns the matching wrapper class.
     * For a non-primitive class, it will return itself.
     *
     * @param aClass the given Class
     * @param <T>    the Class type
     * @return the wrapper class or the given class
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> toWrapperClass(Class<T> aClass) {
        // Compares by identity, since each primitive has exactly one Class object. For example,
        // int.class gives Integer.class and String.class comes back unchanged. A null argument
        // falls through and returns null.
        if (aClass == int.class) {
            return (Class<T>) Integer.class;
        }

        if (aClass == float.class) {
            return (Class<T>) Float.class;
        }


        if (aClass == byte.class) {
            return (Class<T>) Byte.class;
        }

        if (aClass == double.class) {
            return (Class<T>) Double.class;
        }

        if (aClass == long.class) {
            return (Class<T>) Long.class;
        }

        if (aClass == char.class) {
            return (Class<T>) Character.class;
        }

        if (aClass == boolean.class) {
            return (Class<T>) Boolean.class;
        }

        if (aClass == short.class) {
            return (Class<T>) Short.class;
        }

        // void is boxed too and maps to Void.class.
        if (aClass == void.class) {
            return (Class<T>) Void.class;
        }

        return aClass;
    }

    /**
     * Whether the given Type represents a primitive type.
     *
     * @param type the given Type
     * @return true if Type is a Class and isPrimitive, otherwise false
     */
    public static boolean isPrimitive(Type type) {
        // Only a raw Class can be primitive. int.class gives true, while Integer.class,
        // parameterized types and null all give false.
        return type instanceof Class<?> && ((Class<?>) type).isPrimitive();
    }
}
