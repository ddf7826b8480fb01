package download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Binder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class DownloadUtils {

    public final static Pattern   urlPattern    = Pattern.compile ("(?i)((?:http|https)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");
    public static final Set<String> torrentExtensions = new HashSet<> (Arrays.asList("torrent"));
    public static final Set<String> subtitleExtensions = new HashSet<> (Arrays.asList("srt", "vtt", "sub", "ttml", "sbv", "ssa", "ass"));
    public final static char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();
    public final static char[] HEX_LOWER = "0123456789abcdef".toCharArray();
    public static ProxyConnectionFactory       defaultConnectionFactory;
    public static ProxyConnectionFactory       proxyConnectionFactory;
    public static Map<String, DomainPartLimit> domainPartLimits;
    public static Map<String, WebsiteLimit>    websiteLimits;
    public static Map<String, ServerAccount>   serverAccounts;
    public static AesCipher                    aesCipher;
    public static final AtomicBoolean initDone = new AtomicBoolean(false);
    public static Activity activity;
    public static String tempPath = null;
    public static String baseDir = null;
    // Key bytes; the zeros are a placeholder for the real key.
    public static byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final AtomicBoolean firstRun = new AtomicBoolean(true);
    public static final Map<String, Integer> suffixLimits = new LinkedHashMap<> ();
    public static final Map<String, Integer> patternLimits = new HashMap<> ();
    public static final Map<String, Boolean> flags = new HashMap<> ();
    public static final LockedMap<String, StringPair> primaryPairs = new LockedMap<> ();
    public static final LockedMap<String, StringPair> secondaryPairs = new LockedMap<> ();
    public static Long lastTimestamp = null;
    public final  static SparseArray<StorageFile> storageFiles = new SparseArray<> ();
    public static AtomicInteger taskCount = new AtomicInteger();

    public static void loadFlags(HolderBox provider, String key) {
        Map<String, Boolean> flags2;
        try {
            flags2 = DownloadUtils.flags;
            flags2.clear ();
            flags2.put ("com.apple.streaming.transportStreamTimestamp", false);
            if (key == null) {
                return;
            }
            Map<String, Boolean> extraFlags = (Map<String, Boolean>) provider.fromJson(key, new TypeCapture<Map<String, Boolean>> () {
            }.getType ());
            if (extraFlags != null) {
                flags2.putAll (extraFlags);
            }
        } catch (Throwable exception) {
            exception.printStackTrace ();
        }
    }

    public static String formatBytes(double bytes, boolean siUnits) {
        return formatBytesFull(bytes, false, siUnits);
    }

    public static String stripPath(String url) {
        String truncated;
        try {
            if (isEmptyString(url)) {
                return url;
            }
            int slashIndex = url.indexOf('/', 8);
            if (slashIndex != -1) {
                truncated = url.substring(0, slashIndex);
            } else {
                truncated = url;
            }

        } catch (Exception e) {
            return url;
        }
        return truncated;
    }


    public static boolean isUnderPrimaryStorage(Context context, String fileUrl) {
        boolean result;
        try {
            if (TextUtils.isEmpty(fileUrl)) {
                return false;
            }
            String primaryStorage = removeSuffix(getStoragePath(context, true), "/");
            if (!isEmptyString(primaryStorage)) {
                result = false | fileUrl.equals(primaryStorage) | fileUrl.startsWith(primaryStorage + "/");
            } else {
                result = false;
            }
        } catch (Exception e) {
            return false;
        }
        return result;
    }

    public static boolean hasOverlap(Collection<Map<String, LinkedHashSet<String>>> patternCollection, Map<String, LinkedHashSet<String>> patternMap) {
        try {
            if ((patternMap == null || patternMap.size() == 0) && isEmptyCollection(patternCollection)) {
                return true;
            }
            if (patternCollection != null && patternCollection.size() != 0 && patternMap != null && patternMap.size() != 0) {
                for (Map<String, LinkedHashSet<String>> innerMap : patternCollection) {
                    if (innerMap == null || innerMap.size() == 0) {
                        continue;
                    }
                    // Every key of patternMap must be present in innerMap and share at least one value.
                    boolean allMatched = true;
                    for (Map.Entry<String, LinkedHashSet<String>> outerEntry : patternMap.entrySet ()) {
                        boolean matched = false;
                        if (innerMap.containsKey (outerEntry.getKey ())) {
                            for (String outerString : outerEntry.getValue ()) {
                                LinkedHashSet<String> nestedSet = innerMap.get (outerEntry.getKey ());
                                if (nestedSet != null && nestedSet.contains (outerString)) {
                                    matched = true;
                                    break;
                                }
                            }
                        }
                        if (!matched) {
                            allMatched = false;
                            break;
                        }
                    }
                    if (allMatched) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean checkUsage(long objectWithLength, AtomicLong size, AtomicLong freeSpace) throws RemoteException {
        return checkUsageOf(1, null, objectWithLength, size, freeSpace);
    }



    public static boolean isInAnyRoot(List<File> roots, String fileUrl) {
        try {
            for (File root : roots) {
                if (!fileUrl.startsWith("/storage/emulated") && !fileUrl.startsWith("/mnt/shell/emulated")) {
                    if (root.getAbsolutePath().startsWith(fileUrl)) {
                        return true;
                    }
                    continue;
                }
                if (root.getAbsolutePath().startsWith("/storage/emulated") || root.getAbsolutePath().startsWith("/mnt/shell/emulated")) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static int parseIntOr(String input, int defaultVal){
        try{
            return input.startsWith("0x") ? Integer.valueOf (input.substring(2), 16) : Integer.valueOf (input);
        }
        catch (Exception e){
            return defaultVal;
        }
    }

    public static SparseArray getStorageFiles() {
        return storageFiles;
    }

    public static void putPair(String key, String first, String second, boolean primary) {
        StringPair existingPair;

        if (primary) {
            existingPair = primaryPairs.get(key);
        } else {
            existingPair = secondaryPairs.get(key);
        }
        if (existingPair != null) {
            existingPair.ۦۖۡ(first);
            existingPair.ۦۖۦ(second);
        } else {
            if (primary) {
                primaryPairs.put(key, new StringPair(first, second));
            } else {
                secondaryPairs.put(key, new StringPair(first, second));
            }
        }
    }

    public static byte[] hexToBytes(String s) {

        if (s == null) {
            return null;
        }

        if (s.length() < 2) {
            return null;
        } else {
            int len = s.length() / 2;
            byte[] buf = new byte[len];
            for (int i = 0; i < len; i++) {
                buf[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
            }
            return buf;
        }
    }
    public static String reverseSubstitute(String plainText) {
        char[] charArray = plainText.toCharArray();
        String[] plain = {
                " ","A","B","C","D","E","F","G","H","I","J","K","0","1","2","3","8","9",
                "L","M","N","O","P","Q","R","S","T","U","4","5","6","7","V","W","X",
                "Y","Z","a","b","c","d","e","f","g","h","i","j","k","l","m","n","o",
                "p","q","r","s","t","u","v","w","x","y","z"
        };
        String[] dancing = {
                " ","6","9","2","0","8","1","4","3","5","7","O","W","F","B","S","V",
                "A","M","G","H","U","X","C","Y","L","E","Q","I","R","Z","P","N","K",
                "J","T","D","c","l","i","w","h","r","v","g","b","e","s","j","a","u",
                "z","x","t","n","q","d","o","y","p","m","k","f"
        };
        for (int i = 0; i < plainText.length(); i++) {
            for (int ii = 0; ii < plain.length; ii++){
                if(charArray[i] == dancing[ii].charAt(0)){
                    charArray[i] = plain[ii].charAt(0);
                    break;
                }
            }
        }
        return new String (charArray);
    }

    public static String forwardSubstitute(String plainText) {
        char[] charArray = plainText.toCharArray();
        String[] plain = {
                " ","A","B","C","D","E","F","G","H","I","J","K","0","1","2","3","8","9",
                "L","M","N","O","P","Q","R","S","T","U","4","5","6","7","V","W","X",
                "Y","Z","a","b","c","d","e","f","g","h","i","j","k","l","m","n","o",
                "p","q","r","s","t","u","v","w","x","y","z"
        };
        String[] dancing = {
                " ","6","9","2","0","8","1","4","3","5","7","O","W","F","B","S","V",
                "A","M","G","H","U","X","C","Y","L","E","Q","I","R","Z","P","N","K",
                "J","T","D","c","l","i","w","h","r","v","g","b","e","s","j","a","u",
                "z","x","t","n","q","d","o","y","p","m","k","f"
        };
        for (int i = 0; i < plainText.length(); i++) {
            for (int ii = 0; ii < dancing.length; ii++){
                if(charArray[i] == plain[ii].charAt(0)){
                    charArray[i] = dancing[ii].charAt(0);
                    break;
                }
            }
        }
        return new String (charArray);
    }

    public static StringBuilder appendHex(StringBuilder stringBuilder, byte b, boolean uppercase) {
        char[] charArray;
        if (uppercase) {
            charArray = HEX_UPPER;
        } else {
            charArray = HEX_LOWER;
        }
        stringBuilder.append(charArray[(b >> 4) & 0xf]);
        stringBuilder.append(charArray[b & 0xf]);
        return stringBuilder;
    }

    public static boolean isAscii(final String string) {
        return string.matches ("[\u0000-\u0080]+");
    }

    public static boolean  matchPatternLimit(String url, AtomicInteger limit) {
        Map<String, Integer> patternLimits2 = patternLimits;
        if (patternLimits2.size () > 0) {
            try {
                if (TextUtils.isEmpty (url)) {
                    return false;
                }
                Iterator<Map.Entry<String, Integer>> it = patternLimits2.entrySet ().iterator ();
                while (true) {
                    if (!it.hasNext ()) {
                        break;
                    }
                    Map.Entry<String, Integer> entry = it.next ();
                    Pattern p = Pattern.compile (entry.getKey ());
                    Matcher m = p.matcher (url);
                    if (m.find ()) {
                        limit.set (entry.getValue ());
                        return true;
                    }
                }
            } catch (Throwable th) {
            }
        }
        return false;
    }

    public static boolean matchSuffixLimit(String url, AtomicInteger limit) {
        Map<String, Integer> suffixLimits2 = suffixLimits;
        if (suffixLimits2.size () > 0) {
            try {
                if (TextUtils.isEmpty (url)) {
                    return false;
                }
                int posN = url.lastIndexOf ('.');
                if (posN != -1) {
                    url = url.substring (0, posN);
                    if (url.endsWith (".co")) {
                        url = url.substring (0, url.length () - 3);
                    }
                }
                Integer suffLim = suffixLimits2.get (url);
                if (suffLim != null) {
                    limit.set (suffLim);
                    return true;
                }
                do {
                    posN = url.indexOf ('.');
                    if (posN == -1) {
                        return false;
                    }
                    url = url.substring (posN + 1);
                    suffLim = suffixLimits.get (url);
                } while (suffLim == null);
                limit.set (suffLim);
                return true;
            } catch (Throwable th) {
            }
        }
        return false;
    }


    public static void initSsl() {
        ProxyConnectionFactory defaultConnectionFactory2 = defaultConnectionFactory;
        if (defaultConnectionFactory2 == null) {
            try {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    final StrictHostnameVerifier verifier = new StrictHostnameVerifier ();
                    // Null trust managers select the platform's default certificate validation.
                    sslContext.init(null, null, new SecureRandom());
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                    HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> verifyHost(verifier, hostname, session));
            }
            catch(Exception th) {
            }
            defaultConnectionFactory = new ProxyConnectionFactory (null);
        }
        final ProxyInfo proxyInfo = getProxyInfo ();
        proxyConnectionFactory = proxyInfo != null && proxyInfo.isEnabled()  ? new ProxyConnectionFactory(new Proxy(proxyInfo.getType(), InetSocketAddress.createUnresolved(proxyInfo.getHost(), proxyInfo.getPort()))) : null;
    }


    public static boolean isUnderSecondaryStorage(Context context, String fileUrl) {
        boolean result;
        try {
            if (TextUtils.isEmpty(fileUrl)) {
                return false;
            }
            String secondaryStorage = removeSuffix(getStoragePath(context, false), "/");
            if (!isEmptyString(secondaryStorage)) {
                result = false | fileUrl.equals(secondaryStorage) | fileUrl.startsWith(secondaryStorage + "/");
            } else {
                result = false;
            }

        } catch (Exception e) {
            return false;
        }

        return result;
    }

    public static boolean canHandleIntent(Context context, String title, Intent intent) {
        try {
            return (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)).size () > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static String formatFileSizeDefault(boolean hasSuffix, long bytes, int sigPlaces) {
        return formatFileSizeFull(hasSuffix, bytes, sigPlaces, null, false);
    }

    @SuppressLint ({"NewApi"})
    public static boolean hasOverlayAppOp(Context ctx) {
        boolean result;
        try {
            final AppOpsManager manager = (AppOpsManager) ctx.getSystemService (Context.APP_OPS_SERVICE);
            if (((Integer) AppOpsManager.class.getMethod ("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class}).invoke (manager, new Object[]{24, Binder.getCallingUid (), ctx.getPackageName ()})).intValue () == 0) {
                result = true;
            } else {
                result = false;
            }
            return result;
        } catch (Throwable e) {
            return false;
        }
    }

    public static String formatFileSize(long size, int decimals, String forcedUnit, boolean spaced) {
        if (size <= 0){
            return spaced ? decimals == 1 ? "0.0 B" : "0.00 B" : decimals == 1 ? "0.0B" : "0.00B";
        }
        if (forcedUnit != null) {
            if (forcedUnit.compareToIgnoreCase("KB") == 0) {
                size *= 1024L;
            } else if (forcedUnit.compareToIgnoreCase("MB") == 0) {
                size *= 1024L;
                size *= 1024L;
            } else if (forcedUnit.compareToIgnoreCase("GB") == 0) {
                size *= 1024L;
                size *= 1024L;
                size *= 1024L;
            } else if (forcedUnit.compareToIgnoreCase("TB") == 0) {
                size *= 1024L;
                size *= 1024L;
                size *= 1024L;
                size *= 1024L;
            }
        }

        if (size < 1024) {
            return new StringBuilder().append(size).append(spaced ? decimals == 1 ? ".0 B" : ".00 B" : decimals == 1 ? ".0B" : ".00B").toString();
        }

        if (decimals < 2 && size >= (1024L * 1024L * 1024L)) {
            decimals = 2;
        }

        double size2 = (double) size;
        double log = Math.log(size2);
        double d = 1024L;
        int i = (int) (log / Math.log(d));
        String suffix = String.valueOf("KMGTPE".charAt(i - 1));

        return spaced ? String.format(Locale.ROOT, "%." + decimals + "f %sB", new Object[]{Double.valueOf(size2 / Math.pow(d, (double) i)), suffix}) : String.format(Locale.ROOT, "%." + decimals + "f%sB", new Object[]{Double.valueOf(size2 / Math.pow(d, (double) i)), suffix});
    }

    @SuppressLint ({"NewApi"})
    public static boolean canDrawOverlays(Context context) {

        try {
            return Settings.canDrawOverlays(context);
        } catch (NoSuchMethodError e) {
            return hasOverlayAppOp(context);
        } catch (Throwable th) {
            return false;
        }
    }

    public static boolean canHandleView(Context context, Uri uri, String mimeType) {
        try {
            return (context.getPackageManager().queryIntentActivities(new Intent ("android.intent.action.VIEW").setDataAndType(uri, mimeType), PackageManager.MATCH_DEFAULT_ONLY)).size () > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static String md5Of(DownloadInfo info, AtomicBoolean running) {
        try {
            return new StorageFile(info.ۦۗۦ(), info.ۦۘۖ()).digest("MD5", running);
        } catch (Exception e) {
            return "N/A";
        }
    }

    public static void initialize(Context context, int cores) {

        try {
            initSsl();
            refreshCache();
            reloadFileList(true);
            reloadSettings(true);
            restoreTask (getLastTimestamp(), cores);
            taskCount.set(DownloadTaskManager.getInstance().getSettings().getMaxCount());
            applyStoredState(readStoredState(context));
        }
        finally {
            initDone.set(true);
        }
    }

    public static char[] hexDigits = "0123456789abcdef".toCharArray();

    public static String md5Hex(String text, String alternative) {
        String hexString;
        try {
            byte[] bytes = text.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes, 0, bytes.length);
            byte[] bytes2 = messageDigest.digest();
            StringBuilder hex = new StringBuilder(32);
            for (byte b : bytes2) {
                hex.append(hexDigits[(b >> 4) & 15]);
                hex.append(hexDigits[b & 15]);
            }
            hexString = hex.toString();
        } catch (Throwable th) {
            hexString = null;
        }
        return isEmptyString(hexString) ? alternative : hexString;
    }

    public static boolean isFileReady(StorageFile sf, String filePath) {
        try {
            File file = new File (filePath);
            if (file.exists ()) {
                return true;
            }
            return sf.verifyFile (file);
        }
        catch (Throwable th) {
            return false;
        }
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int i, int i2) {
        int i3 = options.outHeight;
        int i4 = options.outWidth;
        int i5 = 1;
        if (i3 > i2 || i4 > i) {
            int i6 = i3 / 2;
            int i7 = i4 / 2;
            while (i6 / i5 > i2 && i7 / i5 > i) {
                i5 *= 2;
            }
        }
        return i5;
    }

    public static String sha256Of(DownloadInfo fileUrl, AtomicBoolean isAlive) {
        try {
            return new StorageFile(fileUrl.ۦۗۦ(), fileUrl.ۦۘۖ()).digest("SHA-256", isAlive);
        } catch (Exception e) {
            return "N/A";
        }
    }

    public static CharSequence concatColored(CharSequence charSequence, CharSequence appendableText, String hexColor) {
        try {
            if (TextUtils.isEmpty(charSequence)) {
                return appendableText;
            }
            if (TextUtils.isEmpty(appendableText)) {
                return charSequence;
            }
            SpannableString appendableStr = new SpannableString(appendableText);
            appendableStr.setSpan(new StyleSpan(Typeface.BOLD), 0, appendableStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            appendableStr.setSpan(new ForegroundColorSpan(Color.parseColor(hexColor)), 0, appendableStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableStringBuilder most = new SpannableStringBuilder(charSequence);
            most.append(appendableStr);
            return most;
        } catch (Throwable th) {
            return charSequence;
        }
    }
}
