/*
 * Represents one selectable list entry: a key, a selection flag and an order id, which Gson writes
 * under the short names "k", "s" and "o". The display name is kept only in memory, and copy makes
 * a new item that holds the same values.
 */
package app.download;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.content.Context;

public class SelectableItem2 implements SelectableItem {

    @Expose
    @SerializedName("k")
    private String key;

    @Expose
    @SerializedName("s")
    private boolean selected;

    /**
     * -1 until a constructor or setOrderId supplies a real position.
     */
    @Expose
    @SerializedName("o")
    private int orderId = -1;

    public SelectableItem2(){

    }

    public CharSequence name;

    public SelectableItem2(String key, int orderId, boolean selected, CharSequence name) {
        this.key = key;
        this.orderId = orderId;
        this.selected = selected;
        this.name = name;
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean isDisabled() {
        // Items of this kind can always be selected.
        return false;
    }

    public String toString(){
        // Returns an empty string when no name is set, never null.
        return name == null ? "" : name.toString();
    }

    @Override
    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }


    @Override
    public CharSequence getName(Context context) {
        return name;
    }

    public String getKey() {
        return key;
    }

    /**
     * The new item shares the same name object, since CharSequence is copied by reference.
     */
    public SelectableItem2 copy(){
        return new SelectableItem2(key, orderId, selected, name);
    }

    public int getOrderId() {
        return orderId;
    }
}
