/*
 * Declares a generic interface whose single method supplies an Iterator over T.
 */
package app.download;

import java.util.Iterator;

@SuppressWarnings("WeakerAccess")
public interface TaskIterable<T> {
    Iterator<T> iterator();
}
