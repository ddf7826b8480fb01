package app.download;

import java.lang.reflect.Type;

/** A type and its raw class, as handed to a JsonCodecFactory. */
public final class TypeRef<T> {
    public final Type type;
    public final Class<? super T> rawType;

    public TypeRef(Type type, Class<? super T> rawType) {
        this.type = type;
        this.rawType = rawType;
    }

    public static <T> TypeRef<T> get(Class<T> type) {
        return new TypeRef<T>(type, type);
    }

    public Class<? super T> getRawType() {
        return rawType;
    }

    public Type getType() {
        return type;
    }
}
