/*
 * Holds an integer count and a text label, which Gson maps to the JSON keys a and b through the
 * Expose and SerializedName annotations.
 */
package app.download;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LabeledCount {
    @Expose
    @SerializedName("a")
    private int count;
    @Expose
    @SerializedName("b")
    private String label;

    public LabeledCount() {
    }

    public LabeledCount(int count, String label) {
        this.count = count;
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }
}
