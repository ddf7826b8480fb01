package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import com.aspsine.multithreaddownload.StringPair;
import java.io.Closeable;
import java.io.File;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DbUtils2 {
	public static final Set<String> defaultCategoryFolders = new HashSet<>(Arrays.asList(new String[]{".hidden", "General", "Compressed", "Documents", "Music", "Videos", "Photos", "Programs", "Torrents", "Subtitles", "Others"}));
	public static boolean vpnActive = false;
	public static final AtomicBoolean enabled = new AtomicBoolean(true);
	public static Pattern byteRangePattern = Pattern.compile(",? *" + "BYTERANGE" + " *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
	public static Pattern ivPattern = Pattern.compile(",? *" + "IV" + " *[:|=] *0x(.*)", Pattern.CASE_INSENSITIVE);
	public static final Pattern themeUrlPattern = Pattern.compile("^((https?|idmtheme)://)?(www\\.)?theme-host.example/theme/id/([\\d]+)", Pattern.CASE_INSENSITIVE);

	public static Pattern languagePattern = Pattern.compile(",? *" + "LANGUAGE" + " *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
	public static Pattern namePattern = Pattern.compile(",? *" + "NAME" + " *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
	/**
	 * Accepts METHOD or MEATHOD. The separator class [:|=] also allows a literal "|".
	 */
	public static Pattern methodPattern = Pattern.compile(",? *" + "MEA?THOD" + " *[:|=] *" + "AES-128", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the length and group 3 the optional offset: "EXT-X-BYTERANGE:1024@2048" gives
	 * 1024 and 2048.
	 */
	public static Pattern extByteRangePattern = Pattern.compile("EXT-X-BYTERANGE" + " *[:|=] *([0-9]+)([:|@]([0-9]+))?", Pattern.CASE_INSENSITIVE);
	public static Pattern audioPattern = Pattern.compile(",? *" + "AUDIO" + " *[:|=] *\"(.+?)\"", Pattern.CASE_INSENSITIVE);
	/**
	 * Unlike the other patterns, this one is case-sensitive.
	 */
	public static Pattern extInfPattern = Pattern.compile("#EXTINF *[:|=] *([0-9.]+)");
	/**
	 * Group 1 stops at the next "/". The final "." matches any character.
	 */
	public static Pattern chunkLinkPattern = Pattern.compile("/getChunkLink\\?chunkFile=([^/]+)-chunk-0.");
	public static final Map<String, String> stringMap = new HashMap<>();
	public static final Set<String> stringSet = new HashSet<>();
	public static final Map<String, Integer> integerMapA = new HashMap<>();
	public static final Map<String, Integer> integerMapB = new HashMap<>();
	public static final Map<String, Integer> integerMapC = new HashMap<>();
	public static final Map<String, StringPair> pairMap = new HashMap<>();
	public static final Map<String, String> stringMapA = new HashMap<>();
	public static final Map<String, String> stringMapB = new HashMap<>();
	public static AesUtility aesCipher;
	public static Long cachedLongValue = null;

	// Compares the rule value against the url, host or title, depending on the operator code.
	public static boolean matchesRule(String url, String host, String title, String value, String operator) {
		if (operator.equals("EQ")) {
			if (host.equals(value))
				return true;
		}else if (operator.equals("S")) {
			if (host.startsWith(value))
				return true;
		}else if (operator.equals("E")) {
			if (host.endsWith(value))
				return true;
		}else if (operator.equals("EQE")) {
			// EQE matches the domain and its subdomains: example.com matches a.example.com but not
			// badexample.com.
			if (host.equals(value))
				return true;
			else if (host.endsWith("." + value))
				return true;
		}else if (operator.equals("C")) {
			if (host.contains(value))
				return true;
		}else if (operator.equals("US")) {
			if (url.startsWith(value))
				return true;
		}else if (operator.equals("UP")) {
			// The value is compiled as a regex on every call, and a bad pattern throws. find()
			// matches anywhere in the url.
			if (Pattern.compile(value).matcher(url).find())
				return true;
		}else if (operator.equals("TEQ")) {
			if (title.equals(value))
				return true;
		}else if (operator.equals("TS")) {
			if (title.startsWith(value))
				return true;
		}else if (operator.equals("TE")) {
			if (title.endsWith(value))
				return true;
		}else if (operator.equals("TC")) {
            return title.contains(value);
        }

		// Unknown operator codes never match.
		return false;
	}

	public static boolean containsAnyChar(String text, Set<Character> chars) {
		for (int i = 0; i < text.length(); i++) {
			if (chars.contains(text.charAt(i)))
				return true;
		}
		return false;
	}

	public static CharSequence boldText(CharSequence text, int color) {
		return styleText(text, color, 0);
	}

	public static boolean isThemeUri(Uri uri) {
		try {
			return uri != null && themeUrlPattern.matcher(uri.toString()).find();
		} catch (Throwable ignored) {
			return false;
		}
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Throwable ignored) {}
		}
	}

	public static CharSequence colorText(CharSequence text, int color) {
		try {
			if (TextUtils.isEmpty(text)) {
				return text;
			}
			SpannableString spannable = new SpannableString(text);
			spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), 0);
			return spannable;
		} catch (Throwable ignored) {
			return text;
		}
	}

	public static CharSequence styleText(CharSequence text, int color, int sizeDp) {
		try {
			if (TextUtils.isEmpty(text)) {
				return text;
			}
			SpannableString spannable = new SpannableString(text);
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), 0);
			if (sizeDp > 0) {
				spannable.setSpan(new AbsoluteSizeSpan((int) dpToPx(sizeDp)), 0, spannable.length(), 0);
			}
			// A color of 0 means "no color", so a fully transparent color cannot be applied;
			// sizeDp of 0 or less adds no size span.
			if (color != 0) {
				spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), 0);
			}
			return spannable;
		} catch (Throwable ignored) {
			return text;
		}
	}

	public static boolean isM3u8Mime(String mimeType) {
		if (isNullOrEmpty(mimeType)) {
			return false;
		}
		// Exact, case-insensitive matches only, so a type carrying parameters such as "; charset="
		// is rejected.
		return mimeType.equalsIgnoreCase("application/vnd.apple.mpegurl.audio") || mimeType.equalsIgnoreCase("application/x-mpegurl") 
		|| mimeType.equalsIgnoreCase("application/vnd.apple.mpegurl") || mimeType.equalsIgnoreCase("video/x-mpegurl") || mimeType.equalsIgnoreCase("audio/x-mpegurl") 
		|| mimeType.equalsIgnoreCase("audio/mpegurl") || mimeType.equalsIgnoreCase("application/mpegurl") || mimeType.equalsIgnoreCase("application/octet-stream-m3u8");
	 }

	public static <T> List<T> concatLists(List<T> first, List<T> second) {
		List<T> result = new ArrayList<>(first.size() + second.size());
		result.addAll(first);
		result.addAll(second);
		return result;
	}

	public static void closeCursorQuietly(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Throwable ignored) {}
		}
	}

	public static void closeParserQuietly(XmlResourceParser xmlResourceParser) {
		if (xmlResourceParser != null) {
			try {
				xmlResourceParser.close();
			} catch (Throwable ignored) {}
		}
	}

	public static boolean isEnabled() {
		return enabled.get();
	}

	public static boolean isSameOrChildPath(String path, String parent) {
		// The "/" stops /a/bc counting as a child of /a. The parent must not end in "/".
		return path.equals(parent) || path.startsWith(parent + "/");
	}

	public static void deleteQuietly(File file) {
		if (file != null) {
			try {
				file.delete();
			} catch (Throwable ignored) {}
		}
	}

	public static boolean isPartFile(String fileName) {
		String lowerCase = fileName.toLowerCase();
		if (lowerCase.endsWith(".dat")) {
			return true;
		}
		return lowerCase.endsWith(".p2p");
	}

	public static void deleteDownloadFile(String path) {
		try {
			if (!isNullOrEmpty(path)) {
				new StorageFile(path).delete();
			}
		} catch (Throwable ignored) {}
	}

	public static boolean isGifHeader(byte[] bytes) {
		try {
			// Only a 6-byte array encodes to 8 characters with no padding, so any other length
			// returns false.
			String encoded = Base64.encodeToString(bytes, 2);
			if ("R0lGODdh".equals(encoded)) {
				return true;
			}
			return "R0lGODlh".equals(encoded);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	@SuppressLint("MissingPermission")
	public static void updateVpnState(Context context) {
		// Cleared first so that a stale true never outlives a call that finds no VPN.
		vpnActive = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean checkInterfaces = true;
			try {
				if (connectivityManager.getNetworkInfo(connectivityManager.getActiveNetwork()).getType() == ConnectivityManager.TYPE_VPN) {
					vpnActive = true;
					return;
				}
				// The active network was read and is not a VPN, so the interface scan runs only if
				// a per-network lookup below throws.
				checkInterfaces = false;
			} catch (Throwable ignored) {}
			for (Network network : connectivityManager.getAllNetworks()) {
				try {
					NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
					if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_VPN && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						vpnActive = true;
						return;
					}
				} catch (Throwable ignored) {
					checkInterfaces = true;
				}
			}
			if (!checkInterfaces) {
				return;
			}
		} catch (Throwable ignored) {
		}
		// Fall back to looking for an active tunnel interface.
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				try {
					String name = networkInterface.getName();
					if ((hasPrefix(name, "tun") || hasPrefix(name, "ppp") || hasPrefix(name, "pptp")) && networkInterface.isUp()) {
						vpnActive = true;
						return;
					}
				} catch (Throwable ignored) {
				}
			}
		} catch (Throwable ignored) {
		}
	}

	public static void deleteChildFile(String folder, String name) {
		try {
			if (isNullOrEmpty(folder) || isNullOrEmpty(name)) {
				return;
			}
			new StorageFile(folder, name).delete();
		} catch (Throwable ignored) {}
	}

	public static void disableViews(View view, Map<View, Boolean> map) {
		// Records each view's prior state before disabling, depth-first. Calling this twice on the
		// same view overwrites the recorded state with false.
		map.put(view, view.isEnabled());
		view.setEnabled(false);
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				disableViews(viewGroup.getChildAt(i), map);
			}
		}
	}

	public static boolean hasGoogleDriveCookies(Collection<String> hosts) {
		try {
			if (hosts != null && hosts.size() != 0) {
				for (String host : hosts) {
					// Only the first host in a Google Drive or Docs domain decides the result;
					// later hosts are not checked.
					if (TextUtils.isEmpty(host) || (!host.equals("googleusercontent.com") && !host.endsWith(".googleusercontent.com") && !host.equals("drive.google.com") && !host.endsWith(".drive.google.com") && !host.equals("docs.google.com") && !host.endsWith(".docs.google.com"))) {
						continue;
					}
					String cookies = getCookies(!host.equals("docs.google.com") && !host.endsWith(".docs.google.com") ? "https://drive.google.com" : "https://docs.google.com");
					// All three substrings must be present in the cookie string.
					return cookies != null && cookies.contains("SID=") && cookies.contains("SSID=") && cookies.contains("_Secure-");
				}
			}
		} catch (Throwable ignored) {
		}
		return false;
	}

	public static void deletePartsFiles(String path, String name) {
		try {
			if (TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
				return;
			}
			String lowerCase = name.toLowerCase();
			File parentFile = new File(path).getParentFile();
			// With path /a/b and name Movie.mp4, this deletes /a/b/.Movie.mp4.parts,
			// /a/b/.movie.mp4.parts, /a/.Movie.mp4.parts and /a/.movie.mp4.parts. An all-lowercase
			// name deletes only the two distinct files.
			if (name.equals(lowerCase)) {
				deleteChildFile(path, "." + name + ".parts");
				// A path with no parent, such as "/" or a bare name, stops after the same-folder
				// deletions.
				if (parentFile == null) {
					return;
				}
				path = parentFile.getAbsolutePath();
				name = "." + name + ".parts";
			} else {
				deleteChildFile(path, "." + name + ".parts");
				deleteChildFile(path, "." + lowerCase + ".parts");
				if (parentFile == null) {
					return;
				}
				path = parentFile.getAbsolutePath();
				deleteChildFile(path, "." + name + ".parts");
				name = "." + lowerCase + ".parts";
			}
			deleteChildFile(path, name);
		} catch (Throwable ignored) {}
	}

	// Decrypts the key data block by block; a 64-digit result is folded into a 128-bit key and an IV.
	public static StringPair decryptKeys(Context context, String key, String data) throws DownloadException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		List<Byte> decrypted = new ArrayList<>();
		// Converts URL-safe Base64 to the standard alphabet and drops commas before decoding; flag
		// 2 is NO_WRAP.
		byte[] encrypted = Base64.decode(data.replace("-", "+").replace("_", "/").replace(",", ""), 2);
		IvParameterSpec ivParameterSpec = new IvParameterSpec(hexToBytes("00000000000000000000000000000000"));
		SecretKeySpec secretKeySpec = new SecretKeySpec(hexToBytes(key), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(2, secretKeySpec, ivParameterSpec);
		for (int i = 0; i < encrypted.length; i += 16) {
			for (byte b : cipher.doFinal(subBytes(encrypted, i, 16))) {
				decrypted.add(Byte.valueOf(b));
			}
		}
		String hex = toHexString(decrypted);
		// A 64-digit result (32 bytes) is split into quarters q0..q3. The key is (q0^q2)+(q1^q3)
		// and the IV is q2 padded with 16 zeros. For example, q0=00000000000000ff and
		// q2=0000000000000001 give 00000000000000fe. longValue may go negative, but %016x prints
		// the raw 64 bits, so no digits are lost.
		if (hex.length() == 64) {
			return new StringPair(String.format("%016x", Long.valueOf(new BigInteger(hex.substring(0, 16), 16).longValue() ^ new BigInteger(hex.substring(32, 48), 16).longValue())) + String.format("%016x", Long.valueOf(new BigInteger(hex.substring(16, 32), 16).longValue() ^ new BigInteger(hex.substring(48), 16).longValue())), hex.substring(32, 48) + "0000000000000000");
		} else if (hex.length() == 32) {
			return new StringPair(hex, "00000000000000000000000000000000");
		} else {
			throw new DownloadException(165, getLocalizedResources(context, getAppLocale()).getString(ResourceIds4.invalidKeyLength));
		}
	}


	public static String getSettingValue(String value) {
		// Created on first use and reused by later calls.
		if (aesCipher == null) {
			aesCipher = new AesUtility();
		}
		return aesCipher.decrypt(value);
	}
}
