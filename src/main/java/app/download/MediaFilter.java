/*
 * Holds one media filter's settings: which kinds of media it covers (audio, image, video,
 * subtitle, custom), size and duration bounds each with a unit string, and a set of extensions.
 * The fields marked @Expose are stored through Gson under short keys. fromUser, applyAll and name
 * carry no annotations and stay in memory only wherever Gson honours @Expose. The class only
 * stores values; it checks no ranges and does no matching.
 */
package app.download;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.text.TextUtils;

import java.util.Set;
import java.util.TreeSet;

public class MediaFilter {
    @Expose
    @SerializedName("e")
    private boolean enabled = true;
    @Expose
    @SerializedName("a")
    private boolean audio;
    @Expose
    @SerializedName("i")
    private boolean image;
    @Expose
    @SerializedName("v")
    private boolean video;
    @Expose
    @SerializedName("s")
    private boolean subtitle;
    @Expose
    @SerializedName("c")
    private boolean custom;
    /**
     * enabled and visible start true; when Gson builds the object through the no-argument
     * constructor, a JSON without these keys keeps those defaults.
     */
    @Expose
    @SerializedName("vn")
    private boolean visible = true;
    @Expose
    @SerializedName("minu")
    private String minUnit;
    @Expose
    @SerializedName("maxu")
    private String maxUnit;
    @Expose
    @SerializedName("mintu")
    private String minTimeUnit;
    @Expose
    @SerializedName("maxtu")
    private String maxTimeUnit;
    /**
     * Each bound is a number whose unit comes from the matching unit string; nothing here converts
     * units or checks that min stays below max.
     */
    @Expose
    @SerializedName("min")
    private double min;
    @Expose
    @SerializedName("max")
    private double max;
    @Expose
    @SerializedName("mint")
    private double minTime;
    @Expose
    @SerializedName("maxt")
    private double maxTime;
    /**
     * null until the first addExtension, or until deserialisation supplies a set.
     */
    @Expose
    @SerializedName("ext")
    private Set<String> extensions;
    public boolean fromUser = false, applyAll = true;
    public String name;
    public MediaFilter() {
    }
    public MediaFilter(boolean fromUser) {
        this.fromUser = fromUser;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public boolean isVisible() {
        return visible;
    }
    public void setMaxTimeUnit(String maxTimeUnit) {
        this.maxTimeUnit = maxTimeUnit;
    }
    public boolean isSubtitle() {
        return subtitle;
    }
    public boolean isCustom() {
        return custom;
    }
    public boolean isFromUser() {
        return fromUser;
    }
    public String getName() {
        return name;
    }
    public boolean isAudio() {
        return audio;
    }
    public boolean isApplyAll() {
        return applyAll;
    }
    public boolean isImage() {
        return image;
    }
    public double getMaxTime() {
        return maxTime;
    }
    public double getMax() {
        return max;
    }
    public String getMaxTimeUnit() {
        return maxTimeUnit;
    }
    public double getMinTime() {
        return minTime;
    }
    public String getMinTimeUnit() {
        return minTimeUnit;
    }
    public double getMin() {
        return min;
    }
    public Set<String> getExtensions() {
        return extensions;
    }
    /**
     * Joins in set order with ", "; a set built by addExtension holding "mkv" and "MP4" gives
     * "mkv, MP4", and a null set gives "".
     */
    public String getExtensionsText() {
        return extensions == null ? "" : TextUtils.join(", ", extensions);
    }
    public void setVideo(boolean video) {
        this.video = video;
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public void setSubtitle(boolean subtitle) {
        this.subtitle = subtitle;
    }
    public void setMinTimeUnit(String minTimeUnit) {
        this.minTimeUnit = minTimeUnit;
    }
    public void setApplyAll(boolean applyAll) {
        this.applyAll = applyAll;
    }
    public void setMinUnit(String minUnit) {
        this.minUnit = minUnit;
    }
    public void setMinTime(double minTime) {
        this.minTime = minTime;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    /**
     * Creates the set on first use with case-insensitive ordering, so "MP4" and "mp4" count as one
     * entry there. A set that came from deserialisation keeps whatever ordering it was built with.
     */
    public void addExtension(String ext) {
        if(this.extensions == null) {
            this.extensions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        }
        DbUtils2.addToSet(this.extensions, ext);
    }
    public void setImage(boolean image) {
        this.image = image;
    }
    public void setCustom(boolean custom) {
        this.custom = custom;
    }
    public void setMaxTime(double maxTime) {
        this.maxTime = maxTime;
    }
    public void setMin(double min) {
        this.min = min;
    }
    public void setMax(double max) {
        this.max = max;
    }
    public void setMaxUnit(String maxUnit) {
        this.maxUnit = maxUnit;
    }
    public String getMinUnit() {
        return minUnit;
    }
    public String getMaxUnit() {
        return maxUnit;
    }
    public boolean isVideo() {
        return video;
    }
    public void setAudio(boolean audio) {
        this.audio = audio;
    }
}
