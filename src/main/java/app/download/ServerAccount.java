package app.download;

/**
 * Text getters turn null fields into the empty string.
 */
public class ServerAccount {
    @JsonExpose
    @JsonName("id")
    private long id;
    @JsonExpose
    @JsonName("domain")
    private String domain;
    @JsonExpose
    @JsonName("username")
    private String username;
    @JsonExpose
    @JsonName("password")
    private String password;
    @JsonExpose
    @JsonName("use4SubDomain")
    private boolean use4SubDomain;

    public ServerAccount() {
    }

    public ServerAccount(long id, String domain, String username, String password, boolean use4SubDomain) {
        this.id = id;
        this.domain = domain;
        this.username = username;
        this.password = password;
        this.use4SubDomain = use4SubDomain;
    }

    /**
     * One asterisk per character, so "abc" gives "***"; null or empty gives "".
     */
    public String getMaskedPassword() {
        if (password == null || password.length() == 0) return "";
        StringBuilder maskedPassword = new StringBuilder();
        for (int i = 0; i < password.length(); i++) {
            maskedPassword.append("*");
        }
        return maskedPassword.toString();
    }

    public String getUsername() {
        return this.username == null ? "" : this.username;
    }

    public String getPassword() {
        return this.password == null ? "" : this.password;
    }

    public boolean isUse4SubDomain() {
        return use4SubDomain;
    }

    public String getDomain() {
        return this.domain == null ? "" : this.domain;
    }

    /**
     * Passes the raw fields, not the getters, so a null username or password reaches
     * encodeCredentials as null.
     */
    public String getCredentials() {
        return DownloadUtils.encodeCredentials(username, password);
    }

    public long getId() {
        return id;
    }
}
