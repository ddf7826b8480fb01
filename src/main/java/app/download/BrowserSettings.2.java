package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BrowserSettings {

    /**
     * Overlay window specific settings
     */
    public boolean showWindowOverlay;
    public boolean combineNotifications = false;
    public int windowWidth;
    public int windowHeight;
    public int textSize;
    public int textColor;
    public int backgroundColor;
    public int progressBarColor;
    public List<Integer> informationShown;
    public int horizontalAlignment;
    public int verticalAlignment;
    public int horizontalOffset;
    public int verticalOffset;

    public boolean initialized;

    public int maxRetries = 0;

    /**
     * Text specific settings
     */
    public boolean textReflow = false;
    public String textEncoding;

    public Callback callback;
    public int urlContents = 1;

    public boolean autoRefresh = true;

    public String barShortcuts;

    /**
     * With persist false only the in-memory value changes and the database entry keeps its old
     * value.
     */
    public void setUrlContents(final int urlContents, final boolean persist) {
        this.urlContents = urlContents;
        if (persist) {
            DownloadUtils.getDbUtils(DownloadUtils.getAppContext()).putInt("url_contents", this.urlContents);
        }
    }

    public void setTextEncoding(final String textEncoding, final boolean persist) {
        this.textEncoding = textEncoding;
        if (persist) {
            DownloadUtils.getDbUtils(DownloadUtils.getAppContext()).putString("text_encoding", this.textEncoding);
        }
    }

    public void setTextReflow(final boolean textReflow, final boolean persist) {
        this.textReflow = textReflow;
        if (persist) {
            DownloadUtils.getDbUtils(DownloadUtils.getAppContext()).putBoolean("text_reflow", this.textReflow);
        }
    }

    /**
     * Stores the session and/or data specific configuration into the database.
     *
     * @param settingsMap   The configuration used for storing the values.
     * @param saveTarget    Indicates which parts of the configuration are stored: the session settings,
     *                      the session data or both.
     */
    @SuppressLint("NewApi")
    public void saveConfig(ConfigPayload settingsMap, ConfigPayload.SaveTarget saveTarget) {
        // SESSION_SETTING and SESSION_DATA each write only their own key, and BOTH writes both.
        if (saveTarget == ConfigPayload.SaveTarget.SESSION_SETTING || saveTarget == ConfigPayload.SaveTarget.BOTH) {
            DownloadUtils.getDbUtils(DownloadUtils.getAppContext()).putString("mdusgo", JsonHelper.getInstance().toJson(settingsMap));
        }
        if (saveTarget == ConfigPayload.SaveTarget.SESSION_DATA || saveTarget == ConfigPayload.SaveTarget.BOTH) {
            DownloadUtils.getDbUtils(DownloadUtils.getAppContext()).putString("mdusgd", settingsMap.getData());
        }
    }

    public void setBarShortcuts(final String resources, final boolean persist) {
        this.barShortcuts = resources;
        if (persist) {
            // A null or empty value removes the key instead of storing an empty string.
            if (TextUtils.isEmpty(this.barShortcuts)) {
                DownloadUtils.getDbUtils(DownloadUtils.getAppContext()).remove("add_bar_shortcuts");
                return;
            }
            DownloadUtils.getDbUtils(DownloadUtils.getAppContext()).putString("add_bar_shortcuts", this.barShortcuts);
        }
    }

    /**
     * The field is assigned before the reset and re-init, so the re-initialization runs with the
     * new callback in place.
     */
    public final void setCallback(Callback callback) {
        this.callback = callback;
        DownloadUtils.resetCallbacks();
        DownloadUtils.initCallbacks();
    }

    /**
     * Loads the default settings.
     *
     * @param context the context used for loading
     */
    public synchronized void init(Context context) {
        // Load the default settings
        loadDefaults(context);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Loads the preferences, using the given custom values.
     *
     * @param context the context used for loading
     * @param customSettings the custom values to load the preferences from
     */
    public void load(Context context, final HashMap<String, String> customSettings) {
        // Read the preferences
        loadSettings(context, new SettingsMap(customSettings));
    }

    /**
     * Every overlay field is overwritten on each call, using the listed default for any value the
     * map does not supply.
     */
    public final void applySettings(SettingsMap settingsMap) {
        /**
         * Load the configuration of the overlay window
         */
        this.showWindowOverlay = settingsMap.getBoolean("idm_pref_show_window_overlay", false);
        this.combineNotifications = settingsMap.getBoolean("idm_pref_combine_notifications_overlay", false);
        // The stored width and height are four times the setting, so the defaults give 4 * 75 =
        // 300 and 4 * 30 = 120.
        this.windowWidth  = 4 * settingsMap.getInt("idm_pref_window_width_overlay", 75);
        this.windowHeight = 4 * settingsMap.getInt("idm_pref_window_height_overlay", 30);
        // The setting is raised by one before conversion, so the default 11 reaches
        // convertTextSize as 12.
        this.textSize = DownloadUtils.convertTextSize(1 + settingsMap.getInt("idm_pref_text_size_overlay", 11));
        this.textColor = parseColor(settingsMap.getString("idm_pref_overlay_text_color"), 0xffffffff);
        this.backgroundColor = parseColor(settingsMap.getString("idm_pref_background_color_overlay"),
                Color.parseColor("#CCF46C36"));
        this.progressBarColor = parseColor(settingsMap.getString("idm_pref_progressbar_color_overlay"),
                Color.parseColor("#CC8CA638"));
        this.horizontalAlignment = DownloadUtils.parseAlignment(settingsMap.getString("idm_pref_horizontal_alignment_overlay"),
                0);
        this.verticalAlignment = DownloadUtils.parseAlignment(settingsMap.getString("idm_pref_vertical_alignment_overlay"),
                0);
        // Offsets use the same factor of four as the window size, and a default of 0 stays 0.
        this.horizontalOffset = 4 * settingsMap.getInt("idm_pref_horizontal_offset_overlay", 0);
        this.verticalOffset = 4 * settingsMap.getInt("idm_pref_vertical_offset_overlay", 0);

        /**
         * Load the information that should be shown within the overlay window
         */
        final String booleanList = settingsMap.getString("idm_pref_information_shown_window_overlay", "0,1,2,3");

        // The existing list is cleared rather than replaced, so any code already holding this
        // reference sees the reloaded entries.
        if (informationShown == null) {
            informationShown = new ArrayList<Integer>();
        } else {
            informationShown.clear();
        }

        // An empty string or a null parse result leaves informationShown empty; the "0,1,2,3"
        // default is not applied in that case.
        if (!DownloadUtils.isEmptyString(booleanList)) {
            final Integer[] integerList = DownloadUtils.parseIntegerList(booleanList);
            if (integerList != null) {
                for (Integer item : integerList) {
                    informationShown.add(item);
                }
            }
        }
    }

}
