/*
 * Lists app settings in a RecyclerView and filters them by a keyword. The constructor keeps the
 * caller's list as the displayed list and snapshots a copy as the full set. search() clears the
 * displayed list, refills it from that snapshot, and shows the noRecord view only when nothing
 * matched. Rows show a group, title and description, hiding any that are empty, and clicks report
 * the row's position and item to the listener.
 */
package acr.browser.lightning.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.EImageView;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.AppSettingInfo;

import java.util.ArrayList;
import java.util.List;

public class SettingsSearchAdapter extends RecyclerView.Adapter<SettingsSearchAdapter.ViewHolder> {

    /**
     * Snapshot taken at construction. Later changes to the caller's list are not seen by search(),
     * which always rebuilds from this copy.
     */
    private final List<AppSettingInfo> originalValues;
    /**
     * This is the caller's own list, cleared and refilled by search(), so the caller sees its
     * contents change.
     */
    private final List<AppSettingInfo> values;
    private final OnItemClickListener listener;
    private final TextView noRecord;
    private final boolean darkTheme;




    public class ViewHolder extends RecyclerView.ViewHolder {
        public EImageView icon;
        public TextView title;
        public TextView desc;
        public TextView group;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (EImageView) itemView.findViewById(butterknife.R.id.icon);


            group = itemView.findViewById(R.id.group);
            title = itemView.findViewById(butterknife.R.id.title);
            desc = itemView.findViewById(R.id.desc);

            // Click handling is wired only when a listener was given. The position is read at
            // click time; NO_POSITION, seen while items are being removed or re-inserted, drops
            // the click.
            if (listener != null) {
                itemView.setOnClickListener((v) -> {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    listener.onItemClick(pos, values.get(pos));
                });
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, AppSettingInfo item);
    }

    public SettingsSearchAdapter(TextView noRecord, List<AppSettingInfo> values, boolean darkTheme, OnItemClickListener listener) {
        this.noRecord = noRecord;
        this.values = values;
        this.originalValues = new ArrayList<>(values);
        this.darkTheme = darkTheme;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return values.size();
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppSettingInfo viewObject = values.get(position);
        // Browser settings get the browser icon and all others get the notification icon, each in
        // a dark or light variant chosen by darkTheme.
        if (viewObject.isBrowser()) {
            holder.icon.setImageResource(darkTheme ? R.drawable.ic_action_browser_small_dark : R.drawable.ic_action_browser_small_light);
        } else {
            holder.icon.setImageResource(darkTheme ? R.drawable.idm_notification_white : R.drawable.idm_notification);
        }

        setTextWithVisibility(holder.group, viewObject.getGroup());
        setTextWithVisibility(holder.title, viewObject.getTitle());
        setTextWithVisibility(holder.desc, viewObject.getDescription());

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_settings_search, parent, false));
    }

    /**
     * Removes every row and then inserts the new ones rather than diffing, so any filter change
     * redraws the whole list.
     */
    public void search(String keyword) {
        int oldSize = values.size();
        values.clear();
        if (oldSize > 0) {
            notifyItemRangeRemoved(0, oldSize);
        }

        // An empty or null keyword restores all settings in their original order.
        if (TextUtils.isEmpty(keyword)) {
            values.addAll(originalValues);
        } else {
            // Matching is a case-insensitive substring test over eight text fields, skipping null
            // fields. For example, the keyword "Proxy" becomes "proxy" and matches a title "HTTP
            // Proxy" or tags "proxy,network". Matches keep their snapshot order.
            keyword = keyword.toLowerCase();
            List<AppSettingInfo> tmpItems = new ArrayList<>(originalValues.size());
            for (AppSettingInfo settingInfo : originalValues) {
                if ((settingInfo.getTitle() != null && settingInfo.getTitle().toLowerCase().contains(keyword))
                        || (settingInfo.getKeywords() != null && settingInfo.getKeywords().toLowerCase().contains(keyword))
                        || (settingInfo.getDescription() != null && settingInfo.getDescription().toLowerCase().contains(keyword))
                        || (settingInfo.getSummary() != null && settingInfo.getSummary().toLowerCase().contains(keyword))
                        || (settingInfo.getGroup() != null && settingInfo.getGroup().toLowerCase().contains(keyword))
                        || (settingInfo.getTags() != null && settingInfo.getTags().toLowerCase().contains(keyword))
                        || (settingInfo.getAliases() != null && settingInfo.getAliases().toLowerCase().contains(keyword))
                        || (settingInfo.getExtraText() != null && settingInfo.getExtraText().toLowerCase().contains(keyword))
                ) {
                    tmpItems.add(settingInfo);
                }
            }

            values.addAll(tmpItems);
            tmpItems.clear();
        }
        if (values.size() > 0) {
            notifyItemRangeInserted(0, values.size());
        }

        noRecord.setVisibility(values.size() == 0 ? View.VISIBLE : View.GONE);

    }

    /**
     * Null or empty text hides the view, so rows without a group or description collapse instead
     * of leaving blank space.
     */
    public void setTextWithVisibility(TextView textView, CharSequence text) {
        textView.setText(text);
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        if (textView.getVisibility() != visibility) {
            textView.setVisibility(visibility);
        }
    }
}
