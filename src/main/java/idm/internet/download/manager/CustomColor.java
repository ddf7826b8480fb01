/*
 * Represents one selectable color theme entry: a numeric id, a display name and summary, a sort
 * order and a dark flag. It implements Parcelable, so entries can travel in Intents and Bundles.
 * The Context constructor reads name and summary from the given context and from the application
 * context. It keeps the application-context copies only when their text differs. The dark flag
 * starts false and is set later, either directly through setDark or from stored settings through
 * loadDark.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.download.DbUtils2;

public class CustomColor implements Parcelable {


    public int id;


    public String name;
    public String summary;

    public String appName;
    public String appSummary;

    public int order;
    public int defaultOrder;
    /**
     * Never set from the Context constructor's arguments; only setDark, loadDark or the Parcel
     * constructor change it.
     */
    public boolean isDark = false;

    /**
     * name and summary are string resource ids, so each one is resolved twice: once through the
     * given context and once through the application context.
     */
    public CustomColor(Context context, int id, int name, int summary, int order) {
        this.id = id;
        this.name = context.getString(name);
        this.summary = context.getString(summary);

        this.appName = context.getApplicationContext().getString(name);
        this.appSummary = context.getApplicationContext().getString(summary);

        // A null appName or appSummary means the two contexts gave the same text, so a non-null
        // value always differs from name or summary.
        if (DbUtils2.isSameText(this.name, this.appName)) this.appName = null;
        if (DbUtils2.isSameText(this.summary, this.appSummary)) this.appSummary = null;

        this.order = order;
        // defaultOrder keeps the starting position, because setOrder changes only order.
        this.defaultOrder = order;
        isDark = false;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so adding or moving a field
     * means changing both methods together.
     */
    public CustomColor(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.summary = in.readString();

        this.appName = in.readString();
        this.appSummary = in.readString();

        this.order = in.readInt();
        this.defaultOrder = in.readInt();
        // The boolean is carried as a byte: 1 for true, 0 for false.
        this.isDark = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.summary);

        dest.writeString(this.appName);
        dest.writeString(this.appSummary);

        dest.writeInt(this.order);
        dest.writeInt(this.defaultOrder);
        dest.writeByte((byte) (this.isDark ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppSummary() {
        return appSummary;
    }

    public int getOrder() {
        return order;
    }

    public CustomColor setDark(boolean dark) {
        isDark = dark;
        return this;
    }

    /**
     * Looks up the dark flag in the stored settings by this entry's id, then returns this so the
     * call can be chained after construction.
     */
    public CustomColor loadDark(Context context) {
        isDark = DbUtils2.getSettings(context).isDarkTheme(id);
        return this;
    }

    public boolean isDark() {
        return isDark;
    }

    public CustomColor setOrder(int order) {
        this.order = order;
        return this;
    }

    /**
     * Android uses this static CREATOR field to rebuild entries and arrays of them from a Parcel.
     */
    public static final Creator<CustomColor> CREATOR = new Creator<CustomColor>() {
        @Override
        public CustomColor[] newArray(int size) {
            return new CustomColor[size];
        }

        @Override
        public CustomColor createFromParcel(Parcel in) {
            return new CustomColor(in);
        }
    };
}
