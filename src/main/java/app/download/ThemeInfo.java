package app.download;

/**
 * The JsonName values are the JSON keys. Renaming a Java field keeps the key, while editing a
 * JsonName value changes the key.
 */
public class ThemeInfo {

    @Exposed
    @JsonName("transaction")
    private String transaction;
    @Exposed
    @JsonName("title")
    private String title;
    @Exposed
    @JsonName("description")
    private String description;
    @Exposed
    @JsonName("author")
    private String author;
    @Exposed
    @JsonName("email")
    private String email;
    /**
     * Held as an int rather than a boolean, so the JSON value is numeric.
     */
    @Exposed
    @JsonName("dark")
    private int dark;
    @Exposed
    @JsonName("themedata")
    private String themeData;
    @Exposed
    @JsonName("screenshot")
    private String screenshot;
    @Exposed
    @JsonName("did")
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
