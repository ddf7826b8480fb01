/*
 * Converts Java arrays, both primitive and object arrays, to and from JSON arrays with Gson. The
 * factory accepts only array types, gets the adapter for the component type from the same Gson
 * instance, and builds an adapter that hands each element to that element adapter. Reading first
 * collects the elements into a list, because the length is not known until the array ends, and
 * then copies them into a new array of the component class.
 */
package app.download;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class ArrayTypeAdapter<E> extends TypeAdapter<Object> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            Type type = typeToken.getType();
            // Returns null for any non-array type so Gson tries its other factories; both generic
            // arrays such as List<String>[] and array classes such as int[] pass.
            if (!(type instanceof GenericArrayType || type instanceof Class && ((Class<?>) type).isArray())) {
                return null;
            }

            Type componentType = $Gson$Types.getArrayComponentType(type);
            TypeAdapter<?> componentTypeAdapter = gson.getAdapter(TypeToken.get(componentType));
            // The raw component class is kept so read() can allocate an array of the right runtime
            // type, e.g. List for List<String>[].
            return new ArrayTypeAdapter(gson, componentTypeAdapter, $Gson$Types.getRawType(componentType));
        }
    };

    public final Class<E> componentType;
    public final TypeAdapter<E> elementTypeAdapter;

    public ArrayTypeAdapter(Gson context, TypeAdapter<E> componentTypeAdapter, Class<E> componentType) {
        this.elementTypeAdapter = new TypeAdapterRuntimeTypeWrapper<E>(context, componentTypeAdapter, componentType);
        this.componentType = componentType;
    }

    @Override
    public void write(JsonWriter out, Object array) throws IOException {
        if (array == null) {
            out.nullValue();
            return;
        }

        out.beginArray();
        int length = Array.getLength(array);
        for (int i = 0; i < length; i++) {
            // Array.get boxes primitive elements, so an int[] hands Integer values to the element
            // adapter.
            E value = (E) Array.get(array, i);
            elementTypeAdapter.write(out, value);
        }
        out.endArray();
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        List<E> list = new ArrayList<E>();
        in.beginArray();
        while (in.hasNext()) {
            E instance = elementTypeAdapter.read(in);
            list.add(instance);
        }
        in.endArray();
        int size = list.size();
        // List.toArray cannot fill a primitive array, so each element is unboxed through
        // Array.set; a null element read into an int[] makes Array.set throw.
        if (componentType.isPrimitive()) {
            Object array = Array.newInstance(componentType, size);
            for (int i = 0; i < size; i++) {
                Array.set(array, i, list.get(i));
            }
            return array;
        } else {
            // An empty JSON array yields a zero-length array of the component class, not null.
            return list.toArray((E[]) Array.newInstance(componentType, size));
        }
    }
}
