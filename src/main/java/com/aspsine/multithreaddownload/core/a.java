/*
 * Holds one menu strip shortcut and exposes it through plain getters, the SelectableItem overrides
 * for selection, disabling, ordering and icon bitmaps, and a set of odd-named accessors over the
 * same fields. Several getters read the same field: the action also serves as the type, the title
 * as the label and data as the url. A write through one setter therefore shows through all of
 * them. The name and the icon key are derived with fallbacks rather than stored, setters return
 * this for chaining, and copyFrom lets a subclass duplicate an item field by field.
 */
package com.aspsine.multithreaddownload.core;

import com.google.gson.annotations.Expose;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import app.download.SelectableItem;

/**
 * A shortcut of the browser's menu strip: the action it runs, its label (a title, or a name
 * resource), its icons and the data the action takes (a url or a script). The exposed fields are
 * what the settings export writes (key_browser_menu_strip.json).
 */
public class a implements SelectableItem {
    @Expose
    public int action;
    @Expose
    public String title;
    @Expose
    public String data;
    @Expose
    public int data2;
    @Expose
    public boolean applyIconColor;
    @Expose
    public String uuid;
    /**
     * Starts at -1 and keeps that value until setOrderId is called.
     */
    @Expose
    public int orderId = -1;
    @Expose
    public boolean selected;

    public int iconLight;
    public int iconDark;
    public int nameRes;
    public String iconKey;
    public Bitmap iconBitmap;
    public boolean disabled;
    public boolean showCounter;

    public int getAction() {
        return action;
    }

    public a setAction(int action) {
        this.action = action;
        return this;
    }

    public a setAction(Integer action) {
        // A null action becomes 0 instead of failing on unboxing; the other Integer setters follow
        // the same rule.
        this.action = action == null ? 0 : action;
        return this;
    }

    public int getType() {
        return action;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return title;
    }

    public a setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getUrl() {
        return data;
    }

    public String getData() {
        return data;
    }

    public int getData2() {
        return data2;
    }

    public String getUuid() {
        return uuid;
    }

    /** The file name (without ".png") the icon is kept under: the uuid, or the action for built-in ones. */
    public String getIconKey() {
        // Falls back in order: an explicit iconKey, then a non-empty uuid, then the action number.
        // For example, iconKey null, uuid empty and action 7 give "7". An empty iconKey is still
        // returned as it is, since only null skips it.
        return iconKey != null ? iconKey : !TextUtils.isEmpty(uuid) ? uuid : String.valueOf(action);
    }

    public boolean isTinted() {
        return applyIconColor;
    }

    public int getIconResLight() {
        return iconLight;
    }

    public int getIconResDark() {
        return iconDark;
    }

    public a setIconLight(int icon) {
        this.iconLight = icon;
        return this;
    }

    public a setIconLight(Integer icon) {
        this.iconLight = icon == null ? 0 : icon;
        return this;
    }

    public a setIconDark(int icon) {
        this.iconDark = icon;
        return this;
    }

    public a setIconDark(Integer icon) {
        this.iconDark = icon == null ? 0 : icon;
        return this;
    }

    public a setNameRes(int nameRes) {
        this.nameRes = nameRes;
        return this;
    }

    public a setNameRes(Integer nameRes) {
        this.nameRes = nameRes == null ? 0 : nameRes;
        return this;
    }

    public a setShowCounter(boolean showCounter) {
        this.showCounter = showCounter;
        return this;
    }

    @Override
    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    @Override
    public void setIconBitmap(Bitmap bitmap) {
        this.iconBitmap = bitmap;
    }

    /** The title, or the name resource's text when there is no title. */
    @Override
    public CharSequence getName(Context context) {
        // A non-empty title always wins; otherwise the name resource is looked up only when both
        // it and the context are present. For example, title null with nameRes 0 gives "", while
        // title "" with a nonzero nameRes and a context gives the resource text.
        if (!TextUtils.isEmpty(title) || nameRes == 0 || context == null) return title == null ? "" : title;
        return context.getString(nameRes);
    }

    /**
     * Unlike getName(Context), this returns the raw title, null included, with no resource
     * fallback.
     */
    public CharSequence getName() {
        return title;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getOrderId() {
        return orderId;
    }

    /** Copies every field of other into this one. */
    protected void copyFrom(a other) {
        action = other.action;
        title = other.title;
        data = other.data;
        data2 = other.data2;
        applyIconColor = other.applyIconColor;
        uuid = other.uuid;
        orderId = other.orderId;
        selected = other.selected;
        iconLight = other.iconLight;
        iconDark = other.iconDark;
        nameRes = other.nameRes;
        iconKey = other.iconKey;
        // Only the reference is copied, so both items then point at the same Bitmap object.
        iconBitmap = other.iconBitmap;
        disabled = other.disabled;
        showCounter = other.showCounter;
    }

    public a setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    // The names DownloadDao reads and writes a browser_shortcut_menu_strip row under:
    // action_id, label, data, data2 (a flag) and apply_icon_color.
    public int ۦۖۨ() {
        return action;
    }

    public a ۦۖۧ(int action) {
        this.action = action;
        return this;
    }

    public String ۦۖ۠() {
        return title;
    }

    public a ۦۖۜ(String label) {
        this.title = label;
        return this;
    }

    public String ۦۖ۬() {
        return data;
    }

    public a ۦۖۥ(String data) {
        this.data = data;
        return this;
    }

    public boolean ۦۖۢ() {
        // Any data2 other than 1, such as 2 or -1, reads as false, and writing the flag through
        // the setter below stores only 0 or 1.
        return data2 == 1;
    }

    public a ۦۖۚ(boolean flag) {
        this.data2 = flag ? 1 : 0;
        return this;
    }

    public boolean ۦۖۦ() {
        return applyIconColor;
    }

    public a ۦۖۤ(boolean applyIconColor) {
        this.applyIconColor = applyIconColor;
        return this;
    }
}
