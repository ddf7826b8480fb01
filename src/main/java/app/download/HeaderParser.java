/*
 * Turns a probe report in JSON into a MediaInfo and wraps it in a HeaderParser, whose
 * getMediaInfo() returns null for anything that is not a report. parse collects each stream and
 * chapter object into StreamInfo and ChapterInfo lists, then hands them to MediaInfo together with
 * the whole top-level object.
 */
package app.download;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a media probe's report (ffprobe's JSON: "format", "streams", "chapters") into a MediaInfo.
 */
public class HeaderParser {
    public final MediaInfo mediaInfo;

    public HeaderParser(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    /** A parser whose getMediaInfo() is null when the text is no probe report. */
    public static HeaderParser parse(String report) {
        // Null or blank text is not an error; it gives a parser with null info.
        if (report == null || report.trim().isEmpty()) {
            return new HeaderParser(null);
        }
        try {
            JSONObject json = new JSONObject(report);
            // An object with either "format" or "streams" is accepted, and one with neither is
            // rejected.
            if (!json.has("format") && !json.has("streams")) {
                return new HeaderParser(null);
            }
            List<StreamInfo> streams = new ArrayList<>();
            JSONArray streamArray = json.optJSONArray("streams");
            if (streamArray != null) {
                for (int i = 0; i < streamArray.length(); i++) {
                    JSONObject stream = streamArray.optJSONObject(i);
                    // Array entries that are not objects are skipped rather than failing the
                    // parse.
                    if (stream != null) {
                        streams.add(new StreamInfo(stream));
                    }
                }
            }
            List<ChapterInfo> chapters = new ArrayList<>();
            JSONArray chapterArray = json.optJSONArray("chapters");
            if (chapterArray != null) {
                for (int i = 0; i < chapterArray.length(); i++) {
                    JSONObject chapter = chapterArray.optJSONObject(i);
                    if (chapter != null) {
                        chapters.add(new ChapterInfo(chapter));
                    }
                }
            }
            return new HeaderParser(new MediaInfo(json, streams, chapters));
        } catch (Exception e) {
            return new HeaderParser(null);
        }
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }
}
