package app.download;

import java.util.List;

import org.json.JSONObject;

/**
 * Wraps a parsed JSON object with stream and chapter lists, and reads string fields from its
 * "format" object.
 */
public class MediaInfo {

    public final JSONObject info;
    public final List<StreamInfo> streams;
    public final List<ChapterInfo> chapters;

    public MediaInfo(JSONObject info, List<StreamInfo> streams, List<ChapterInfo> chapters) {
        super();
        this.info = info;
        this.streams = streams;
        this.chapters = chapters;
    }

    public String getFormatField(String key) {
        JSONObject format = getFormat();
        if (format == null) return null;
        // Returns null both when there is no "format" object and when the key is missing, so the
        // duration is null if either is absent.
        return (format.has(key) ? format.optString(key) : null);
    }

    public JSONObject getFormat() {
        return info.optJSONObject("format");
    }

    public String getDuration() {
        return getFormatField("duration");
    }

    public List<StreamInfo> getStreams() {
        return streams;
    }
}
