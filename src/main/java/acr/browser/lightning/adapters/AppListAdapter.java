/*
 * Shows installed apps as selectable rows, each with an icon, a name, a package name and a radio
 * button marking the chosen package, and filters them by text. The list passed to the constructor
 * is the live list: search empties and refills that same object from a snapshot taken at
 * construction. The starting selection may be a package alone or a package and class joined by a
 * separator. A row click stores the new package and class and refreshes the old and new rows, and
 * callers read the choice back through the two getters.
 */
package acr.browser.lightning.adapters;

import acr.browser.lightning.utils.App;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.StringPair;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

    /**
     * values is the caller's list and is changed in place; originalValues is the fixed snapshot
     * every search filters from.
     */
    private final List<App> values, originalValues;
    private final TextView noRecord;
    private String selectedPackageName, selectedClassName;

    public AppListAdapter(TextView noRecord, List<App> values, String selectedPackageName) {
        this.noRecord = noRecord;
        this.values = values;
        originalValues = new ArrayList<>(values);
        // A null or empty value, or one without the separator, becomes the package and leaves the
        // class null. "com.a`~>com.a.Main" splits into package "com.a" and class "com.a.Main".
        if (TextUtils.isEmpty(selectedPackageName) || !selectedPackageName.contains("`~>"))
            this.selectedPackageName = selectedPackageName;
        else {
            String[] vals = selectedPackageName.split(Pattern.quote("`~>"));
            this.selectedPackageName = vals[0];
            this.selectedClassName = vals[1];
        }
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    public StringPair getSelectedPackageAndClassName() {
        return new StringPair(selectedPackageName, selectedClassName);
    }

    public String getSelectedPackageName() {
        return selectedPackageName;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        App item = values.get(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.name.setText(item.getAppName());
        holder.packageName.setText(item.getPackageName());
        // Only the package is compared, so every row sharing the selected package shows checked,
        // whatever its class.
        holder.selection.setChecked(item.getPackageName().equals(selectedPackageName));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_app, parent, false);
        return new ViewHolder(v);
    }

    public void search(String val) {
        final int size = values.size();
        values.clear();
        // Removal is announced before the refill so the view drops all old positions before new
        // ones arrive.
        if (size > 0) notifyItemRangeRemoved(0, size);
        if (TextUtils.isEmpty(val)) {
            values.addAll(originalValues);
        } else {
            //Searching
            val = val.toLowerCase();
            List<App> newValues = new ArrayList<>(originalValues.size());
            for (App item : originalValues) {
                if ((item.getAppName() != null && item.getAppName().toLowerCase().contains(val)) ||
                        (item.getPackageName() != null && item.getPackageName().toLowerCase().contains(val)))
                    newValues.add(item);
            }
            values.addAll(newValues);
            newValues.clear();
        }
        if (values.size() > 0) notifyItemRangeInserted(0, values.size());
        // The empty-state view shows only when the result is empty, as with a query matching
        // nothing.
        noRecord.setVisibility(values.size() == 0 ? View.VISIBLE : View.GONE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView packageName;
        public ImageView icon;
        public RadioButton selection;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(butterknife.R.id.icon);
            name = itemView.findViewById(R.id.name);
            packageName = itemView.findViewById(R.id.packageName);
            selection = itemView.findViewById(R.id.selection);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // NO_POSITION arrives when the row is being removed or the adapter has not laid it
                // out yet, so the click is dropped.
                if (position == RecyclerView.NO_POSITION) return;
                App item = values.get(position);
                // Clicking the row that already matches both package and class changes nothing and
                // sends no refresh.
                if (item.getPackageName().equals(selectedPackageName)
                        && TextUtils.equals(item.getClassName(), selectedClassName)) return;
                // The old selection's row is looked up by package in the current, possibly
                // filtered list; if it is filtered out, only the clicked row is refreshed.
                int selectedLoc = -1;
                if (!TextUtils.isEmpty(selectedPackageName))
                    for (int i = 0; i < values.size(); i++) {
                        if (values.get(i).getPackageName().equals(selectedPackageName)) {
                            selectedLoc = i;
                            break;
                        }
                    }
                // The selection is updated before the refreshes so both rows rebind against the
                // new package.
                selectedPackageName = item.getPackageName();
                selectedClassName = item.getClassName();
                if (selectedLoc != -1)
                    notifyItemChanged(selectedLoc);
                notifyItemChanged(position);
            });
        }
    }
}
