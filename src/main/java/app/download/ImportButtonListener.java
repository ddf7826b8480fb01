/*
 * Click listener for the import dialog's duplicate toggle. It holds the task, adapter, shared flag
 * and the dialog's views, and passes them unchanged, with the clicked view, to
 * ImportLinksTask.updateDuplicateView, which does all the work.
 */
package app.download;

import android.view.View;
import android.widget.Button;
import carbon.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import idm.internet.download.manager.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The "hide / show duplicates" button of the link import dialog: toggles whether links that are
 * already in the list are shown (MainActivity.ImportLinksTask.updateDuplicateView).
 */
public class ImportButtonListener implements View.OnClickListener {
    public final MainActivity.ImportLinksTask task;
    public final MainActivity.ImportLinksTask.ImportUrlAdapter adapter;
    /**
     * This is the caller's own AtomicBoolean, not a copy, so a value updateDuplicateView stores
     * there is seen by the dialog and by the next click.
     */
    public final AtomicBoolean hideDuplicates;
    public final Button button;
    public final TextView emptyView;
    public final ListView listView;
    public final CheckBox selectAll;
    public final CheckBox skipServerCheck;

    public ImportButtonListener(MainActivity.ImportLinksTask task, MainActivity.ImportLinksTask.ImportUrlAdapter adapter,
                                AtomicBoolean hideDuplicates, Button button, TextView emptyView, ListView listView,
                                CheckBox selectAll, CheckBox skipServerCheck) {
        this.task = task;
        this.adapter = adapter;
        this.hideDuplicates = hideDuplicates;
        this.button = button;
        this.emptyView = emptyView;
        this.listView = listView;
        this.selectAll = selectAll;
        this.skipServerCheck = skipServerCheck;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is passed last so the shared routine knows which view fired; every
        // other argument is fixed when the listener is built.
        MainActivity.ImportLinksTask.updateDuplicateView(task, adapter, hideDuplicates, button, emptyView, listView,
                selectAll, skipServerCheck, v);
    }
}
