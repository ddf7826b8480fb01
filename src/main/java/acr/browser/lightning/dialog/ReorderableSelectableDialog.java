/*
 * Shows a modal dialog in which the user can drag to reorder a caller-supplied list of
 * SelectableItem values, and can optionally select items, filter them with a search box, reset
 * them and save. The constructors only store options. Each show call inflates the view and builds
 * a ReorderableSelectableAdapter over valuesCopy and a CustomDialog whose buttons drive that
 * adapter. Save calls adapter.setOrder before passing adapter.getItemsForSave to Callback.onSave,
 * while Cancel and a cancel event call Callback.onCancel. On dismiss the adapter is destroyed and
 * the activity reference is cleared, so getActivity returns null afterwards.
 */
package acr.browser.lightning.dialog;

import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.ReorderableSelectableAdapter;
import acr.browser.lightning.view.SimpleItemTouchHelperCallback;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.SelectableItem;
import app.download.Snackbar2;
import app.download.CustomDialog;
import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class ReorderableSelectableDialog<T extends SelectableItem> {

    /**
     * Held weakly so that this object does not keep the Activity reachable. The dismiss listener
     * clears it.
     */
    private final WeakReference<Activity> activityWeakReference;
    private final Drawable icon;
    /**
     * Passed straight to the adapter, which carries out all reordering, selection and filtering on
     * it.
     */
    private final List<T> valuesCopy;
    private final CharSequence title;
    private final Callback<T> callback;
    private final IconType iconType;
    private final String iconFolderName;
    /**
     * enableSearch chooses the layout that has a search box and a no-record label. enableReset
     * also decides whether Save may go ahead with nothing selected.
     */
    private final boolean enableSelection, enableSearch, enableReset, darkTheme;

    public ReorderableSelectableDialog(Activity activity, List<T> valuesCopy, boolean darkTheme,
                                       boolean enableSelection, boolean enableSearch, boolean enableReset, IconType iconType,
                                       String iconFolderName, Drawable icon, CharSequence title,
                                       Callback<T> callback) {
        this.activityWeakReference = new WeakReference<>(activity);
        this.darkTheme = darkTheme;
        this.icon = icon;
        this.title = title;
        this.callback = callback;
        this.valuesCopy = valuesCopy;
        this.enableSelection = enableSelection;
        this.enableSearch = enableSearch;
        this.enableReset = enableReset;
        this.iconType = iconType;
        this.iconFolderName = iconFolderName;
    }

    /**
     * Same as the full constructor, with a null icon.
     */
    public ReorderableSelectableDialog(Activity activity, List<T> valuesCopy, boolean darkTheme,
                                       boolean enableSelection, boolean enableSearch,
                                       boolean enableReset, IconType iconType, String iconFolderName,
                                       CharSequence title, Callback<T> callback) {
        this(activity, valuesCopy, darkTheme, enableSelection, enableSearch, enableReset,
                iconType, iconFolderName, null, title, callback);
    }

    /**
     * Same as the full constructor, with IconType.NONE, no icon folder and no icon.
     */
    public ReorderableSelectableDialog(Activity activity, List<T> valuesCopy, boolean darkTheme,
                                       boolean enableSelection, boolean enableSearch,
                                       boolean enableReset, CharSequence title, Callback<T> callback) {
        this(activity, valuesCopy, darkTheme, enableSelection, enableSearch, enableReset,
                IconType.NONE, null, null, title, callback);
    }

    /**
     * Returns null once the dialog has been dismissed, because the dismiss listener clears the
     * reference.
     */
    public Activity getActivity() {
        return activityWeakReference != null ? activityWeakReference.get() : null;
    }

    /**
     * Passes the action_save string as the message and -1 as maxSelection. The other overloads
     * fill in whichever of these two values they lack in the same way.
     */
    public void show() {
        show(getActivity().getString(R.string.action_save), -1);
    }

    public void show(int maxSelection) {
        show(getActivity().getString(R.string.action_save), maxSelection);
    }

    public void show(CharSequence title) {
        show(title, -1);
    }

    /**
     * The title parameter becomes the dialog message, while the title given to the constructor
     * becomes the dialog title. maxSelection goes to the adapter unchanged.
     */
    public void show(CharSequence title, int maxSelection) {
        View dialogRoot = getActivity().getLayoutInflater().inflate(enableSearch ?
                R.layout.dialog_item_selection : R.layout.dialog_menu_selection, null);

        // The noRecord TextView is looked up only when search is on, and null is passed otherwise.
        ReorderableSelectableAdapter<T> adapter = new ReorderableSelectableAdapter<>(getActivity(),
                valuesCopy, darkTheme, enableSelection, enableSearch, iconType,
                enableSearch ? (TextView) dialogRoot.findViewById(R.id.noRecord) : null, maxSelection);

        // Stays null when search is off, which lets the Reset handler tell whether there is a box
        // to clear.
        MaterialEditText search;
        if (enableSearch) {
            search = dialogRoot.findViewById(R.id.search);
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // When search.ۦۗ۠() returns true, the text change is ignored and the adapter
                    // is not filtered.
                    if (search.ۦۗ۠()) {
                        return;
                    }
                    // The query is trimmed and lower-cased, so typing "  Video " filters with
                    // "video".
                    adapter.search(search.getContext(), s.toString().trim().toLowerCase());
                }
            });
        } else {
            search = null;
        }

        RecyclerView list = dialogRoot.findViewById(R.id.list);
        list.setItemAnimator(null);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);

        // Because auto-dismiss is off, each button handler has to call dismiss itself, and Reset
        // leaves the dialog open. The dialog is editable only for IconType.EDITABLE.
        new CustomDialog.Builder(getActivity())
                .cancelable(false)
                .setEditable(iconType == IconType.EDITABLE)
                .setAutoDismiss(false)
                .title(this.title)
                .icon(icon)
                .setCustomView(dialogRoot, false)
                .neutralText(getActivity().getString(R.string.reset), !enableReset)
                .message(title)
                .negativeText(R.string.action_cancel)
                .onNeutral((dialog, which) -> {
                    // Empties the search box before the adapter restores its values.
                    if (search != null) {
                        search.setTextProgrammatically(null);
                    }
                    adapter.reset(getActivity());
                })
                .onNegative((dialog, which) -> {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    dialog.dismiss();
                })
                .onPositive((dialog, which) -> {
                    try {
                        // When reset is disabled, Save needs at least one selected item. Otherwise
                        // a snackbar asks for a choice and the dialog stays open.
                        if (!enableReset && !adapter.hasSelection()) {
                            Snackbar2.make(dialog.getView(), getActivity().getString(R.string.select_an_option),
                                    -1)
                                    .show();
                        } else {
                            // The dragged order is committed to the adapter before the items are
                            // collected, so the callback receives the list in its new order.
                            adapter.setOrder();
                            if (callback != null) {
                                callback.onSave(adapter.getItemsForSave());
                            }
                            dialog.dismiss();
                        }
                    } catch (Throwable e) {
                        // Any failure during save keeps the dialog open and shows the exception
                        // message combined with a generic error string.
                        Snackbar2.make(dialog.getView(), DbUtils2.combine(
                                e.getMessage(), getActivity().getString(R.string.some_error_occurred)),
                                -1)
                                .show();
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
                        // Releases the adapter and drops the activity, after which getActivity
                        // returns null.
                        adapter.destroy();
                        if (activityWeakReference != null) {
                            activityWeakReference.clear();
                        }
                    }
                })
                .setShowListener(dialog -> {
                    // Drag support and the icon picker are set up in the show listener. The picker
                    // receives the shown dialog and the icon folder name.
                    SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);
                    ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
                    mItemTouchHelper.attachToRecyclerView(list);
                    adapter.initIconPicker(dialog, iconFolderName);
                })
                .show();
    }

    /**
     * onSave receives the items on Save. onCancel runs both from the Cancel button and from the
     * dialog's cancel listener.
     */
    public interface Callback<T extends SelectableItem> {

        void onSave(List<T> items);

        void onCancel();
    }

    /**
     * Only EDITABLE changes the dialog itself, by making it editable. The value is also passed to
     * the adapter.
     */
    public enum IconType {
        NONE, VIEWABLE, EDITABLE
    }

}
