/*
 * Holds one script rule as a Gson-mapped bean. Each private field is bound to a snake_case JSON
 * key through @SerializedName. Each field is also marked @Expose, so it still takes part when Gson
 * is set to handle only exposed fields. Every field has a plain getter and setter with no checks,
 * and unset strings stay null. The capture flag is an int rather than a boolean, so any number
 * present in the JSON is kept as it is.
 */
package app.download;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ScriptRule {
    @SerializedName("script_id")
    @Expose
    private int scriptId;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("domain")
    @Expose
    private String domain;
    @SerializedName("script")
    @Expose
    private String script;
    @SerializedName("match_condition")
    @Expose
    private String matchCondition;
    @SerializedName("disable_def_av_capture")
    @Expose
    private int disableDefAvCapture;

    public void setScriptId(int i) {
        this.scriptId = i;
    }

    public void setUrl(String str) {
        this.url = str;
    }

    public int getScriptId() {
        return this.scriptId;
    }

    public String getUrl() {
        return this.url;
    }

    public String getScript() {
        return this.script;
    }

    public void setMatchCondition(String str) {
        this.matchCondition = str;
    }

    public void setScript(String str) {
        this.script = str;
    }

    public void setDisableDefAvCapture(int i) {
        this.disableDefAvCapture = i;
    }

    public void setDomain(String str) {
        this.domain = str;
    }

    public String getDomain() {
        return this.domain;
    }

    public int getDisableDefAvCapture() {
        return this.disableDefAvCapture;
    }

    public String getMatchCondition() {
        return this.matchCondition;
    }
}
