/*
 * Renders a strip of shortcut items, each an icon with an optional label, laid out horizontally or
 * vertically. The view type comes from gravity and enableLabel and selects the row layout and
 * holder class. For the fill types under a Flexbox layout manager, binding compares the minimum
 * item size times the item count with the strip's length and then either lets items stretch or
 * keeps them at their minimum. Clicks and long clicks go to the callback with this adapter, the
 * position and the item. clear, replaceAndNotify and toggleMenuItemStateAndNotify change the
 * shared list and send the matching notifications.
 */
package acr.browser.lightning.adapters;

import acr.browser.lightning.utils.MenuStripCallback;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.core.MenuStripItem;
import com.google.android.flexbox.FlexboxLayoutManager;

import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;

public class ShortcutMenuStripAdapter extends RecyclerView.Adapter<ShortcutMenuStripAdapter.ViewHolder> {

    /**
     * The default plain type is 0 from the base class; these five cover labelled rows and the fill
     * and fit variants.
     */
    private static final int VIEW_TYPE_LABEL = 1;
    private static final int VIEW_TYPE_FILL = 2;
    private static final int VIEW_TYPE_FIT = 3;
    private static final int VIEW_TYPE_LABEL_FILL = 4;
    private static final int VIEW_TYPE_LABEL_FIT = 5;

    private final boolean dakTheme, enableLabel, horizontal, incognito;
    private final List<MenuStripItem> values;
    /**
     * When above zero, minItemHeightOrWidth is a minimum size in pixels, applied to the width when
     * horizontal and to the height otherwise, and it overrides both defaults.
     */
    private final int iconColor, textColor, minItemHeightOrWidth, gravity;
    private final MenuStripCallback callback;
    private final int defMinItemWidthHeight, defMinItemWidthHeightNoLabel;
    private final RecyclerView recyclerView;

    public ShortcutMenuStripAdapter(boolean incognito, RecyclerView recyclerView, List<MenuStripItem> values, MenuStripCallback callback,
                                    boolean horizontal, int iconColor, int textColor, boolean dakTheme, boolean enableLabel, int gravity, int minItemHeightOrWidth) {
        this.incognito = incognito;
        this.values = values;
        this.callback = callback;
        this.horizontal = horizontal;
        this.textColor = textColor;
        this.iconColor = iconColor;
        this.dakTheme = dakTheme;
        this.enableLabel = enableLabel;
        this.gravity = gravity;
        this.minItemHeightOrWidth = minItemHeightOrWidth;
        this.recyclerView = recyclerView;
        // These defaults are resource integers converted by DbUtils2.toPixels: one for labelled
        // items and one for items without labels.
        defMinItemWidthHeight = DbUtils2.toPixels(recyclerView.getContext().getResources().getInteger(R.integer.menustrip_label_min_width));
        defMinItemWidthHeightNoLabel = DbUtils2.toPixels(recyclerView.getContext().getResources().getInteger(R.integer.menustrip_no_label_min_width));
    }

