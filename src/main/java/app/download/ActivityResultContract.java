package app.download;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I i);

    /**
     * The base version always returns null, after rejecting a null context.
     */
    public a<O> getSynchronousResult(Context context, I i) {
        Checks.checkNotNullParameter(context, "context");
        return null;
    }

    public abstract O parseResult(int i, Intent intent);

    public static final class a<T> {
        public final T value;

        public a(T t) {
            this.value = t;
        }

        public final T getValue() {
            return this.value;
        }
    }
}
