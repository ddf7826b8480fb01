/*
 * Shows a list of SelectableItem records in a RecyclerView as rows with an optional checkbox and
 * an optional icon, and lets the user drag rows to reorder them, filter them by name and pick a
 * custom icon image. mValues is the list on screen; when the adapter is searchable,
 * mOriginalValues keeps the full list so search can refill mValues, and moves, dismissals, reset,
 * hasSelection and setOrder act on the full list. Picking an icon needs initIconPicker to have
 * registered a result listener on the activity first. The edit button then opens an image chooser
 * with the row position as the request code, and that listener scales and saves the image in the
 * background before rebinding the row. destroy removes that listener and drops the activity
 * reference.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.dialog.ReorderableSelectableDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.download.ActivityResultHost;
import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.SelectableItem;
import app.download.StorageFile;
import app.download.TaskHost;

import carbon.widget.CheckBox;

import com.rengwuxian.materialedittext.ETextView;

import idm.clone.internet.download.manager.pro.R;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReorderableSelectableAdapter<T extends SelectableItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
    /**
     * Picks between the dark and light resource icons and selection overlays.
     */
    private final boolean darkTheme;
    /**
     * Null unless the adapter is searchable; otherwise a separate copy of the initial items that
     * stays the full list while mValues is filtered.
     */
    private final List<T> mOriginalValues;
    /**
     * Label that is shown only while mValues is empty; may be null.
     */
    private final TextView noRecord;
    private final Integer customIconColor;
    private final boolean enableSelection;
    private final ReorderableSelectableDialog.IconType iconType;
    /**
     * Count of leading rows that cannot be dragged and cannot be a drop target; zero or less fixes
     * none.
     */
    private final int fixTopNRecords;
    /**
     * Cleared by every onItemMove and set again by onItemIdle, so all rows are rebound once after
     * a drag ends.
     */
    private boolean settled = true;
    /**
     * The six view types pair the icon mode (editable, viewable, none) with whether a checkbox is
     * shown.
     */
    private static final int VIEW_TYPE_ICON_EDITABLE = 1;
    private static final int VIEW_TYPE_ICON_EDITABLE_SELECTABLE = 2;
    private static final int VIEW_TYPE_ICON_VIEWABLE = 3;
    private static final int VIEW_TYPE_ICON_VIEWABLE_SELECTABLE = 4;
    private static final int VIEW_TYPE_ICON_NONE = 5;
    private static final int VIEW_TYPE_ICON_NONE_SELECTABLE = 6;

    /**
     * The caller's list itself, not a copy, so search, moves and dismissals change the caller's
     * list.
     */
    private final List<T> mValues;
    private final WeakReference<Activity> activityWeakReference;

    /**
     * Makes the empty label visible when items is empty, and reads the icon tint colour once, so
     * later preference changes do not reach this adapter.
     */
    public ReorderableSelectableAdapter(final Activity context, final List<T> items, final boolean darkTheme, final boolean enableSelection,
                                        final boolean isSearchable, final ReorderableSelectableDialog.IconType iconType, final TextView noRecord,
                                        final int fixTopNRecords) {
        this.activityWeakReference = new WeakReference<>(context);
        this.mValues = items;
        this.darkTheme = darkTheme;
        this.enableSelection = enableSelection;
        this.mOriginalValues = isSearchable ? new ArrayList<>(items) : null;
        this.noRecord = noRecord;
        this.iconType = iconType;
        if (noRecord != null)
            noRecord.setTextColor(DbUtils2.resolveColor(DbUtils2.getDefaultResource()));
        setVisibility(noRecord, items.size() == 0 ? View.VISIBLE : View.GONE);
        this.customIconColor = DbUtils2.getIconPrefs(context).getIconColor();
        this.fixTopNRecords = fixTopNRecords;
    }


    /**
     * Returns true only when the view exists and its visibility actually changed; a null view is
     * ignored.
     */
    public static boolean setVisibility(final View v, final int visibility) {
        if (v != null && v.getVisibility() != visibility) {
            v.setVisibility(visibility);
            return true;
        }
        return false;
    }

    /**
     * The listener is cleared only for EDITABLE, the only mode in which initIconPicker sets it.
     */
    public void destroy() {
        final Activity activity = getActivity();
        if (iconType == ReorderableSelectableDialog.IconType.EDITABLE && activity instanceof ActivityResultHost)
            ((ActivityResultHost) activity).setActivityResultListener(null);
        activityWeakReference.clear();
    }

    public Activity getActivity() {
        return activityWeakReference != null ? activityWeakReference.get() : null;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (iconType == ReorderableSelectableDialog.IconType.EDITABLE) return enableSelection ? VIEW_TYPE_ICON_EDITABLE_SELECTABLE : VIEW_TYPE_ICON_EDITABLE;
        else if (iconType == ReorderableSelectableDialog.IconType.VIEWABLE) return enableSelection ? VIEW_TYPE_ICON_VIEWABLE_SELECTABLE : VIEW_TYPE_ICON_VIEWABLE;
        else return enableSelection ? VIEW_TYPE_ICON_NONE_SELECTABLE : VIEW_TYPE_ICON_NONE;
    }

    public List<T> getItemsForSave() {
        return DbUtils2.firstNonNull(mOriginalValues, mValues);
    }

    /**
     * Scans the full list, so a selected item hidden by the current filter still counts; when
     * selection is turned off this always returns true.
     */
    public boolean hasSelection() {
        if (enableSelection) {
            for (final SelectableItem fi : mOriginalValues == null ? mValues : mOriginalValues) {
                if (fi.isSelected()) return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The background task runs on the dialog if it is a TaskHost, else on the activity; with
     * neither, nothing is registered.
     */
    public void initIconPicker(final DialogInterface di, final String iconFolderName) {
        final Activity activity = getActivity();
        final TaskHost ai;
        if (di instanceof TaskHost)
            ai = (TaskHost) di;
        else if (activity instanceof TaskHost)
            ai = (TaskHost) activity;
        else
            return;
        if (iconType == ReorderableSelectableDialog.IconType.EDITABLE && activity instanceof ActivityResultHost) {
            // the request code carries the adapter position of the item whose icon was picked
            ((ActivityResultHost) activity).setActivityResultListener((requestCode, resultCode, data) -> {
                try {
                    // Results with no data Uri, or with a request code outside 0 to size minus 1,
                    // are skipped. The record is read from mValues by that index when the result
                    // arrives.
                    if (data != null && data.getData() != null && requestCode >= 0 && requestCode < mValues.size()) {
                        final T record = mValues.get(requestCode);
                        new BackgroundTask3<Void>(ai) {

                            // Kept in a field so onCancelled can delete the file that was written.
                            StorageFile file = null;

                            @Override
                            public Void doInBackground() throws IOException {
                                OutputStream outputStream = null;
                                try {
                                    final StorageFile dir = new StorageFile(DbUtils2.firstNonNull(ReorderableSelectableAdapter.this.getActivity(), DbUtils2.getDefaultResource()).getFilesDir(), iconFolderName);
                                    dir.mkdirs();
                                    // Named by the item's icon key, so picking again for the same
                                    // item overwrites its previous icon.
                                    file = new StorageFile(dir, record.getIconKey() + ".png");
                                    final int px = DbUtils2.dpToPx(24f);
                                    final Bitmap bitmap = DbUtils2.scaleBitmap(android.provider.MediaStore.Images.Media.getBitmap(ReorderableSelectableAdapter.this.getActivity().getContentResolver(), data.getData()),
                                            px, px);
                                    outputStream = file.openOutputStream();
                                    // PNG is lossless, so the quality argument of 100 has no
                                    // effect on the output.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                    record.setIconBitmap(bitmap);
                                } catch (Throwable e) {
                                    DbUtils2.closeQuietly(outputStream);
                                    DbUtils2.deleteQuietly(file);
                                    throw e;
                                } finally {
                                    DbUtils2.closeQuietly(outputStream);
                                }
                                return null;
                            }

                            @Override
                            public void onCancelled(@Nullable Void aVoid, @Nullable Throwable error) {
                                // Deletes the saved icon file when the task ends through
                                // onCancelled.
                                DbUtils2.deleteQuietly(file);
                            }

                            @Override
                            public void onSuccess2(Void aVoid) {
                                ReorderableSelectableAdapter.this.notifyItemChanged(requestCode);
                            }
                        }.execute();
                    }
                } catch (Throwable e) {
                    // Covers failures raised while setting up the task, before it runs.
                    DbUtils2.showToast(getActivity(), e.getMessage());
                    e.printStackTrace();
                }
                return true;
            });
        }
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
        return (fixTopNRecords <= 0 || position >= fixTopNRecords) && (mOriginalValues == null || mValues.size() == mOriginalValues.size());
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder1, final int position) {
        final T item = mValues.get(position);
        if (holder1 instanceof IconViewHolder) {
            final IconViewHolder holder = ((IconViewHolder) holder1);
            holder.selection.setText(item.getName(holder.selection.getContext()));
            // A picked bitmap is shown untinted and a built-in resource icon is tinted. The filter
            // is cleared because a recycled view may still carry the tint from an earlier row.
            if (item.getIconBitmap() != null) {
                if (customIconColor != null) holder.icon.clearColorFilter();
                holder.icon.setImageBitmap(item.getIconBitmap());
            } else {
                if (customIconColor != null) holder.icon.setColorFilter(customIconColor);
                holder.icon.setImageResource(darkTheme ? item.getIconResDark() : item.getIconResLight());
            }
        } else if (holder1 instanceof SelectableIconViewHolder) {
            final SelectableIconViewHolder holder = ((SelectableIconViewHolder) holder1);
            holder.selection.setChecked(item.isSelected());
            holder.selection.setEnabled(!item.isDisabled());
            holder.itemView.setEnabled(!item.isDisabled());
            // title is assigned only by SelectableIconEditableViewHolder; for other selectable
            // icon rows it stays null and the name goes on the checkbox text.
            DbUtils2.firstNonNull(holder.title, holder.selection).setText(item.getName(holder.selection.getContext()));
            if (item.getIconBitmap() != null) {
                if (customIconColor != null) holder.icon.clearColorFilter();
                holder.icon.setImageBitmap(item.getIconBitmap());
            } else {
                if (customIconColor != null) holder.icon.setColorFilter(customIconColor);
                holder.icon.setImageResource(darkTheme ? item.getIconResDark() : item.getIconResLight());
            }
        } else if (holder1 instanceof SelectableViewHolder) {
            final SelectableViewHolder holder = ((SelectableViewHolder) holder1);
            holder.selection.setChecked(item.isSelected());
            holder.selection.setEnabled(!item.isDisabled());
            holder.itemView.setEnabled(!item.isDisabled());
            holder.selection.setText(item.getName(holder.selection.getContext()));
        } else if (holder1 instanceof ViewHolder) {
            ((ViewHolder) holder1).selection.setText(item.getName(((ViewHolder) holder1).selection.getContext()));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final RecyclerView.ViewHolder holder;
        if (viewType == VIEW_TYPE_ICON_EDITABLE_SELECTABLE)
            holder = new SelectableIconEditableViewHolder(inflater.inflate(R.layout.row_settings_selection_icon_editable, parent, false), darkTheme);
        else if (viewType == VIEW_TYPE_ICON_VIEWABLE_SELECTABLE)
            holder = new SelectableIconViewHolder(inflater.inflate(R.layout.row_settings_selection_icon, parent, false), darkTheme);
        else if (viewType == VIEW_TYPE_ICON_NONE_SELECTABLE)
            holder = new SelectableViewHolder(inflater.inflate(R.layout.row_settings_selection, parent, false), darkTheme);
        else if (viewType == VIEW_TYPE_ICON_EDITABLE)
            holder = new IconEditableViewHolder(inflater.inflate(R.layout.row_settings_no_selection_icon_editable, parent, false), darkTheme);
        else if (viewType == VIEW_TYPE_ICON_VIEWABLE)
            holder = new IconViewHolder(inflater.inflate(R.layout.row_settings_no_selection_icon, parent, false), darkTheme);
        else
            holder = new ViewHolder(inflater.inflate(R.layout.row_settings_no_selection, parent, false), darkTheme);
        // Tapping toggles isSelected on every row type. Positions below zero, which occur while
        // the row is being removed or laid out, are ignored, and disabled items cannot be toggled.
        holder.itemView.setOnClickListener(view -> {
            final int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition < 0) return;
            final T item = mValues.get(adapterPosition);
            if (item.isDisabled()) return;
            item.setSelected(!item.isSelected());
            notifyItemChanged(adapterPosition);
        });
        return holder;
    }

    /**
     * The item is also removed from the full list by object, so a later search does not bring it
     * back.
     */
    @Override
    public void onItemDismiss(final int position) {
        final T item = this.mValues.remove(position);
        if (this.mOriginalValues != null) this.mOriginalValues.remove(item);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemIdle() {
        if (!settled) {
            settled = true;
            if (getItemCount() > 0)
                notifyItemRangeChanged(0, getItemCount());
        }
    }

    @Override
    public boolean onItemMove(final int fromPosition, final int toPosition) {
        // Marked unsettled even when the move is rejected. A drop target inside the fixed top rows
        // is refused; for example, with fixTopNRecords 1, a drag onto row 0 returns false.
        settled = false;
        if (fixTopNRecords > 0 && toPosition < fixTopNRecords)
            return false;
        // Both lists are swapped at the same indices; isMovable allows moves only when nothing is
        // filtered, so the indices match.
        if (mOriginalValues != null) Collections.swap(mOriginalValues, fromPosition, toPosition);
        Collections.swap(mValues, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Enabled items become unselected, while disabled items keep whatever state they had. If a
     * filter is active, search with null restores the full list and sends its own notifications;
     * otherwise every row is rebound.
     */
    public void reset(final Context context) {
        for (final SelectableItem fi : mOriginalValues == null ? mValues : mOriginalValues) {
            fi.setSelected(fi.isDisabled() && fi.isSelected());
        }
        if (mOriginalValues != null && mOriginalValues.size() != mValues.size())
            search(context, null);
        else
            notifyDataSetChanged();
    }

    /**
     * Does nothing when the adapter is not searchable. It reports removal of all rows and then
     * insertion of the new ones, rather than a single data-set change.
     */
    public void search(Context context, final String searchText) {
        if (mOriginalValues == null) return;
        final int size = mValues.size();
        mValues.clear();
        if (size > 0) notifyItemRangeRemoved(0, size);
        // Empty or null text restores every item. Otherwise the match is a case-insensitive
        // substring of getName, so "vid" matches "Video", and items whose name is null never
        // match.
        if (TextUtils.isEmpty(searchText))
            mValues.addAll(mOriginalValues);
        else {
            final String search = searchText.toLowerCase();
            final List<T> filteredModelList = new ArrayList<>(mOriginalValues.size());
            CharSequence name;
            for (final T model : mOriginalValues)
                if ((name = model.getName(context)) != null && name.toString().toLowerCase().contains(search)) filteredModelList.add(model);
            mValues.addAll(filteredModelList);
            filteredModelList.clear();
        }
        if (mValues.size() > 0) notifyItemRangeInserted(0, mValues.size());
        setVisibility(noRecord, mValues.size() != 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Writes each item's index in the full list as its order id, so the third item gets 2.
     */
    public void setOrder() {
        List<? extends SelectableItem> list = mOriginalValues == null ? mValues : mOriginalValues;
        for (int i = 0; i < list.size(); i++)
            list.get(i).setOrderId(i);
    }

    /**
     * Row with only a name. onItemSelected puts a theme-coloured overlay on the card while the row
     * is dragged, and onItemClear removes it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private boolean darkTheme;
        public CardView contentView;
        public ETextView selection;

        public ViewHolder(View view, final boolean darkTheme) {
            super(view);
            this.darkTheme = darkTheme;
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

    /**
     * Inner class so its buttons can reach the adapter's activity, mValues and notifyItemChanged.
     */
    public class IconEditableViewHolder extends IconViewHolder {
        public ImageView icon;

        public IconEditableViewHolder(View view, final boolean darkTheme) {
            super(view, darkTheme);
            icon = view.findViewById(R.id.icon);
            // Passes the row position as the request code, which the listener registered in
            // initIconPicker uses to find the record.
            view.findViewById(R.id.action_edit).setOnClickListener(v -> {
                final Activity activity = getActivity();
                if (activity == null) return;
                final int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) return;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                activity.startActivityForResult(Intent.createChooser(intent, v.getContext().getString(R.string.select_image)), adapterPosition);
            });
            // Clearing the bitmap makes the next bind fall back to the tinted resource icon; the
            // saved PNG file is left in place.
            view.findViewById(R.id.action_reset).setOnClickListener(v -> {
                final int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) return;
                SelectableItem si = mValues.get(adapterPosition);
                si.setIconBitmap(null);
                notifyItemChanged(adapterPosition);
            });
        }
    }

    /**
     * Same edit and reset buttons as IconEditableViewHolder, and it also fills title, so bind
     * writes the name there instead of on the checkbox.
     */
    public class SelectableIconEditableViewHolder extends SelectableIconViewHolder {
        public ImageView icon;

        public SelectableIconEditableViewHolder(View view, final boolean darkTheme) {
            super(view, darkTheme);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            view.findViewById(R.id.action_edit).setOnClickListener(v -> {
                final Activity activity = getActivity();
                if (activity == null) return;
                final int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) return;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                activity.startActivityForResult(Intent.createChooser(intent, v.getContext().getString(R.string.select_image)), adapterPosition);
            });
            view.findViewById(R.id.action_reset).setOnClickListener(v -> {
                final int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) return;
                SelectableItem si = mValues.get(adapterPosition);
                si.setIconBitmap(null);
                notifyItemChanged(adapterPosition);
            });
        }
    }

    public static class IconViewHolder extends ViewHolder {
        public ImageView icon;

        public IconViewHolder(View view, final boolean darkTheme) {
            super(view, darkTheme);
            icon = view.findViewById(R.id.icon);
        }
    }

    /**
     * Checkbox row with the same drag overlay handling as ViewHolder.
     */
    public static class SelectableViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private boolean darkTheme;
        public CardView contentView;
        public CheckBox selection;

        public SelectableViewHolder(View view, final boolean darkTheme) {
            super(view);
            this.darkTheme = darkTheme;
            contentView = view.findViewById(R.id.contentView);
            selection = view.findViewById(R.id.selection);
        }

        @Override
        public void onItemClear() {
            this.contentView.setForeground(null);
        }

        @Override
        public void onItemSelected() {
            this.contentView.setForeground(ContextCompat.getDrawable(contentView.getContext(), darkTheme ? R.color.selection_overlay_dark : R.color.selection_overlay_light));
        }
    }

    /**
     * title is left null here and filled only by SelectableIconEditableViewHolder.
     */
    public static class SelectableIconViewHolder extends SelectableViewHolder {
        public ImageView icon;
        public TextView title;

        public SelectableIconViewHolder(View view, final boolean darkTheme) {
            super(view, darkTheme);
            icon = view.findViewById(R.id.icon);
        }
    }
}
