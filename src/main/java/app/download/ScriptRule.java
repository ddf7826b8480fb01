package app.download;

public class ScriptRule {
    @JsonKey("script_id")
    @Exposed
    private int scriptId;
    @JsonKey("url")
    @Exposed
    private String url;
    @JsonKey("domain")
    @Exposed
    private String domain;
    @JsonKey("script")
    @Exposed
    private String script;
    @JsonKey("match_condition")
    @Exposed
    private String matchCondition;
    @JsonKey("disable_def_av_capture")
    @Exposed
    private int disableDefAvCapture;

    /**
     * Setters store values as given, with no validation, and null is accepted for the strings.
     */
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
