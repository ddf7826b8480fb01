package app.download;

import org.json.JSONObject;

/**
 * One chapter of a media file, as the media probe reports it (its JSON object).
 */
public class ChapterInfo {
    public final JSONObject json;

    public ChapterInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
