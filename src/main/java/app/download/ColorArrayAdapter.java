/*
 * Shows a list of strings, one per row, by inflating a row layout and putting each string into its
 * text view, optionally recolored. Each new row stores a ViewHolder in its tag, so a recycled row
 * skips the view lookup and only gets new text.
 */
package app.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ColorArrayAdapter extends ArrayAdapter<String> {

    public Integer textColor;
    public Context context;

    public ColorArrayAdapter(Context context, Integer textColor, List<String> objects) {
        // Resource id 0 is passed because getView inflates its own rows and never uses it.
        super(context, 0, objects);
        this.textColor = textColor;
        this.context = context;
    }

    public ColorArrayAdapter(Context context, Integer textColor, String[] objects) {
        super(context, 0, objects);
        this.textColor = textColor;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String day = getItem(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(Layouts.textListItem, null, false);
            viewHolder = new ViewHolder();
            viewHolder.text = convertView.findViewById(ViewIds.itemText);
            // The color is applied once, when a row is created; a null textColor keeps the
            // layout's own color.
            if (textColor != null) {
                viewHolder.text.setTextColor(textColor);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.text.setText(day);
        return convertView;
    }

    public class ViewHolder {
        public TextView text;
    }
}
