/*
 * Stores one filter entry (its id, filter text, resource type and its display form, source URL and
 * resource URL) and converts it to and from a Base64 string of Gson JSON that uses the short keys
 * "a" to "f". toBase64String and parseFromBase64String must agree on the mapper from TaskExecutor
 * and on the charset.
 */
package acr.browser.lightning.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.util.Base64;

import app.download.TaskExecutor;

public class WebClientFilterInfo {

    /**
     * The serialized keys are single letters, so renaming a field does not change stored strings,
     * but changing a key breaks parsing of existing strings.
     */
    @SerializedName("a")
    @Expose
    private int id;
    @SerializedName("b")
    @Expose
    private String filter;
    @SerializedName("c")
    @Expose
    private String resourceType;
    @SerializedName("d")
    @Expose
    private String resourceTypeForDisplay;
    @SerializedName("e")
    @Expose
    private String sourceUrl;
    @SerializedName("f")
    @Expose
    private String resourceUrl;

    public WebClientFilterInfo() { }

    public WebClientFilterInfo(int id, String filter, String resourceType, String resourceTypeForDisplay, String sourceUrl, String resourceUrl) {
        this.id = id;
        this.filter = filter;
        this.resourceType = resourceType;
        this.resourceTypeForDisplay = resourceTypeForDisplay;
        this.sourceUrl = sourceUrl;
        this.resourceUrl = resourceUrl;
    }

    /**
     * Returns null instead of throwing for null input, invalid Base64 or unparsable JSON.
     */
    public static WebClientFilterInfo parseFromBase64String(String s) {
        try {
            // Decodes with the platform default charset, matching getBytes in toBase64String.
            String json = new String(Base64.decode(s, Base64.NO_WRAP));
            return TaskExecutor.getJsonMapper().fromJson(json, WebClientFilterInfo.class);
        } catch (Throwable e) {
            return null;
        }
    }

    public String getFilter() {
        return filter;
    }

    public int getId() {
        return id;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceTypeForDisplay() {
        return resourceTypeForDisplay;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String toBase64String() {
        String json = TaskExecutor.getJsonMapper().toJson(this);
        // NO_WRAP keeps the result on one line with no line breaks.
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }
}
