package app.download;

import android.util.Property;

/**
 * A {@link Property} for values of type <code>float</code>.
 * {@link #set(Object, Float)} forwards to the primitive
 * {@link #setValue(Object, float) setValue()}.
 *
 * @param <T> The class on which the Property is declared.
 */
public abstract class FloatProperty<T> extends Property<T, Float> {
    public FloatProperty(String name) {
        super(Float.class, name);
    }

    public abstract void setValue(T object, float value);

    @Override
    public final void set(T object, Float value) {
        // A null Float is unboxed here and throws NullPointerException.
        setValue(object, value);
    }
}
