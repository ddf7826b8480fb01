/*
 * Builds the captured-links header row once per dialog and offers two settings there: a TS
 * conversion checkbox, shown when conversion is allowed and some task needs it, and a
 * phone-storage checkbox, shown only when no usable storage choice is set. Toggling either saves
 * the setting; the TS toggle also renames the listed tasks through the adapter.
 */
package app.download;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import carbon.widget.CheckBox;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;

public class HeaderListAdapter extends CapturedLinksDialog.LinkListAdapter{

    public final Activity activity;

    public final CapturedLinksDialog dialog;

    public HeaderListAdapter(CapturedLinksDialog dialog, List items, Activity activity) {
        // dialog.super(items) calls the inner-class superclass constructor with dialog as its
        // enclosing instance, which LinkListAdapter needs for its activity and secureUrl.
        dialog.super(items);
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public View createHeaderView(CapturedLinksDialog.LinkListAdapter linkListAdapter, LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // Setup runs only on the first call; later calls return the same view with its checkbox
        // state.
        if (dialog.headerView == null) {
            dialog.headerView = layoutInflater.inflate(R.layout.download_option_header, viewGroup, false);
            ((TextView) dialog.headerView.findViewById(R.id.head)).setText(activity.getString(R.string.select_file_download));
            // dialog.adapter is already assigned here, because the RecyclerView asks for the
            // header only after showLinks attaches the adapter, well after the dialog constructor
            // has finished.
            if (DbUtils2.isTsConversionAllowed(false) && dialog.adapter.isConversionNeeded()) {
                CheckBox tsConvert = (CheckBox) dialog.headerView.findViewById(R.id.cbConvertTSFiles);
                tsConvert.setText(TextUtils.concat(activity.getString(R.string.convert_ts_files), " (", activity.getString(R.string.note_file_conversion_subtitle_out_of_sync), ")"));
                tsConvert.setVisibility(View.VISIBLE);
                tsConvert.setChecked(DbUtils2.getSettings(activity).isTsConversionEnabled());
                tsConvert.setOnCheckedChangeListener((buttonView, isChecked) ->
                        onTsConversionChanged(activity, buttonView, isChecked));

            }
            // The early return keeps any TS checkbox set up above but does not show the
            // phone-storage box.
            if (DbUtils2.getSettings(activity).isDownloadOnPhoneStorage() || DbUtils2.getSettings(activity).isExternalStorage() || DbUtils2.isPathValid(activity, DbUtils2.getSettings(activity).getStorageInfo())) {
                //If mobile storage is chosen for download no need to show
                //If the storage directory is valid no need to show
                return dialog.headerView;
            }
            CheckBox m3u8CheckBox = dialog.headerView.findViewById(R.id.cbM3u8DownloadOnPhoneStorage);
            m3u8CheckBox.setVisibility(View.VISIBLE);
            m3u8CheckBox.setChecked(DbUtils2.getSettings(activity).isDownloadOnPhoneStorage());

            m3u8CheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                    onM3u8Changed(activity, buttonView, isChecked));
        }
        return dialog.headerView;
    }

    private void onTsConversionChanged(Activity activity, CompoundButton cb, boolean isChecked) {

        DbUtils2.getSettings(activity).setTsConversionEnabled(isChecked, true);
        dialog.adapter.setTSConversionAndNotify(isChecked);
    }

    /**
     * Only saves the setting; getFolder reads it at each download.
     */
    public static void onM3u8Changed(Activity activity, CompoundButton cb, boolean isChecked) {

        DbUtils2.getSettings(activity).setDownloadOnPhoneStorage(isChecked, true);

    }


}
