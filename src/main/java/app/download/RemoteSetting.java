package app.download;

import com.google.gson.annotations.Expose;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings pushed by the server ("set_settings" message): preference values to store, limited to
 * app versions from minVersion to maxVersion (0 means no bound).
 */
public class RemoteSetting {
    @Expose
    public int minVersion;
    @Expose
    public int maxVersion;
    @Expose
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
