/*
 * Popup window that drops a vertical list of text rows below an anchor view, each row optionally
 * with a clickable icon. The constructor stores the anchor and builds an ItemAdapter around the
 * caller's lists and listener. init then creates the RecyclerView, picks a background colour,
 * sizes the window and attaches the adapter. Row and icon taps reach the PopupListener with the
 * current position, or dismiss the popup when there is no listener. init runs inside the
 * constructor while darkMode is still null, so setDarkMode does not change the background already
 * set.
 */
package app.download;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.PImageView;
import com.rengwuxian.materialedittext.PTextView;

import java.util.List;

public class IconPopupMenu
        extends PopupWindow
        implements PopupWindow.OnDismissListener
{
    /**
     * Each callback gets the popup itself plus the adapter position and text of the touched row;
     * onDismiss fires on every dismissal because init registers this class as its own dismiss
     * listener.
     */
    public interface PopupListener
    {
        void onDismiss(IconPopupMenu popupMenu);
        void onItemClick(IconPopupMenu popupMenu, int position, CharSequence item);
        void onIconClick(IconPopupMenu popupMenu, int position, CharSequence item);
    }

    public final View anchorView;
    public final ItemAdapter adapter;

    public IconPopupMenu(Context context, View anchorView, List<? extends CharSequence> items, Drawable icon, PopupListener listener)
    {
        // Single-drawable form: no per-row icon ids, and the icon sits left of the text.
        this(context, anchorView, items, icon, null, false, listener);
    }

    public IconPopupMenu(Context context, View anchorView, List<? extends CharSequence> items, Drawable icon,
                         List<Integer> iconIds, boolean iconOnRight, PopupListener listener)
    {
        super(context);
        this.anchorView = anchorView;
        adapter = new ItemAdapter(this, items, icon, iconIds, iconOnRight, listener);
        init(context);
    }

    /**
     * Sets visibility only when it differs and returns true just then; a null view or an unchanged
     * visibility returns false without touching the view.
     */
    public static boolean applyVisibility(View view, final int visibility)
    {
        if (view != null)
        {
            if (view.getVisibility() != visibility)
            {
                view.setVisibility(visibility);
                return true;
            }
        }
        return false;
    }

    /**
     * Same result as applyVisibility; the adapter calls it under this name when binding rows.
     */
    public static boolean updateVisibility(View view, final int visibility)
    {
        return applyVisibility(view, visibility);
    }

    @Override
    public void onDismiss()
    {
        // PopupWindow calls this for any dismissal, including the one removeItem triggers when the
        // last row goes.
        if (adapter.listener != null) adapter.listener.onDismiss(this);
    }

    /**
     * Null means follow the system night mode; a non-null value forces the dark or light colours
     * in createBackground and in init's fallback colour.
     */
    public Boolean darkMode;
    public IconPopupMenu setDarkMode(Boolean darkMode)
    {
        this.darkMode = darkMode;
        return this;
    }

    public void removeItem(int position)
    {
        // Removes the row from both adapter lists; if none remain the popup closes, and an error
        // from dismiss is printed rather than thrown.
        adapter.remove(position);
        if (adapter.getItemCount() == 0)
        {
            try
            {
                super.dismiss();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    public void show()
    {
        super.showAsDropDown(anchorView);
    }

    /**
     * Builds a rounded two-layer background: a half-transparent grey layer, darker in dark mode,
     * under the fill colour, both with an 8dp corner radius.
     */
    public final LayerDrawable createBackground(final Context context, int fillColor)
    {
        final float radius = DownloadUtils.dpFloat(8.0F);
        GradientDrawable shadow = new GradientDrawable();
        GradientDrawable bg = new GradientDrawable();
        shadow.setColor(Color.parseColor((darkMode == null ? DownloadUtils.isNightMode(context) : darkMode) ? "#80323232" : "#80bebebe"));
        bg.setColor(fillColor);
        shadow.setCornerRadius(radius);
        bg.setCornerRadius(radius);
        // The fill layer is inset by one pixel so the shadow layer shows as a thin border
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{shadow, bg});
        drawable.setLayerInset(1, 1, 1, 1, 1);
        return drawable;
    }

    public final void init(Context context)
    {
        // Routing dismissals to this object lets onDismiss pass them on to the PopupListener.
        super.setOnDismissListener(this);
        RecyclerView listView = new RecyclerView(context);
        // A 150dp minimum width keeps a list of short labels from producing a very narrow popup.
        listView.setMinimumWidth(DownloadUtils.dpPx(150.0F));
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int backgroundColor;
        super.setContentView(listView);
        // A saved popup colour from preferences wins; darkMode or night mode is consulted only
        // when no colour is saved.
        Integer bg = DownloadUtils.getPrefs(context).getPopupColor();
        if (bg != null)
        {
            backgroundColor = bg;
        }
        else
        {
            boolean darkMode = this.darkMode == null ? DownloadUtils.isNightMode(context) : this.darkMode;
            backgroundColor = Color.parseColor(darkMode ? "#ff303030" : "#efefef");
        }
        Drawable bgDrawable = createBackground(context, backgroundColor);
        super.setBackgroundDrawable(bgDrawable);
        super.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        super.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        super.setFocusable(true);
        listView.setAdapter(this.adapter);
    }

    /**
     * Adapter over the caller's own list objects, not copies: remove calls List.remove on items
     * and iconIds, so those lists change for the caller too.
     */
    public static class ItemAdapter
            extends RecyclerView.Adapter<ItemHolder>
    {
        public final IconPopupMenu popupMenu;
        public final List<? extends CharSequence> items;
        public final Drawable icon;
        public final List<Integer> iconIds;
        public final boolean iconOnRight;
        public final PopupListener listener;

        public ItemAdapter(IconPopupMenu popupMenu, List<? extends CharSequence> items, Drawable icon,
                           List<Integer> iconIds, boolean iconOnRight, PopupListener listener)
        {
            this.popupMenu = popupMenu;
            this.items = items;
            this.icon = icon;
            this.iconIds = iconIds;
            this.iconOnRight = iconOnRight;
            this.listener = listener;
        }

        /**
         * Reads the holder's adapter position at click time; an out-of-range value such as -1
         * after a removal skips the callback and, if rows remain, refreshes the whole list.
         */
        private void handleItemClick(ItemHolder holder, View v)
        {
            if (listener != null)
            {
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < items.size())
                {
                    listener.onItemClick(popupMenu, position, items.get(position));
                }
                else
                {
                    if (items.size() > 0) notifyDataSetChanged();
                }
            }
            else
            {
                try
                {
                    popupMenu.dismiss();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Same checks as handleItemClick, but reports onIconClick, so a tap on the icon and a tap
         * elsewhere on the row reach different callbacks.
         */
        private void handleIconClick(ItemHolder holder, View v)
        {
            if (listener != null)
            {
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < items.size())
                {
                    listener.onIconClick(popupMenu, position, items.get(position));
                }
                else
                {
                    if (items.size() > 0) notifyDataSetChanged();
                }
            }
            else
            {
                try
                {
                    popupMenu.dismiss();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // iconOnRight picks one of two row layouts for every holder; both must hold views with
            // the ViewIds2 text and icon ids.
            ItemHolder holder = new ItemHolder(LayoutInflater.from(parent.getContext())
                    .inflate(iconOnRight ? LayoutIds2.ITEM_RIGHT_ICON : LayoutIds2.ITEM_LEFT_ICON, parent, false));
            // Icon setup runs when there is a shared drawable or a non-empty id list; otherwise
            // the icon view keeps its layout default and gets no click listener.
            if (icon != null || (iconIds != null && iconIds.size() > 0))
            {
                if (icon != null)
                {
                    holder.icon.setImageDrawable(icon);
                }
                if (iconOnRight)
                {
                    // A 5dp gap separates the text from the icon on whichever side the icon sits.
                    setRightMargin(holder.text, 5);
                }
                else
                {
                    setLeftMargin(holder.text, 5);
                }
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setOnClickListener(v -> handleIconClick(holder, v));
            }
            holder.itemView.setOnClickListener(v -> handleItemClick(holder, v));
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position)
        {
            holder.text.setText(items.get(position));
            // Per-row ids override the shared drawable at bind time; with no ids, binding leaves
            // the icon from onCreateViewHolder untouched.
            if (iconIds != null && iconIds.size() > 0)
            {
                // Rows past the end of the id list, or with id 0, get no icon: with 4 items and 2
                // ids, rows 2 and 3 hide the icon and widen the text margin to 15dp.
                int iconId = position < iconIds.size() ? iconIds.get(position) : 0;
                if (iconId != 0)
                {
                    holder.icon.setImageResource(iconId);
                    if (iconOnRight)
                    {
                        setRightMargin(holder.text, 5);
                    }
                    else
                    {
                        setLeftMargin(holder.text, 5);
                    }
                    // Margin and visibility are set on every bind because a recycled holder may
                    // still carry the other row's icon state.
                    updateVisibility(holder.icon, View.VISIBLE);
                }
                else
                {
                    if (iconOnRight)
                    {
                        setRightMargin(holder.text, 15);
                    }
                    else
                    {
                        setLeftMargin(holder.text, 15);
                    }
                    updateVisibility(holder.icon, View.GONE);
                }
            }
        }

        /**
         * Converts the dp value to pixels and reassigns layout params only when the margin
         * actually changed; views without margin params are left alone, and any exception is
         * swallowed.
         */
        public final void setLeftMargin(View view, int margin)
        {
            try
            {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams)
                {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;
                    margin = DownloadUtils.dpPx(margin);
                    if (marginLayoutParams.leftMargin != margin)
                    {
                        marginLayoutParams.leftMargin = margin;
                        view.setLayoutParams(marginLayoutParams);
                    }
                }
            }
            catch (Throwable e) { }
        }

        /**
         * Right-side twin of setLeftMargin, with the same dp conversion and the same check for an
         * unchanged margin.
         */
        public final void setRightMargin(View view, int margin)
        {
            try
            {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams)
                {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;
                    margin = DownloadUtils.dpPx(margin);
                    if (marginLayoutParams.rightMargin != margin)
                    {
                        marginLayoutParams.rightMargin = margin;
                        view.setLayoutParams(marginLayoutParams);
                    }
                }
            }
            catch (Throwable e) { }
        }

        /**
         * Removes from iconIds too so ids stay aligned with items, skipping an empty id list;
         * notifyItemRemoved then updates only that row.
         */
        public void remove(int position)
        {
            items.remove(position);
            if (iconIds != null && iconIds.size() > 0)
            {
                iconIds.remove(position);
            }
            notifyItemRemoved(position);
        }
    }

    /**
     * Looks up the text and icon views once per inflated row, using the ViewIds2 ids.
     */
    public static class ItemHolder
            extends RecyclerView.ViewHolder
    {
        public PTextView text;
        public PImageView icon;

        public ItemHolder(View view)
        {
            super(view);
            text = (PTextView) view.findViewById(ViewIds2.TEXT);
            icon = (PImageView) view.findViewById(ViewIds2.ICON);
        }
    }

    /** removeItem under the names its callers use. */
    public void removeItemAt(int position) {
        removeItem(position);
    }

    /**
     * Removes the whole row at position, text included, by the same path as removeItem.
     */
    public void dismissIconAt(int position) {
        removeItem(position);
    }
}
