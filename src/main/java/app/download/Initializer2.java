/*
 * Creates a value from a Context and lists the Initializer2 classes it depends on.
 */
package app.download;

import android.content.Context;

import java.util.List;

public interface Initializer2<T> {
    T create(Context ctx);

    List<Class<? extends Initializer2<?>>> dependencies();
}
