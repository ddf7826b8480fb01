package app.download;

import java.net.InetSocketAddress;
import java.net.Proxy;

/** The proxy setting: on or off, its kind, host, port and optional login. */
public class ProxyInfo implements java.io.Serializable {
    public enum Type {
        HTTP, SOCKS4, SOCKS5
    }

    private final boolean enabled;
    private final Type type;
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public ProxyInfo(boolean enabled, Type type, String host, int port, String username, String password) {
        this.enabled = enabled;
        this.type = type == null ? Type.HTTP : type;
        this.host = host == null ? "" : host;
        this.port = port;
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
    }

    /** Whether a usable proxy is set: switched on, with a host and a port. */
    public boolean isEnabled() {
        return enabled && !host.isEmpty() && port > 0;
    }

    public Type getType() {
        return type;
    }

    public boolean isProxyEnabled() {
        return isEnabled();
    }

    public boolean isSocks() {
        return type == Type.SOCKS4 || type == Type.SOCKS5;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /** The java.net proxy for connections (NO_PROXY when none is set). */
    public Proxy toProxy() {
        if (!isEnabled()) {
            return Proxy.NO_PROXY;
        }
        return new Proxy(type == Type.HTTP ? Proxy.Type.HTTP : Proxy.Type.SOCKS,
                InetSocketAddress.createUnresolved(host, port));
    }
}
