/*
 * Reads and writes every named proxy as one JSON string under the "proxies" settings key. getAll
 * parses it into a map keeping the stored order, and save overwrites the whole string, so an edit
 * means changing the map from getAll and passing it back.
 */
package app.download;

import com.google.gson.reflect.TypeToken;
import java.util.LinkedHashMap;
import java.util.Map;

/** The named proxies, kept as JSON in the settings ("proxies": name to proxy). */
public class ProxyRepository {
    public Map<String, ProxyConfig> getAll() {
        String json = DbUtils2.getSettings(DbUtils2.getAppContext()).getString("proxies", "");
        if (DbUtils2.isEmpty(json)) {
            return new LinkedHashMap<>();
        }
        Map<String, ProxyConfig> map = JsonHelper.getInstance().fromJson(json, new TypeToken<LinkedHashMap<String, ProxyConfig>>() {
        }.getType());
        // A null parse result yields an empty map the caller can still add to, like an empty
        // stored value.
        return map == null ? new LinkedHashMap<String, ProxyConfig>() : map;
    }

    public void save(Map<String, ProxyConfig> proxies) {
        DbUtils2.getSettings(DbUtils2.getAppContext()).putString("proxies", JsonHelper.getInstance().toJson(proxies));
    }
}
