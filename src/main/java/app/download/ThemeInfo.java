/*
 * Gson-mapped record of a theme entry with nine private fields, each marked @Expose and bound to a
 * JSON key by @SerializedName. The key differs from the field name only for themeData, which maps
 * to "themedata". No getters exist, so values leave this object only through Gson serialization or
 * reflection.
 */
package app.download;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ThemeInfo {

    @Expose
    @SerializedName("transaction")
    private String transaction;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("author")
    private String author;
    @Expose
    @SerializedName("email")
    private String email;
    /**
     * Dark is an int, so the JSON value must be numeric; Gson cannot read a JSON boolean into it.
     */
    @Expose
    @SerializedName("dark")
    private int dark;
    @Expose
    @SerializedName("themedata")
    private String themeData;
    @Expose
    @SerializedName("screenshot")
    private String screenshot;
    @Expose
    @SerializedName("did")
    private String did;
    public ThemeInfo(
            String transaction,
            String title,
            String description,
            String author,
            String email,
            int dark,
            String themeData,
            String screenshot,
            String did
    ) {
        this.transaction = transaction;
        this.title = title;
        this.description = description;
        this.author = author;
        this.email = email;
        this.dark = dark;
        this.themeData = themeData;
        this.screenshot = screenshot;
        this.did = did;
    }
}
