/*
 * Converts between JSON and plain Java values. Arrays become ArrayList, objects become OrderedMap,
 * and scalars become String, Boolean, null, or whatever the NumberReader returns. read walks
 * nested containers with an explicit stack rather than recursion, so deep nesting does not grow
 * the call stack. write delegates to the codec the JsonMapper gives for the value's runtime class.
 * The factories answer requests only for the raw type Object.
 */
package app.download;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Adaptador do tipo Object: lê qualquer valor JSON como lista, mapa ou valor primitivo
 */
public final class ObjectTypeAdapter extends JsonCodec<Object> {

	/**
	 * A single shared factory that getFactory reuses for NumberPolicy.DOUBLE instead of building a
	 * new one on each call.
	 */
	public static final JsonCodecFactory DOUBLE_FACTORY = newFactory(NumberPolicy.DOUBLE);

	public final JsonMapper gson;
	public final NumberReader numberReader;

	public ObjectTypeAdapter(JsonMapper gson, NumberReader numberReader) {
		this.gson = gson;
		this.numberReader = numberReader;
	}

	public static JsonCodecFactory getFactory(NumberReader numberReader) {
		return numberReader == NumberPolicy.DOUBLE ? DOUBLE_FACTORY : newFactory(numberReader);
	}

	public static JsonCodecFactory newFactory(final NumberReader numberReader) {
		return new JsonCodecFactory() {
			@Override
			public <T> JsonCodec<T> create(JsonMapper gson, TypeRef<T> type) {
				// Returns null for any other raw type, which means this factory does not handle
				// that type.
				return type.getRawType() == Object.class ? (JsonCodec<T>) new ObjectTypeAdapter(gson, numberReader) : null;
			}
		};
	}

	@Override
	public void write(JsonWriter out, Object value) throws IOException {
		if (value == null) {
			out.nullValue();
			return;
		}

		JsonCodec<Object> typeAdapter = (JsonCodec<Object>) gson.getCodec(value.getClass());
		// If the runtime class maps back to this adapter, as a bare new Object() would, it writes
		// {}. Calling typeAdapter.write here would re-enter this method forever.
		if (typeAdapter instanceof ObjectTypeAdapter) {
			out.beginObject();
			out.endObject();
			return;
		}

		typeAdapter.write(out, value);
	}

	@Override
	public Object read(JsonReader in) throws IOException {
		JsonToken token = in.peek();
		// A top-level scalar is read and returned directly, without creating a stack.
		Object object = startContainer(in, token);
		if (object == null) {
			return readPrimitive(in, token);
		}

		Deque<Object> stack = new ArrayDeque<Object>();

		while (true) {
			while (in.hasNext()) {
				String name = null;
				if (object instanceof Map) {
					// Names are read only inside objects. Inside arrays, name stays null.
					name = in.nextName();
				}

				token = in.peek();
				Object value = startContainer(in, token);
				final boolean isContainer = value != null;

				if (value == null) {
					value = readPrimitive(in, token);
				}

				if (object instanceof List) {
					((List<Object>) object).add(value);
				} else {
					((Map<String, Object>) object).put(name, value);
				}

				// The child container is already attached to its parent, so the parent is pushed
				// and reading descends into the child. Example [1,{"a":2}]: 1 is added, the map is
				// added and the list pushed, "a":2 fills the map, endObject runs, the list is
				// popped, endArray runs, and the list is returned.
				if (isContainer) {
					stack.addLast(object);
					object = value;
				}
			}

			// fim do objeto atual
			if (object instanceof List) {
				in.endArray();
			} else {
				in.endObject();
			}

			// Returns only when the outermost container has been closed.
			if (stack.isEmpty()) {
				return object;
			} else {
				// volta ao contêiner pai
				object = stack.removeLast();
			}
		}
	}

	/**
	 * Consumes the opening token when it starts a container. Otherwise it leaves the reader
	 * untouched and returns null.
	 */
	public final Object startContainer(JsonReader in, JsonToken token) throws IOException {
		switch (token) {
		case BEGIN_ARRAY:
			in.beginArray();
			return new ArrayList<Object>();

		case BEGIN_OBJECT:
			in.beginObject();
			return new OrderedMap<String, Object>();

		default:
			return null;
		}
	}

	public final Object readPrimitive(JsonReader in, JsonToken token) throws IOException {
		switch (token) {
		case STRING:
			return in.nextString();

		case NUMBER:
			return numberReader.readNumber(in);

		case BOOLEAN:
			return in.nextBoolean();

		case NULL:
			in.nextNull();
			return null;

		default:
			// Tokens such as END_ARRAY, NAME or END_DOCUMENT are not values at this point, so they
			// fail fast.
			throw new IllegalStateException("Unexpected token: " + token);
		}
	}
}
