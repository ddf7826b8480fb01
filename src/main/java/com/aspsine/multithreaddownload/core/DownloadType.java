/*
 * Builds menu strip shortcuts either from a stored row or from a built-in action's icons and name
 * resource. It also makes the base setters return this subclass, so chained calls keep the
 * DownloadType type. The two constructors fill different fields: a stored row leaves icons, name
 * resource, uuid and icon key at their defaults, while the built-in form leaves data2 at 0. copy()
 * goes through the base copyFrom, so a copy gets every field, including the icon bitmap, which
 * both items then share.
 */
package com.aspsine.multithreaddownload.core;

/**
 * A menu strip shortcut as stored in browser_shortcut_menu_strip (action, label, data, data2,
 * icon colouring) or built from the registry of built-in actions (icons and name resource).
 */
public class DownloadType extends MenuStripItem {
    public DownloadType() {
    }

    /** A stored row: action_id, label, data, data2, apply_icon_color. */
    public DownloadType(int action, String title, String data, int data2, boolean applyIconColor) {
        this.action = action;
        this.title = title;
        this.data = data;
        this.data2 = data2;
        this.applyIconColor = applyIconColor;
    }

    /** A built-in action with its icons and name resource. */
    public DownloadType(int action, String title, String data, boolean applyIconColor, Integer iconLight, Integer iconDark,
                        Integer nameRes, String uuid, String iconKey, boolean selected) {
        this.action = action;
        this.title = title;
        this.data = data;
        this.applyIconColor = applyIconColor;
        // A null Integer becomes 0 instead of failing on unboxing; the dark icon and the name
        // resource below follow the same rule.
        this.iconLight = iconLight == null ? 0 : iconLight;
        this.iconDark = iconDark == null ? 0 : iconDark;
        this.nameRes = nameRes == null ? 0 : nameRes;
        this.uuid = uuid;
        this.iconKey = iconKey;
        this.selected = selected;
    }

    public DownloadType copy() {
        // The empty constructor leaves every field at its default, and copyFrom then overwrites
        // all of them, so nothing from construction survives in the copy.
        DownloadType copy = new DownloadType();
        copy.copyFrom(this);
        return copy;
    }

    /**
     * Each override only calls the base setter and narrows the return type, so a chain such as new
     * DownloadType().setAction(3).setTitle(t) stays a DownloadType.
     */
    @Override
    public DownloadType setAction(int action) {
        super.setAction(action);
        return this;
    }

    @Override
    public DownloadType setAction(Integer action) {
        super.setAction(action);
        return this;
    }

    @Override
    public DownloadType setIconLight(int icon) {
        super.setIconLight(icon);
        return this;
    }

    @Override
    public DownloadType setIconDark(int icon) {
        super.setIconDark(icon);
        return this;
    }

    @Override
    public DownloadType setNameRes(int nameRes) {
        super.setNameRes(nameRes);
        return this;
    }

    @Override
    public DownloadType setUuid(String uuid) {
        super.setUuid(uuid);
        return this;
    }

    @Override
    public DownloadType setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public DownloadType setIconLight(Integer icon) {
        super.setIconLight(icon);
        return this;
    }

    @Override
    public DownloadType setIconDark(Integer icon) {
        super.setIconDark(icon);
        return this;
    }

    @Override
    public DownloadType setNameRes(Integer nameRes) {
        super.setNameRes(nameRes);
        return this;
    }
}
