/*
 * Declares read access to an ordered collection of Locale values.
 */
package app.download;

import java.util.Locale;

public interface LocaleCollection {

    boolean isEmpty();

    int size();

    Locale get(int index);

    Object getRaw();

    String getTag();

}
