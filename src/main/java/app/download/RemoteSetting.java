package app.download;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings pushed by the server ("set_settings" message): preference values to store, limited to
 * app versions from minVersion to maxVersion (0 means no bound).
 */
public class RemoteSetting {
    public int minVersion;
    public int maxVersion;
    public Map<String, String> values = new HashMap<>();

    public boolean appliesTo(Context context) {
        long version;
        try {
            version = androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (Throwable t) {
            return false;
        }
        return (minVersion <= 0 || version >= minVersion) && (maxVersion <= 0 || version <= maxVersion);
    }

    public Map<String, String> getValues() {
        return values == null ? new HashMap<>() : values;
    }
}
