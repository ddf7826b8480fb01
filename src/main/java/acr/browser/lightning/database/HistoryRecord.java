package acr.browser.lightning.database;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;


/**
 * Only modifiedDate, url and title are serialized, under the keys modifiedDate, mUrl and mTitle.
 * Changing those names changes the keys. The other fields are filled in for display when records
 * are loaded.
 */
public class HistoryRecord {

    @Expose
    @SerializedName("modifiedDate")
    private long modifiedDate;

    private long id;

    @Expose
    @SerializedName("mUrl")
    private String url;

    @Expose
    @SerializedName("mTitle")
    private String title;

    /**
     * Stays null unless this record starts a new day in a time-sorted list.
     */
    private CharSequence header;

    private CharSequence time;

    private String domain;

    /**
     * @return the domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @return the header
     */
    public CharSequence getHeader() {
        return header;
    }

    public long getId() {
        return id;
    }

    /**
     * @return the modifiedDate
     */
    public long getModifiedDate() {
        return modifiedDate;
    }

    /**
     * @return the time
     */
    public CharSequence getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @param domain the domain to set
     */
    public void setDomain(String domain) {
        // Domain, title and url store "" instead of null.
        this.domain = domain == null ? "" : domain;
    }

    /**
     * @param header the header to set
     */
    public void setHeader(CharSequence header) {
        this.header = header;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * @param modifiedDate the modifiedDate to set
     */
    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * @param time the time to set
     */
    public void setTime(CharSequence time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public void setUrl(String url) {
        this.url = url == null ? "" : url;
    }
}
