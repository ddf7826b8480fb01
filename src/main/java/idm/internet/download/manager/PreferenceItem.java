/*
 * Holds the state of one row in a settings-style list: its kind, key, texts, icons, selection
 * index or slider position, switch state and display flags. Rows are built by one static factory
 * per ItemType and then adjusted through setters, most of which return the item for chaining. A
 * second set of accessors reaches the same fields under other names: getIndex and getValue read
 * selectedIndex, getOptions and getColors read entries, setEnabled and isLocked use interactive,
 * and setSelected and isSelected use selectedState. open, expandedAll, binding and updating belong
 * to that second set.
 */
package idm.internet.download.manager;

import app.download.DbUtils;
import android.content.Context;

import androidx.annotation.ArrayRes;
import androidx.annotation.DrawableRes;

import app.download.DbUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferenceItem {
    public ItemType type;
    public String key;
    public String title;
    public CharSequence summary;
    /**
     * The chosen position in entries and values for a dropdown, or the slider position for a seek
     * row. For a dropdown, -1 means nothing is selected.
     */
    public int selectedIndex;
    public boolean checked;
    /**
     * Upper bound of a seek row's slider.
     */
    public int seekMax;

    /**
     * Labels shown for a dropdown; values holds the stored value at the same index.
     */
    public List<String> entries;
    public List<String> values;

    /**
     * isSelectionLocked reports this flag. interactive and visible start true.
     */
    public boolean persistent = false;
    /**
     * Two separate flags that getState chooses between.
     */
    public boolean selectedState;
    public boolean unselectedState;
    public boolean interactive = true;
    public boolean visible = true;
    public boolean changed;
    public boolean highlighted = false;
    public int endIconRes;
    public int iconRes;

    /**
     * A row with a summary, a start icon and an end icon; its title stays null.
     */
    public static PreferenceItem textWithEndIcon(String key, CharSequence summary, @DrawableRes int iconRes, @DrawableRes int endIconRes) {
        PreferenceItem item = new PreferenceItem();
        item.type = ItemType.TEXTWITHENDICON;
        item.key = key;
        item.summary = summary;
        item.iconRes = iconRes;
        item.endIconRes = endIconRes;
        return item;
    }

    /**
     * selectedIndex holds the slider's starting position and seekMax its maximum.
     */
    public static PreferenceItem seek(String key, String title, CharSequence summary, int seekMax, int selectedIndex) {
        PreferenceItem item = new PreferenceItem();
        item.type = ItemType.SEEK;
        item.key = key;
        item.title = title;
        item.summary = summary;
        item.seekMax = seekMax;
        item.selectedIndex = selectedIndex;
        return item;
    }

    public static PreferenceItem text(String key, CharSequence summary, @DrawableRes int iconRes) {
        PreferenceItem item = new PreferenceItem();
        item.type = ItemType.TEXT;
        item.key = key;
        item.summary = summary;
        // A text row shows its label as its title.
        item.setTitle(summary);
        item.iconRes = iconRes;
        return item;
    }

    /**
     * The row's on/off state is kept in checked.
     */
    public static PreferenceItem switchItem(String key, String title, CharSequence summary, boolean checked) {
        PreferenceItem item = new PreferenceItem();
        item.type = ItemType.SWITCH;
        item.key = key;
        item.title = title;
        item.summary = summary;
        item.checked = checked;
        return item;
    }

    /**
     * entries and values are stored as the same list objects the caller passed.
     */
    public static PreferenceItem dropdown(String key, String title, CharSequence summary,
                                          List<String> entries,
                                          List<String> values, 
                                          String selectedValue) {
        PreferenceItem item = new PreferenceItem();
        item.type = ItemType.DROPDOWN;
        item.key = key;
        item.title = title;
        item.summary = summary;
        item.entries = entries;
        item.values = values;
        // A null selectedValue gives -1. With values present, the index is the value's position,
        // or -1 if absent (values [a, b, c] with b gives 1). Without values, DbUtils.parseIndex
        // turns the string into the index.
        item.selectedIndex = selectedValue == null? -1 : values != null? values.indexOf(selectedValue) : DbUtils.parseIndex(selectedValue);
        return item;
    }

    public static PreferenceItem dropdownFromResources(Context context,
                                                       String key, String title, CharSequence summary,
                                                       @ArrayRes int entriesRes, @ArrayRes int valuesRes,
                                                       String selectedValue) {            
        // Both string arrays are loaded into new mutable lists. String.valueOf turns a null
        // selectedValue into the text "null", so dropdown's null case never applies here, and the
        // index is the position of that text, normally -1.
        return PreferenceItem.dropdown(key, title, summary,
            new ArrayList<>(Arrays.asList(context.getResources().getStringArray(entriesRes))),
            new ArrayList<>(Arrays.asList(context.getResources().getStringArray(valuesRes))), String.valueOf(selectedValue));
    }
    /**
     * A section header row with only a title and summary.
     */
    public static PreferenceItem header(String key, String title, CharSequence summary) {
        PreferenceItem item = new PreferenceItem();
        item.type = ItemType.HEADER;
        item.key = key;
        item.title = title;
        item.summary = summary;
        return item;
    }

    public PreferenceItem setInteractive(boolean interactive) {
        this.interactive = interactive;
        return this;
    }

    public CharSequence getSummary() {
        return summary;
    }

    public ItemType getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getSeekMax() {
        return seekMax;
    }

    public List<String> getEntries() {
        return entries;
    }

    public int getIconRes() {
        return iconRes;
    }

    public List<String> getValues() {
        return values;
    }

    public int getEndIconRes() {
        return endIconRes;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public PreferenceItem setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        return this;
    }

    public void setSelectedState(boolean selectedState) {
        this.selectedState = selectedState;
    }

    public void setUnselectedState(boolean unselectedState) {
        this.unselectedState = unselectedState;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
    }

    public boolean getSelectedState() {
        return selectedState;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean getUnselectedState() {
        return unselectedState;
    }

    /**
     * Returns selectedState for true and unselectedState for false; the argument only chooses
     * which flag is read.
     */
    public boolean getState(boolean selectedState) {
        return selectedState? this.selectedState : this.unselectedState;
    }

    public PreferenceItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public PreferenceItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isInteractive() {
        return interactive;
    }

    /**
     * One constant per factory: header, text (also reached through create), textWithEndIcon, seek,
     * switchItem and dropdown.
     */
    public enum ItemType {
        HEADER,
        TEXT,
        TEXTWITHENDICON,
        SEEK,
        SWITCH,
        DROPDOWN;

        ItemType() {
        }
    }


    // The drawer list (NavigationAdapter, MainActivity) reaches the item under these names.
    public boolean open;
    public boolean expandedAll;
    public boolean binding;
    public boolean updating;

    /**
     * Same as text(): the summary also becomes the title.
     */
    public static PreferenceItem create(String key, CharSequence summary, @DrawableRes int iconRes) {
        return text(key, summary, iconRes);
    }

    public String getId() {
        return key;
    }

    public String getPrefKey() {
        return key;
    }

    public ItemType getItemType() {
        return type;
    }

    public int getIndex() {
        return selectedIndex;
    }

    public PreferenceItem setIndex(int index) {
        return setSelectedIndex(index);
    }

    /**
     * Reads the same field as getIndex and getSelectedIndex.
     */
    public int getValue() {
        return selectedIndex;
    }

    public int getMax() {
        return seekMax;
    }

    public List<String> getOptions() {
        return entries;
    }

    /**
     * Returns the same entries list as getOptions.
     */
    public List<String> getColors() {
        return entries;
    }

    public int getStartIcon() {
        return iconRes;
    }

    public CharSequence getDisplayText() {
        return summary;
    }

    /**
     * Writes the same field as setSummary, but returns the item for chaining.
     */
    public PreferenceItem setDisplayText(CharSequence text) {
        this.summary = text;
        return this;
    }

    public PreferenceItem setTitle(CharSequence title) {
        // Stores the text as a String, so any styling spans in a CharSequence are dropped; null
        // stays null.
        this.title = title == null ? null : title.toString();
        return this;
    }

    public boolean isEnabled() {
        return interactive;
    }

    public PreferenceItem setEnabled(boolean enabled) {
        return setInteractive(enabled);
    }

    /** A row that can't be changed (not interactive). */
    public boolean isLocked() {
        return !interactive;
    }

    public boolean isSelected() {
        return selectedState;
    }

    /**
     * Writes the same flag that setSelectedState writes and getSelectedState reads.
     */
    public PreferenceItem setSelected(boolean selected) {
        this.selectedState = selected;
        return this;
    }

    /** A persistent row stays selected. */
    public boolean isSelectionLocked() {
        return persistent;
    }

    public boolean isOpen() {
        return open;
    }

    public PreferenceItem setOpen(boolean open) {
        this.open = open;
        return this;
    }

    public boolean isExpandedAll() {
        return expandedAll;
    }

    public PreferenceItem setExpandedAll(boolean expandedAll) {
        this.expandedAll = expandedAll;
        return this;
    }

    /** A header's rows are hidden while it is collapsed (in selection mode: while not expanded). */
    public boolean isHidden(boolean selectionMode) {
        return selectionMode ? !expandedAll : !open;
    }

    public PreferenceItem setBinding(boolean binding) {
        this.binding = binding;
        return this;
    }

    public PreferenceItem setUpdating(boolean updating) {
        this.updating = updating;
        return this;
    }
}
