package app.download;

/** A named proxy of the proxy list (a site can be set to go through one). */
public class ProxyConfig {
    private String name;
    private String host;
    private Integer port;
    private String user;
    private String password;

    public ProxyConfig() {
    }

    public ProxyConfig(String name, String host, Integer port, String user, String password) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public String getName() { return name; }
    public String getHost() { return host; }
    public Integer getPort() { return port; }
    public String getUser() { return user; }
    public String getPassword() { return password; }

    /** Whether the proxy takes a user name (and password). */
    public boolean isAuthenticated() { return user != null && !user.isEmpty(); }
}
