/*
 * Describes one settings entry: a title, a summary, and either a preference key or an activity
 * class. It also holds display texts, resource ids and integer selectors for highlighted list
 * positions, a tile, a settings page, a site permission and a theme. writeToParcel flattens an
 * instance, and CREATOR rebuilds it through the Parcel constructor, which must read fields in
 * exactly the order they are written. The integer fields start at -1, meaning unset. Their later
 * setters return this, so an entry can be configured in one chained expression.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.download.DbUtils2;
import download.ListItems;

public class AppSettingInfo implements Parcelable, ListItems.TextItem {
    public Class<? extends Activity> activityClass;
    public boolean enabled;
    public String footer;
    public String key;
    public String title;
    public String summary;

    public String data;
    public String name;
    public String message;
    public String url;

    /**
     * -1 means unset for these ids, and it survives a parcel round trip unchanged.
     */
    public int id = -1;
    public int icon = -1;
    public int summaryResId = -1;
    public int titleResId = -1;
    public String summaryText;
    public String titleText;

    /**
     * Android looks up this static field by name to rebuild instances; createFromParcel only
     * delegates to the Parcel constructor.
     */
    public static final Creator<AppSettingInfo> CREATOR = new Creator<AppSettingInfo>() {
        @Override
        public AppSettingInfo createFromParcel(Parcel source) {
            return new AppSettingInfo(source);
        }

        @Override
        public AppSettingInfo[] newArray(int size) {
            return new AppSettingInfo[size];
        }
    };

    public AppSettingInfo() {
    }

    /**
     * Mirrors writeToParcel field for field. Reordering or adding a field on only one side shifts
     * every later value into the wrong field. activityClass is never read, so it is null after
     * unparcelling.
     */
    public AppSettingInfo(Parcel parcel) {
        // writeToParcel stores 1 for true and 0 for false, so any non-zero byte reads as true.
        enabled = parcel.readByte() != 0;
        title = parcel.readString();
        summary = parcel.readString();
        key = parcel.readString();
        id = parcel.readInt();
        icon = parcel.readInt();
        titleResId = parcel.readInt();
        summaryResId = parcel.readInt();
        name = parcel.readString();
        titleText = parcel.readString();
        summaryText = parcel.readString();
        message = parcel.readString();
        url = parcel.readString();
        data = parcel.readString();
        footer = parcel.readString();
        // These fields are declared further down, but their -1 initialisers run before this body,
        // which then overwrites them with the parcelled values.
        position = parcel.readInt();
        secondPosition = parcel.readInt();
        thirdPosition = parcel.readInt();
        fourthPosition = parcel.readInt();
        tileNumber = parcel.readInt();
        settingType = parcel.readInt();
        permissionType = parcel.readInt();
        permissionValue = parcel.readInt();
        theme = parcel.readInt();
    }

    /**
     * An entry that opens an activity: key stays null, so isBrowser returns false for it.
     */
    public AppSettingInfo(boolean enabled, Class<? extends Activity> activityClass, String title, String summary) {
        this.enabled = enabled;
        this.title = title;
        this.summary = summary;
        this.activityClass = activityClass;
    }

    /**
     * An entry identified by a preference key, with activityClass left null.
     */
    public AppSettingInfo(boolean enabled, String key, String title, String summary) {
        this.enabled = enabled;
        this.key = key;
        this.title = title;
        this.summary = summary;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public CharSequence getText(Context context) {
        return DbUtils2.formatText(titleText, summaryText);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(key);
        dest.writeInt(id);
        dest.writeInt(icon);
        dest.writeInt(titleResId);
        dest.writeInt(summaryResId);
        dest.writeString(name);
        dest.writeString(titleText);
        dest.writeString(summaryText);
        dest.writeString(message);
        dest.writeString(url);
        dest.writeString(data);
        dest.writeString(footer);
        dest.writeInt(position);
        dest.writeInt(secondPosition);
        dest.writeInt(thirdPosition);
        dest.writeInt(fourthPosition);
        dest.writeInt(tileNumber);
        dest.writeInt(settingType);
        dest.writeInt(permissionType);
        dest.writeInt(permissionValue);
        dest.writeInt(theme);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public int getSummaryResId() {
        return summaryResId;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public String getMessage() {
        return message;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public String getUrl() {
        return url;
    }

    public String getFooter() {
        return footer;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Class<? extends Activity> getActivityClass() {
        return activityClass;
    }

    public String getData() {
        return data;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setSummaryResId(int summaryResId) {
        this.summaryResId = summaryResId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    // The list positions a settings page highlights when opened with this info (-1 none), and the
    // quick-settings tile it is for.
    public int position = -1;
    public int secondPosition = -1;
    public int thirdPosition = -1;
    public int fourthPosition = -1;
    public int tileNumber = -1;

    /**
     * Returns this for chaining, for example new AppSettingInfo(true, key, t,
     * s).setTileNumber(2).setPrimaryTileAction(0) sets tileNumber 2 and position 0.
     */
    public AppSettingInfo setPrimaryTileAction(int position) {
        this.position = position;
        return this;
    }

    public AppSettingInfo setSecondaryTileAction(int position) {
        this.secondPosition = position;
        return this;
    }

    public AppSettingInfo setTertiaryTileAction(int position) {
        this.thirdPosition = position;
        return this;
    }

    public AppSettingInfo setQuaternaryTileAction(int position) {
        this.fourthPosition = position;
        return this;
    }

    public AppSettingInfo setTileNumber(int tileNumber) {
        this.tileNumber = tileNumber;
        return this;
    }

    public int getTileNumber() {
        return tileNumber;
    }

    public int getPosition() {
        return position;
    }

    public int getSecondPosition() {
        return secondPosition;
    }

    /**
     * Same value as getSecondPosition; both read secondPosition.
     */
    public int getSecondaryPosition() {
        return secondPosition;
    }

    public int getThirdPosition() {
        return thirdPosition;
    }

    /**
     * Same value as getThirdPosition.
     */
    public int getTertiaryPosition() {
        return thirdPosition;
    }

    public int getFourthPosition() {
        return fourthPosition;
    }

    /**
     * Same value as getFourthPosition.
     */
    public int getQuaternaryPosition() {
        return fourthPosition;
    }

    /** The settings page to open (6: torrents), -1 none. */
    public int settingType = -1;

    public AppSettingInfo setSettingType(int settingType) {
        this.settingType = settingType;
        return this;
    }

    public int getSettingType() {
        return settingType;
    }

    // The site permission a settings page opens on (LightningChromeClient), and the theme a
    // preview uses.
    public int permissionType = -1;
    public int permissionValue = -1;
    public int theme = -1;

    /**
     * Like the tile setters, these return this so they chain after a constructor.
     */
    public AppSettingInfo setPermissionType(int type) {
        this.permissionType = type;
        return this;
    }

    public AppSettingInfo setPermissionValue(int value) {
        this.permissionValue = value;
        return this;
    }

    public AppSettingInfo setTheme(int theme) {
        this.theme = theme;
        return this;
    }

    // The settings search (SettingsSearchAdapter) reads the texts under these names.
    public String getDescription() {
        // Each search getter renames an existing field: description is summary, group is name,
        // aliases is data, keywords is message, tags is footer, and extra text is summaryText.
        // Changing any of those fields changes what search matches.
        return summary;
    }

    public String getGroup() {
        return name;
    }

    public String getAliases() {
        return data;
    }

    public String getKeywords() {
        return message;
    }

    public String getTags() {
        return footer;
    }

    public String getExtraText() {
        return summaryText;
    }

    /** A browser setting (its key starts with "browser"). */
    public boolean isBrowser() {
        // A null key, as on activity entries, gives false. The prefix test is case-sensitive, so
        // "browser_x" matches but "Browser_x" does not.
        return key != null && key.startsWith("browser");
    }
}
