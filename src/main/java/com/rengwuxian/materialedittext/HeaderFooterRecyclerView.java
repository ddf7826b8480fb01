/*
 * A RecyclerView that can build a vertical item divider from XML attributes, plus an adapter layer
 * that puts an optional header row, footer row, or both around a list of values.
 * HeaderFooterAdapter keeps one backing list with a placeholder item in each extra slot and
 * exposes the real items as a sublist view of it. It also owns an inner RecyclerView.Adapter,
 * returned by getAdapter, which is the one the view actually uses. Subclasses deal only in value
 * positions: the inner adapter and the notify methods shift by one when a header exists, and
 * ItemWrapper undoes that shift for holders. With filtering enabled, a second list keeps every
 * value and filter() rebuilds the visible sublist from it.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.download.StyleableAttrs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HeaderFooterRecyclerView extends RecyclerView {

    public HeaderFooterRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public HeaderFooterRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Reads the divider attributes for both constructors. The TypedArray is recycled in the
     * finally block even when reading throws.
     */
    public final void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.ATTRS, defStyle, 0);
        try {
            // A divider drawable wins; otherwise a divider is built from height and color
            Drawable divider = a.getDrawable(StyleableAttrs.DIVIDER);
            if (divider != null) {
                DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
                itemDecoration.setDrawable(divider);
                addItemDecoration(itemDecoration);
            } else {
                // A missing or zero height means no divider is added at all.
                int dividerHeight = a.getDimensionPixelSize(StyleableAttrs.DIVIDER_HEIGHT, 0);
                if (dividerHeight > 0) {
                    // White is the fallback color, so both an unset color and an explicit white
                    // end here with no divider.
                    int color = a.getColor(StyleableAttrs.DIVIDER_COLOR, Color.WHITE);
                    if (color != Color.WHITE) {
                        GradientDrawable.Orientation orient = GradientDrawable.Orientation.TOP_BOTTOM;
                        // Two equal gradient stops give a solid fill.
                        int [] colors = { color, color };

                        GradientDrawable dividerDrawable = new GradientDrawable(orient, colors);
                        // Only the height is set. In vertical mode DividerItemDecoration takes the
                        // divider thickness from the drawable's intrinsic height.
                        dividerDrawable.setSize(0, dividerHeight);

                        DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
                        itemDecoration.setDrawable(dividerDrawable);
                        addItemDecoration(itemDecoration);
                    }
                }
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * Holder for normal rows. It keeps a back link to its ItemWrapper so the inner adapter's
     * callbacks can hand subclasses the wrapper instead of the raw holder.
     */
    public static class WrappedViewHolder extends ViewHolder {
        public final ItemWrapper itemWrapper;

        public WrappedViewHolder(ItemWrapper itemWrapper, View itemView) {
            super(itemView);
            this.itemWrapper = itemWrapper;
        }

        public static ItemWrapper getItemWrapper(WrappedViewHolder viewHolder) {
            return viewHolder.itemWrapper;
        }
    }

    /**
     * Holder for the header row. It is never bound, so the view returned by getHeaderView is shown
     * exactly as it was created.
     */
    public static final class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the footer row, likewise never bound after getFooterView creates its view.
     */
    public static final class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Handle that subclasses create for normal rows. Constructing one also creates its
     * WrappedViewHolder, which is the object RecyclerView receives.
     */
    public static class ItemWrapper {
        /**
         * Set through setType when the inner adapter creates the holder. It stays null until then,
         * and getAdapterPosition treats null like the footer-only case.
         */
        private HeaderFooterAdapter.HeaderFooterType mType;

        private final WrappedViewHolder mViewHolder;

        public ItemWrapper(View itemView) {
            mViewHolder = new WrappedViewHolder(this, itemView);
        }

        public View getItemView() {
            return mViewHolder.itemView;
        }

        private ItemWrapper setType(HeaderFooterAdapter.HeaderFooterType type) {
            mType = type;
            return this;
        }

        /**
         * Converts the RecyclerView position into a value position by dropping the header slot.
         * Example: with a header, the first real row sits at adapter position 1 and this returns
         * 0; NO_POSITION passes through unchanged.
         */
        public final int getAdapterPosition() {
            final int position = mViewHolder.getAdapterPosition();
            if (position == NO_POSITION) {
                return NO_POSITION;
            }
            if (mType == HeaderFooterAdapter.HeaderFooterType.HEADER_FOOTER || mType == HeaderFooterAdapter.HeaderFooterType.HEADER) {
                return position - 1;
            } else {
                return position;
            }
        }

    }

    public static abstract class HeaderFooterAdapter<T> {

        /**
         * HEADER_FOOTER and HEADER put a row before the values, while HEADER_FOOTER and FOOTER put
         * one after them. A null type gives no extra rows.
         */
        public enum HeaderFooterType {
            HEADER_FOOTER, HEADER, FOOTER
        }

        /**
         * View types reserved for the extra rows; getItemViewTypeSafe rejects them when a subclass
         * returns them.
         */
        private static final int VIEW_HOLDER_HEADER = -99999;
        private static final int VIEW_HOLDER_FOOTER = -99998;

        private final HeaderFooterType mType;

        /**
         * Everything the inner adapter shows, in order: header placeholder, values, footer
         * placeholder.
         */
        private final List<T> mAdapterData;
        /**
         * A subList view of mAdapterData that excludes the placeholders, so adding or removing
         * here writes through to the backing list between them.
         */
        private final List<T> mValues;
        /**
         * Unfiltered copy of all values when filtering is enabled, otherwise null. Its null state
         * switches off filter() and the extra bookkeeping in add, remove and update.
         */
        private final List<T> mOriginalValues;

        private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;

        public HeaderFooterAdapter(HeaderFooterType type, List<T> items) {
            this(type, items, false);
        }

        public HeaderFooterAdapter(HeaderFooterType type, List<T> items, boolean enableFilter) {
            mType = type;

            // The extra capacity leaves room for the two placeholders.
            mAdapterData = new ArrayList<>(items.size() + 2);

            if (mType == HeaderFooterType.HEADER_FOOTER || mType == HeaderFooterType.HEADER) {
                // The placeholder from getItemInstance only reserves the header slot and is never
                // bound.
                mAdapterData.add(getItemInstance());
            }

            mAdapterData.addAll(items);

            if (mType == HeaderFooterType.HEADER_FOOTER || mType == HeaderFooterType.FOOTER) {
                mAdapterData.add(getItemInstance());
            }

            if (mType == HeaderFooterType.HEADER_FOOTER) {
                // Example: 3 items with HEADER_FOOTER give a backing list of 5, and this view
                // covers indices 1 to 3.
                mValues = mAdapterData.subList(1, mAdapterData.size() - 1);
            } else if (mType == HeaderFooterType.HEADER) {
                mValues = mAdapterData.subList(1, mAdapterData.size());
            } else if (mType == HeaderFooterType.FOOTER) {
                mValues = mAdapterData.subList(0, mAdapterData.size() - 1);
            } else {
                mValues = mAdapterData;
            }

            mOriginalValues = enableFilter ? new ArrayList<>(mValues) : null;

            // The adapter RecyclerView actually uses. It maps adapter positions to value positions
            // and forwards each callback to this class.
            mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public int getItemCount() {
                    return mAdapterData.size();
                }

                @Override
                public int getItemViewType(int position) {
                    // Example with HEADER_FOOTER and 3 values: position 0 is the header and
                    // position 4 is the footer. Positions 1 to 3 ask the subclass about value
                    // positions 0 to 2.
                    if (mType == HeaderFooterType.HEADER_FOOTER) {
                        if (position == 0) {
                            return VIEW_HOLDER_HEADER;
                        } else if (position == mAdapterData.size() - 1) {
                            return VIEW_HOLDER_FOOTER;
                        } else {
                            return getItemViewTypeSafe(position - 1);
                        }
                    } else if (mType == HeaderFooterType.HEADER) {
                        if (position == 0) {
                            return VIEW_HOLDER_HEADER;
                        } else {
                            return getItemViewTypeSafe(position - 1);
                        }
                    } else if (mType == HeaderFooterType.FOOTER) {
                        if (position == mAdapterData.size() - 1) {
                            return VIEW_HOLDER_FOOTER;
                        } else {
                            return getItemViewTypeSafe(position);
                        }
                    } else {
                        return getItemViewTypeSafe(position);
                    }
                }

                @Override
                public void onAttachedToRecyclerView(RecyclerView recyclerView) {
                    HeaderFooterAdapter.this.onAttachedToRecyclerView(recyclerView);
                }

                @Override
                public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
                    HeaderFooterAdapter.this.onDetachedFromRecyclerView(recyclerView);
                }

                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    // Only normal rows are forwarded; header and footer holders get no recycle or
                    // window callbacks.
                    if (holder instanceof WrappedViewHolder) {
                        HeaderFooterAdapter.this.onViewRecycled(WrappedViewHolder.getItemWrapper((WrappedViewHolder) holder));
                    }
                }

                @Override
                public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
                    if (holder instanceof WrappedViewHolder) {
                        return HeaderFooterAdapter.this.onFailedToRecycleView(WrappedViewHolder.getItemWrapper((WrappedViewHolder) holder));
                    }
                    // Header and footer holders fall back to RecyclerView's default behaviour.
                    return super.onFailedToRecycleView(holder);
                }

                @Override
                public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
                    if (holder instanceof WrappedViewHolder) {
                        HeaderFooterAdapter.this.onViewAttachedToWindow(WrappedViewHolder.getItemWrapper((WrappedViewHolder) holder));
                    }
                }

                @Override
                public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
                    if (holder instanceof WrappedViewHolder) {
                        HeaderFooterAdapter.this.onViewDetachedFromWindow(WrappedViewHolder.getItemWrapper((WrappedViewHolder) holder));
                    }
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    if (viewType == VIEW_HOLDER_HEADER) {
                        return new HeaderViewHolder(getHeaderView(HeaderFooterAdapter.this, inflater, parent));
                    } else if (viewType == VIEW_HOLDER_FOOTER) {
                        return new FooterViewHolder(getFooterView(HeaderFooterAdapter.this, inflater, parent));
                    } else {
                        // setType stamps the adapter type on the wrapper so
                        // ItemWrapper.getAdapterPosition can remove the header offset later. The
                        // wrapper's own holder is what RecyclerView stores.
                        return HeaderFooterAdapter.this.onCreateViewHolder(HeaderFooterAdapter.this, parent, viewType).setType(mType).mViewHolder;
                    }
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    // Header and footer holders are skipped here, so their content is fixed when
                    // they are created.
                    if (holder instanceof WrappedViewHolder) {
                        HeaderFooterAdapter.this.onBindViewHolder(HeaderFooterAdapter.this, WrappedViewHolder.getItemWrapper((WrappedViewHolder) holder), mType == HeaderFooterType.HEADER_FOOTER || mType == HeaderFooterType.HEADER ? position - 1 : position);
                    }
                }
            };
        }

        /**
         * Subclass view types pass through unless they collide with one of the two reserved
         * values, in which case this throws.
         */
        private int getItemViewTypeSafe(int position) {
            int viewType = getItemViewType(position);
            if (viewType == VIEW_HOLDER_HEADER || viewType == VIEW_HOLDER_FOOTER) {
                throw new RuntimeException(TextUtils.concat("ViewType ", String.valueOf(VIEW_HOLDER_HEADER), " and ", String.valueOf(VIEW_HOLDER_FOOTER), " are reserved for header and footer").toString());
            }
            return viewType;
        }

        /**
         * Takes a value position; by default every row has view type 0.
         */
        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Takes a value position and shifts it past the header before notifying. Example: with a
         * header, value 2 becomes adapter position 3.
         */
        public final void notifyItemChanged(int position) {
            if (mType == HeaderFooterType.HEADER_FOOTER || mType == HeaderFooterType.HEADER) {
                position++;
            }
            mAdapter.notifyItemChanged(position);
        }

        public final void notifyItemChanged(int position, Object payload) {
            if (mType == HeaderFooterType.HEADER_FOOTER || mType == HeaderFooterType.HEADER) {
                position++;
            }
            mAdapter.notifyItemChanged(position, payload);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            if (mType == HeaderFooterType.HEADER_FOOTER || mType == HeaderFooterType.HEADER) {
                positionStart++;
            }
            mAdapter.notifyItemRangeChanged(positionStart, itemCount);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount, Object payload) {
            if (mType == HeaderFooterType.HEADER_FOOTER || mType == HeaderFooterType.HEADER) {
                positionStart++;
            }
            mAdapter.notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        public final void notifyItemInserted(int position) {
            if (mType == HeaderFooterType.HEADER_FOOTER || mType == HeaderFooterType.HEADER) {
                position++;
            }
            mAdapter.notifyItemInserted(position);
        }

        /**
         * Both ends shift together, so the distance of the move is unchanged.
         */
        public final void notifyItemMoved(int fromPosition, int toPosition) {
            if (mType == HeaderFooterType.HEADER_FOOTER || mType == HeaderFooterType.HEADER) {
                fromPosition++;
                toPosition++;
            }
            mAdapter.notifyItemMoved(fromPosition, toPosition);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            if (mType == HeaderFooterType.HEADER_FOOTER || mType == HeaderFooterType.HEADER) {
                positionStart++;
            }
            mAdapter.notifyItemRangeInserted(positionStart, itemCount);

        }

        public final void notifyItemRemoved(int position) {
            if (mType == HeaderFooterType.HEADER_FOOTER || mType == HeaderFooterType.HEADER) {
                position++;
            }
            mAdapter.notifyItemRemoved(position);
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            if (mType == HeaderFooterType.HEADER_FOOTER || mType == HeaderFooterType.HEADER) {
                positionStart++;
            }
            mAdapter.notifyItemRangeRemoved(positionStart, itemCount);
        }

        public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
            mAdapter.registerAdapterDataObserver(observer);
        }

        public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
            mAdapter.unregisterAdapterDataObserver(observer);
        }

        /**
         * Takes a value position and reads the id stored at the matching adapter position.
         */
        public long getItemId(int position) {
            if (mType == HeaderFooterType.HEADER_FOOTER || mType == HeaderFooterType.HEADER) {
                position++;
                return mAdapter.getItemId(position);
            } else {
                return mAdapter.getItemId(position);
            }
        }

        public final boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        public void setHasStableIds(boolean hasStableIds) {
            mAdapter.setHasStableIds(hasStableIds);
        }

        public final boolean hasObservers() {
            return mAdapter.hasObservers();
        }

        public final RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
            return mAdapter;
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        /**
         * Supplies the placeholder objects for the header and footer slots; it is called from the
         * constructor.
         */
        public abstract T getItemInstance();

        public abstract View getHeaderView(HeaderFooterAdapter<T> adapter, LayoutInflater inflater, ViewGroup parent);

        public abstract View getFooterView(HeaderFooterAdapter<T> adapter, LayoutInflater inflater, ViewGroup parent);

        public abstract ItemWrapper onCreateViewHolder(HeaderFooterAdapter<T> adapter, ViewGroup parent, int viewType);

        /**
         * position here is already a value position.
         */
        public abstract void onBindViewHolder(HeaderFooterAdapter<T> adapter, ItemWrapper holder, int position);

        public void onViewRecycled(ItemWrapper holder) {
        }

        public boolean onFailedToRecycleView(ItemWrapper holder) {
            return false;
        }

        public void onViewAttachedToWindow(ItemWrapper holder) {
        }

        public void onViewDetachedFromWindow(ItemWrapper holder) {
        }

        /**
         * Finds the index of an equal item in the unfiltered list. Returns -1 when filtering is
         * off or nothing matches.
         */
        private int getOriginalPosition(T object) {
            return mOriginalValues == null ? -1 : mOriginalValues.indexOf(object);
        }

        /**
         * position is a visible value position. Example with filtering on: originals [a, b, c] are
         * filtered to [a, c]. add(1, x) finds c at original index 2, giving originals [a, b, x, c]
         * and visible values [a, x, c].
         */
        public final void add(int position, T object, boolean notify) {
            if (mOriginalValues != null) {
                // Insert before the original position of the item currently at this position
                int firstItemAfter = getOriginalPosition(getItem(position));
                mOriginalValues.add(firstItemAfter, object);
            }
            mValues.add(position, object);
            if (notify) {
                notifyItemInserted(position);
            }
        }

        public final void add(T object, boolean notify) {
            if (mOriginalValues != null) {
                mOriginalValues.add(object);
            }
            mValues.add(object);
            if (notify) {
                // getItemCount already includes the new item, so this is the new item's value
                // position. For example, 3 values become 4 and position 3 is notified.
                notifyItemInserted(getItemCount() - 1);
            }
        }

        public final void addAll(Collection<T> collection, boolean notify) {
            if (mOriginalValues != null) {
                mOriginalValues.addAll(collection);
            }
            // Read before adding so the inserted range starts at the first new item.
            int currentCount = getItemCount();
            mValues.addAll(collection);
            if (notify) {
                notifyItemRangeInserted(currentCount, collection.size());
            }
        }

        public final void remove(int position, boolean notify) {
            if (mOriginalValues != null) {
                // The item is matched in the unfiltered list by equals, so when duplicates exist
                // the first equal one is removed.
                mOriginalValues.remove(getOriginalPosition(getItem(position)));
            }
            mValues.remove(position);
            if (notify) {
                notifyItemRemoved(position);
            }

        }

        public final void clear(boolean notify) {
            if (mOriginalValues != null) {
                mOriginalValues.clear();
            }
            // Counted before clearing, because afterwards the size is 0.
            int currentCount = getItemCount();
            mValues.clear();
            if (notify) {
                notifyItemRangeRemoved(0, currentCount);
            }
        }

        /**
         * Empties every list, including the placeholders, and sends no notification.
         */
        public void destroy() {
            if (mOriginalValues != null) {
                mOriginalValues.clear();
            }
            mValues.clear();
            mAdapterData.clear();
        }

        public final void update(int position, T object, boolean notify) {
            if (mOriginalValues != null) {
                // Replaces the first equal item in the unfiltered list as well.
                mOriginalValues.set(getOriginalPosition(getItem(position)), object);
            }
            mValues.set(position, object);
            if (notify) {
                notifyItemChanged(position);
            }
        }

        /**
         * Returns the live sublist view, not a copy.
         */
        public final List<T> getValues() {
            return mValues;
        }

        public final T getItem(int position) {
            return mValues.get(position);
        }

        public final int getItemCount() {
            return mValues.size();
        }

        /**
         * Return true to hide an item. Subclasses must override this when filtering is enabled,
         * because filter() calls it for every item.
         */
        public boolean shouldFilterItem(T item) {
            throw new RuntimeException("Filtering is enabled but shouldFilterItem is not overridden");
        }

        /**
         * Does nothing unless filtering was enabled in the constructor. It rebuilds the visible
         * values in their original order, then refreshes the whole list because individual
         * positions are not tracked.
         */
        public final void filter() {
            if (mOriginalValues == null) {
                return;
            }

            mValues.clear();
            for (final T item : mOriginalValues) {
                if (shouldFilterItem(item)) {
                    // Filter it out
                    continue;
                }
                mValues.add(item);
            }

            notifyDataSetChanged();
        }

    }
}
