/*
 * Wraps the JSON object that describes one media stream and reads text fields from it, such as
 * codec_type and codec_name. getString returns null both when the object is null and when the key
 * is absent, so callers cannot tell the two apart.
 */
package app.download;

import org.json.JSONObject;

public class StreamInfo {

    public final JSONObject json;

    public StreamInfo(JSONObject getter) {
        this.json = getter;
    }

    public String getCodecType() {
        return getString("codec_type");
    }

    public String getCodecName() {
        return getString("codec_name");
    }

    public JSONObject getJson() {
        return json;
    }

    public String getString(String key) {
        JSONObject metadataJson = getJson();
        if (metadataJson == null) {
            return null;
        }

        if (metadataJson.has(key)) {
            return metadataJson.optString(key);
        }

        return null;
    }
}
