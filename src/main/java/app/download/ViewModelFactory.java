/*
 * Pairs a ViewModel class with a mapper that builds it from CreationExtras; the constructor
 * rejects null for either argument.
 */
package app.download;

import androidx.lifecycle.ViewModel;

public final class ViewModelFactory<T extends ViewModel> {
    public final Class<T> clazz;
    public final ValueMapper<CreationExtras, T> initializer;

    public final ValueMapper<CreationExtras, T> getInitializer() {
        return this.initializer;
    }

    public final Class<T> getClazz() {
        return this.clazz;
    }

    public ViewModelFactory(Class<T> clazz, ValueMapper<? super CreationExtras, ? extends T> initializer) {
        Checks.checkParameterNotNull(clazz, "clazz");
        Checks.checkParameterNotNull(initializer, "initializer");
        this.clazz = clazz;
        // This unchecked cast drops the wildcards: such a mapper still accepts CreationExtras and
        // returns a T.
        this.initializer = (ValueMapper<CreationExtras, T>) initializer;
    }
}
