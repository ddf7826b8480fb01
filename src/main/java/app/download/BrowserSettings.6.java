package app.download;

import android.graphics.Color;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings are held in public fields that callers read and write directly. The setters taking a
 * trailing boolean always update the field, but write to preferences only when that flag is true;
 * otherwise the change lasts in memory only.
 */
public class BrowserSettings {

    // 浏览器设置相关
    public int layoutMode;
    public int colorMode;
    public boolean invertColors;
    public int dialogTimeout;
    public String homePage;
    public boolean cacheEnabled = false;
    public boolean proxyEnabled = false;
    public boolean tabsEnabled = true;
    public String fontFamily;
    public int fontSize;
    public int minFontSize;
    public boolean allowLocalFiles = false;
    public boolean fullPageCapture = false;
    public List<Integer> recentIds;
    public boolean javaScriptEnabled;
    public boolean cookiesEnabled;
    public boolean loadImages;
    public boolean showToolbar;
    public int bookmarkCount;
    public int tabCount;
    public int windowWidth;
    public int windowHeight;
    public boolean blockPopups;
    public String userAgent;
    public int retryCount;
    public int connectTimeout;
    public int readTimeout;
    public int maxConnections;
    public int maxRedirects;
    public int textZoom;
    public int pageZoom;
    public int scrollSpeed;
    public boolean autoPlay;
    public boolean scriptsEnabled;
    public int fontWeight;
    public int lineSpacing;
    public String lightStyle;
    public String darkStyle;
    public boolean saveFormData;
    public boolean rememberPasswords;
    public boolean doNotTrack;
    public boolean useProxy;
    public int historyLimit = 0;
    public boolean nightMode;
    public int zoomLevel = 0;

    // colour overrides for colour mode 3
    public Map<String, Integer> darkColors = new HashMap<>();
    // colour overrides for colour mode 2
    public Map<String, Integer> lightColors = new HashMap<>();
    public boolean adsEnabled;
    public boolean showAds = false;

    public boolean ignoreSsl = false;

    public boolean fullscreenVideo = false;
    public boolean imagesOnly = false;

    public boolean dataSaver = false;
    public boolean pushEnabled = false;

    public boolean overscroll = false;
    public boolean confirmExit = true;
    public int maxDownloads = -1;
    public boolean incognito = false;
    public int lastSelectedTab = -1;

    public boolean casShown = false;
    public int flashBlockMode = 0;
    public boolean captureAudioVideo = true;

    public int textColorIndex = 0;
    public boolean defaultPermitted = false;

    /**
     * The default of 20 applies until setThreadCount is called.
     */
    public int threadCount = 20;
    public boolean customSniffingDisabled = false;

    public boolean ngoPortraitEnabled = true;
    public int ngoPortraitCount = 0;
    public boolean ngoLandscapeEnabled = true;
    public int ngoLandscapeCount = 0;
    public boolean dontSelectUrl = false;
    public int errorBannerIndex = 0;
    public int handModeHeightPercentage = 0;
    public boolean dataUsageEntireDevice = false;

    public boolean htsmEnabled = false;

    public boolean endOfDownloadShown = false;
    public int bookmarkPercent = 0;

    /**
     * The anchors make this pattern match a whole title only, not a title that merely contains the
     * text.
     */
    public String challengeTitlePattern = "^just a moment...$";
    /**
     * Either alternative is enough for a match, and the pattern is unanchored, so it can match
     * anywhere in the text.
     */
    public String challengeBodyPattern = "(ddos protection by )|(needs to review the security of your connection before)";

    public boolean dataStoredInDb = false;
    public String[] textLines;

    public boolean trackingEnabled = true;

    public int getLayoutMode() {
        return layoutMode;
    }

          public void setInvertColors(boolean b) {  this.invertColors = b; }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public Integer getColor16() {
        return getColor16(null);
    }

