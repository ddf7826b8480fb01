/*
 * Bundles two longs and lets them travel in an Android Parcel. writeToParcel writes first and then
 * second, and the Parcel constructor reads them back in that same order, so the two methods must
 * change together.
 */
package com.aspsine.multithreaddownload.util;

import android.os.Parcel;
import android.os.Parcelable;

public class LongPair implements Parcelable {
    public long first;
    public long second;
    public LongPair(long a, long b) {
        first = a;
        second = b;
    }
    /**
     * Reads first before second, mirroring writeToParcel; if the order differs, the two values
     * come back swapped.
     */
    public LongPair(Parcel dest) {
        first = dest.readLong();
        second = dest.readLong();
    }

    /**
     * Rebuilds a pair through the Parcel constructor; newArray only allocates an empty array.
     */
    public static final Parcelable.Creator<LongPair> CREATOR =
            new Parcelable.Creator<LongPair>() {
                @Override
                public LongPair createFromParcel(Parcel source) {
                    return new LongPair(source);
                }

                @Override
                public LongPair[] newArray(int size) {
                    return new LongPair[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(first);
        dest.writeLong(second);
    }

    public long getSecond() {
        return second;
    }

    public long getFirst() {
        return first;
    }

}
