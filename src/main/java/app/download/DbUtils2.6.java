package app.download;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.util.Scheduler;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbUtils2 {

    public static Scheduler scheduler;
    public static List<String> folderNames = defaultFolderNames();
    public static final AtomicBoolean cacheEnabled = new AtomicBoolean(true);
    public static DisplayMetrics displayMetrics = null;
    /**
     * "[:|=]" accepts ':', '|' or '=' between the key and its value.
     */
    public static Pattern subtitlesTypePattern = Pattern.compile(",? *TYPE *[:|=] *SUBTITLES", Pattern.CASE_INSENSITIVE);
    public static Pattern languagePattern = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
    public static final Map<String, Integer> typeCodes = new LinkedHashMap<>();
    public static final Set<String> seenKeys = new HashSet<>();
    public static final Set<String> reservedFolderNames = new HashSet<>(Arrays.asList(
            ".hidden", "General", "Compressed", "Documents", "Music", "Videos",
            "Photos", "Programs", "Torrents", "Subtitles", "Others"));
    public static Long cachedUserHandle = null;
    public static final Pattern fileLinkPattern = Pattern.compile("^#F!(.*)!(.*)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern folderLinkPattern = Pattern.compile("^folder/(.*)#(.*)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern folderFilePattern = Pattern.compile("^folder/(.*)#(.*)/folder/(.*)$", Pattern.CASE_INSENSITIVE);
    /**
     * Starts at a random non-positive value; each buildApiUrl call takes the next number as the
     * request id.
     */
    public static final AtomicLong requestCounter = new AtomicLong((long) -Math.floor(Math.random() * 4.294967296E09));


    /**
     * Lists the files behind a shared folder link, or only those under one subfolder when the link
     * names one. Returns null when the link is not recognized or the request fails without a 509
     * status. Otherwise it returns a list, which may be empty.
     */
    public static List<FileEntry> fetchFiles(
            final Context context,
            final String link,
            final boolean dryRun,
            final AtomicReference<BackgroundTask> backgroundTask) throws ApiException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        ApiResponse response = null;
        String folderId = null;
        String fileKey = null;
        String fileId = null;
        try {
            final String normalizedLink = normalizeUrl(link);
            final String rawPath = normalizedLink.substring(normalizedLink.indexOf("/") + 1);
            final String path = cleanPath(rawPath, "/");
            // Order matters: the folder-with-file pattern is tried first, since the plain folder
            // pattern would also match such a path and take the "/folder/..." tail as part of the
            // key.
            final Matcher matcher1 = folderFilePattern.matcher(path);
            if (matcher1.find()) {
                folderId = matcher1.group(1);
                fileKey = unpackKey(matcher1.group(2));
                fileId = matcher1.group(3);
            } else {
                final Matcher matcher2 = folderLinkPattern.matcher(path);
                if (matcher2.find()) {
                    folderId = matcher2.group(1);
                    fileKey = unpackKey(matcher2.group(2));
                } else {
                    final Matcher matcher3 = fileLinkPattern.matcher(path);
                    if (matcher3.find()) {
                        folderId = matcher3.group(1);
                        fileKey = unpackKey(matcher3.group(2));
                    }
                }
            }
            // A link that matches no pattern gives null, not an error; a matched link with an
            // empty key gives error 164.
            if (TextUtils.isEmpty(folderId)) {
                return null;
            }
            if (TextUtils.isEmpty(fileKey)) {
                final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_164);
                throw new ApiException(164, resource);
            }

            String masterKey;
            try {
                // Turns URL-safe Base64 back into standard Base64 ('-' to '+', '_' to '/', commas
                // dropped) before decoding.
                masterKey = toHexString(Base64.decode(fileKey.replace("-", "+").replace("_", "/").replace(",", ""), Base64.NO_WRAP)).trim();
                // Hex length 32 is a 16-byte key, and 64 is a 32-byte key. Chars 0-15 are XORed
                // with 32-47, and 16-31 with 48-63. "%016x" keeps leading zeros, so the folded key
                // is always 32 hex chars.
                if (masterKey.length() == 64) {
                    // A 256-bit key is folded into 128 bits by XORing its halves.
                    masterKey = String.format("%016x", new BigInteger(masterKey.substring(0, 16), 16).longValue() ^ new BigInteger(masterKey.substring(32, 48), 16).longValue())
                            + String.format("%016x", new BigInteger(masterKey.substring(16, 32), 16).longValue() ^ new BigInteger(masterKey.substring(48), 16).longValue());
                } else if (masterKey.length() != 32) {
                    // Any other length, like a failed decode, ends in error 165 below.
                    masterKey = null;
                }
            } catch (Throwable e) {
                masterKey = null;
            }
            if (masterKey == null) {
                final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_165);
                throw new ApiException(165, resource);
            }

            final JSONObject data = new JSONObject();
            data.put("a", "f");
            data.put("c", "1");
            data.put("r", "1");
            data.put("ca", "1");
            response = postRequest(buildApiUrl(context, "n=" + folderId), data, dryRun, backgroundTask);
            if (!response.isSuccessful()) {
                if (response.getStatusCode() == 509) {
                    final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_168, "Mega");
                    throw new ApiException(168, resource);
                }
                response.attachSession(userHandle());
                return null;
            }

            String json = readResponse(response, false, true);
            final String status = parseStatus(json);
            boolean retry = false;
            if ("-15".equals(status)) {
                // Marks the session "E", so buildApiUrl refuses every later request with the same
                // error 166.
                sessionFor(userHandle()).setState("E");
                final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_166, "Mega");
                throw new ApiException(166, resource);
            } else if ("-16".equals(status)) {
                retry = true;
            } else if ("-17".equals(status)) {
                final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_168, "Mega");
                throw new ApiException(168, resource);
            } else if ("-9".equals(status)) {
                final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_121);
                throw new ApiException(121, resource);
            } else if (isErrorCode(status)) {
                final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_169);
                throw new ApiException(169, resource);
            }

            if (retry) {
                retryLogin(context, dryRun, backgroundTask);
            }

            final JSONObject wrapper = new JSONArray(json).getJSONObject(0);
            final JSONArray files = wrapper.getJSONArray("f");
            final Map<String, String> folderTree = new HashMap<>(files.length());
            // Null means the whole folder is wanted. Otherwise it starts with the subfolder handle
            // and gains each descendant folder handle in the loop below.
            final Set<String> allowedIds = TextUtils.isEmpty(fileId) ? null : new HashSet<>(Collections.singletonList(fileId));

            // Folders only. Paths and the allowed set both rely on a parent appearing in the array
            // before its children. A child seen first gets only its own name, and under a
            // subfolder link it is skipped.
            for (int i = 0; i < files.length(); i++) {
                final JSONObject object = files.getJSONObject(i);
                final boolean isFolder = object.getString("t").equals("1");
                if (isFolder) {
                    final String objKey = object.getString("k");
                    final String nodeKey = deriveKeyPair(context, masterKey, objKey.substring(objKey.indexOf(':') + 1)).ۦۖۨ();
                    final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    // NoPadding means the attribute data must be a whole number of 16-byte blocks,
                    // or doFinal throws. trim() then also removes trailing NUL characters, because
                    // it drops everything up to U+0020.
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexToBytes(nodeKey), "AES"), new IvParameterSpec(hexToBytes("00000000000000000000000000000000")));
                    String attributes = new String(cipher.doFinal(Base64.decode(object.getString("a").replace("-", "+").replace("_", "/").replace(",", ""), Base64.NO_WRAP)), "UTF-8").trim();
                    // The attribute JSON is stored behind a "MEGA" prefix, which is cut off before
                    // parsing.
                    if (attributes.startsWith("MEGA")) {
                        attributes = attributes.substring(4);
                    }
                    final String folderName = decodeFileName(new JSONObject(attributes).getString("n"));
                    final String parent = folderTree.get(object.getString("p"));
                    final String handle = object.getString("h");
                    folderTree.put(handle, (TextUtils.isEmpty(parent) ? folderName : parent + "/" + folderName));
                    if (allowedIds == null) {
                        continue;
                    }
                    // A folder is kept if it is the requested subfolder or its parent was already
                    // kept.
                    if (!handle.equals(fileId)) {
                        if (!allowedIds.contains(object.getString("p"))) {
                            continue;
                        }
                    }
                    allowedIds.add(handle);
                }
            }

            final List<FileEntry> linkList = new ArrayList<>(files.length());
            // Files only. Under a subfolder link, a file is kept only when its parent folder is in
            // the allowed set.
            for (int i = 0; i < files.length(); i++) {
                final JSONObject object = files.getJSONObject(i);
                final boolean isFile = object.getString("t").equals("0");
                if (isFile) {
                    if (allowedIds != null) {
                        if (!allowedIds.contains(object.getString("p"))) {
                            continue;
                        }
                    }
                    // Each file link reuses the folder id and key and adds the file's own handle.
                    final String url = "https://" + hostOf(link) + "/folder/" + folderId + "#" + fileKey + "/file/" + object.getString("h");
                    final String objKey = object.getString("k");
                    final StringPair keys = deriveKeyPair(context, masterKey, objKey.substring(objKey.indexOf(':') + 1));
                    final String nodeKey = keys.ۦۖۨ();
                    final String counter = keys.ۦۖ۬();
                    final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexToBytes(nodeKey), "AES"), new IvParameterSpec(hexToBytes("00000000000000000000000000000000")));
                    String attributes = new String(cipher.doFinal(Base64.decode(object.getString("a").replace("-", "+").replace("_", "/").replace(",", ""), Base64.NO_WRAP)), "UTF-8").trim();
                    if (attributes.startsWith("MEGA")) {
                        attributes = attributes.substring(4);
                    }
    
                    final JSONObject json2 = new JSONObject(attributes);
                    final String name = json2.getString("n");
                    // Null when the parent folder was not recorded in the first pass.
                    String path2 = folderTree.get(object.getString("p"));
                    final long size = object.getLong("s");
                    final FileEntry parsed = new FileEntry(url, 
                    null,
                    path2, name, size, nodeKey, counter);
                    linkList.add(parsed);
                }
            }
            return linkList;
        } finally {
            // Runs on every exit, including exceptions. The response is still null if the method
            // failed before the request was sent.
            releaseResponse(response);
        }
    }

    public static String rsaPublicKey() {
        return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }

    /**
     * Every call uses up one request id, even when it then throws error 166.
     */
    public static String buildApiUrl(final Context context, final String query) throws ApiException {
        final StringBuilder request = new StringBuilder("https://g.api.mega.co.nz/cs");
        request.append("?id=").append(requestCounter.incrementAndGet());

        final String sessionId = sessionFor(userHandle()).getSessionId();
        if ("E".equals(sessionId)) {
            final String resource = resourcesFor(context, userHandle()).getString(ResourceIds4.ERR_KEY_166, "Mega");
            throw new ApiException(166, resource);
        }
        // The session id is appended only when one exists; otherwise the request goes out without
        // one.
        if (!TextUtils.isEmpty(sessionId)) {
            request.append("&").append("sid=").append(sessionId);
        }

        if (!TextUtils.isEmpty(query)) {
            request.append("&").append(query);
        }
        final String url = request.toString();
        return url;
    }
    


}
