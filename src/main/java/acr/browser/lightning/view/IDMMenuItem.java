/*
 * Holds one menu entry: its key, positions, id, title, icon, and flags for selection, checking,
 * visibility and enabling. Only key, index and selected carry Gson annotations, under the names
 * "k", "i" and "s". When Gson is set to honor @Expose, only those three are written and read, and
 * the rest come from code. IDMMenu's adapter reads the title, icon, bitmap and the checkable and
 * checked flags to bind rows. Setters return the item so calls can be chained, and getCopy makes
 * per-item copies of a collection.
 */
package acr.browser.lightning.view;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.graphics.Bitmap;

import app.download.DbUtils2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IDMMenuItem {
    @SerializedName("k")
    @Expose
    private String key;
    @SerializedName("i")
    @Expose
    private int index = -1;
    /**
     * Default position; it has no Gson annotation, unlike index.
     */
    private int defIndex;
    private int id;

    /**
     * Drawable resource id used when iconBitmap is null; 0 means none is set.
     */
    private int icon;

    private Bitmap iconBitmap;
    private CharSequence title;
    private CharSequence titleForSelectionWindow;
    @SerializedName("s")
    @Expose
    private boolean selected;
    private boolean checkable;
    private boolean visible;
    private boolean enabled;
    private boolean checked;

    /**
     * Leaves every field at its default except index, which starts at -1.
     */
    public IDMMenuItem() {
    }

    public IDMMenuItem(String key, int defIndex, int id, CharSequence title) {
        // Short form: index starts equal to defIndex, with no icon and no selection title. The
        // item is selected, not checkable, visible, enabled and unchecked.
        this(key, defIndex, defIndex, id, 0, null, title, null, true, false, true, true, false);
    }

    public IDMMenuItem(String key,
                       int index,
                       int defIndex,
                       int id,
                       int icon, Bitmap iconBitmap, CharSequence title, CharSequence titleForSelectionWindow,
                       boolean selected,
                       boolean checkable,
                       boolean visible,
                       boolean enabled,
                       boolean checked) {
        this.key = key;
        this.index = index;
        this.defIndex = defIndex;
        this.id = id;
        this.icon = icon;
        this.iconBitmap = iconBitmap;
        this.title = title;
        this.titleForSelectionWindow = titleForSelectionWindow;
        this.selected = selected;
        this.checkable = checkable;
        this.visible = visible;
        this.enabled = enabled;
        this.checked = checked;
    }

    /**
     * Builds a new item per element with all thirteen fields copied, so changing a copy's flags
     * leaves the source alone. The bitmap and title objects are shared references, not duplicated.
     * Empty input gives an empty list, and null input throws at list.size().
     */
    public static List<IDMMenuItem> getCopy(Collection<IDMMenuItem> list) {
        final List<IDMMenuItem> copyList = new ArrayList<>(list.size());
        for (IDMMenuItem item : list) {
            copyList.add(new IDMMenuItem(item.key, item.index, item.defIndex, item.id, item.icon, item.iconBitmap, item.title,
                    item.titleForSelectionWindow, item.selected, item.checkable, item.visible, item.enabled, item.checked));
        }
        return copyList;
    }

    public int getDefIndex() {
        return this.defIndex;
    }

    public int getIcon() {
        return this.icon;
    }

    public Bitmap getIconBitmap() {
        return this.iconBitmap;
    }

    public int getId() {
        return this.id;
    }

    public int getIndex() {
        return this.index;
    }

    public String getKey() {
        return this.key;
    }

    public CharSequence getTitle() {
        return this.title;
    }

    // Falls back to the regular title
    public CharSequence getTitleForSelectionWindow() {
        return DbUtils2.coalesce(this.titleForSelectionWindow, this.title);
    }

    public boolean isCheckable() {
        return this.checkable;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public IDMMenuItem setCheckable(boolean value) {
        this.checkable = value;
        return this;
    }

    public IDMMenuItem setChecked(boolean value) {
        this.checked = value;
        return this;
    }

    public IDMMenuItem setDefIndex(int value) {
        this.defIndex = value;
        return this;
    }

    public IDMMenuItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public IDMMenuItem setIcon(int value) {
        this.icon = value;
        return this;
    }

    public IDMMenuItem setIconBitmap(Bitmap value) {
        this.iconBitmap = value;
        return this;
    }

    public IDMMenuItem setId(int value) {
        this.id = value;
        return this;
    }

    public IDMMenuItem setIndex(int value) {
        this.index = value;
        return this;
    }

    public IDMMenuItem setKey(String key) {
        this.key = key;
        return this;
    }

    public IDMMenuItem setSelected(boolean value) {
        this.selected = value;
        return this;
    }

    public IDMMenuItem setTitle(CharSequence value) {
        this.title = value;
        return this;
    }

    public IDMMenuItem setTitleForSelectionWindow(CharSequence value) {
        this.titleForSelectionWindow = value;
        return this;
    }

    public IDMMenuItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
