/*
 * Reads files from the app's adblocker asset folder into a byte cache shared across threads, and
 * parses js_resources.txt into a name-to-script map. readAsset loads and caches a whole file under
 * assetLock, and openAsset wraps that result in a stream. findJsResource fills the script map
 * under jsLock on first use, then normalizes the requested name and looks it up. jsLoaded becomes
 * true only once the map holds entries, so a failed or empty parse is retried on the next lookup.
 */
package app.download;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Loads adblocker assets and resolves script resources by name, falling back to the "ubo-" prefixed name.
@SuppressWarnings({"rawtypes", "unchecked"})
public class AdblockResources {
    // Keyed by the name passed to readAsset, without the adblocker/ prefix; the shown code only
    // adds entries and never removes them.
    public static final Map<String, byte[]> assetCache = new ConcurrentHashMap(100);
    // Keys are lowercased resource names with any .js suffix cut off, and values are the text
    // after the first space on a line.
    public static final Map<String, String> jsResources = new ConcurrentHashMap(100);
    public final static Object assetLock = new Object();
    public final static Object jsLock = new Object();
    // Volatile so that the unlocked check in findJsResource sees a load that another thread has
    // finished.
    private static volatile boolean jsLoaded;

    public static final Map<String, List<String>> jsAliases = new ConcurrentHashMap<>();

    public static void warmAliases() {
        jsAliases.size();
    }

    // Returns the cached bytes if present, or else reads the whole asset in 8 KB chunks and caches
    // them. Any failure, such as a missing asset, returns null and caches nothing.
    public static byte[] readAsset(String filename) {
        try {
            byte[] backAssets = assetCache.get(filename);
            if (backAssets == null) {
                synchronized (assetLock) {
                    InputStream is = null;
                    try {
                        is = DbUtils2.getAppContext().getAssets().open("adblocker/" + filename);
                        ByteArrayOutputStream output = new ByteArrayOutputStream(8192);
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            output.write(buf, 0, len);
                        }
                        byte[] temp = output.toByteArray();

                        output.reset();

                        assetCache.put(filename, temp);

                        backAssets = temp;
                    } finally {
                        DbUtils2.closeQuietly(is);
                    }
                }
            }
            return backAssets;
        } catch (Throwable e) {
        }
        return null;
    }

    // A null result from readAsset becomes an empty stream, so callers never get null.
    public static InputStream openAsset(String filename) {
        byte[] data = readAsset(filename);
        return new ByteArrayInputStream(data == null ? new byte[0] : data);
    }

    public static String findJsResource(String name) {
        // The file is parsed until one parse has filled the map.
        if (!jsLoaded) {
            synchronized (jsLock) {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(DbUtils2.getAppContext().getAssets().open("adblocker/js_resources.txt")));
                    String line;
                    warmAliases();
                    // Checking jsLoaded again skips the parse if another thread finished it while
                    // this one waited for the lock.
                    while (!jsLoaded && (line = br.readLine()) != null) {
                        String str = line.trim();
                        if (!TextUtils.isEmpty(str)) {
                            // Only the first space splits the line, so the value may itself
                            // contain spaces. Lines without a space are skipped.
                            int index = str.indexOf(' ');
                            if (index != -1) {
                                // For the line "NoEval.js abc", the key becomes "noeval" and the
                                // value becomes "abc".
                                String key = str.substring(0, index).toLowerCase();
                                if (key.endsWith(".js")) {
                                    key = key.substring(0, key.length() - 3);
                                }
                                String value = str.substring(index + 1);

                                // map primary id to its packaged content
                                jsResources.put(key, value);

                                // Apply declared aliases for this id
                                List<String> aliasList = jsAliases.get(key);
                                if (aliasList == null) {
                                    continue;
                                }
                                for (String alias : aliasList) {
                                    // An alias never replaces an existing entry. A later line
                                    // whose own key equals an alias still overwrites it, because
                                    // primary ids are always put.
                                    if (jsResources.containsKey(alias) == false) {
                                        jsResources.put(alias, value);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    DbUtils2.closeQuietly(br);
                    jsLoaded = jsResources.size() != 0;
                }
            }
        }
        // The name is normalized the same way as file keys, and a null name throws here. Example:
        // "NoEval.js" looks up "noeval", then "ubo-noeval" if that entry is missing or empty.
        String key = name.toLowerCase();
        if (key.endsWith(".js")) {
            key = key.substring(0, key.length() - 3);
        }
        String js = jsResources.get(key);
        if (TextUtils.isEmpty(js)) {
            js = jsResources.get("ubo-" + key);
        }
        return js;
    }
}
