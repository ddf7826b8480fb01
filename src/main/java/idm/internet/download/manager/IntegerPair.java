/*
 * A mutable pair of ints that can be parcelled. Its setters return this so calls can be chained.
 * The state, status, progress and downloaded accessors are only aliases for the same two slots.
 */
package idm.internet.download.manager;

import android.os.Parcel;
import android.os.Parcelable;

public class IntegerPair implements Parcelable {
    /**
     * Rebuilds pairs from a Parcel through the Parcel constructor, as Parcelable requires of a
     * static CREATOR field.
     */
    public static final Parcelable.Creator<IntegerPair> CREATOR = new Parcelable.Creator<IntegerPair>() {
        @Override
        public IntegerPair[] newArray(int size) {
            return new IntegerPair[size];
        }

        @Override
        public IntegerPair createFromParcel(Parcel source) {
            return new IntegerPair(source);
        }
    };

    public int first;
    public int second;

    public IntegerPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Reads first and then second, the same order writeToParcel writes them. Changing either order
     * alone would swap the values after a round trip.
     */
    public IntegerPair(Parcel source) {
        this.first = source.readInt();
        this.second = source.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(first);
        dest.writeInt(second);
    }

    public IntegerPair setSecond(int second) {
        this.second = second;
        return this;
    }

    public IntegerPair setFirst(int first) {
        this.first = first;
        return this;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    // As the download list uses it: first is a row's state code, second its progress.
    public int getStateCode() {
        return first;
    }

    public IntegerPair setStateCode(int stateCode) {
        return setFirst(stateCode);
    }

    /**
     * This is identical to setStateCode. Both overwrite first.
     */
    public IntegerPair setStatus(int stateCode) {
        return setFirst(stateCode);
    }

    public int getProgress() {
        return second;
    }

    /**
     * This reads the same slot as getProgress, so one pair cannot hold both a progress value and a
     * downloaded count at once.
     */
    public int getDownloaded() {
        return second;
    }

    public IntegerPair setProgress(int progress) {
        return setSecond(progress);
    }
}