    /**
     * Overrides are read only in colour mode 2 (lightColors) and mode 3 (darkColors). In every
     * other mode, and when the map has no "color_16" entry, w is returned unchanged, so the
     * no-argument form can return null. The other getColorN methods follow the same pattern with
     * their own key.
     */
    public Integer getColor16(Integer w) {
        Integer result = null;

        // Any exception thrown during the lookup is swallowed, and the caller's default is used
        // instead.
        try {
            if (colorMode == 2) {
                result = lightColors.get("color_16");
            } else if (colorMode == 3) {
                result = darkColors.get("color_16");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor15() {
        return getColor15(null);
    }

    public Integer getColor15(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_15");
            } else if (colorMode == 3) {
                result = darkColors.get("color_15");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getBackgroundColor() {
        return getBackgroundColor(null);
    }

    /**
     * With z false, bookmarkPercent changes in memory only and the "bmhpct" preference keeps its
     * old value.
     */
    public void setBookmarkPercent(int i, boolean z) {
        bookmarkPercent = i;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putInt("bmhpct", i);
        }
    }

    public boolean isWebsitePermitted(String url, boolean checkOverride) {
        // With checkOverride false there is no per-site lookup, and the result is always
        // defaultPermitted.
        if (checkOverride) {
            WebsiteSettingsInfo details = DbUtils2.getWebsiteSettings(url);

            if (details != null) {
                // Only the values 1 and 0 from ۦۗۡ() decide the answer. Any other value, or no
                // stored entry for the url, falls through to defaultPermitted.
                if (details.ۦۗۡ() == 1) {
                    return true;
                } else if (details.ۦۗۡ() == 0) {
                    return false;
                }
            }
        }

        return defaultPermitted;
    }

    public Integer getColor31() {
        return getColor31(null);
    }

    public Integer getColor31(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_31");
            } else if (colorMode == 3) {
                result = darkColors.get("color_31");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    /**
     * The in-memory flags are always reset, while the four stored preference keys are removed only
     * when removePrefs is true. With false, the stored values stay in preferences.
     */
    public void resetNgoFlags(boolean removePrefs) {
        ngoPortraitEnabled = true;
        ngoPortraitCount = 0;
        ngoLandscapeEnabled = true;
        ngoLandscapeCount = 0;

        if (removePrefs) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).remove("n_g_o_l_tb");
            DbUtils2.getPreferences(DbUtils2.getAppContext()).remove("n_g_o_l_p");
            DbUtils2.getPreferences(DbUtils2.getAppContext()).remove("n_g_o_r_tb");
            DbUtils2.getPreferences(DbUtils2.getAppContext()).remove("n_g_o_r_p");
        }
    }

    public Integer getColor32() {
        return getColor32(null);
    }

    public Integer getColor32(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_32");
            } else if (colorMode == 3) {
                result = darkColors.get("color_32");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor34() {
        return getColor34(null);
    }

    public Integer getColor7(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_7");
            } else if (colorMode == 3) {
                result = darkColors.get("color_7");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor11() {
        return getColor11(null);
    }

    public Integer getColor11(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_11");
            } else if (colorMode == 3) {
                result = darkColors.get("color_11");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor34(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_34");
            } else if (colorMode == 3) {
                result = darkColors.get("color_34");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public void setDontSelectUrl(boolean b, boolean s) {
        dontSelectUrl = b;

        if (s) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("dont_sel_url_abc", b);
        }
    }

    public Integer getColor39() {
        return getColor39(null);
    }

    public Integer getColor39(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_39");
            } else if (colorMode == 3) {
                result = darkColors.get("color_39");
            }
        } catch (Throwable e) {
        }

        // Unlike the other colour getters, a missing override does not return w directly. The
        // result comes from DbUtils2.defaultIfNull, and getFallbackColor(null) runs on every miss,
        // even when w is non-null.
        if (result == null) {
            result = DbUtils2.defaultIfNull(w, getFallbackColor(null));
        }

        return result;
    }

    public Integer getColor7() {
        return getColor7(null);
    }

    public void setNightMode(boolean b) {
        this.nightMode = b;
    }

    /**
     * The field is assigned first, so the value persisted is the same b just stored.
     */
    public void setCaptureAudioVideo(boolean b, boolean z) {
        captureAudioVideo = b;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("capture_audio_video", captureAudioVideo);
        }
    }

    public Integer getColor6() {
        return getColor6(null);
    }

    public Integer getColor5(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_5");
            } else if (colorMode == 3) {
                result = darkColors.get("color_5");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor6(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_6");
            } else if (colorMode == 3) {
                result = darkColors.get("color_6");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor5() {
        return getColor5(null);
    }

    public void setEndOfDownloadShown(boolean b, boolean save) {
        endOfDownloadShown = b;

        if (save) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("eodpus", b);
        }
    }

    /**
     * No range check is made, so any int, including zero or a negative value, is stored and, with
     * z true, persisted as given.
     */
    public void setThreadCount(int threadCount, boolean z) {
        this.threadCount = threadCount;

        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putInt("gb_num_thread", threadCount);
        }
    }

    public Integer getColor27(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_27");
            } else if (colorMode == 3) {
                result = darkColors.get("color_27");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor17(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_17");
            } else if (colorMode == 3) {
                result = darkColors.get("color_17");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor19() {
        return getColor19(null);
    }

    public Integer getColor19(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_19");
            } else if (colorMode == 3) {
                result = darkColors.get("color_19");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor18() {
        return getColor18(null);
    }

    public Integer getColor18(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_18");
            } else if (colorMode == 3) {
                result = darkColors.get("color_18");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor20() {
        return getColor20(null);
    }

    public Integer getColor20(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_20");
            } else if (colorMode == 3) {
                result = darkColors.get("color_20");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor13() {
        return getColor13(null);
    }

    public Integer getColor13(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_13");
            } else if (colorMode == 3) {
                result = darkColors.get("color_13");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor23() {
        return getColor23(null);
    }

    public Integer getColor23(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_23");
            } else if (colorMode == 3) {
                result = darkColors.get("color_23");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor10() {
        return getColor10(null);
    }

    public Integer getColor10(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_10");
            } else if (colorMode == 3) {
                result = darkColors.get("color_10");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor12() {
        return getColor12(null);
    }

    public Integer getColor12(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_12");
            } else if (colorMode == 3) {
                result = darkColors.get("color_12");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public Integer getColor29() {
        return getColor29(null);
    }

    public Integer getColor29(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_29");
            } else if (colorMode == 3) {
                result = darkColors.get("color_29");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    public String getChallengeBodyPattern() {
        return challengeBodyPattern;
    }

    public Integer getColor9() {
        return getColor9(null);
    }

    public void setFlashBlockMode(int i, boolean z) {
        flashBlockMode = i;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putInt("cb_flash", i);
        }
    }

    public int getTextLineCount() {
        return textLines == null ? 0 : textLines.length;
    }

    public Integer getColor9(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_9");
            } else if (colorMode == 3) {
                result = darkColors.get("color_9");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    /**
     * Unlike the flagged setters, this always removes the stored "readingTextColor" preference
     * along with resetting the field.
     */
    public void resetTextColor() {
        textColorIndex = 0;

        DbUtils2.getPreferences(DbUtils2.getAppContext()).remove("readingTextColor");
    }

    public Integer getColor2() {
        return getColor2(null);
    }

    public Integer getColor2(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_2");
            } else if (colorMode == 3) {
                result = darkColors.get("color_2");
            }
        } catch (Throwable e) {
        }

        // With no override, the text colour follows the background. Only a color_1 override in the
        // current mode counts here, because getColor1 is called with null and ignores the caller's
        // default.
        if (result == null) {
            Integer bg = getColor1(null);

            // When the overridden background is one DbUtils2.isDark reports true for, white is
            // returned and w is ignored. Otherwise w is returned, which may be null.
            if (bg != null && DbUtils2.isDark(bg)) {
                result = Color.WHITE;
            } else {
                result = w;
            }
        }

        return result;
    }

    public Integer getColor1() {
        return getColor1(null);
    }

    public Integer getColor1(Integer w) {
        Integer result = null;

        try {
            if (colorMode == 2) {
                result = lightColors.get("color_1");
            } else if (colorMode == 3) {
                result = darkColors.get("color_1");
            }
        } catch (Throwable e) {
        }

        return result != null ? result : w;
    }

    /**
     * A blank string or one Color.parseColor rejects returns defaultColor instead of throwing. For
     * example, "#FF0000" parses, while "red-ish" gives the default.
     */
    public final int parseColorOrDefault(String s, int defaultColor) {
        try {
            if (!DbUtils2.isBlank(s)) {
                return Color.parseColor(s);
            }
        } catch (Throwable e) {
        }

        return defaultColor;
    }

    public DataLimitRule parseDataLimitRule(String json) {
        // Null or empty JSON returns null without calling Gson. Malformed JSON prints its stack
        // trace and also returns null, so callers must handle null in both cases.
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            try {
                return TaskExecutor.getGson().fromJson(json, DataLimitRule.class);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    public void setErrorBannerIndex(int i, boolean z) {
        errorBannerIndex = i;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putInt("esabi", i);
        }
    }

    public String getChallengeTitlePattern() {
        return challengeTitlePattern;
    }

    public void setDisableCustomSniffing(boolean b, boolean z) {
        customSniffingDisabled = b;

        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("disable_custom_sniffing", b);
        }
    }

    public void setCasShown(boolean b, boolean z) {
        casShown = b;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("cas_shown", b);
        }
    }

    public void setHandModeHeightPercentage(int i, boolean z) {
        handModeHeightPercentage = i;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putInt("hand_mode_height_percentage", i);
        }
    }

    public void setDataUsageForEntireDevice(boolean b, boolean z) {
        dataUsageEntireDevice = b;

        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("data_usage_for_entire_device", b);
        }
    }

    public void setHtsm(boolean b, boolean z) {
        htsmEnabled = b;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("htsm", b);
        }
    }

    public void setDataStoredInDb(boolean b, boolean z) {
        dataStoredInDb = b;
        if (z) {
            DbUtils2.getPreferences(DbUtils2.getAppContext()).putBoolean("dstodb", dataStoredInDb);
        }
    }

    /**
     * A null or empty input stores null rather than an empty array, so getTextLineCount reports 0.
     * Any other input yields at least one element.
     */
    public final void setTextLines(String textLines) {
        if (TextUtils.isEmpty(textLines)) {
            this.textLines = null;
        } else {
            // Lines are split on LF, CRLF or tab; a lone CR is not a separator. The limit of -1
            // keeps trailing empty entries, so "a\tb\r\n" gives ["a", "b", ""] and a count of 3.
            this.textLines = textLines.split("(\r?\n|\t)", -1);
        }
    }

    /**
     * true selects lightStyle and false selects darkStyle. Either may be null, since neither field
     * is set in this class.
     */
    public String getStyle(boolean z) {
        if (z) {
            return lightStyle;
        } else {
            return darkStyle;
        }
    }

}
