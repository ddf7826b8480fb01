/*
 * A StringSetSource whose collect leaves the given set untouched and whose mode starts at
 * DEFAULT_MODE.
 */
package app.download;

import java.util.HashSet;

public abstract class StringSetBase extends StringSetSource {
    public int mode = StringSetSource.DEFAULT_MODE;

    @Override
    public void collect(HashSet<String> ids) {
    }
}
