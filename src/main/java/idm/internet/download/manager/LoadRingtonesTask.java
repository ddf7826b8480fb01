/*
 * Fills a ringtone picker's two lists from the MediaStore audio tables off the main thread, then
 * puts the loaded list into the picker's adapter. doInBackground builds the internal list first: a
 * silent entry, a default-notification entry, then internal audio rows. It then builds the
 * external list: a silent entry, then external audio rows. In both passes it records in the
 * adapter the position that matches the picker's current URI. onPostExecute hides the loading
 * view, enables search and the storage toggle, and shows whichever list holds that selection.
 */
package idm.internet.download.manager;

import android.database.Cursor;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.download.AppDialog;
import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoadRingtonesTask extends BackgroundTask<Void> {
    public final RingtonePickerDialog picker;
    public final View loadingView;
    public final EditText searchField;
    /**
     * Shared with the dialog's storage toggle: true means the internal list is on screen, and it
     * is cleared here when the current URI is an external one.
     */
    public final AtomicBoolean internal;
    public final DialogInterface dialog;
    public final RecyclerView listView;

    /**
     * Set during the external pass when the current URI matches an external row, so onPostExecute
     * opens on the external list instead of the internal one.
     */
    public boolean foundInExternal = false;

    public LoadRingtonesTask(RingtonePickerDialog picker, View loadingView, EditText searchField, AtomicBoolean internal, DialogInterface dialog, RecyclerView listView) {
        this.picker = picker;
        this.loadingView = loadingView;
        this.searchField = searchField;
        this.internal = internal;
        this.dialog = dialog;
        this.listView = listView;
    }

    @Override
    public Void doInBackground() {

        Cursor cursor = null;

        try {
            //find from internal
            String uriPrefix = Audio.Media.INTERNAL_CONTENT_URI.toString() + "/";
            String idSelected = null;
            // Only an internal media URI yields an ID to match; an empty URI maps to the silent
            // row at position 0 and the system notification setting to the default row at position
            // 1, the order in which the two fixed items are added below.
            if (!TextUtils.isEmpty(picker.getUrl()) && picker.getUrl().startsWith(uriPrefix)) {
                //selected is from internal
                idSelected = picker.getUrl().substring(uriPrefix.length());
            } else {
                //silent, default notification sound or not an internal media uri
                if (TextUtils.isEmpty(picker.getUrl())) {
                    picker.getAdapter().setSelected(0);
                } else if (picker.getUrl().equals("content://settings/system/notification_sound")) {
                    picker.getAdapter().setSelected(1);
                }
            }

            picker.getInternalItems().add(new RingtonePickerDialog.RingtoneItem("", picker.getActivity().getString(R.string.pref_ringtone_silent)));
            picker.getInternalItems().add(new RingtonePickerDialog.RingtoneItem("content://settings/system/notification_sound", picker.getActivity().getString(R.string.default_notification_sound)));

            cursor = picker.getActivity().getContentResolver().query(
                    Audio.Media.INTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
                    "upper(" + Audio.Media.DISPLAY_NAME + ")");

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                String uri = TextUtils.concat(uriPrefix, id).toString();
                // Internal display names pass through DbUtils2.cleanName, while external names
                // below are used as stored.
                String name = DbUtils2.cleanName(cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.DISPLAY_NAME)));

                if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(name)) {

                    if (!TextUtils.isEmpty(idSelected) && id.equals(idSelected)) {
                        // The size before the add is the position this row is about to take: if
                        // the URI ends in "/42" and row 42 is the third accepted row, the list
                        // already holds silent, default and two rows, so position 4 is selected.
                        picker.getAdapter().setSelected(picker.getInternalItems().size());
                    }

                    picker.getInternalItems().add(new RingtonePickerDialog.RingtoneItem(uri, name));
                }
            }

        } finally {
            // This pass has no catch, so a failed internal query leaves doInBackground by
            // exception, while the external pass below catches and logs, so its failure still ends
            // in a normal return.
            DbUtils2.closeQuietly(cursor);
        }

        try {
            //find from external
            String uriPrefix = Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/";
            String idSelected = null;
            if (!TextUtils.isEmpty(picker.getUrl()) && picker.getUrl().startsWith(uriPrefix)) {
                //selected is from external
                idSelected = picker.getUrl().substring(uriPrefix.length());
            }

            // The external list has no default-notification row, so its media rows start at
            // position 1 rather than 2.
            picker.getExternalItems().add(new RingtonePickerDialog.RingtoneItem("", picker.getActivity().getString(R.string.pref_ringtone_silent)));


            cursor = picker.getActivity().getContentResolver().query(
                    Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
                    "upper(" + Audio.Media.DISPLAY_NAME + ")");

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                String uri = TextUtils.concat(uriPrefix, id).toString();
                String name = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.DISPLAY_NAME));

                if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(name)) {

                    if (!TextUtils.isEmpty(idSelected) && id.equals(idSelected)) {
                        // The position only fits the external list, which is why foundInExternal
                        // is set with it.
                        picker.getAdapter().setSelected(picker.getExternalItems().size());
                        foundInExternal = true;
                    }

                    picker.getExternalItems().add(new RingtonePickerDialog.RingtoneItem(uri, name));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DbUtils2.closeQuietly(cursor);
        }

        return null;
    }

    @Override
    public void onError(Throwable e) {
        DbUtils2.showToast(picker.getActivity(), e.getMessage());
        // Dismissing runs the dismiss listener set in RingtonePickerDialog.show, which cancels the
        // task and clears the picker's lists.
        dialog.dismiss();
    }

    @Override
    public void onPostExecute(Void result) {

        loadingView.setVisibility(View.GONE);
        searchField.setVisibility(View.VISIBLE);

        // Search is only wired up after both lists are complete.
        searchField.addTextChangedListener(new SearchTextWatcher(this));

        if (foundInExternal) {
            internal.set(false);
            ((AppDialog) dialog).getActionButton(Sentiment.NEUTRAL).setText(R.string.internal);
            // Passing false keeps the position found in the background, so the preselected row
            // shows as checked.
            picker.getAdapter().setItems(picker.getExternalItems(), false);
        } else {
            picker.getAdapter().setItems(picker.getInternalItems(), false);
        }

        ((AppDialog) dialog).getActionButton(Sentiment.NEUTRAL).setVisibility(View.VISIBLE);

        // Positions 0 and 1 already sit at the top of the list, so only later rows need a scroll.
        if (picker.getAdapter().getSelected() > 1) {
            listView.scrollToPosition(picker.getAdapter().getSelected());
        }
    }
}
