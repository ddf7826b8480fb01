/*
 * Holds one promotional item as Gson maps it from JSON keys, plus fields derived for display.
 * prepare() decides whether the item may be shown, by install state and country, and fills
 * iconBitmap, titleText and the int colours from the raw strings; those derived fields stay null
 * or 0 until it succeeds. Many getter and setter pairs under different names read and write the
 * same fields, so a change made through one name shows through the others. getFullUrl joins url
 * and tracking into the link the banner opens.
 */
package app.download;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PromoItem {
    @Expose
    @SerializedName("o_package_name")
    private String oPackageName;

    @Expose
    @SerializedName("package_name")
    private String packageName;

    @Expose
    @SerializedName("ref_interval")
    private int refInterval;

    @Expose
    @SerializedName("ignore_installed")
    private boolean ignoreInstalled;

    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("version")
    private int version;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("tracking")
    private String tracking;

    @Expose
    @SerializedName("icon")
    private String icon;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("deep_link")
    private String deepLink;

    @Expose
    @SerializedName("action_text")
    private String actionText;

    @Expose
    @SerializedName("strict_country")
    private boolean strictCountry;

    @Expose
    @SerializedName("countries")
    private Set<String> countries;

    @Expose
    @SerializedName("ad")
    private boolean ad;


    @Expose
    @SerializedName("shown_counter")
    private long shownCounter;

    @Expose
    @SerializedName("disable")
    private boolean disable;

    @Expose
    @SerializedName("bg_color")
    private String bgColor;

    @Expose
    @SerializedName("a_bg_color")
    private String aBgColor;
    @Expose
    @SerializedName("t_text_color")
    private String tTextColor;
    @Expose
    @SerializedName("a_text_color")
    private String aTextColor;

    /**
     * Decoded from icon by prepare(); stays null when icon is empty or its bytes are not an image
     * BitmapFactory can read, since decodeByteArray then returns null rather than throwing.
     */
    public Bitmap iconBitmap;

    /**
     * Spanned result of rendering title as HTML in prepare(); null until then, or when title is
     * empty.
     */
    public CharSequence titleText;

    /**
     * Colour ints parsed by prepare() from the matching string fields; 0, fully transparent, means
     * the string was empty or prepare() has not run.
     */
    public int bgColorInt = 0;
    public int aBgColorInt = 0;
    public int tTextColorInt = 0;
    public int aTextColorInt = 0;

    public long timestamp = 0;

    public boolean isDisabled() {
        return disable;
    }

    public String getOPackageName() {
        return oPackageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getRefInterval() {
        return refInterval;
    }

    public String getFullUrl() {
        if (TextUtils.isEmpty(tracking)) {
            return url;
        } else {
            return TextUtils.concat(url, url.contains("?") ? "&" : "?", tracking).toString();
        }
    }

    public String getIcon() {
        return icon;
    }

    public CharSequence getTitleText() {
        return titleText;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public long getId() {
        return id;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public String getBgColor() {
        return bgColor;
    }

    public int getABgColorInt() {
        return aBgColorInt;
    }

    public String getATextColor() {
        return aTextColor;
    }

    public int getTTextColorInt() {
        return tTextColorInt;
    }

    /**
     * Returns null, not an empty string, when there are no countries; otherwise a comma-joined
     * list in the set's iteration order, which may differ from the order given to setCountries.
     */
    public String getCountriesString() {
        if (countries == null || countries.size() == 0) {
            return null;
        } else {
            return TextUtils.join(",", countries);
        }
    }

    public int getATextColorInt() {
        return aTextColorInt;
    }

    public int getBgColorInt() {
        return bgColorInt;
    }

    public String getABgColor() {
        return aBgColor;
    }


    // Checks install state and country, then decodes icon, colors and title; false means the item is not shown.
    public boolean prepare() {
        try {
            // When ignoreInstalled is set, the promo is hidden once its target package is already
            // on the device.
            if (ignoreInstalled) {
                if (!TextUtils.isEmpty(packageName) && DbUtils2.isPackageInstalled(DbUtils2.getContext(), packageName)) {
                    return false;
                }
            }

            // An absent or empty countries set means no country restriction.
            if (countries != null && countries.size() > 0) {
                String code = DbUtils2.getCountryCode(DbUtils2.getContext());
                // With no country code known, strictCountry decides: true hides the item, false
                // lets it through. A known code must be in the set, so {US, DE} with "FR" returns
                // false.
                if (TextUtils.isEmpty(code)) {
                    if (strictCountry) {
                        return false;
                    }
                } else {
                    if (!countries.contains(code)) {
                        return false;
                    }
                }
            }

            if (!TextUtils.isEmpty(icon)) {
                byte[] bytes;
                try {
                    // Flag 2 is Base64.NO_WRAP, for data without line breaks.
                    bytes = Base64.decode(icon.getBytes(), 2);
                    this.iconBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (Throwable throwable) {
                    throw throwable;
                }
            }

            // Color.parseColor throws IllegalArgumentException on a string such as "#12"; the
            // outer catch turns that into false, leaving any colours parsed before it already set.
            if (!TextUtils.isEmpty(bgColor)) bgColorInt = Color.parseColor(bgColor);
            if (!TextUtils.isEmpty(aBgColor)) aBgColorInt = Color.parseColor(aBgColor);
            if (!TextUtils.isEmpty(tTextColor)) tTextColorInt = Color.parseColor(tTextColor);
            if (!TextUtils.isEmpty(aTextColor)) aTextColorInt = Color.parseColor(aTextColor);

            if (!TextUtils.isEmpty(title)) {
                titleText = Html.fromHtml(title);
            }

            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getActionTextValue() {
        return actionText;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    /**
     * Splits on commas without trimming, so "US, DE" stores "US" and " DE". Duplicates collapse,
     * and a null or empty string leaves the current set unchanged.
     */
    public void setCountries(String countries) {
        try {
            if (!TextUtils.isEmpty(countries)) {
                this.countries = new HashSet<>(Arrays.asList(countries.split(",")));
            }
        } catch (Throwable ignore) {

        }
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public void setATextColor(String aTextColor) {
        this.aTextColor = aTextColor;
    }

    public boolean isStrictCountry() {
        return strictCountry;
    }

    public void setABgColor(String aBgColor) {
        this.aBgColor = aBgColor;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getTTextColorValue() {
        return tTextColor;
    }

    public String getTracking() {
        return tracking;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAd() {
        return ad;
    }

    public boolean isIgnoreInstalled() {
        return ignoreInstalled;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getShownCounter() {
        return shownCounter;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTTextColor(String tTextColor) {
        this.tTextColor = tTextColor;
    }

    public void setStrictCountry(boolean strictCountry) {
        this.strictCountry = strictCountry;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setTracking(String tracking) {
        this.tracking = tracking;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setIgnoreInstalled(boolean ignoreInstalled) {
        this.ignoreInstalled = ignoreInstalled;
    }

    public void setOPackageName(String oPackageName) {
        this.oPackageName = oPackageName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setShownCounter(long shownCounter) {
        this.shownCounter = shownCounter;
    }

    public void setRefInterval(int refInterval) {
        this.refInterval = refInterval;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    // The names the banner table code (DownloadDao) uses for the same fields.
    public String getActionText() {
        return actionText;
    }

    /**
     * Same result as getCountriesString, including null when the set is empty.
     */
    public String getCountries() {
        return getCountriesString();
    }

    public String getTTextColor() {
        return tTextColor;
    }

    /**
     * Forwards to setABgColor, so both names write the same field.
     */
    public void setActionBgColor(String color) {
        setABgColor(color);
    }

    public void setActionTextColor(String color) {
        setATextColor(color);
    }

    public void setTextColor(String color) {
        setTTextColor(color);
    }

    public void setDisabled(boolean disabled) {
        setDisable(disabled);
    }

    public void setOriginalPackageName(String packageName) {
        setOPackageName(packageName);
    }

    // The banner screen's names (BannerView, BannerManager): colours as prepare() parsed them, the
    // time the banner has been shown, and its texts and links.
    public long elapsed;
    public boolean closeable = true;

    /**
     * These four return the parsed ints, so they stay 0 until prepare() has run.
     */
    public int getBackgroundColor() {
        return bgColorInt;
    }

    public int getActionColor() {
        return aBgColorInt;
    }

    public int getTitleColor() {
        return tTextColorInt;
    }

    public int getActionTextColor() {
        return aTextColorInt;
    }

    /** How long the banner stays, in ms. */
    public long getDuration() {
        // refInterval is widened to long; setDuration writes the same field, so duration and
        // refInterval are always equal.
        return refInterval;
    }

    public void setDuration(int duration) {
        this.refInterval = duration;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public long getShowCount() {
        return shownCounter;
    }

    public String getLink() {
        // Includes the tracking query through getFullUrl, whereas getFallbackUrl returns the bare
        // url.
        return getFullUrl();
    }

    public String getFallbackUrl() {
        return url;
    }

    public String getMarketUrl() {
        return TextUtils.isEmpty(packageName) ? null : "market://details?id=" + packageName;
    }

    public String getFlag() {
        return deepLink;
    }

    public String getExtra() {
        return tracking;
    }

    public void setTrackingParams(String params) {
        // Same field as setTracking and getExtra, so it changes what getFullUrl appends.
        this.tracking = params;
    }

    public void setButtonText(String text) {
        this.actionText = text;
    }

    public void setText(String text) {
        this.title = text;
    }

    /** The banner's background colour, "#rrggbb". */
    public void setColor(String color) {
        // Only the string is stored; bgColorInt and getBackgroundColor change only after prepare()
        // runs again.
        this.bgColor = color;
    }

    /** The icon as Base64 PNG data. */
    public void setImageData(String data) {
        // Only the string is stored; iconBitmap is rebuilt by the next prepare().
        this.icon = data;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public boolean isCloseable() {
        return closeable;
    }

    public void setShowCount(long count) {
        // Writes the same field as setShownCounter, read back by both getShowCount and
        // getShownCounter.
        this.shownCounter = count;
    }
}
