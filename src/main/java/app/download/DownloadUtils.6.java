package app.download;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

// Static helpers for checking URLs, MIME types and package names, opening files and applying server configuration.
public class DownloadUtils {
	public static DownloadManager downloadManager;
	@SuppressLint("StaticFieldLeak")
	public static Context appContext;
	/**
	 * Matches e.g. `, LANGUAGE: "en"` and captures en. The class [:|=] also accepts '|'. The lazy
	 * group stops at the first closing quote.
	 */
	public static Pattern languagePattern = Pattern.compile(",? *LANGUAGE *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
	public static final Map<String, String> desktopUaMap = new HashMap<>();
	public static final Map<String, String> withoutReqHeaderMap = new HashMap<>();
	/**
	 * LinkedHashMap keeps the server's entry order when iterated.
	 */
	public static final Map<String, Integer> blacklistNotldMap = new LinkedHashMap<>();
	public static final Map<String, String> domainUaMap = new HashMap<>();
	public static final JsonHelper jsonHelper = new JsonHelper();
	public static final Set<String> defaultFolders = new HashSet<>(Arrays.asList(new String[]{".hidden", "General",
			"Compressed", "Documents", "Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"}));
	public static boolean matchesSignature(byte[] first, byte[] second, byte[] third) {
		ByteArrayOutputStream stream = null;
		try {
			stream = new ByteArrayOutputStream();
			stream.write(first);
			stream.write(second);
			stream.write(third);
			// Sixteen Base64 characters encode exactly 12 bytes, so this can only match when the
			// three arrays together hold 12 bytes. NO_WRAP keeps a line break out of the string.
			// Any failure while writing returns false.
			return "/9j/4AAQSkZJRgAB".equals(Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP));
		} catch (Throwable th) {
			th.printStackTrace();
			return false;
		} finally {
			closeQuietly(stream);
		}
	}
	public static boolean isInteger(String text) {
		try {
			if (TextUtils.isEmpty(text)) return false;
			
			// Values outside int range, e.g. "2147483648", fail to parse and return false.
			Integer.parseInt(text);
			return true;
		} catch (Throwable th) {
			return false;
		}
	}
	public static boolean isManagerReady() {
		return (downloadManager != null) && (!downloadManager.isStopped());
	}
	public static boolean isNotHttp(String action) {
		// Empty input returns false. Any other scheme besides http or https, in any case, returns
		// true.
		if (TextUtils.isEmpty(action)) return false;
		
		return !isOneOf(action.toLowerCase(), "http", "https");
	}
	public static boolean isForceDesktopUa(Context context) {
		return getBrowserSettings(context).getBoolean("force_desktop_ua", false);
	}
	public static boolean isGoogleDocsUrl(String url) {
		if (TextUtils.isEmpty(url)) return false;
		final String lowerCase = getHost(url);
		if (lowerCase.equals("googleusercontent.com")) return true;
		// Suffix checks include the leading dot, so "xgoogleusercontent.com" does not match.
		if (lowerCase.endsWith(".googleusercontent.com")) return true;
		if (lowerCase.equals("docs.google.com")) return true;
		if (lowerCase.endsWith(".docs.google.com")) return true;
		return false;
	}
	public static boolean isSpecialCode(int code) {
		return containsCode(code, 148, 162, 163, 161, 119, 120, 123, 118);
	}
	public static boolean isTwitterUrl(String url) {
		final String rootDomain = getRootDomain(url);
		
		if (!TextUtils.isEmpty(rootDomain)) {
			// Both the bare domains and their subdomains match. The dot in the suffix keeps
			// look-alike names out.
			return (rootDomain.equals("twitter.com") || rootDomain.equals("twttr.com") ||
			rootDomain.endsWith(".twitter.com") || rootDomain.endsWith(".twttr.com"));
		}
		return false;
	}
	public static boolean isWebUrl(String link) {
		if (link == null) return false;
		
		try {
			link = link.trim().toLowerCase();
			// Without a scheme, "www" plus optional digits and a dot also counts, e.g.
			// "www2.example.com".
			return (link.startsWith("http://") || link.startsWith("https://") || Pattern.compile("^www[\\d]*\\.").matcher(link).find());
		} catch (Throwable th) {
			return false;
		}
	}
	public static boolean isTrueBoolean(Object obj) {
		try {
			return (obj instanceof Boolean && (Boolean) obj);
		} catch (Throwable th) {
			return false;
		}
	}
	public static boolean isPackageInstaller(String packageName) {
		try {
			// Both an empty value and any exception count as the installer.
			if (TextUtils.isEmpty(packageName)) return true;
			
			// A value may hold "package`~>class"; only the package part is checked
			if (packageName.contains("`~>")) {
				// The separator is quoted because split takes a regex.
				packageName = packageName.split(Pattern.quote("`~>"))[0];
			}
			
			return (isOneOf(packageName, "com.android.packageinstaller", "com.google.android.packageinstaller"));
		} catch (Throwable th) {
			return true;
		}
	}
	public static final AtomicLong lastToastTime = new AtomicLong(0);
	public static void showToast(Context context, CharSequence text, int gravity, int xOffset, int duration) {
		try {
			final Toast toast;
			// Below Android 11, ToastCompat gets gravity and xOffset. From 11 on, a plain toast is
			// used and both are ignored.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				toast = ToastCompat.makeToast(context, text, null, gravity, xOffset, duration, false, true);
			} else {
				toast = Toast.makeText(context, text, duration);
			}
			toast.show();
	
		} catch (Throwable th) {
			th.printStackTrace();
		} finally {
			// The time is recorded in finally, so it updates even when showing the toast fails.
			lastToastTime.set(System.currentTimeMillis());
		}
	}
	public static boolean verifySession(StrictHostnameVerifier verifier, String host, SSLSession session) {
		// A session that is no longer valid fails before the hostname is checked.
		return (session.isValid() && verifier.verify(host, session));
	}
	public static void openFile(DownloadFile file, Context context, Uri uri, String type, DownloadCallback callbackHandler, String packageName) {
		Intent intent = null;
		// Openable files first try an intent resolved from the file's path. A generic ACTION_VIEW
		// from uri and type is built only when that gives null.
		if (file.isOpenable()) {
			intent = resolveIntent(context, buildUri(file.getPath(), uri));
		}
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW);
			if (!isWildcardMime(type)) {
				// The install path runs only on Android 8.0 and later, and only when no
				// non-installer target is named. An empty packageName counts as the installer.
				if (type.equals("application/vnd.android.package-archive") && isPackageInstaller(packageName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Without the unknown-sources permission the user is sent to this app's
					// settings page, and nothing is opened in this call.
					if (!isUnknownSourcesAllowed(context)) {
						final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
						permissionIntent.setData(Uri.parse("package:" + context.getPackageName()));
						context.startActivity(permissionIntent);
						return;
					}
					intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
					intent.setDataAndType(uri, type);
					packageName = null;
				} else {
					intent.setDataAndType(uri, type);
				}
			} else {
				intent.setDataAndType(uri, "*/*");
			}
		}
		if (!TextUtils.isEmpty(packageName)) {
			// "package`~>class" targets a component, a plain value targets a package
			if (packageName.contains("`~>")) {
				final String[] parts = packageName.split(Pattern.quote("`~>"));
				intent.setComponent(new ComponentName(parts[0], parts[1]));
			} else {
				intent.setPackage(packageName);
			}
		}
		// NEW_TASK lets a non-Activity context start the activity. The grant flags give the
		// receiver read and write access to the uri.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			if (!TextUtils.isEmpty(packageName)) {
				callbackHandler.handleFailure(callbackHandler, null);
			} else {
				intent.setDataAndType(uri, "*/*");
				context.startActivity(intent);
			}
		}
	}
	public static boolean hasNamePrefix(String fileName, DownloadFile currentFile) {
		return (currentFile.getName().startsWith(fileName));
	}
	public static boolean hasSameNamePrefix(String fileName, DownloadFile downloadFile) {
		return (downloadFile.getName().startsWith(fileName));
	}
	public static String readAndEncodeMap(JsonHelper jsonHelper, String json) {
		try {
			// The map is cleared before the null check, so null or unparsable JSON leaves
			// domainUaMap empty and returns null.
			domainUaMap.clear();
			if (json == null) return null;
			
			Map<String, String> map = jsonHelper.fromJson(json, new JsonTypeToken<Map<String, String>>(){}.getType());
			
			if (map != null) {
				for (Map.Entry<String, String> entry : map.entrySet()) {
					// Values are decoded in place before copying, so the parsed map and
					// domainUaMap both hold decoded values.
					entry.setValue(decodeValue(entry.getValue()));
					domainUaMap.put(entry.getKey(), entry.getValue());
				}
			}
			
			return jsonHelper.toJson(domainUaMap);
		} catch (Throwable th) {
			th.printStackTrace();
			return null;
		}
	}
	public static boolean isEmptyOrNull(String text) {
		// The literal text "null", in any case, also counts as empty.
		return ((text == null) || (text.length() == 0) || "null".equalsIgnoreCase(text));
	}
	public static void loadDesktopUa(JsonHelper jsonHelper, String json) {
		try {
			desktopUaMap.clear();
			
			if (json == null) return;
			
			Map<String, String> map = jsonHelper.fromJson(json, new JsonTypeToken<Map<String, String>>(){}.getType());
			
			if (map != null) {
				// An explicit empty object stores a single "EMPTY" entry and leaves the map
				// non-empty. Null input or a parse failure leaves it empty.
				if (map.size() == 0) {
					desktopUaMap.put("EMPTY", "");
					return;
				}
				desktopUaMap.putAll(map);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	public static void loadBlacklistNotld(JsonHelper jsonHelper, String json) {
		try {
			blacklistNotldMap.clear();
			if (json == null) return;
			
			Map<String, Integer> map = jsonHelper.fromJson(json, new JsonTypeToken<Map<String, Integer>>(){}.getType());
			
			if (map != null) {
				blacklistNotldMap.putAll(map);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	public static void loadWithoutReqHeader(JsonHelper jsonHelper, String json) {
		try {
			withoutReqHeaderMap.clear();
			
			if (json == null) return;
			
			Map<String, String> map = jsonHelper.fromJson(json, new JsonTypeToken<Map<String, String>>(){}.getType());
			
			if (map != null) {
				// An explicit empty object stores a single "EMPTY" entry, unlike null or a parse
				// failure, which leave the map empty.
				if (map.size() == 0) {
					withoutReqHeaderMap.put("EMPTY", "");
					return;
				}
				withoutReqHeaderMap.putAll(map);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	public static Map<String, String> applyServerConfig(Context context, int defaultServerVersion, String json) {
		Map<String, String> result = jsonHelper.fromJson(json, new JsonTypeToken<Map<String, String>>(){}.getType());
		int serverVersion = parseVersion(result.get("version"));
		// A version of zero or below falls back to defaultServerVersion.
		if (serverVersion <= 0) serverVersion = defaultServerVersion;
		if (isOneOf(result.get("rated"), "1", "true")) {
			getRefStore(context).setRated(context, true, true);
		}
		if (isOneOf(result.get("ref_saved"), "1", "true")) {
			getRefStore(context).setRefSaved(true, true);
		}
		// Unguarded keys are written with whatever get returns, which is null when the server
		// omits them.
		getBrowserSettings(context).putString("idate", result.get("idate"));
		getBrowserSettings(context).putString("desktop_user_agent", result.get("ua"));
		getBrowserSettings(context).putString("mobile_user_agent", decodeValue(result.get("ua_android")));
		getBrowserSettings(context).putString("app_update_url", result.get("update_url"));
		getBrowserSettings(context).putString("app_update_md5", result.get("update_md5"));
		getBrowserSettings(context).putString("admob_pub_id", result.get("admob_id"));
		getBrowserSettings(context).putString("kissanime_captcha_pe", result.get("kissanime_captcha_pe"));
		getBrowserSettings(context).putString("kissanime_challenge_form_key", result.get("kissanime_challenge_form_key"));
		getBrowserSettings(context).putString("kissanime_challenge_form_key_value", result.get("kissanime_challenge_form_key_value"));
		getBrowserSettings(context).putString("force_desktop_ua", result.get("force_desktop_ua"));
		getBrowserSettings(context).putInt("server_version", serverVersion);
		// Only the day of year, from 1 to 366, is stored; the year is not.
		getBrowserSettings(context).putInt("server_check_day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
		getBrowserSettings(context).putString("idmp_sale", result.get("idmp_sale"));
		
		if (result.containsKey("idmp_show_icon_diag")) {
			getBrowserSettings(context).putString("idmp_show_icon_diag", result.get("idmp_show_icon_diag"));
		}
		
		if (result.containsKey("dcmfnongr")) {
			getBrowserSettings(context).putString("dcmfnongr", result.get("dcmfnongr"));
		}
		
		if (result.containsKey("safd_key")) {
			getBrowserSettings(context).putString("safd_key", result.get("safd_key"));
		}
		
		if (result.containsKey("idm_tg_ws_ts_link")) {
			getBrowserSettings(context).putString("idm_tg_ws_ts_link", result.get("idm_tg_ws_ts_link"));
		}
		
		if (result.containsKey("idm_tg_ab_ts_link")) {
			getBrowserSettings(context).putString("idm_tg_ab_ts_link", result.get("idm_tg_ab_ts_link"));
		}
		
		getBrowserSettings(context).putString("srv_adm", result.get("srv_adm"));
		getBrowserSettings(context).putString("ad_schemas", result.get("ad_schemas"));
		getBrowserSettings(context).putString("d_desktop_ua", result.get("d_desktop_ua"));
		getBrowserSettings(context).putString("d_domain_ua", result.get("d_domain_ua"));
		getBrowserSettings(context).putString("d_no_ua_download", result.get("d_no_ua_download"));
		getBrowserSettings(context).putString("d_without_req_header", result.get("d_without_req_header"));
		getBrowserSettings(context).putString("d_with_req_header", result.get("d_with_req_header"));
		getBrowserSettings(context).putString("d_replacement", result.get("d_replacement"));
		getBrowserSettings(context).putString("d_advd_blacklist_int", result.get("d_advd_blacklist_int"));
		getBrowserSettings(context).putString("d_advd_blacklist_notld_int", result.get("d_advd_blacklist_notld_int"));
		getBrowserSettings(context).putString("d_advd_blacklist_domain_pattern_int", result.get("d_advd_blacklist_domain_pattern_int"));
		getBrowserSettings(context).putString("d_b64dm8_whitelist", result.get("d_b64dm8_whitelist"));
		getBrowserSettings(context).putString("d_dbd_list", result.get("d_dbd_list"));
		getBrowserSettings(context).putString("d_skip_media_cap_new", result.get("d_skip_media_cap_new"));
		getBrowserSettings(context).putString("d_skip_res_cap", result.get("d_skip_res_cap"));
		getBrowserSettings(context).putString("d_skip_landscape_payback", result.get("d_skip_landscape_payback"));
		getBrowserSettings(context).putString("d_skip_logcat_line", result.get("d_skip_logcat_line"));
		getBrowserSettings(context).putString("sv_site_settings", result.get("sv_site_settings"));
		getBrowserSettings(context).putString("a_concat_cond", result.get("a_concat_cond"));
		getBrowserSettings(context).putString("v_concat_cond", result.get("v_concat_cond"));
		getBrowserSettings(context).putString("cap_res", result.get("cap_res"));
		getBrowserSettings(context).putInt("browser_es_t_count", toInt(result.get("browser_es_t_count"), -1));
		getBrowserSettings(context).putString("crcd", result.get("crcd"));
		getBrowserSettings(context).putString("yjaid", result.get("yjaid"));
		getBrowserSettings(context).putString("sqoptu", result.get("sqoptu"));
		getBrowserSettings(context).putString("sgoptu", result.get("sgoptu"));
		if (result.containsKey("aps_ad_depth")) {
			getBrowserSettings(context).putString("aps_ad_depth", result.get("aps_ad_depth"));
		}
		if (result.containsKey("aps_fs_ad_depth")) {
			getBrowserSettings(context).putString("aps_fs_ad_depth", result.get("aps_fs_ad_depth"));
		}
		if (result.containsKey("aps_fetch_int_ms")) {
			getBrowserSettings(context).putString("aps_fetch_int_ms", result.get("aps_fetch_int_ms"));
		}
		if (result.containsKey("aps_refresh_int_ms")) {
			getBrowserSettings(context).putString("aps_refresh_int_ms", result.get("aps_refresh_int_ms"));

		}
		// This key and a few below are removed when absent, so a value from an earlier config
		// cannot linger. Keys guarded only by containsKey keep their old value when absent.
		if (result.containsKey("idm_tg_link")) {
			getBrowserSettings(context).putString("idm_tg_link", result.get("idm_tg_link"));
		} else {
			getBrowserSettings(context).remove("idm_tg_link");
		}
		if (result.containsKey("srv_enable_copy")) {
			getBrowserSettings(context).putString("srv_enable_copy", result.get("srv_enable_copy"));
		} else {
			getBrowserSettings(context).remove("srv_enable_copy");
		}
		getBrowserSettings(context).putString("capture_logcat_on_crash", result.get("capture_logcat_on_crash"));
		getBrowserSettings(context).putString("ban_dis", result.get("ban_dis"));
		if (result.containsKey("cifurls")) {
			getBrowserSettings(context).putString("cifurls", result.get("cifurls"));
		} else {
			getBrowserSettings(context).remove("cifurls");
		}
		if (result.containsKey("ihpn")) {
			getBrowserSettings(context).putString("ihpn", result.get("ihpn"));
		} else {
			getBrowserSettings(context).remove("ihpn");
		}
		if (result.containsKey("ufdfpd")) {
			getBrowserSettings(context).putString("ufdfpd", result.get("ufdfpd"));
		} else {
			getBrowserSettings(context).remove("ufdfpd");
		}
		if (result.containsKey("mtdfafd")) {
			getBrowserSettings(context).putString("mtdfafd", result.get("mtdfafd"));
		}
		getBrowserSettings(context).putString("sspkgn", result.get("sspkgn"));
		getBrowserSettings(context).putString("srv_1dmfv", result.get("srv_1dmfv"));
		getBrowserSettings(context).putString("ptjeid", result.get("ptjeid"));
		getBrowserSettings(context).putString("tdumpat", result.get("tdumpat"));
		getBrowserSettings(context).putString("vpnprname", result.get("vpnprname"));
		getBrowserSettings(context).putString("abfauis", result.get("abfauis"));
		getBrowserSettings(context).putString("abfuiui", result.get("abfuiui"));
		if (result.containsKey("ddosctr")) {
			getBrowserSettings(context).putString("ddosctr", result.get("ddosctr"));
		}
		if (result.containsKey("ddoscpr")) {
			getBrowserSettings(context).putString("ddoscpr", result.get("ddoscpr"));
		}
		if (result.containsKey("bncce")) {
			getBrowserSettings(context).putString("bncce", result.get("bncce"));
		}
		if (result.containsKey("fsainfo_key")) {
			// This key goes to the default shared preferences with a synchronous commit, not to
			// the browser settings store.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("fsainfo_key", result.get("fsainfo_key"))
			.commit();
		}
		if (result.containsKey("dbfsns")) {
			getBrowserSettings(context).putString("dbfsns", result.get("dbfsns"));
		}
		// The in-memory maps are rebuilt from the same raw strings stored above, so memory matches
		// the stored settings after this call.
		loadAdSchemas(jsonHelper, result.get("ad_schemas"));
		loadDesktopUa(jsonHelper, result.get("d_desktop_ua"));
		String encodedDomains = readAndEncodeMap(jsonHelper, result.get("d_domain_ua"));
		// The key is replaced only when the server sent it, so the returned map holds the decoded,
		// re-serialized value and gains no entry for an absent key.
		if (result.containsKey("d_domain_ua")) result.put("d_domain_ua", encodedDomains);
		loadNoUaDownload(jsonHelper, result.get("d_no_ua_download"));
		loadWithoutReqHeader(jsonHelper, result.get("d_without_req_header"));
		loadWithReqHeader(jsonHelper, result.get("d_with_req_header"));
		loadReplacement(jsonHelper, result.get("d_replacement"));
		loadAdvdBlacklist(jsonHelper, result.get("d_advd_blacklist_int"));
		loadBlacklistNotld(jsonHelper, result.get("d_advd_blacklist_notld_int"));
		loadDomainPattern(jsonHelper, result.get("d_advd_blacklist_domain_pattern_int"));
		loadB64Whitelist(jsonHelper, result.get("d_b64dm8_whitelist"));
		loadDbdList(jsonHelper, result.get("d_dbd_list"));
		loadMediaCap(jsonHelper, result.get("d_skip_media_cap_new"));
		loadResCap(jsonHelper, result.get("d_skip_res_cap"));
		loadLandscapePayback(jsonHelper, result.get("d_skip_landscape_payback"));
		loadLogcatLine(jsonHelper, result.get("d_skip_logcat_line"));
		loadSiteSettings(jsonHelper, result.get("sv_site_settings"));
		loadConcatAudio(jsonHelper, result.get("a_concat_cond"));
		loadConcatVideo(jsonHelper, result.get("v_concat_cond"));
		loadCapRes(jsonHelper, result.get("cap_res"));

		// Cookies are saved only when the value is non-empty. A parse or save failure is logged
		// and does not stop the steps after it.
		String cookiesJson = result.get("dbisids");
		try {
			if (!TextUtils.isEmpty(cookiesJson)) {
				final String theJson = cookiesJson;
				final List<Cookie> theCookies = (List<Cookie>) jsonHelper.fromJson(theJson, new JsonTypeToken<List<Cookie>>() {
				}.getType());
				DownloadDatabase.getInstance(context).saveCookies(theCookies);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		loadCpjce(result.get("cpjce"), true);
		syncDownloadSettings(context, true);
		return result;
	}
}
