/*
 * Builds and shows a popup menu of IDMMenuItem rows, either as a dropdown from an anchor view or
 * as a full-height panel pinned to the bottom of the screen. The constructor picks the animation,
 * creates the adapter and calls initList, which inflates the layout, sizes the window, applies a
 * rounded two-layer background and wires the header, row clicks and dismiss listener. show must
 * then be called to display it. Row clicks, header setup and dismissal are reported through
 * Callback when one is set. The adapter picks one of four row layouts per item from its checkable
 * flag and the icon setting.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import com.rengwuxian.materialedittext.MaxScreenWidthLinearLayout;
import com.rengwuxian.materialedittext.PImageView;
import com.rengwuxian.materialedittext.PTextView;

import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;

public class IDMMenu extends PopupWindow implements PopupWindow.OnDismissListener {
    /**
     * Row view types. Type 0 is left for the plain text row, which comes from the adapter's
     * default type, so getViewTypeCount reports 4.
     */
    private static final int VIEW_TYPE_CHECKBOX = 1;
    private static final int VIEW_TYPE_CHECKBOX_ICON = 2;
    private static final int VIEW_TYPE_ICON = 3;
    private final Adapter adapter;
    private final View anchor;
    private final Callback callback;
    private final boolean darkTheme;
    /**
     * Parent width in pixels; zero or less lets the popup wrap its content.
     */
    private final int parentWidth;
    private final boolean bottomMenu;
    /**
     * Maximum height in pixels; zero or less leaves the height uncapped.
     */
    private final int maxHeight;
    /**
     * Vertical offset used only in dropdown mode; zero selects the plain dropdown in show.
     */
    private final int yOffset;

    public IDMMenu(
            Context context,
            boolean darkTheme,
            int headerLayout,
            int parentWidth,
            int maxHeight,
            View anchor,
            boolean bottomMenu,
            boolean enableIcon,
            int yOffset,
            List<IDMMenuItem> items,
            Callback callback) {
        super(context);
        // One of four animation styles, chosen by layout direction and by whether the menu is a
        // bottom panel.
        setAnimationStyle(isRTL(context) ? bottomMenu ? R.style.MenuBottomAnimationRtl : R.style.MenuTopAnimationRtl
                : bottomMenu ? R.style.MenuBottomAnimation : R.style.MenuTopAnimation);
        this.darkTheme = darkTheme;
        this.parentWidth = parentWidth;
        this.maxHeight = maxHeight;
        this.anchor = anchor;
        this.bottomMenu = bottomMenu;
        this.yOffset = yOffset;
        this.callback = callback;
        this.adapter = new Adapter(context, items, enableIcon);
        // initList reads bottomMenu, parentWidth, maxHeight, callback and adapter, so it has to
        // run after they are assigned.
        initList(context, headerLayout);
    }

    /**
     * Returns a translucent grey rounded border behind a rounded fill of the given color, both
     * with a 12dp corner radius.
     */
    private LayerDrawable getLayerBackground(Context context, int color) {
        final float dp = DbUtils2.dpToPx(12.0F);
        GradientDrawable border = new GradientDrawable();
        GradientDrawable background = new GradientDrawable();
        border.setColor(this.darkTheme ? Color.parseColor("#80323232") : Color.parseColor("#80bebebe"));
        background.setColor(color);
        border.setCornerRadius(dp);
        background.setCornerRadius(dp);

        Drawable[] layers = new Drawable[2];
        layers[0] = border;
        layers[1] = background;
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // setLayerInset takes pixels, so the fill shrinks by 2 px per side for bottom menus and 1
        // px otherwise. That much of the border layer stays visible as an outline.
        final int inset = bottomMenu ? 2 : 1;
        layerDrawable.setLayerInset(1, inset, inset, inset, inset);
        return layerDrawable;
    }

    private void initList(Context context, int headerLayout) {
        MaxScreenWidthLinearLayout root = (MaxScreenWidthLinearLayout) LayoutInflater.from(context).inflate(
                bottomMenu ? R.layout.menu_option_bottom : R.layout.menu_option, null);

        Drawable layerDrawable = null;
        if (this.parentWidth > 0) {
            root.setMinWidth(0);
            root.setWidthPercent(0);
            // Width is 70% of the parent, capped at the menu_min_width dimension plus 30dp. For
            // example, a 1000 px parent with a cap that sums to 600 px gives min(700, 600) = 600
            // px; the cast drops any fraction.
            setWidth((int) Math.min(parentWidth * 0.7f,
                    context.getResources().getDimensionPixelSize(R.dimen.menu_min_width) + DbUtils2.dpToPixelSize(30.0F)));
        } else {
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // A null preference color means no custom color is set, so the theme default is used: dark
        // grey for the dark theme, white otherwise.
        Integer themeColor = DbUtils2.getPreferences(context).getMenuBackgroundColor();
        int defColor = Color.parseColor(darkTheme ? "#ff303030" : "#ffffff");

        if (bottomMenu) {
            // Bottom menus take the full height, with the filler view covering the area outside
            // the visible panel, so tapping that area dismisses the menu.
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            root.findViewById(R.id.filler).setOnClickListener(v -> dismiss());

            MaxScreenWidthLinearLayout popupLayout = (MaxScreenWidthLinearLayout) root.findViewById(R.id.popup_layout);

            layerDrawable = getLayerBackground(context,themeColor == null ? defColor : themeColor);
            popupLayout.setBackgroundDrawable(layerDrawable);

            if (this.maxHeight > 0) {
                popupLayout.setMaxHeight(this.maxHeight);
            }

            // The popup itself stays transparent; the inner layout carries the background
            layerDrawable = ContextCompat.getDrawable(context, R.color.transparent);
        } else {
            // Dropdowns have no inner panel, so the height cap goes on the root layout itself.
            if (this.maxHeight > 0) {
                root.setMaxHeight(this.maxHeight);
            }
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            layerDrawable = getLayerBackground(context,themeColor == null ? defColor : themeColor);
        }

        setBackgroundDrawable(layerDrawable);

        // With the bottom-menu-not-focusable preference, the window is left unfocusable, marked as
        // needing the input method and made outside-touchable. Every other case gets a focusable
        // window.
        if (bottomMenu && (DbUtils2.getPreferences(context).isBottomMenuNotFocusable())) {
            setInputMethodMode(INPUT_METHOD_NEEDED);
            setFocusable(false);
            setOutsideTouchable(true);
        } else {
            setFocusable(true);
        }

        setOnDismissListener(this);

        ViewStub headerViewStub = (ViewStub) root.findViewById(R.id.header_viewstub);
        // A zero header layout hides the stub. Otherwise the header is inflated and handed to the
        // callback so it can attach its own listeners.
        if (headerLayout != 0) {
            headerViewStub.setLayoutResource(headerLayout);
            View header = headerViewStub.inflate();
            if (this.callback != null) {
                this.callback.setHeaderListeners(header);
            }
        } else {
            headerViewStub.setVisibility(View.GONE);
        }

        ListView listView = (ListView) root.findViewById(R.id.list);

        // Bottom menus fill the list from its bottom edge, so the rows sit next to the bottom of
        // the screen.
        listView.setStackFromBottom(bottomMenu);

        // The callback sees the clicked item before the menu closes. The menu dismisses on every
        // row click even with no callback, which also triggers onDismiss below.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (IDMMenu.this.callback != null) {
                IDMMenu.this.callback.onItemClick(this.adapter.getItem(position));
            }

            dismiss();
        });

        listView.setAdapter(this.adapter);
        setElevation(DbUtils2.dpToPixelSize(30.0F));

        setContentView(root);
    }

    /**
     * Any failure while reading the layout direction is treated as left-to-right.
     */
    private boolean isRTL(final Context context) {
        try {
            return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void onDismiss() {
        if (this.callback != null) {
            this.callback.onDismiss(this);
        }
    }

    /**
     * Displays the menu after construction; the context is used only to read the layout direction.
     */
    public void show(Context context) {
        if (bottomMenu) {
            // Bottom panels use START gravity in RTL and END gravity otherwise, both anchored to
            // the bottom, with no offset.
            showAtLocation(this.anchor, isRTL(context) ? Gravity.START | Gravity.BOTTOM : Gravity.END | Gravity.BOTTOM, 0, 0);
        } else {
            // A nonzero offset tries an offset dropdown. Any exception there is printed and falls
            // through to the plain dropdown at the end.
            if (this.yOffset != 0) {
                try {
                    if (isRTL(context)) {
                        showAsDropDown(anchor, 0, this.yOffset, Gravity.TOP | Gravity.END);
                        return;
                    }
                    // Reached only in left-to-right layout, so the x offset is the screen width in
                    // pixels, which pushes the popup toward the right side.
                    showAsDropDown(this.anchor, isRTL(context) ? 0 : this.anchor.getContext().getResources().getDisplayMetrics().widthPixels, this.yOffset);
                    return;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            showAsDropDown(this.anchor);
        }

    }

    /**
     * Receives the menu's events; each use in IDMMenu checks it for null first.
     */
    public interface Callback {
        public void onItemClick(IDMMenuItem item);

        void onDismiss(IDMMenu menu);

        void setHeaderListeners(View header);
    }

    public static class Adapter extends ArrayAdapter<IDMMenuItem> {
        private final boolean enableIcon;
        public Adapter(Context context, List<IDMMenuItem> objects, boolean enableIcon) {
            super(context, 0, objects);
            this.enableIcon = enableIcon;
        }

        @Override
        public int getItemViewType(int position) {
            IDMMenuItem item = getItem(position);
            // A checkable item gets type 2 with icons on and type 1 without. A non-checkable item
            // gets type 3 with icons on, otherwise the default type. A null item counts as
            // non-checkable.
            return ((item != null) && item.isCheckable()) ? (this.enableIcon ? VIEW_TYPE_CHECKBOX_ICON : VIEW_TYPE_CHECKBOX) : (this.enableIcon ? VIEW_TYPE_ICON : super.getItemViewType(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each branch casts convertView's tag to its own holder type, relying on the list
            // recycling rows only within the same view type.
            int viewType = getItemViewType(position);
            IDMMenuItem item = getItem(position);
            ViewHolder h;
            if (viewType == VIEW_TYPE_CHECKBOX_ICON) {
                CheckableIconViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkbox_icon_row_popup_menu, parent, false);
                    holder = new CheckableIconViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (CheckableIconViewHolder) convertView.getTag();
                }
                // A null item leaves the new or recycled row unbound.
                if (item == null) {
                    return convertView;
                }
                holder.selection.setChecked(item.isChecked());
                holder.text.setText(item.getTitle());
                Bitmap bitmap = item.getIconBitmap();
                // A bitmap icon wins over the resource id; with neither set, resource 0 is passed.
                if (bitmap != null) {
                    holder.icon.setImageBitmap(item.getIconBitmap());
                } else {
                    holder.icon.setImageResource(item.getIcon());
                }
                return convertView;
            } else if (viewType == VIEW_TYPE_CHECKBOX) {
                CheckableViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.checkbox_row_popup_menu, parent, false);
                    holder = new CheckableViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (CheckableViewHolder) convertView.getTag();
                }
                if (item == null) {
                    return convertView;
                }
                holder.selection.setChecked(item.isChecked());
                holder.text.setText(item.getTitle());
                return convertView;
            } else if (viewType == VIEW_TYPE_ICON) {
                IconViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.row_icon_popup_menu, parent, false);
                    holder = new IconViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (IconViewHolder) convertView.getTag();
                }
                if (item == null) {
                    return convertView;
                }
                Bitmap bitmap = item.getIconBitmap();
                if (bitmap != null) {
                    holder.icon.setImageBitmap(item.getIconBitmap());
                } else {
                    holder.icon.setImageResource(item.getIcon());
                }
                // Icon rows and plain rows share the title binding after the branches, through the
                // common ViewHolder type.
                h = holder;
            } else {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_popup_menu, parent, false);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                if (item == null) {
                    return convertView;
                }
                h = holder;
            }
            h.text.setText(item.getTitle());
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Must be larger than the highest type returned by getItemViewType, which is 3.
            return 4;
        }
    }

    /**
     * Caches the row's child views so getView looks them up once per inflated row. The holders
     * extend RecyclerView.ViewHolder only to hold the item view; these rows live in a ListView.
     */
    public static class CheckableIconViewHolder extends CheckableViewHolder {
        public PImageView icon;
        public CheckableIconViewHolder(View view) {
            super(view);
            this.icon = (PImageView) view.findViewById(butterknife.R.id.icon);
        }
    }

    public static class CheckableViewHolder extends RecyclerView.ViewHolder {
        public CheckBox selection;
        public PTextView text;

        public CheckableViewHolder(View view) {
            super(view);
            this.text = (PTextView) view.findViewById(butterknife.R.id.text);
            this.selection = (CheckBox) view.findViewById(R.id.selection);
        }
    }

    public static class IconViewHolder extends ViewHolder {
        public PImageView icon;
        public IconViewHolder(View view) {
            super(view);
            this.icon = (PImageView) view.findViewById(butterknife.R.id.icon);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public PTextView text;

        public ViewHolder(View view) {
            super(view);
            this.text = (PTextView) view.findViewById(butterknife.R.id.text);
        }
    }
}
