/*
 * Shows each DownloadItem of the caller's list as a CheckBox row and keeps each item's selected
 * flag in step with its box, so the caller can read the choices through getSelectedUrls. The items
 * are not copied: binding reads and writes their fields directly. A long press opens the item's
 * url with ACTION_VIEW.
 */
package app.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The media links of a social-media post, each with a box to pick it for download; a long press
 * on a row shows the file itself (in the app that views it).
 */
public class MediaSelectAdapter extends RecyclerView.Adapter<MediaSelectAdapter.ViewHolder> {
    private final Activity activity;
    private final boolean useProxy;
    private final List<DownloadItem> items;

    public MediaSelectAdapter(Activity activity, boolean useProxy, List<DownloadItem> items) {
        this.activity = activity;
        this.useProxy = useProxy;
        this.items = items;
    }

    public List<String> getSelectedUrls() {
        List<String> urls = new ArrayList<>();
        for (DownloadItem item : items) {
            // Checked items with an empty url are skipped, so the result can be shorter than the
            // number of checked rows.
            if (item.selected && !TextUtils.isEmpty(item.url)) {
                urls.add(item.url);
            }
        }
        return urls;
    }

    public void selectAll(boolean selected) {
        for (DownloadItem item : items) {
            item.selected = selected;
        }
        // Every row's box may change, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CheckBox box = new CheckBox(parent.getContext());
        box.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(box);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DownloadItem item = items.get(position);
        // A recycled box still holds the previous row's listener, so it is cleared first;
        // otherwise setChecked would write this row's state into the old item.
        holder.box.setOnCheckedChangeListener(null);
        holder.box.setText(TextUtils.isEmpty(item.fileName) ? item.url : item.fileName);
        holder.box.setChecked(item.selected);
        holder.box.setOnCheckedChangeListener((button, checked) -> item.selected = checked);
        holder.box.setOnLongClickListener(v -> {
            try {
                // If no app opens the link, the error is caught and nothing happens; returning
                // true marks the long press as handled.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
            } catch (Throwable ignored) {
            }
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox box;

        ViewHolder(CheckBox box) {
            super(box);
            this.box = box;
        }
    }
}
