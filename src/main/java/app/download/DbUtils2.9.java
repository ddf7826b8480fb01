package app.download;

import android.content.Context;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class DbUtils2 {
    public static List<String> persistedUris;
    public static Map<String, List<ScriptRule>> cookieCache;
    public static String cachedStorageRoot = null;
    public static String cachedStorageRootAlt = null;
    public static final Map<String, String> pathCache = new HashMap<>();
    public static final LruCache<String, DocumentNode> documentCache = new LruCache<>(Build.VERSION.SDK_INT >= 26 ? 50000 : 30000);
    public static boolean cacheEnabled = false;
    public static Pattern averageBandwidthPattern = Pattern.compile(",? *AVERAGE-BANDWIDTH *[:|=] *([0-9]+)", Pattern.CASE_INSENSITIVE);
    public static final Map<String, String> unescapeCache = new HashMap<>();
    public static final Set<String> defaultFolderNames = new HashSet<>(Arrays.asList(".hidden", "General", "Compressed", "Documents", "Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"));
    public static Long storageId = null;

    public static String getLanguage(Context context) {
        String language = getSettings(context).getLanguage();
        if (language == null) {
            language = "";
        } else if (language.equalsIgnoreCase("default")) {
            language = Locale.getDefault().getLanguage();
        }
        return language;
    }
    public static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }
    public static HttpResponse openConnection(String url, final boolean useAltClient, String userAgent, final String referer, final AtomicReference<HttpCall> call) {
        try {
            // Create a new URL
            final URL v = new URL(url);
            // Add the headers for the given user agent
            final HttpRequest.HttpRequestBuilder b = new HttpRequest.HttpRequestBuilder().url(v);
            addHeaders(v, b, userAgent);

            // Let remote server know what type of contents do we wish to get
            b.header("Accept", "*/*");
            if (!TextUtils.isEmpty(referer)) {
                // Let remote server know from which host we are linked to this address
                b.header("Referer", referer);
                b.header("Origin", originOf(referer));
            }

            // Let remote server know that we wish to start downloading from specific byte of resource
            b.header("Range", "bytes=0-");

            String cookie = getCookies(url);
            if (!TextUtils.isEmpty(cookie)) {
                b.header("Cookie", cookie);
            }

            // Open connection
            if (call != null) {
                HttpCall h = getClient(useAltClient).newCall(b.build());
                call.set(h);
                return h.execute();
            } else
                return getClient(useAltClient).newCall(b.build()).execute();
        } catch (Throwable e) {
            return null;
        }
    }
    public static final SparseArray<StorageFile> storageFiles = new SparseArray<>();
    public static final AtomicInteger nextStorageKey = new AtomicInteger(1);

    public static synchronized String registerSafFile(StorageFile safFile, String path) {
        ensureInit();
        int key = nextStorageKey.getAndIncrement();
        storageFiles.put(key, safFile.withPath(path));
        String uri = encodeUri(safFile.getName(), true);
        return "saf:" + key + "." + firstNonEmpty(uri, "raw");
    }
    public static List<String> getPersistedUris(Context context, boolean forceUpdate) {
        try {
            if (persistedUris == null || forceUpdate) {
                try {
                    documentCache.evictAll();
                } catch (Throwable v) {
                }
                List<UriPermission> v = storageContext(context, getAppContext()).getContentResolver().getPersistedUriPermissions();
                if (persistedUris == null) persistedUris = new ArrayList<>();
                else persistedUris.clear();
                for (UriPermission p : v) {
                    String safOrPath = StorageFile.toPath(context, p.getUri());
                    if (!TextUtils.isEmpty(safOrPath)) persistedUris.add(safOrPath);
                }
                if (persistedUris.size() > 1)
                    Collections.sort(persistedUris, (a, b) -> compareNames(a, b));
            }
            return persistedUris;
        } catch (Throwable v) {
            return new ArrayList<>(0);
        }
    }
    public static boolean isValidChar(int c) {
        return checkChar(c, true);
    }
    public static String getExternalStoragePath(Context context, boolean primary) {
        List<String> mountPoints;
        try {
            if (primary) {
                if (cachedStorageRoot != null)
                    return cachedStorageRoot;
            }
            if (!primary) {
                if (cachedStorageRootAlt != null)
                    return cachedStorageRootAlt;
            }
            mountPoints = new ArrayList<>();
            for (String line : readFile("/proc/mounts").split("\r?\n")) {
                if (line.length() > 0) {
                    String[] v = line.split("\\s+");
                    if (v.length > 1)
                        mountPoints.add(v[1].replace("\\040", " ").replace("\\ ", " "));
                }
            }
            List<java.io.File> storagePaths = new ArrayList<>();
            try {
                List<java.io.File> f = new ArrayList<>();
                f.addAll(DbUtils2.asList(ContextCompat.getExternalFilesDirs(context, null)));
                for (java.io.File f1 : f) {
                    if (f1.getAbsolutePath().startsWith("/storage/emulated/")) {
                        if (!f1.exists() && new java.io.File("/storage/emulated/legacy").exists()) {
                            f1 = new java.io.File("/storage/emulated/legacy");
                        }
                    } else if (f1.getAbsolutePath().startsWith("/mnt/shell/emulated/")) {
                        if (!f1.exists() && new java.io.File("/mnt/shell/emulated/legacy").exists()) {
                            f1 = new java.io.File("/mnt/shell/emulated/legacy");
                        }
                    }
                    storagePaths.add(f1);
                }
                f.clear();
            } catch (Exception e) {
            }
            if (storagePaths.size() < 2) {
                String externalStorage = System.getenv("EXTERNAL_STORAGE");
                String secondaryStorage = System.getenv("SECONDARY_STORAGE");
                if (!isEmpty(secondaryStorage) && secondaryStorage.contains(":"))
                    secondaryStorage = secondaryStorage.split(":")[0];
                if (!isEmpty(externalStorage) && externalStorage.contains(":"))
                    externalStorage = externalStorage.split(":")[0];
                if (!isEmpty(externalStorage))
                    externalStorage = resolveLink(externalStorage);
                if (!isEmpty(secondaryStorage))
                    secondaryStorage = resolveLink(secondaryStorage);
                if (!isEmpty(externalStorage) && !containsFile(storagePaths, externalStorage) && (containsPath(mountPoints, externalStorage) || (externalStorage.equals(
                        "/storage/emulated/legacy") && containsPath(mountPoints,
                        "/storage/emulated/0")) || (externalStorage.equals(
                        "/mnt/shell/emulated/legacy") && containsPath(mountPoints,
                        "/mnt/shell/emulated/0"))))
                    storagePaths.add(new File(externalStorage));
                if (!isEmpty(secondaryStorage) && !containsFile(storagePaths, secondaryStorage) && (containsPath(mountPoints, secondaryStorage) || (secondaryStorage.equals(
                        "/storage/emulated/legacy") && containsPath(mountPoints,
                        "/storage/emulated/0")) || (secondaryStorage.equals(
                        "/mnt/shell/emulated/legacy") && containsPath(mountPoints,
                        "/mnt/shell/emulated/0"))))
                    storagePaths.add(new File(secondaryStorage));
            }
            if (storagePaths.size() == 0) {
                if (new java.io.File("/storage/emulated/legacy").exists() && (containsPath(mountPoints,
                        "/storage/emulated") || containsPath(mountPoints,
                        "/storage/emulated/legacy"))) {
                    storagePaths.add(new File("/storage/emulated/legacy"));
                    String resolved = resolveLink("/storage/emulated/legacy");
                    // This seems to be an internal storage
                    if (resolved.equals("/storage/sdcard1")) {
                        // This device uses sdcard0 for removable storage
                        if (containsPath(mountPoints, "/storage/sdcard0")) {
                            storagePaths.add(new File("/storage/sdcard0"));
                        }
                    } else if (resolved.equals("/storage/sdcard0")) {
                        // This device uses sdcard1 for removable storage
                        if (containsPath(mountPoints, "/storage/sdcard1")) {
                            storagePaths.add(new File("/storage/sdcard1"));
                        }
                    } else {
                        // This device uses sdcard1 for removable storage
                        if (containsPath(mountPoints, "/storage/sdcard1")) {
                            storagePaths.add(new File("/storage/sdcard1"));
                        }
                        // This device uses sdcard0 for removable storage
                        else if (containsPath(mountPoints, "/storage/sdcard0")) {
                            storagePaths.add(new File("/storage/sdcard0"));
                        }
                    }
                } else if (new java.io.File("/storage/emulated/0").exists() && (containsPath(mountPoints,
                        "/storage/emulated") || containsPath(mountPoints,
                        "/storage/emulated/0"))) {
                    storagePaths.add(new File("/storage/emulated/0"));
                    String resolved = resolveLink("/storage/emulated/0");
                    // This seems to be an internal storage
                    if (resolved.equals("/storage/sdcard1")) {
                        // This device uses sdcard0 for removable storage
                        if (containsPath(mountPoints, "/storage/sdcard0")) {
                            storagePaths.add(new File("/storage/sdcard0"));
                        }
                    } else if (resolved.equals("/storage/sdcard0")) {
                        // This device uses sdcard1 for removable storage
                        if (containsPath(mountPoints, "/storage/sdcard1")) {
                            storagePaths.add(new File("/storage/sdcard1"));
                        }
                    } else {
                        // This device uses sdcard1 for removable storage
                        if (containsPath(mountPoints, "/storage/sdcard1")) {
                            storagePaths.add(new File("/storage/sdcard1"));
                        }
                        // This device uses sdcard0 for removable storage
                        else if (containsPath(mountPoints, "/storage/sdcard0")) {
                            storagePaths.add(new File("/storage/sdcard0"));
                        }
                    }
                } else {
                    if (containsPath(mountPoints, "/storage/sdcard1")) {
                        storagePaths.add(new File("/storage/sdcard1"));
                    }
                    if (containsPath(mountPoints, "/storage/sdcard0")) {
                        storagePaths.add(new File("/storage/sdcard0"));
                    }
                }
            } else if (storagePaths.size() == 1) {
                if (!storagePaths.get(0).getAbsolutePath().startsWith("/storage/sdcard")) {
                    if (isInternalStorage(storagePaths.get(0))) {
                        if (containsPath(mountPoints, "/storage/sdcard1")) {
                            storagePaths.add(new File("/storage/sdcard1"));
                        } else if (containsPath(mountPoints, "/storage/sdcard0")) {
                            storagePaths.add(new File("/storage/sdcard0"));
                        }
                    } else if (containsPath(mountPoints, "/storage/sdcard0")) {
                        storagePaths.add(new File("/storage/sdcard0"));
                    } else if (containsPath(mountPoints, "/storage/sdcard1")) {
                        storagePaths.add(new File("/storage/sdcard1"));
                    }
                } else if (storagePaths.get(0).getAbsolutePath().equals("/storage/sdcard1")) {
                    if (containsPath(mountPoints, "/storage/sdcard0")) {
                        storagePaths.add(new File("/storage/sdcard0"));
                    }
                } else if (storagePaths.get(0).getAbsolutePath().equals("/storage/sdcard0")) {
                    if (containsPath(mountPoints, "/storage/sdcard1")) {
                        storagePaths.add(new File("/storage/sdcard1"));
                    }
                }
            }
            for (java.io.File f : storagePaths) {
                if (primary) {
                    if (isInternalStorage(f)) {
                        if (primary) {
                            cachedStorageRoot = normalizePath(context, f.getCanonicalPath());
                            return cachedStorageRoot;
                        } else {
                            cachedStorageRootAlt = normalizePath(context, f.getCanonicalPath());
                            return cachedStorageRootAlt;
                        }
                    }
                } else {
                    if (!isInternalStorage(f) && (primary || ((!f.getAbsolutePath().startsWith("/storage/") && !f.getAbsolutePath().startsWith("/Removable/")) || containsPath(mountPoints, f.getAbsolutePath())))) {
                        if (primary) {
                            cachedStorageRoot = normalizePath(context, f.getCanonicalPath());
                            return cachedStorageRoot;
                        } else {
                            cachedStorageRootAlt = normalizePath(context, f.getCanonicalPath());
                            return cachedStorageRootAlt;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        if (primary) {
            cachedStorageRoot = "";
            return cachedStorageRoot;
        } else {
            cachedStorageRootAlt = "";
            return cachedStorageRootAlt;
        }
    }

    public static LinkedHashMap<String, Integer> fetchVideoLinks(String url, AtomicReference<HttpCall> call, StringBuilder title) {
        String page = fetchPage(url, null, null, getSettings(getAppContext()).getUserAgent(), 30000, getRequestConfig(getAppContext()), call, false,
                null);
        if (!TextUtils.isEmpty(page)) {
            return parseVideoLinks(page.replace("&quot;", "\""), url, title);
        }
        return null;
    }

    public static LinkedHashMap<String, Integer> parseVideoLinks(String html, String pageUrl, StringBuilder title) {
        try {
            LinkedHashMap<String, Integer> links = new LinkedHashMap<>();
            Document document = Jsoup.parse(html);
            document.setBaseUri(pageUrl);
            if (title != null) {
                title.setLength(0);
                Elements titles = document.getElementsByAttributeValue("property", "og:title");
                if (titles != null && titles.size() > 0) {
                    String content = titles.attr("content");
                    if (!TextUtils.isEmpty(content)) {
                        int dash = content.indexOf("-");
                        title.append(sanitizeName(cleanTitle(stripAfter((dash != -1 ? content.substring(dash + 1) : content).trim(),
                                ".").trim(), pageUrl)));
                    }
                }
            }
            Elements videos = document.getElementsByAttributeValue("property", "og:video");
            if (videos != null && videos.size() > 0) {
                for (int i = 0; i < videos.size(); i++) {
                    String content = videos.get(i).attr("content");
                    if (!TextUtils.isEmpty(content)) {
                        links.put(UrlUtils.resolve(pageUrl,
                                content.trim().replaceAll("(?i)\\\\u002F", "/").replace("\\/", "/").replace("\\u0025", "%")
                                .replace("&amp;", "&")), 3);
                    }
                }
            } else {
                // Fall back to a single embedded preview with a DASH or HLS link
                try {
                    int start = html.indexOf("\"videoPreview\"");
                    if (start != -1 && html.indexOf("\"videoPreview\"", start + 15) == -1) {
                        String preview = html.substring(start, Math.min(start + 1000, html.length()));
                        Matcher matcher = Pattern.compile("\"dashUrl\": *\"(.*?)\"").matcher(preview);
                        String link;
                        if (matcher.find()) {
                            link = matcher.group(1);
                        } else {
                            Matcher hlsMatcher = Pattern.compile("\"hlsUrl\": *\"(.*?)\"").matcher(preview);
                            if (hlsMatcher.find()) {
                                link = hlsMatcher.group(1);
                            } else {
                                link = null;
                            }
                        }
                        if (!TextUtils.isEmpty(link)) {
                            links.put(UrlUtils.resolve(pageUrl,
                                    link.trim().replaceAll("(?i)\\\\u002F", "/").replace("\\/", "/")
                                    .replace("\\u0025", "%").replace("&amp;", "&")), 3);
                        }
                    }
                } catch (Throwable e) {
                }
                if (links.size() == 0) {
                    if (document.getElementsByTag("video").size() == 1) {
                        Elements sources = document.select("video source");
                        if (sources.size() > 0) {
                            for (int i = 0; i < sources.size(); i++) {
                                String src = sources.get(i).attr("src");
                                if (!TextUtils.isEmpty(src)) {
                                    links.put(UrlUtils.resolve(pageUrl,
                                            src.trim().replaceAll("(?i)\\\\u002F", "/").replace("\\/", "/")
                                            .replace("\\u0025", "%").replace("&amp;", "&")), 3);
                                }
                            }
                        }
                    }
                    if (links.size() == 0) {
                        Matcher matcher = Pattern.compile("\"outboundUrl\" *: *\"(https?:[^\"]*?)url=([^\"]*.imgur.com[^\"]*.gifv)[^\"]*?\"",
                                Pattern.CASE_INSENSITIVE).matcher(html);
                        if (matcher.find()) {
                            links.put(unescapeUrl(matcher.group(2).trim()).replaceAll("(?i)\\\\u002F", "/").replace("\\/", "/")
                                    .replace("\\u0025", "%").replace("&amp;", "&").replace(".gifv", ".mp4"), 3);
                        }
                        if (links.size() == 0) {
                            // Last resort: the page's preview images
                            Elements images = document.getElementsByAttributeValue("property",
                                    "og:image");
                            if (images != null && images.size() > 0) {
                                for (int i = 0; i < images.size(); i++) {
                                    String content = images.get(i).attr("content");
                                    if (!TextUtils.isEmpty(content)) {
                                        links.put(UrlUtils.resolve(pageUrl,
                                                content.trim().replaceAll("(?i)\\\\u002F", "/").replace("\\/", "/")
                                                .replace("\\u0025", "%").replace("&amp;", "&")), 1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return links.size() > 0 ? links : null;
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean isAccountEnabled(String host) {
        ServerAccount account = getServerAccount(host);
        return account != null && account.isEnabled();
    }

    public static boolean looksLikeDomain(String name) {
        if (!TextUtils.isEmpty(name) && name.contains(".")) {
            // A leading "co." or "com." needs at least one more dot after it
            if (name.startsWith("co.")) {
                return name.indexOf('.', 3) != -1;
            }
            if (name.startsWith("com.")) {
                return name.indexOf('.', 4) != -1;
            }
            return true;
        }
        return false;
    }

    public static String formatSpeed(Context context, int speed, boolean asMBits) {
        if (speed >= 100) {
            return context.getString(ResourceIds4.noLimit);
        }
        return formatSize(true, speedInUnits(speed, asMBits), 1, "KB") + "/s";
    }
    public static boolean isTextFile(String path) {
        path = path.toLowerCase();
        if (path.endsWith(".txt")) return true;
        if (path.endsWith(".dat")) return true;
        if (path.endsWith(".sh")) return true;
        if (path.endsWith(".c")) return true;
        if (path.endsWith(".h")) return true;
        if (path.endsWith(".cpp")) return true;
        if (path.endsWith(".js")) return true;
        if (path.endsWith(".mjs")) return true;
        if (path.endsWith(".bat")) return true;
        if (path.endsWith(".text")) return true;
        if (path.endsWith(".log")) return true;
        if (path.endsWith(".htm")) return true;
        if (path.endsWith(".html")) return true;
        if (path.endsWith(".xml")) return true;
        if (path.endsWith(".json")) return true;
        return false;
    }
    public static String getSignatureHashes(Context context, String pkg) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            // Set of public key hashes (to avoid duplicate)
            Set<String> hashes = new HashSet<>(signatures.length);
            for (Signature signature : signatures) {
                byte[] rawCert = signature.toByteArray();
                String algorithm = "SHA1", sig = null;
                InputStream certStream = new ByteArrayInputStream(rawCert);
                CertificateFactory certFactory = null;
                try {
                    certFactory = CertificateFactory.getInstance("X509");
                } catch (Exception e) {
                }
                X509Certificate x509Cert = null;
                try {
                    x509Cert = (X509Certificate) certFactory.generateCertificate(certStream);
                } catch (Exception e) {
                }    MessageDigest md = null;
                try {
                    md = MessageDigest.getInstance(algorithm);
                    sig = encodeHex(md.digest(x509Cert.getEncoded()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(sig)) hashes.add(sig);
            }
            return TextUtils.join(", ", hashes);
        } catch (Throwable t) {
            try {
                return firstNonEmpty(t.getMessage(), t.getClass().getSimpleName() + "Something went wrong");
            } catch (Throwable tt) {
                return "Something went wrong";

            }
        }
    }
    public static boolean isIdmExtension(String fileName) {
        fileName = fileName.toLowerCase();
        return fileName.endsWith(".idm") || fileName.endsWith(".1dm");
    }
}
