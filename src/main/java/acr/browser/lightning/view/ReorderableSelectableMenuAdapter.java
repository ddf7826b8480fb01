/*
 * Shows IDMMenuItem entries in a RecyclerView as checkbox rows that the user toggles by tapping
 * and reorders by long-press drag. Each drag step swaps the two items' index values along with
 * their list positions, so the indices follow the rows. setOrder renumbers every index from 0 in
 * list order. A settled flag makes the adapter rebind all rows once when a drag ends.
 */
package acr.browser.lightning.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import idm.clone.internet.download.manager.pro.R;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReorderableSelectableMenuAdapter extends RecyclerView.Adapter<ReorderableSelectableMenuAdapter.ViewHolder> implements ItemTouchHelperAdapter {
    private final boolean darkTheme;
    private final List<IDMMenuItem> mValues;
    /**
     * Starts false, so the first onItemIdle rebinds all rows even if nothing was moved.
     */
    private final AtomicBoolean settled = new AtomicBoolean(false);

    public ReorderableSelectableMenuAdapter(final List<IDMMenuItem> items, final boolean darkTheme) {
        this.mValues = items;
        this.darkTheme = darkTheme;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public List<IDMMenuItem> getItems() {
        return mValues;
    }

    /**
     * Returns true as soon as any item is selected, and false for an empty list.
     */
    public boolean hasSelection() {
        for (final IDMMenuItem fi : mValues) {
            if (fi.isSelected()) return true;
        }
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isMovable(final int position) {
        return true;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final IDMMenuItem item = mValues.get(position);
        holder.selection.setChecked(item.isSelected());
        holder.selection.setText(item.getTitleForSelectionWindow());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_settings_selection, parent, false));
        // A tap flips the item's selection and rebinds only that row.
        holder.itemView.setOnClickListener(view -> {
            final int adapterPosition = holder.getAdapterPosition();
            final IDMMenuItem item = mValues.get(adapterPosition);
            item.setSelected(!item.isSelected());
            notifyItemChanged(adapterPosition);
        });
        return holder;
    }

    @Override
    public void onItemDismiss(final int position) {
        mValues.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemIdle() {
        if (!settled.get()) {
            settled.set(true);
            if (getItemCount() > 0)
                notifyItemRangeChanged(0, getItemCount());
        }
    }

    @Override
    public boolean onItemMove(final int fromPosition, final int toPosition) {
        settled.set(false);
        final IDMMenuItem fromItem = mValues.get(fromPosition);
        final IDMMenuItem toItem = mValues.get(toPosition);
        final int tmp = fromItem.getIndex();
        fromItem.setIndex(toItem.getIndex());
        toItem.setIndex(tmp);
        Collections.swap(mValues, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Sets each index to the item's list position, from 0 to size minus 1, overwriting whatever
     * values were there.
     */
    public void setOrder() {
        for (int i = 0; i < mValues.size(); i++)
            mValues.get(i).setIndex(i);
    }

    /**
     * Inner class so the drag overlay can read the adapter's darkTheme.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public CardView contentView;
        public CheckBox selection;

        public ViewHolder(View view) {
            super(view);
            contentView = view.findViewById(R.id.contentView);
            selection = view.findViewById(R.id.selection);
        }

        @Override
        public void onItemClear() {
            contentView.setForeground(null);
        }

        @Override
        public void onItemSelected() {
            contentView.setForeground(ContextCompat.getDrawable(contentView.getContext(), darkTheme ? R.color.selection_overlay_dark : R.color.selection_overlay_light));
        }
    }
}
