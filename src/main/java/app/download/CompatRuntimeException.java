/*
 * An unchecked Android runtime exception that carries only a message.
 */
package app.download;

import android.util.AndroidRuntimeException;

public final class CompatRuntimeException extends AndroidRuntimeException {
    public CompatRuntimeException(String name) {
        super(name);
    }
}