    public void clear() {
        final int size = values.size();
        if (size > 0) {
            values.clear();
            notifyItemRangeRemoved(0, size);
        }
        // Pooled views are also dropped, so later binds inflate new holders instead of reusing
        // held ones.
        recyclerView.getRecycledViewPool().clear();
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    @Override
    public int getItemViewType(int position) {
        // gravity 5 selects the fill view types, 6 the fit view types
        if (gravity == 5)
            return enableLabel ? VIEW_TYPE_LABEL_FILL : VIEW_TYPE_FILL;
        else if (gravity == 6)
            return enableLabel ? VIEW_TYPE_LABEL_FIT : VIEW_TYPE_FIT;
        else return enableLabel ? VIEW_TYPE_LABEL : super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MenuStripItem item = values.get(position);

        if (holder instanceof FillViewHolder || holder instanceof FillLabelViewHolder) {
            if (holder.itemView.getLayoutParams() instanceof FlexboxLayoutManager.LayoutParams) {
                // The strip's length runs along its orientation: its width when horizontal, its
                // height when vertical.
                final int menuStripSize = horizontal ? recyclerView.getWidth() : recyclerView.getHeight();
                FlexboxLayoutManager.LayoutParams flexboxLp = ((FlexboxLayoutManager.LayoutParams) holder.itemView.getLayoutParams());

                if (menuStripSize > 0) {
                    int defMinItemWidth = minItemHeightOrWidth > 0 ? minItemHeightOrWidth : (enableLabel ? defMinItemWidthHeight : defMinItemWidthHeightNoLabel);
                    // With a minimum of 60 px and 5 items, a 280 px strip gives 300 ≥ 280, so
                    // items do not grow and may shrink. A 400 px strip lets them grow to fill the
                    // space.
                    if (defMinItemWidth * getItemCount() >= menuStripSize) {
                        flexboxLp.setFlexGrow(0);
                        flexboxLp.setFlexShrink(1);
                        if (minItemHeightOrWidth > 0)
                            holder.setMinThickness(minItemHeightOrWidth);
                    } else {
                        flexboxLp.setFlexGrow(1);
                        flexboxLp.setFlexShrink(1);
                        // In the growing case a custom minimum is replaced by the default for the
                        // current label mode.
                        if (minItemHeightOrWidth > 0)
                            holder.setMinThickness(!enableLabel ? defMinItemWidthHeightNoLabel : defMinItemWidthHeight);
                    }
                } else {
                    flexboxLp.setFlexGrow(1);
                    flexboxLp.setFlexShrink(1);
                    if (minItemHeightOrWidth > 0)
                        holder.setMinThickness(!enableLabel ? defMinItemWidthHeightNoLabel : defMinItemWidthHeight);
                }
            }
        } else if (holder instanceof FitViewHolder || holder instanceof FitLabelViewHolder) {
            if (holder.itemView.getLayoutParams() instanceof FlexboxLayoutManager.LayoutParams) {
                FlexboxLayoutManager.LayoutParams flexboxLp = ((FlexboxLayoutManager.LayoutParams) holder.itemView.getLayoutParams());
                flexboxLp.setFlexGrow(1);
                flexboxLp.setFlexShrink(1);
            }
        }

        if (item.getIconBitmap() != null) {
            // A tinted bitmap gets the tint only when iconColor is set. Otherwise, with iconColor
            // set, the filter is cleared so a recycled holder does not keep a tint; with iconColor
            // 0 the filter is left as is.
            if (item.isTinted() && this.iconColor != 0)
                holder.icon.setColorFilter(this.iconColor);
            else if (this.iconColor != 0)
                holder.icon.clearColorFilter();
            holder.icon.setImageBitmap(item.getIconBitmap());
        } else {
            int iconRes = item.getIconResLight(), iconResD;
            // Items of type 4 in incognito mode swap both icon resources for the browser icons.
            if (item.getType() == 4 && incognito) {
                iconRes = R.drawable.ic_action_browser_small_light;
                iconResD = R.drawable.ic_action_browser_small_dark;
            } else iconResD = item.getIconResDark();

            // With a tint color the dark resource is always used and tinted; without one, dakTheme
            // picks dark or light.
            if (this.iconColor != 0) {
                holder.icon.setColorFilter(this.iconColor);
                holder.icon.setImageResource(iconResD);
            } else holder.icon.setImageResource(dakTheme ? iconResD : iconRes);
        }

        // Disabled items are drawn at half opacity and, further down, made unclickable through
        // setEnabled.
        holder.icon.setAlpha(item.isDisabled() ? .5f : 1);

        if (holder instanceof LabelViewHolder) {
            LabelViewHolder lvh = (LabelViewHolder) holder;
            if (lvh.label != null) {
                // The label takes textColor when set, else the color read from its layout; if both
                // are 0 its color is left alone.
                if (this.textColor != 0 || lvh.defLabelColor != 0)
                    lvh.label.setTextColor(this.textColor != 0 ? this.textColor : lvh.defLabelColor);
                setTextWithVisibility(lvh.label, item.getLabel());
                lvh.label.setAlpha(item.isDisabled() ? .5f : 1);
            }
        }

        holder.itemView.setEnabled(!item.isDisabled());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every labelled type inflates the labelled layout and every other type the no-label one,
        // picked by orientation. The holder class is what onBindViewHolder checks to choose fill
        // or fit sizing.
        if (viewType == VIEW_TYPE_LABEL_FILL) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    horizontal ? R.layout.row_menu_strip_horizontal : R.layout.row_menu_strip_vertical, parent, false);
            return new FillLabelViewHolder(v);
        } else if (viewType == VIEW_TYPE_LABEL_FIT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    horizontal ? R.layout.row_menu_strip_horizontal : R.layout.row_menu_strip_vertical, parent, false);
            return new FitLabelViewHolder(v);
        } else if (viewType == VIEW_TYPE_LABEL) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    horizontal ? R.layout.row_menu_strip_horizontal : R.layout.row_menu_strip_vertical, parent, false);
            return new LabelViewHolder(v);
        } else if (viewType == VIEW_TYPE_FILL) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    horizontal ? R.layout.row_menu_strip_horizontal_no_label : R.layout.row_menu_strip_vertical_no_label, parent, false);
            return new FillViewHolder(v);
        } else if (viewType == VIEW_TYPE_FIT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    horizontal ? R.layout.row_menu_strip_horizontal_no_label : R.layout.row_menu_strip_vertical_no_label, parent, false);
            return new FitViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    horizontal ? R.layout.row_menu_strip_horizontal_no_label : R.layout.row_menu_strip_vertical_no_label, parent, false);
            return new ViewHolder(v);
        }
    }

    /**
     * The old range is removed and the new one inserted. newValues must be a different list
     * object, because values is cleared first. An empty newValues just leaves the strip empty.
     */
    public void replaceAndNotify(List<MenuStripItem> newValues) {
        final int size = values.size();
        if (size > 0) {
            values.clear();
            notifyItemRangeRemoved(0, size);
        }
        if (newValues.size() > 0) {
            values.addAll(newValues);
            notifyItemRangeInserted(0, values.size());
        }
    }

    public void setTextWithVisibility(TextView label, CharSequence character) {
        label.setText(character);
        // Empty or null text hides the label entirely, so an item without a label takes no space
        // for it.
        final int visibility = TextUtils.isEmpty(character) ? View.GONE : View.VISIBLE;
        if (label.getVisibility() != visibility)
            label.setVisibility(visibility);
    }

    public void toggleMenuItemStateAndNotify(int type, String name, boolean disabled) {
        for (int i = 0; i < values.size(); i++) {
            MenuStripItem item = values.get(i);
            // An item matches on type, and on name when both names are empty or
            // DbUtils2.matchesName accepts them. The loop stops at the first match and notifies
            // only if the disabled state actually changes.
            if (item.getType() == type && ((TextUtils.isEmpty(name) && TextUtils.isEmpty(item.getTitle())) || DbUtils2.matchesName(item.getTitle(), name))) {
                if (disabled != item.isDisabled()) {
                    item.setDisabled(disabled);
                    notifyItemChanged(i);
                }
                break;
            }
        }
    }

    public class FillLabelViewHolder extends LabelViewHolder {

        public FillLabelViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class FitLabelViewHolder extends LabelViewHolder {

        public FitLabelViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class FillViewHolder extends ViewHolder {

        public FillViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class FitViewHolder extends ViewHolder {

        public FitViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class LabelViewHolder extends ViewHolder {

        /**
         * The layout's own label color, kept so binding can fall back to it when no textColor is
         * given.
         */
        public int defLabelColor;
        public TextView label;

        public LabelViewHolder(View itemView) {
            super(itemView);
            defLabelColor = 0;
            label = itemView.findViewById(R.id.label);
            if (label != null && label.getTextColors() != null)
                defLabelColor = label.getTextColors().getDefaultColor();
            // Replaces the no-label default set in the base constructor with the labelled default
            // when there is no custom minimum.
            if (minItemHeightOrWidth <= 0)
                minThickness = defMinItemWidthHeight;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        /**
         * minThickness records the last minimum applied, letting setMinThickness skip unchanged
         * values. The defaults are only recorded here; the custom minimum is applied to the view
         * at once.
         */
        public int minThickness = 0;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(butterknife.R.id.icon);
            if (minItemHeightOrWidth > 0) {
                minThickness = minItemHeightOrWidth;
                int pixels = minItemHeightOrWidth;
                if (horizontal)
                    itemView.setMinimumWidth(pixels);
                else
                    itemView.setMinimumHeight(pixels);
            } else minThickness = defMinItemWidthHeightNoLabel;

            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                callback.onClick(ShortcutMenuStripAdapter.this, position, values.get(position));
            });
            itemView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                // Returning the callback's result lets it decide whether the long click is
                // consumed.
                if (position == RecyclerView.NO_POSITION) return false;
                return callback.onLongClick(ShortcutMenuStripAdapter.this, icon, position, values.get(position));
            });
        }

        /**
         * Sets the minimum width or height by orientation, and only when the value differs from
         * the one recorded.
         */
        public void setMinThickness(int pixels) {
            if (this.minThickness != pixels) {
                this.minThickness = pixels;
                if (horizontal)
                    itemView.setMinimumWidth(pixels);
                else
                    itemView.setMinimumHeight(pixels);
            }
        }
    }
}
