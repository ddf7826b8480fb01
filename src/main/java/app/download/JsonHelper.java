package app.download;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.lang.reflect.Type;

/**
 * The app's JSON reader and writer (Gson underneath): settings, tab lists, filters and rules are
 * kept as JSON text in the preferences.
 */
public class JsonHelper {
    private static JsonHelper instance;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public static synchronized JsonHelper getInstance() {
        if (instance == null) {
            instance = new JsonHelper();
        }
        return instance;
    }

    public Gson getGson() {
        return gson;
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }
}
