/*
 * Stores a key/value pair of strings with an on/off flag. Gson serializes it to JSON under the
 * short names "key", "val" and "bol", and it can also travel as a Parcelable. Several differently
 * named setters and getters read and write the same three fields, and most of the setters return
 * this so calls can be chained.
 */
package com.aspsine.multithreaddownload;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;


public class StringPair implements Parcelable {

    /**
     * The SerializedName values are the JSON field names, so renaming the Java fields does not
     * change stored JSON, but changing these strings does. Expose only matters when Gson is built
     * to skip fields that lack it.
     */
    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("val")
    @Expose
    private String value;

    @SerializedName("bol")
    @Expose
    private boolean enabled;

    public StringPair() {
    }

    public StringPair(String key) {
        this.key = key;
    }

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public StringPair(String key, String value, boolean enabled) {
        this.key = key;
        this.value = value;
        this.enabled = enabled;
    }

    /**
     * Reads in the order writeToParcel writes: key, value, then the flag as a byte.
     */
    public StringPair(Parcel in) {
        key = in.readString();
        value = in.readString();
        enabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    public static final Creator<StringPair> CREATOR = new Creator<StringPair>() {
        @Override
        public StringPair createFromParcel(Parcel in) {
            return new StringPair(in);
        }

        @Override
        public StringPair[] newArray(int size) {
            return new StringPair[size];
        }
    };

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isEnabled() {

        return enabled;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }


    /**
     * Sets key and returns this for chaining.
     */
    public StringPair ۦۖۡ(String key) {
        this.key = key;
        return this;
    }

    /**
     * Sets value and returns this for chaining.
     */
    public StringPair ۦۖۦ(String value) {
        this.value = value;
        return this;
    }

    /**
     * getFirst, setFirst, getKey and setKey all use key, and the Second pair uses value.
     */
    public String getFirst() {
        return key;
    }

    public StringPair setFirst(String first) {
        this.key = first;
        return this;
    }

    public String getSecond() {
        return value;
    }

    public StringPair setSecond(String second) {
        this.value = second;
        return this;
    }

    /**
     * Writes the same flag as setEnabled, so isEnabled and isPending return whatever either setter
     * stored last.
     */
    public StringPair setActive(boolean active) {
        this.enabled = active;
        return this;
    }

    /** Set by setActive(true): something waits to be applied when the screen closes. */
    public boolean isPending() {
        return enabled;
    }

    /**
     * Overwrites value, the same field setValue and setSecond write.
     */
    public StringPair setFilterPath(String path) {
        this.value = path;
        return this;
    }
}
