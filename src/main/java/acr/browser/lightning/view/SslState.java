package acr.browser.lightning.view;

import android.net.http.SslError;

/**
 * The security of a loaded page: none (plain http), a valid certificate, or an invalid one (from an
 * SSL error).
 */
public class SslState {
    public enum Type {
        NONE, VALID, INVALID
    }

    private final Type type;

    public SslState(Type type) {
        this.type = type;
    }

    public SslState(Type type, SslError error) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
