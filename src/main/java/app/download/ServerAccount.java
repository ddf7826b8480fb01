/*
 * Holds one stored login for a domain, mapped to JSON by Gson through the serialized names below.
 * Getters turn null text into "", while getCredentials passes the raw fields to
 * DbUtils.encodeCredentials. The alias getters return the same values under other names, and
 * isEnabled, isSaved, isRemember and isSavePassword derive flags from the user name, password and
 * id.
 */
package app.download;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerAccount {
    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("domain")
    private String domain;
    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("password")
    private String password;
    @Expose
    @SerializedName("use4SubDomain")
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

    public String getMaskedPassword() {
        // Null and empty both give ""; otherwise there is one asterisk per character, so "abc"
        // becomes "***" and the mask keeps the length.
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

    public String getCredentials() {
        // Unlike the getters, a null user name or password reaches the encoder unchanged.
        return DbUtils.encodeCredentials(username, password);
    }

    public long getId() {
        return id;
    }

    /** An account is used when it has a user name or a password. */
    public boolean isEnabled() {
        return (username != null && !username.isEmpty()) || (password != null && !password.isEmpty());
    }

    // The names other screens use for the same fields.
    public String getUser() {
        return getUsername();
    }

    public String getUserName() {
        return getUsername();
    }

    public String getHost() {
        return getDomain();
    }

    public boolean isUse4Subdomain() {
        return use4SubDomain;
    }

    public String getDisplayPassword() {
        return getMaskedPassword();
    }

    /** The Authorization header value of this login. */
    public String getCookie() {
        return getCredentials();
    }

    public String getAuthType() {
        return "Basic";
    }

    /** Whether the login is stored in the database. */
    public boolean isSaved() {
        // An id of 0, the default from the no-argument constructor, counts as unsaved.
        return id > 0;
    }

    public String getPass() {
        return getPassword();
    }

    public boolean isUseForSubdomains() {
        return use4SubDomain;
    }

    /** A stored login is one the user chose to keep. */
    public boolean isRemember() {
        return isSaved();
    }

    public boolean isSavePassword() {
        return password != null && !password.isEmpty();
    }
}
