/*
 * Drives a RecyclerView that shows preference items as a navigation menu: headers, plain text
 * rows, rows with an end icon, switches, dropdowns and seek bars. Items come from DownloadHelper;
 * visibleItems holds the rows actually shown, and positionMap links each id and preference key to
 * its index in items and in visibleItems. In normal mode only selected headers and the selected
 * children of selected headers are listed. Selection mode lists every item with a checkbox for
 * picking menu entries. User edits are written through DbUtils2 editors and reported to a
 * NavigationListener, and the dirty flag records that a preference was written. Methods that
 * change items rely on positionMap being current, so rebuild it with setSelectionMode(mode, true,
 * ...) after structural changes.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.download.ColorArrayAdapter;
import app.download.DbUtils2;

import carbon.widget.CheckBox;

import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.ESeekBar;
import com.rengwuxian.materialedittext.ESwitch;
import com.rengwuxian.materialedittext.ETextView;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener {
    public final List<PreferenceItem> items;
    /**
     * Set to true whenever a switch, dropdown or seek value is written to preferences; selection
     * checkbox writes do not touch it.
     */
    public final AtomicBoolean dirty = new AtomicBoolean(false);
    public final List<PreferenceItem> visibleItems;
    public final NavigationListener listener;
    public final int textColor;
    // Maps item ids and preference keys to (index in all items, index in visible items)
    public final Map<String, IntegerPair> positionMap = new HashMap<>();
    /**
     * Background used by select() on the text rows whose id equals selectedKey.
     */
    public final Drawable highlightDrawable;
    /**
     * Id of the highlighted menu row; may name a row that is not currently visible.
     */
    public String selectedKey = "nav_all_selection";
    /**
     * Chooses between the plain holders (odd view types) and the checkbox holders (even view
     * types).
     */
    public boolean selectionMode;

    /**
     * True only when the key is non-empty, is mapped, and its pair has a visible index of zero or
     * more; a hidden item keeps -1 as its second value.
     */
    public boolean isVisibleKey(String key) {
        return !TextUtils.isEmpty(key) && positionMap.get(key) != null && positionMap.get(key).getSecond() >= 0;
    }

    /**
     * The notify helpers tolerate a null listener, so the adapter can run without one.
     */
    public void notifyTitleClick(PreferenceItem item) {
        if (listener != null) {
            listener.onTitleClick(this, item);
        }
    }

    public void notifyIconClick(PreferenceItem item) {
        if (listener != null) {
            listener.onIconClick(this, item);
        }
    }

    public void notifySeekChanged(PreferenceItem item, TextView target) {
        if (listener != null) {
            listener.onSeekChanged(this, item, target);
        }
    }

    /**
     * Called by SwitchHolder after item.setChecked, so the value stored is the new state; the
     * write is skipped for read-only keys but the listener is told either way.
     */
    public void onSwitchChanged(PreferenceItem item, ESwitch switchButton) {
        if (!DbUtils2.isReadOnlyKey(item.getPrefKey())) {
            DbUtils2.getEditor(switchButton.getContext()).putBoolean(item.getPrefKey(), item.isChecked());
            setDirty(true);
        }
        if (listener != null) {
            listener.onSwitchToggled(this, item);
        }
    }

    /**
     * With an options list the chosen text is stored, otherwise the raw index: for options
     * ["a","b"] index 1 stores "b", while index 5 stores "" because it is out of range.
     * DropdownHolder passes whether the index actually changed as fromUser, so the listener only
     * hears about real changes.
     */
    public void onDropdownSelected(PreferenceItem item, MaterialBetterSpinner spinner, boolean fromUser) {
        if (!DbUtils2.isReadOnlyKey(item.getPrefKey())) {
            List<String> options = item.getOptions();
            if (options != null && options.size() > 0) {
                String selectedValue = item.getIndex() >= 0 && item.getIndex() < options.size()
                        ? options.get(item.getIndex())
                        : "";
                DbUtils2.getEditor(spinner.getContext()).putString(item.getPrefKey(), selectedValue);
            } else {
                DbUtils2.getEditor(spinner.getContext()).putInt(item.getPrefKey(), item.getIndex());
            }
            setDirty(true);
        }
        if (listener != null && fromUser) {
            listener.onDropdownChanged(this, item, spinner);
        }
    }

    // Shows headers that are selected and, under an expanded header, its selected children
    public final void rebuildVisible() {
        // Appends to visibleItems without clearing it, so callers must empty that list first (the
        // constructor starts with an empty one and setSelectionMode clears it). Example: [H1
        // selected, A selected, B unselected, H2 unselected, C selected] gives A visible index 1
        // and H1 index 0, while B, H2 and C keep -1 because C's parent is unselected. Items before
        // the first header have no parent and are never shown.
        positionMap.clear();
        PreferenceItem parent = null;
        int visibleIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            PreferenceItem item = items.get(i);
            // One shared pair is stored under both the id and the preference key, so setting its
            // visible index updates both lookups; a key that equals another item's id is
            // overwritten by whichever comes later.
            IntegerPair pair = new IntegerPair(i, -1);
            positionMap.put(item.getId(), pair);
            if (!TextUtils.isEmpty(item.getPrefKey())) {
                positionMap.put(item.getPrefKey(), pair);
            }
            if (item.getItemType() == PreferenceItem.ItemType.HEADER) {
                if (item.isSelected()) {
                    visibleIndex++;
                    pair.setSecond(visibleIndex);
                    visibleItems.add(item);
                }
                parent = item;
            } else if (parent != null && parent.isSelected() && item.isSelected()) {
                visibleIndex++;
                pair.setSecond(visibleIndex);
                visibleItems.add(item);
            }
        }
    }

    public NavigationAdapter(Context context, NavigationListener listener) {
        this(context, listener, false);
    }

    /**
     * Items must be loaded before rebuildVisible runs at the end, since it reads items and fills
     * positionMap.
     */
    public NavigationAdapter(Context context, NavigationListener listener, boolean isSelectionMode) {
        items = DownloadHelper.getPreferenceItems(context);
        visibleItems = new ArrayList<>();
        this.listener = listener;
        this.selectionMode = isSelectionMode;
        Integer accentColor = DbUtils2.getPrefs(context).getAccentColor();
        // The text colour is resolved once here and reused for every seek bar title; later theme
        // changes need a new adapter.
        textColor = DbUtils2.resolveTextColor(
                DbUtils2.getPrefs(context).getThemeTextColor(),
                accentColor,
                DbUtils2.getPrefs(context).getThemeAlpha()
        );
        // An accent colour yields a ColorDrawable of an adjusted shade; without one the highlight
        // falls back to the light or dark theme colour resource.
        if (accentColor != null) {
            int highlightColor = DbUtils2.adjustColor(accentColor.intValue(), 1.2f, 0.2f);
            highlightDrawable = new ColorDrawable(highlightColor);
        } else {
            int highlightRes = DbUtils2.isDarkTheme(context)
                    ? R.color.item_selected_dark
                    : R.color.item_selected_light;
            highlightDrawable = ContextCompat.getDrawable(context, highlightRes);
        }
        rebuildVisible();
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // View types come in pairs, the odd one for normal mode and the next even one for
        // selection mode: HEADER 1/2, plain text 3/4, SEEK 5/6, SWITCH 7/8, DROPDOWN 9/10,
        // TEXTWITHENDICON 11/12. A SWITCH in selection mode gives 8.
        PreferenceItem item = visibleItems.get(position);
        if (item.getItemType() == PreferenceItem.ItemType.HEADER) {
            return selectionMode ? 2 : 1;
        }
        if (item.getItemType() == PreferenceItem.ItemType.SEEK) {
            return selectionMode ? 6 : 5;
        }
        if (item.getItemType() == PreferenceItem.ItemType.SWITCH) {
            return selectionMode ? 8 : 7;
        }
        if (item.getItemType() == PreferenceItem.ItemType.DROPDOWN) {
            return selectionMode ? 10 : 9;
        }
        if (item.getItemType() == PreferenceItem.ItemType.TEXTWITHENDICON) {
            return selectionMode ? 12 : 11;
        }
        return selectionMode ? 4 : 3;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only selection-mode holders implement Selectable; the binding flag is raised on the item
        // just for the duration of the programmatic checkbox update.
        PreferenceItem item = visibleItems.get(position);
        if (holder instanceof Selectable) {
            item.setBinding(true);
            ((Selectable) holder).setSelected(item.isSelected());
            item.setBinding(false);
        }
        if (holder instanceof HeaderHolder) {
            HeaderHolder headerHolder = (HeaderHolder) holder;
            boolean isDark = DbUtils2.isDarkTheme(headerHolder.titleView.getContext());
            // A hidden header shows the expand arrow and an open one the collapse arrow, in the
            // dark or light variant of the current theme.
            headerHolder.titleView.setEndDrawable(isDark
                    ? item.isHidden(selectionMode) ? R.drawable.ic_action_expand_dark : R.drawable.ic_action_collapse_dark
                    : item.isHidden(selectionMode) ? R.drawable.ic_action_expand_light : R.drawable.ic_action_collapse_light);
            headerHolder.titleView.setText(item.getTitle());
        } else {
            // Hidden non-header rows stay in the list but are squeezed to zero height; layout
            // params are only reassigned when the height actually differs, avoiding needless
            // relayouts.
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            if (params != null) {
                if (item.isHidden(selectionMode)) {
                    if (params.height != 0) {
                        params.height = 0;
                        holder.itemView.setLayoutParams(params);
                    }
                } else if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.itemView.setLayoutParams(params);
                }
            }
            if (holder instanceof SeekBarHolder) {
                SeekBarHolder seekHolder = (SeekBarHolder) holder;
                seekHolder.titleView.setText(item.getTitle());
                // A new maximum is applied before the progress, and forces progress to be
                // reapplied, so the index is never clamped against an old maximum.
                boolean maxChanged = false;
                if (seekHolder.seekBar.getMax() != item.getMax()) {
                    seekHolder.seekBar.setMax(item.getMax());
                    maxChanged = true;
                }
                if (maxChanged || seekHolder.seekBar.getProgress() != item.getIndex()) {
                    // The updating flag brackets only the programmatic setProgress;
                    // onProgressChanged also ignores non-user changes.
                    item.setUpdating(true);
                    seekHolder.seekBar.setProgress(item.getIndex());
                    item.setUpdating(false);
                }
                seekHolder.titleView.setEnabled(item.isEnabled(), textColor);
                seekHolder.seekBar.setEnabled(item.isEnabled());
            } else if (holder instanceof SwitchHolder) {
                SwitchHolder switchHolder = (SwitchHolder) holder;
                switchHolder.switchView.setText(item.getTitle());
                // setChecked on the holder only touches the switch when its state differs, and the
                // updating flag is raised around that call because a real change fires the switch
                // listener.
                item.setUpdating(true);
                switchHolder.setChecked(item.isChecked());
                item.setUpdating(false);
                switchHolder.switchView.setEnabled(item.isEnabled());
            } else if (holder instanceof TextViewHolder) {
                TextViewHolder textHolder = (TextViewHolder) holder;
                textHolder.titleView.setText(item.getTitle());
                textHolder.titleView.setStartDrawable(item.getStartIcon());
                // Hidden rows skip the highlight step entirely, so their previous highlight state
                // is left as it was.
                if (item.isHidden(selectionMode)) {
                    return;
                }
                boolean selected = !TextUtils.isEmpty(selectedKey) && selectedKey.equals(item.getId());
                textHolder.titleView.select(selected, highlightDrawable);
            } else if (holder instanceof TextWithEndIconHolder) {
                TextWithEndIconHolder iconHolder = (TextWithEndIconHolder) holder;
                iconHolder.titleView.setText(item.getTitle());
                iconHolder.titleView.setStartDrawable(item.getStartIcon());
                iconHolder.iconView.setImageResource(item.getIconRes());
                if (item.isHidden(selectionMode)) {
                    return;
                }
                boolean selected = !TextUtils.isEmpty(selectedKey)
                        && selectedKey.equals(item.getId());
                iconHolder.titleView.select(selected, highlightDrawable);
            } else if (holder instanceof DropdownHolder) {
                DropdownHolder dropdownHolder = (DropdownHolder) holder;
                dropdownHolder.titleView.setText(item.getTitle());
                item.setUpdating(true);
                // A fresh ColorArrayAdapter is built on every bind, with the spinner colour
                // preference and the item's colours, before the stored index is applied.
                dropdownHolder.spinner.setAdapter(new ColorArrayAdapter(
                        dropdownHolder.spinner.getContext(),
                        DbUtils2.getPrefs(dropdownHolder.spinner.getContext()).getSpinnerColor(),
                        item.getColors()
                ));
                dropdownHolder.bindIndex(item.getIndex());
                item.setUpdating(false);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 3 and any unknown type fall through to the default plain TextViewHolder.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 1:
                return new HeaderHolder(inflater.inflate(R.layout.navigation_header, parent, false));
            case 2:
                return new HeaderSelectionHolder(inflater.inflate(R.layout.navigation_header_selection, parent, false));
            case 4:
                return new TextViewSelectionHolder(inflater.inflate(R.layout.navigation_textview_selection, parent, false));
            case 5:
                return new SeekBarHolder(inflater.inflate(R.layout.navigation_seekbar, parent, false));
            case 6:
                return new SeekBarSelectionHolder(inflater.inflate(R.layout.navigation_seekbar_selection, parent, false));
            case 7:
                return new SwitchHolder(inflater.inflate(R.layout.navigation_switch, parent, false));
            case 8:
                return new SwitchSelectionHolder(inflater.inflate(R.layout.navigation_switch_selection, parent, false));
            case 9:
                return new DropdownHolder(inflater.inflate(R.layout.navigation_dropdown, parent, false));
            case 10:
                return new DropdownSelectionHolder(inflater.inflate(R.layout.navigation_dropdown_selection, parent, false));
            case 11:
                return new TextWithEndIconHolder(inflater.inflate(R.layout.navigation_textview_with_end_icon, parent, false));
            case 12:
                return new TextWithEndIconSelectionHolder(inflater.inflate(R.layout.navigation_textview_with_end_icon_selection, parent, false));
            default:
                return new TextViewHolder(inflater.inflate(R.layout.navigation_textview, parent, false));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every SeekBarHolder registers this adapter as touch listener; the listener's return
        // value decides whether the touch is consumed, and without a listener the seek bar handles
        // it normally.
        if (listener != null && v instanceof ESeekBar) {
            return listener.onSeekTouch(this, (ESeekBar) v, event);
        }
        return false;
    }

    /**
     * Updates the model through the index in items, so hidden items change too; a row is redrawn
     * only when it is visible, and an unchanged value does nothing.
     */
    public void setCheckedByKey(String key, boolean checked) {
        IntegerPair pair = positionMap.get(key);
        if (pair == null || pair.getFirst() < 0) return;
        PreferenceItem item = items.get(pair.getFirst());
        if (item.isChecked() == checked) return;
        item.setChecked(checked);
        if (pair.getSecond() >= 0) {
            notifyItemChanged(pair.getSecond());
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty.set(dirty);
    }

    /**
     * Same lookup and redraw rule as setCheckedByKey, applied to the enabled state that
     * onBindViewHolder pushes to seek bars and switches.
     */
    public void setEnabledByKey(String key, boolean enabled) {
        IntegerPair pair = positionMap.get(key);
        if (pair == null || pair.getFirst() < 0) return;
        PreferenceItem item = items.get(pair.getFirst());
        if (item.isEnabled() == enabled) return;
        item.setEnabled(enabled);
        if (pair.getSecond() >= 0) {
            notifyItemChanged(pair.getSecond());
        }
    }

    /**
     * Called when a seek drag ends; the index was already updated during the drag, so only the
     * persisted value changes here.
     */
    public void saveProgress(PreferenceItem item, SeekBar seekBar) {
        if (!DbUtils2.isReadOnlyKey(item.getPrefKey())) {
            DbUtils2.getEditor(seekBar.getContext()).putInt(item.getPrefKey(), item.getIndex());
            setDirty(true);
        }
    }

    /**
     * Replaces the list in place, keeping the same list object; positionMap and visibleItems keep
     * their old contents until setSelectionMode is called with refresh true.
     */
    public void replaceItems(List<PreferenceItem> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    public void selectKey(String key) {
        // The old key is looked up before selectedKey is overwritten so its row can be
        // un-highlighted; rows are redrawn only when visible, while selectedKey is updated in
        // every branch.
        IntegerPair pair = positionMap.get(key);
        if (pair != null) {
            if (pair.getSecond() >= 0) {
                if (!TextUtils.isEmpty(selectedKey)) {
                    IntegerPair old = positionMap.get(selectedKey);
                    selectedKey = key;
                    if (old != null && old.getSecond() >= 0) {
                        notifyItemChanged(old.getSecond());
                    }
                } else {
                    selectedKey = key;
                }
                notifyItemChanged(pair.getSecond());
            } else {
                selectedKey = key;
            }
        } else {
            selectedKey = key;
        }
    }

    public boolean removeItem(String key, boolean refresh) {
        IntegerPair pair = positionMap.get(key);
        // Removal uses the stored index in items, which shifts later items; without refresh
        // positionMap keeps stale indexes and the RecyclerView is not told.
        if (pair == null || pair.getFirst() < 0) return false;
        items.remove(pair.getFirst());
        if (refresh) {
            setSelectionMode(selectionMode, true, false);
        }
        return true;
    }

    /** A key whose item exists and is selected to show in the menu. */
    public boolean isPreferenceEnabled(String key) {
        IntegerPair pair = positionMap.get(key);
        // Checks the item in the full list, so a selected item under an unselected header still
        // counts.
        return pair != null && pair.getFirst() >= 0 && items.get(pair.getFirst()).isSelected();
    }

    /** "All" falls to "all time" when only the time filters are shown. */
    public String resolveNavKey(String key) {
        // Example: key "nav_all_selection" with the file-type filter hidden, the time filter
        // visible and the all-time row visible returns "nav_all_time_selection"; any other key, or
        // any other visibility, is returned unchanged.
        return "nav_all_selection".equals(key)
                && !isVisibleKey("idm_pref_show_file_types_filter") && isVisibleKey("idm_pref_show_time_filter")
                && isVisibleKey("nav_all_time_selection") ? "nav_all_time_selection" : key;
    }

    /** Opens or closes the file-type and time filter sections; hideFilterMenu hides their headers while closed. */
    public void setFilterExpanded(boolean expanded, boolean hideFilterMenu, boolean notify) {
        // setOpen returns the item, which lets the visibility be chained: expanded false with
        // hideFilterMenu true makes the header invisible, any other pair keeps it visible.
        for (String key : new String[]{"idm_pref_show_file_types_filter", "idm_pref_show_time_filter"}) {
            IntegerPair pair = positionMap.get(key);
            if (pair != null && pair.getFirst() >= 0) {
                items.get(pair.getFirst()).setOpen(expanded).setVisible(expanded || !hideFilterMenu);
            }
        }
        // Rebuilds the visible list in the current mode; notify false leaves the RecyclerView
        // uninformed.
        setSelectionMode(selectionMode, true, notify);
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public boolean isDirty() {
        return dirty.get();
    }

    /**
     * Rejects a duplicate id or an unknown parent. The new item goes right after the parent, or
     * after whatever item afterChildKey maps to: parent at 4 with that item at 6 inserts at 7. An
     * index past the end appends.
     */
    public boolean insertItem(String parentKey, String afterChildKey, PreferenceItem item, boolean refresh) {
        if (positionMap.containsKey(item.getId())) return false;
        IntegerPair parentPair = positionMap.get(parentKey);
        if (parentPair == null || parentPair.getFirst() < 0) return false;
        PreferenceItem parent = items.get(parentPair.getFirst());
        if (parent == null) return false;
        int index = parentPair.getFirst() + 1;
        if (!TextUtils.isEmpty(afterChildKey)) {
            IntegerPair childPair = positionMap.get(afterChildKey);
            if (childPair != null && childPair.getFirst() >= 0) {
                index = childPair.getFirst() + 1;
            }
        }
        if (index >= items.size()) {
            items.add(item);
        } else {
            items.add(index, item);
        }
        if (refresh) {
            setSelectionMode(selectionMode, true, true);
        }
        return true;
    }

    /**
     * Titles are compared with DbUtils2.equalsText so an equal title causes no redraw.
     */
    public void setTitleByKey(String key, CharSequence title) {
        IntegerPair pair = positionMap.get(key);
        if (pair == null || pair.getFirst() < 0) return;
        PreferenceItem item = items.get(pair.getFirst());
        if (DbUtils2.equalsText(title, item.getTitle())) return;
        item.setTitle(title);
        if (pair.getSecond() >= 0) {
            notifyItemChanged(pair.getSecond());
        }
    }

    // In selection mode every item is shown so it can be picked for the navigation menu
    public void setSelectionMode(boolean isSelectionMode, boolean refresh, boolean notify) {
        // Same mode without refresh returns at once; refresh forces the lists to be rebuilt even
        // when the mode stays.
        if (selectionMode == isSelectionMode && !refresh) return;
        selectionMode = isSelectionMode;
        visibleItems.clear();
        if (isSelectionMode) {
            positionMap.clear();
            // In selection mode both indexes are equal because every item is visible, and each
            // item's expanded-all flag is reset to collapsed.
            int index = -1;
            for (PreferenceItem item : items) {
                index++;
                item.setExpandedAll(false);
                IntegerPair pair = new IntegerPair(index, index);
                positionMap.put(item.getId(), pair);
                if (!TextUtils.isEmpty(item.getPrefKey())) {
                    positionMap.put(item.getPrefKey(), pair);
                }
            }
            visibleItems.addAll(items);
        } else {
            rebuildVisible();
        }
        // Callers passing notify false must notify the RecyclerView themselves after the lists
        // change.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Callbacks for user actions; onSeekChanged receives the title view so the listener can show
     * the live value.
     */
    public interface NavigationListener {
        void onTitleClick(NavigationAdapter adapter, PreferenceItem item);

        void onSwitchToggled(NavigationAdapter adapter, PreferenceItem item);

        void onIconClick(NavigationAdapter adapter, PreferenceItem item);

        void onDropdownChanged(NavigationAdapter adapter, PreferenceItem item, MaterialBetterSpinner spinner);

        void onSeekChanged(NavigationAdapter adapter, PreferenceItem item, TextView label);

        boolean onSeekTouch(NavigationAdapter adapter, SeekBar seekBar, MotionEvent event);
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        public ETextView titleView;

        public TextViewHolder(View itemView) {
            super(itemView);
            // Every click handler resolves the item from the holder's current adapter position and
            // ignores -1, which RecyclerView reports for a row being removed or not yet laid out.
            titleView = itemView.findViewById(butterknife.R.id.title);
            titleView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position < 0) return;
                PreferenceItem item = visibleItems.get(position);
                notifyTitleClick(item);
            });
        }
    }

    /**
     * Implemented by selection-mode holders so binding can set the checkbox without knowing the
     * concrete type.
     */
    public interface Selectable {
        void setSelected(boolean selected);
    }

    public class TextViewSelectionHolder extends TextViewHolder implements Selectable {
        public CheckBox checkBox;

        public TextViewSelectionHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.selection);
            // Picking or unpicking a row is stored under the item id, not its preference key,
            // unless the item's selection is locked; the dirty flag is not set.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int position = getAdapterPosition();
                if (position < 0) return;
                PreferenceItem item = visibleItems.get(position);
                if (item.isSelectionLocked()) return;
                item.setSelected(isChecked);
                DbUtils2.getEditor(buttonView.getContext()).putBoolean(item.getId(), isChecked);
            });
        }

        @Override
        public void setSelected(boolean selected) {
            // Only a real difference calls setChecked, avoiding a redundant listener run on
            // rebind.
            if (selected != checkBox.isChecked()) {
                checkBox.setChecked(selected);
            }
        }
    }

    public class TextWithEndIconHolder extends RecyclerView.ViewHolder {
        public ETextView titleView;
        public EImageView iconView;

        public TextWithEndIconHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(butterknife.R.id.title);
            iconView = itemView.findViewById(butterknife.R.id.icon);
            titleView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position < 0) return;
                PreferenceItem item = visibleItems.get(position);
                notifyTitleClick(item);
            });
            // The end icon reports separately from the title, letting the listener tell the two
            // taps apart.
            iconView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position < 0) return;
                PreferenceItem item = visibleItems.get(position);
                notifyIconClick(item);
            });
        }
    }

    public class TextWithEndIconSelectionHolder extends TextWithEndIconHolder implements Selectable {
        public CheckBox checkBox;

        public TextWithEndIconSelectionHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.selection);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int position = getAdapterPosition();
                if (position < 0) return;
                PreferenceItem item = visibleItems.get(position);
                if (item.isSelectionLocked()) return;
                item.setSelected(isChecked);
                DbUtils2.getEditor(buttonView.getContext()).putBoolean(item.getId(), isChecked);
            });
        }

        @Override
        public void setSelected(boolean selected) {
            if (selected != checkBox.isChecked()) {
                checkBox.setChecked(selected);
            }
        }
    }

    public class SwitchHolder extends RecyclerView.ViewHolder {
        public ESwitch switchView;

        public SwitchHolder(View itemView) {
            super(itemView);
            switchView = itemView.findViewById(R.id.eSwitch);
            // Locked items keep their stored value; otherwise the model is updated before
            // onSwitchChanged persists it.
            switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int position = getAdapterPosition();
                if (position < 0) return;
                PreferenceItem item = visibleItems.get(position);
                if (item.isLocked()) return;
                item.setChecked(isChecked);
                onSwitchChanged(item, (ESwitch) buttonView);
            });
        }

        public void setChecked(boolean checked) {
            if (checked != switchView.isChecked()) {
                switchView.setChecked(checked);
            }
        }
    }

    public class SwitchSelectionHolder extends SwitchHolder implements Selectable {
        public CheckBox checkBox;

        public SwitchSelectionHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.selection);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int position = getAdapterPosition();
                if (position < 0) return;
                PreferenceItem item = visibleItems.get(position);
                if (item.isSelectionLocked()) return;
                item.setSelected(isChecked);
                DbUtils2.getEditor(buttonView.getContext()).putBoolean(item.getId(), isChecked);
            });
        }

        @Override
        public void setSelected(boolean selected) {
            if (selected != checkBox.isChecked()) {
                checkBox.setChecked(selected);
            }
        }
    }

    public class DropdownHolder extends RecyclerView.ViewHolder {
        public ETextView titleView;
        public MaterialBetterSpinner spinner;

        public DropdownHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(butterknife.R.id.title);
            spinner = itemView.findViewById(R.id.dropdown);
            // The base colour is applied only when a spinner colour preference exists; otherwise
            // the layout's colour stays.
            Integer spinnerColor = DbUtils2.getPrefs(itemView.getContext()).getSpinnerColor();
            if (spinnerColor != null) {
                spinner.setBaseColor(spinnerColor);
            }
            spinner.setOnItemClickListener((parent, view, pos, id) -> {
                // The spinner index is set before the position check, so the spinner reflects the
                // pick even when the row is detached.
                spinner.setSelectedIndex(pos);
                int position = getAdapterPosition();
                if (position < 0) return;
                PreferenceItem item = visibleItems.get(position);
                if (item.isLocked()) return;
                // The change test must run before setIndex, since afterwards the old index is
                // gone.
                boolean changed = pos != item.getIndex();
                item.setIndex(pos);
                onDropdownSelected(item, spinner, changed);
            });
        }

        public void bindIndex(int index) {
            spinner.setSelectedIndexAndText(index);
        }
    }

    public class DropdownSelectionHolder extends DropdownHolder implements Selectable {
        public CheckBox checkBox;

        public DropdownSelectionHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.selection);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int position = getAdapterPosition();
                if (position < 0) return;
                PreferenceItem item = visibleItems.get(position);
                if (item.isSelectionLocked()) return;
                item.setSelected(isChecked);
                DbUtils2.getEditor(buttonView.getContext()).putBoolean(item.getId(), isChecked);
            });
        }

        @Override
        public void setSelected(boolean selected) {
            if (selected != checkBox.isChecked()) {
                checkBox.setChecked(selected);
            }
        }
    }

    public class SeekBarHolder extends RecyclerView.ViewHolder {
        public ETextView titleView;
        public ESeekBar seekBar;

        public SeekBarHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(butterknife.R.id.title);
            seekBar = itemView.findViewById(R.id.seekBar);
            seekBar.setOnTouchListener(NavigationAdapter.this);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
                    // Program-driven progress updates are ignored, so only drags by the user
                    // change the item and notify the listener.
                    if (!fromUser) return;
                    int position = getAdapterPosition();
                    if (position < 0) return;
                    PreferenceItem item = visibleItems.get(position);
                    if (item.isLocked()) return;
                    item.setIndex(progress);
                    notifySeekChanged(item, titleView);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBarView) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBarView) {
                    // Persists whatever index the drag left, even when the item is locked and the
                    // index did not change.
                    int position = getAdapterPosition();
                    if (position < 0) return;
                    saveProgress(visibleItems.get(position), seekBarView);
                }
            });
        }
    }

    public class SeekBarSelectionHolder extends SeekBarHolder implements Selectable {
        public CheckBox checkBox;

        public SeekBarSelectionHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.selection);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int position = getAdapterPosition();
                if (position < 0) return;
                PreferenceItem item = visibleItems.get(position);
                if (item.isSelectionLocked()) return;
                item.setSelected(isChecked);
                DbUtils2.getEditor(buttonView.getContext()).putBoolean(item.getId(), isChecked);
            });
        }

        @Override
        public void setSelected(boolean selected) {
            if (selected != checkBox.isChecked()) {
                checkBox.setChecked(selected);
            }
        }
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        public ETextView titleView;

        public HeaderHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(butterknife.R.id.title);
            titleView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position < 0) return;
                PreferenceItem item = visibleItems.get(position);
                // In selection mode the expanded-all flag is toggled and read back, and that
                // result becomes the open state; in normal mode the open flag is simply flipped.
                // The result is stored under the item's preference key.
                boolean open = selectionMode ? !item.isExpandedAll() : !item.isOpen();
                if (selectionMode) {
                    item.setExpandedAll(open);
                    open = item.isExpandedAll();
                }
                item.setOpen(open);
                DbUtils2.getEditor(v.getContext()).putBoolean(item.getPrefKey(), item.isOpen());
                notifyItemChanged(position);
                // Propagate the header state to its children up to the next header
                boolean reachedHeader = false;
                // Children run up to the next header; with a header at 2 and the next at 6, rows 3
                // to 5 get the open state and are redrawn. With no later header, every row after
                // the header is updated.
                int start = position + 1;
                for (int i = start; i < getItemCount(); i++) {
                    PreferenceItem child = visibleItems.get(i);
                    if (child.getItemType() == PreferenceItem.ItemType.HEADER) {
                        int count = i - position - 1;
                        if (count > 0) {
                            notifyItemRangeChanged(start, count);
                        }
                        reachedHeader = true;
                        break;
                    } else {
                        child.setOpen(item.isOpen());
                        if (selectionMode) {
                            child.setExpandedAll(item.isOpen());
                        }
                    }
                }
                if (!reachedHeader) {
                    int count = getItemCount() - position - 1;
                    if (count > 0) {
                        notifyItemRangeChanged(start, count);
                    }
                }
            });
        }
    }

    public class HeaderSelectionHolder extends HeaderHolder implements Selectable {
        public CheckBox checkBox;

        public HeaderSelectionHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.selection);
            // Header checkboxes use the same id-keyed storage as the other selection holders;
            // unpicking a header hides its children only after the normal list is rebuilt.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int position = getAdapterPosition();
                if (position < 0) return;
                PreferenceItem item = visibleItems.get(position);
                if (item.isSelectionLocked()) return;
                item.setSelected(isChecked);
                DbUtils2.getEditor(buttonView.getContext()).putBoolean(item.getId(), isChecked);
            });
        }

        @Override
        public void setSelected(boolean selected) {
            if (selected != checkBox.isChecked()) {
                checkBox.setChecked(selected);
            }
        }
    }

    /**
     * Unlike selectKey this changes the key without redrawing any row.
     */
    public String updateSelectedKey(String key) {
        selectedKey = key;
        return selectedKey;
    }
}
