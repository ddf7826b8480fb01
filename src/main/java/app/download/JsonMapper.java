/*
 * Resolves a JSON codec for a class. The factories are asked in the order given, and the first
 * non-null answer is cached by class, so each later call for that class is a map lookup.
 */
package app.download;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Finds the codec of a class by asking its factories in order; found codecs are kept. */
public class JsonMapper {
    public final List<JsonCodecFactory> factories = new ArrayList<>();
    public final Map<Class<?>, JsonCodec<?>> cache = new ConcurrentHashMap<>();

    public JsonMapper(List<JsonCodecFactory> factories) {
        // The list is copied, so later changes to the caller's list do not change the lookup
        // order.
        this.factories.addAll(factories);
    }

    @SuppressWarnings("unchecked")
    public <T> JsonCodec<T> getCodec(Class<T> type) {
        JsonCodec<?> cached = cache.get(type);
        if (cached != null) {
            return (JsonCodec<T>) cached;
        }
        TypeRef<T> ref = TypeRef.get(type);
        for (JsonCodecFactory factory : factories) {
            JsonCodec<T> codec = factory.create(this, ref);
            if (codec != null) {
                cache.put(type, codec);
                return codec;
            }
        }
        // Failures are not cached: every call for an unhandled class asks each factory again.
        throw new IllegalArgumentException("No codec for " + type.getName());
    }
}
