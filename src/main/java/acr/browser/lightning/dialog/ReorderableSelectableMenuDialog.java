/*
 * Shows a dialog for selecting and reordering a list of IDMMenuItem entries, and stores the result
 * as JSON under a preference key through DbUtils2. show builds a ReorderableSelectableMenuAdapter
 * over defValues and wires the buttons. Save needs a selection, stores the adapter's ordered items
 * and copies them back into defValues. Reset deletes the stored key and restores each item's
 * default index with every item selected. defValues is changed in place, so the caller's list
 * already holds the result when Callback.onSave runs.
 */
package acr.browser.lightning.dialog;

import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.IDMMenuItem;
import acr.browser.lightning.view.ReorderableSelectableMenuAdapter;
import acr.browser.lightning.view.SimpleItemTouchHelperCallback;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.Snackbar2;
import app.download.CustomDialog;
import app.download.DbUtils2;
import app.download.TaskExecutor;

import idm.clone.internet.download.manager.pro.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class ReorderableSelectableMenuDialog {

    private final WeakReference<Activity> activityWeakReference;
    /**
     * List owned by the caller, changed in place by both Save and Reset.
     */
    private List<IDMMenuItem> defValues;
    /**
     * Key under which the chosen order is stored. Reset deletes it.
     */
    private String preferenceKey;
    private boolean darkTheme;
    private Callback callback;

    public ReorderableSelectableMenuDialog(Activity activity, boolean darkTheme, String preferenceKey,
                                       List<IDMMenuItem> defValues, Callback callback) {
        this.activityWeakReference = new WeakReference<>(activity);
        this.preferenceKey = preferenceKey;
        this.darkTheme = darkTheme;
        this.callback = callback;
        this.defValues = defValues;
    }

    /**
     * Returns null after the dialog is dismissed, because the dismiss listener clears the
     * reference.
     */
    public Activity getActivity() {
        return activityWeakReference.get();
    }

    public void show() {
        ReorderableSelectableMenuAdapter adapter = new ReorderableSelectableMenuAdapter(defValues, darkTheme);

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_menu_selection, null);
        RecyclerView list = (RecyclerView) dialogView.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);

        new CustomDialog.Builder(getActivity())
                .cancelable(false)
                .title(R.string.select_reorder_menu_items)
                .setCustomView(dialogView, false)
                .positiveText(R.string.action_save)
                .negativeText(R.string.action_cancel)
                .neutralText(R.string.reset)
                .onNegative((dialog, which) -> {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    dialog.dismiss();
                })
                .onNeutral((dialog, which) -> {
                    try {
                        // Deletes the stored entry instead of writing defaults, so the key is
                        // absent after a reset.
                        DbUtils2.getInstance(getActivity()).remove(preferenceKey);
                        // Every item goes back to its default index and is selected, whatever the
                        // user had changed.
                        for (IDMMenuItem menuItem : defValues) {
                            menuItem.setIndex(menuItem.getDefIndex());
                            menuItem.setSelected(true);
                        }
                        // Sorting by index restores the default order. For example, items with
                        // default indexes 2, 0 and 1 end up in the order 0, 1, 2.
                        Collections.sort(defValues, (o1, o2) -> Double.compare(o1.getIndex(), o2.getIndex()));
                        if (callback != null) {
                            callback.onSave();
                        }
                        dialog.dismiss();
                    } catch (Throwable e) {
                        // On failure the dialog stays open and shows only the exception message.
                        Snackbar2.make(dialog.getView(), e.getMessage(), -1).show();
                    }
                })
                .onPositive((dialog, which) -> {
                    try {
                        // Save with nothing selected shows a snackbar and keeps the dialog open.
                        if (adapter.hasSelection()) {
                            adapter.setOrder();
                            // The adapter's items, put in order by setOrder, are serialized with
                            // TaskExecutor's serializer and stored before defValues is
                            // overwritten.
                            DbUtils2.getInstance(getActivity()).put(preferenceKey,
                                    TaskExecutor.getSerializer().toJson(adapter.getItems()));
                            // Calling clear and then addAll keeps the same list object, so any
                            // reference the caller holds sees the new order.
                            defValues.clear();
                            defValues.addAll(adapter.getItems());
                            if (callback != null) {
                                callback.onSave();
                            }
                            dialog.dismiss();
                        } else {
                            Snackbar2.make(dialog.getView(), getActivity().getString(R.string.select_an_option),
                                    -1)
                                    .show();
                        }
                    } catch (Throwable e) {
                        Snackbar2.make(dialog.getView(), e.getMessage(), -1).show();
                    }
                })
                .setCancelListener(dialog -> {
                    if (callback != null) {
                        callback.onCancel();
                    }
                })
                .setDismissListener(new DismissListener() {
                    @Override
                    public void onDialogDismiss(DialogInterface dialog) {
                        // After this, getActivity returns null.
                        activityWeakReference.clear();
                    }
                })
                .setShowListener(dialog -> {
                    // Drag-to-reorder is attached once the dialog is shown, with the adapter as
                    // the touch callback's target.
                    SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);
                    ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
                    mItemTouchHelper.attachToRecyclerView(list);
                })
                .show();
    }

    /**
     * onSave means that defValues and the stored key have been updated. onCancel comes from the
     * Cancel button or from a cancel event.
     */
    public interface Callback {
        void onSave();

        void onCancel();
    }

}
