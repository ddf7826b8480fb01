/*
 * Lays out the whole dialog in code from the builder's settings as the dialog is constructed, then
 * routes list taps, input edits, check box changes and button presses to the callbacks stored on
 * the builder. The builder holds the settings and the single choice index, while the dialog holds
 * the views and the multiple choice selection. build() stacks, top to bottom, the title row,
 * content, list or scroll, progress, input, custom view, check boxes and button bar. The dialog
 * also acts as a task host: it closes itself for the task and keeps back presses off while the
 * task runs.
 */
package app.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The dialog every screen shows: title, content, list (plain, single or multiple choice, or a given
 * adapter), text input, custom view, progress, a check box prompt and up to three buttons.
 *
 * The code names this one dialog AppDialog, CustomDialog, ChoiceDialog, ListDialog, PromptDialog
 * and MaterialDialog, each with callbacks typed on its own name. They form one line of classes
 * ending in MaterialDialog, and every builder makes a MaterialDialog, so the dialog a callback gets
 * is each of those at once. The work is all done here.
 */
public class AppDialog extends Dialog implements TaskHost {

    // ---------------------------------------------------------------- callback shapes

    /** A button press: the dialog and which button. */
    public interface OnButton<D> {
        void onClick(D dialog, Sentiment which);
    }

    /** A plain list item click. */
    public interface OnItem<D> {
        void onSelection(D dialog, View itemView, int which, CharSequence text);
    }

    /** A single choice list; the result says whether the selection may be made. */
    public interface OnChoice<D> {
        /**
         * Returning false leaves the previous selection in place when the callback is asked on
         * each tap.
         */
        boolean onSelection(D dialog, View itemView, int which, CharSequence text);
    }

    /** A multiple choice list; the result says whether the selection may be made. */
    public interface OnMultiChoice<D> {
        /**
         * which is sorted ascending and text[i] is the text of row which[i]. The check box prompts
         * use the same shape for the ticked boxes and their prompts, where false undoes the
         * change.
         */
        boolean onSelection(D dialog, Integer[] which, CharSequence[] text);
    }

    /** A tap on the icon of the title row. */
    public interface OnIcon<D> {
        void onClick(D dialog, View view);
    }

    /** A back press on the dialog; true when the listener took it. */
    public interface OnBackPress<D> {
        boolean onBackPressed(D dialog);
    }

    /** How the list shows its items: plain, with radio buttons or with check boxes. */
    public enum ListMode {
        REGULAR, SINGLE, MULTI
    }

    /** The text of the input field. */
    public interface OnInput<D> {
        void onInput(D dialog, CharSequence input);
    }

    // ---------------------------------------------------------------- callbacks named on AppDialog

    public interface ButtonClickListener extends OnButton<AppDialog> {
    }

    /**
     * A single choice callback: its boolean result decides whether the tapped row becomes
     * selected.
     */
    public interface ItemSelectListener extends OnChoice<AppDialog> {
    }

    public interface MultiChoiceCallback extends OnMultiChoice<AppDialog> {
    }

    public interface ListCallback extends OnItem<AppDialog> {
    }

    public interface ItemSelectCallback extends OnItem<AppDialog> {
        /**
         * The default onSelection below hands over to this method, so this interface fits wherever
         * a plain item callback is taken.
         */
        void onItemSelected(AppDialog dialog, View itemView, int position, CharSequence text);

        @Override
        default void onSelection(AppDialog dialog, View itemView, int which, CharSequence text) {
            onItemSelected(dialog, itemView, which, text);
        }
    }

    /** Implemented either as onInput or as onInputChanged; each form calls the other. */
    public interface InputCallback extends OnInput<AppDialog> {
        @Override
        default void onInput(AppDialog dialog, CharSequence input) {
            onInputChanged(dialog, input);
        }

        /**
         * An implementation must override one of the two forms, because the default of each only
         * hands over to the other.
         */
        default void onInputChanged(AppDialog dialog, CharSequence input) {
            onInput(dialog, input);
        }
    }

    // ---------------------------------------------------------------- state

    protected final Base<?> builder;
    /**
     * The vertical column that holds every part. getView, getRootView and both anchor getters
     * return it.
     */
    protected LinearLayout root;
    protected TextView titleView;
    protected TextView contentView;
    protected EditText inputEditText;
    protected ListView listView;
    protected ProgressBar progressBar;
    protected TextView progressLabel;
    protected CheckBox promptCheckBox;
    protected View customView;
    protected Button positiveButton;
    protected Button negativeButton;
    protected Button neutralButton;
    protected ImageButton iconView;
    protected LinearLayout checkBoxes;
    protected LinearLayout buttonBar;
    /**
     * Fixed once in addList from the builder's callbacks, and REGULAR when there is no list.
     */
    protected ListMode mode = ListMode.REGULAR;
    /**
     * The multiple choice selection in tap order; getSelectedIndices returns it sorted. The single
     * choice index is kept on the builder instead.
     */
    protected final List<Integer> selectedList = new ArrayList<>();
    /**
     * Set by dismiss() and by the dismiss listener, and cleared by show(). Android's cancel also
     * dismisses, so this reads true after a cancel too.
     */
    protected boolean dismissed;

    /**
     * Order matters here. The selection is filled before build() so the rows drawn there show the
     * first ticks, and the window feature must be requested before build() sets the content view.
     */
    protected AppDialog(Base<?> builder) {
        super(builder.context);
        this.builder = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Null entries in the starting selection are dropped.
        if (builder.selectedIndices != null) {
            for (Integer i : builder.selectedIndices) {
                if (i != null) selectedList.add(i);
            }
        }
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        build();
        if (builder.cancelListener != null) setOnCancelListener(builder.cancelListener);
        if (builder.showListener != null) setOnShowListener(builder.showListener);
        // The dismiss listeners are read from the builder's list at dismissal, so a listener added
        // to the builder later still runs, in the order added.
        setOnDismissListener(d -> {
            dismissed = true;
            for (DialogInterface.OnDismissListener l : builder.dismissListeners) {
                l.onDismiss(d);
            }
        });
    }

    /**
     * Converts density-independent pixels to pixels and truncates. For example, 24 dp at a density
     * of 2.0 gives 48 px.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getContext().getResources().getDisplayMetrics());
    }

    private void build() {
        Context c = getContext();
        int pad = dp(24);
        // ARGB colours: white text on dark, and on light, black with alpha 0xDE.
        int textColor = builder.darkTheme ? 0xFFFFFFFF : 0xDE000000;
        root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, pad, 0, dp(8));
        // A nonzero backgroundColor wins, because 0 stands for unset.
        root.setBackgroundColor(builder.backgroundColor != 0 ? builder.backgroundColor : (builder.darkTheme ? 0xFF424242 : 0xFFFFFFFF));

        LinearLayout titleRow = new LinearLayout(c);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setPadding(pad, 0, pad, dp(12));
        titleView = new TextView(c);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(textColor);
        titleView.setText(builder.title);
        titleRow.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // A drawable icon wins over a resource id. Without an icon callback the button is made
        // non-clickable, so it shows as a plain icon.
        if (builder.icon != null || builder.iconRes != 0) {
            iconView = new ImageButton(c);
            if (builder.icon != null) iconView.setImageDrawable(builder.icon);
            else iconView.setImageResource(builder.iconRes);
            iconView.setBackground(null);
            if (builder.iconCallback != null) {
                iconView.setOnClickListener(v -> builder.iconCallback.onClick(self(), v));
            } else {
                iconView.setClickable(false);
            }
            titleRow.addView(iconView);
        }
        // The row is hidden when showTitle is false, or when it has neither title text nor an
        // icon.
        titleRow.setVisibility(builder.showTitle && (!TextUtils.isEmpty(builder.title) || iconView != null) ? View.VISIBLE : View.GONE);
        root.addView(titleRow);

        contentView = new TextView(c);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.textSize > 0 ? builder.textSize : 16);
        contentView.setTextColor(textColor);
        contentView.setPadding(pad, 0, pad, dp(8));
        contentView.setText(builder.content);
        contentView.setVisibility(TextUtils.isEmpty(builder.content) ? View.GONE : View.VISIBLE);

        // Where the content goes depends on what else shows. With a list it sits above the list
        // unscrolled and the list takes the spare height. With neither a list nor a custom view it
        // scrolls alone and takes the weight. With a custom view it sits above that view.
        boolean hasList = builder.items != null || builder.adapter != null;
        if (hasList) {
            root.addView(contentView);
            addList(c);
        } else if (builder.customView == null) {
            ScrollView scroll = new ScrollView(c);
            scroll.addView(contentView);
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        } else {
            root.addView(contentView);
        }

        // progress is null when no bar was asked for, and progress[0] is the indeterminate flag.
        // True gives the round spinner; false gives the horizontal bar with a max.
        if (builder.progress != null) {
            progressBar = builder.progress[0]
                    ? new ProgressBar(c)
                    : new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(builder.progress[0]);
            progressBar.setMax(builder.progressMax);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad, 0, pad, dp(8));
            root.addView(progressBar, lp);
            // The progress/max label is only for a determinate bar with showMinMax. It starts at
            // 0/max, such as 0/100, and setProgress and setMaxProgress rewrite it.
            if (!builder.progress[0] && builder.showMinMax) {
                progressLabel = new TextView(c);
                progressLabel.setGravity(Gravity.END);
                progressLabel.setPadding(pad, 0, pad, 0);
                progressLabel.setText("0/" + builder.progressMax);
                root.addView(progressLabel);
            }
        }

        // The field exists only with an input callback; otherwise getInputEditText and its aliases
        // return null.
        if (builder.inputCallback != null) {
            inputEditText = new EditText(c);
            inputEditText.setHint(builder.inputHint);
            inputEditText.setText(builder.inputPrefill);
            // Puts the cursor at the end of the prefilled text.
            if (builder.inputPrefill != null) inputEditText.setSelection(inputEditText.length());
            // -1 means no type was chosen, so plain text is used. The multi line flag is then
            // added to whichever type applies.
            int type = builder.inputType != -1 ? builder.inputType : InputType.TYPE_CLASS_TEXT;
            if (builder.inputMultiline) type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            inputEditText.setInputType(type);
            if (builder.inputMinLines > 0) inputEditText.setMinLines(builder.inputMinLines);
            if (builder.maxLines > 0) inputEditText.setMaxLines(builder.maxLines);
            // Replaces any filters with a single length cap; 0 or less leaves the length open.
            if (builder.inputMaxLength > 0) inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(builder.inputMaxLength)});
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad, 0, pad, dp(8));
            root.addView(inputEditText, lp);
            inputEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each edit recomputes whether the positive button is enabled. With
                    // alwaysCallInputCallback the callback gets every change, not only the
                    // positive press.
                    updateInputState();
                    if (builder.alwaysCallInputCallback) builder.inputCallback.onInput(self(), s);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        if (builder.customView != null) {
            customView = builder.customView;
            // A view can have only one parent, so it is detached from any earlier one before it is
            // added here.
            if (customView.getParent() instanceof ViewGroup) ((ViewGroup) customView.getParent()).removeView(customView);
            View toAdd = customView;
            if (builder.wrapInScrollView) {
                ScrollView scroll = new ScrollView(c);
                scroll.setPadding(pad, 0, pad, 0);
                scroll.addView(customView);
                toAdd = scroll;
            }
            root.addView(toAdd, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        if (builder.checkBoxPrompts != null && builder.checkBoxPrompts.length > 0) {
            checkBoxes = new LinearLayout(c);
            checkBoxes.setOrientation(LinearLayout.VERTICAL);
            checkBoxes.setPadding(pad, 0, pad, 0);
            // checkBoxChecked lists the indices of boxes ticked at first. Arrays.asList lets
            // contains(i) box i and compare values.
            List<Integer> checked = builder.checkBoxChecked == null ? new ArrayList<>() : Arrays.asList(builder.checkBoxChecked);
            for (int i = 0; i < builder.checkBoxPrompts.length; i++) {
                final CheckBox box = new CheckBox(c);
                box.setText(builder.checkBoxPrompts[i]);
                box.setChecked(checked.contains(i));
                box.setTextColor(textColor);
                // An anonymous class, because the listener must refer to itself. When the callback
                // refuses a change, the box is flipped back with its listener detached, so the
                // revert does not call the callback again.
                box.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(android.widget.CompoundButton b, boolean isChecked) {
                        if (builder.checkBoxCallback != null && !builder.checkBoxCallback.onSelection(self(), checkedBoxes(), getItems())) {
                            b.setOnCheckedChangeListener(null);
                            b.setChecked(!isChecked);
                            b.setOnCheckedChangeListener(this);
                        }
                    }
                });
                checkBoxes.addView(box);
                // The first box becomes the prompt check box that isPromptCheckBoxChecked reads.
                if (promptCheckBox == null) promptCheckBox = box;
            }
            root.addView(checkBoxes);
        }

        LinearLayout bar = new LinearLayout(c);
        buttonBar = bar;
        // Stacked, the buttons run positive, negative, neutral from the top. Side by side, neutral
        // sits at the start and a weighted spacer pushes negative and positive to the end.
        bar.setOrientation(builder.stackButtons ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        bar.setGravity(builder.stackButtons ? Gravity.END : Gravity.END | Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), 0, dp(8), 0);
        neutralButton = makeButton(c, builder.neutralText, Sentiment.NEUTRAL);
        negativeButton = makeButton(c, builder.negativeText, Sentiment.NEGATIVE);
        positiveButton = makeButton(c, builder.positiveText, Sentiment.POSITIVE);
        if (builder.stackButtons) {
            bar.addView(positiveButton);
            bar.addView(negativeButton);
            bar.addView(neutralButton);
        } else {
            bar.addView(neutralButton);
            bar.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1f));
            bar.addView(negativeButton);
            bar.addView(positiveButton);
        }
        // makeButton already hides a button with empty text. These flags hide it even when it has
        // text.
        if (builder.negativeHidden) negativeButton.setVisibility(View.GONE);
        if (builder.neutralHidden) neutralButton.setVisibility(View.GONE);
        root.addView(bar);

        // The window background is made transparent so only the root's colour shows, and the
        // window is given the full width.
        FrameLayout frame = new FrameLayout(c);
        frame.addView(root);
        setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Run once now, so the positive button starts disabled when the prefill is empty and empty
        // input isn't allowed.
        updateInputState();
    }

    private void addList(Context c) {
        listView = new ListView(c);
        // Single choice wins when both kinds of callback are set. singleChoice() alone gives radio
        // rows with no callback.
        if (builder.singleChoiceCallback != null || builder.singleChoiceMode) {
            mode = ListMode.SINGLE;
        } else if (builder.multiChoiceCallback != null) {
            mode = ListMode.MULTI;
        }
        // The mode is fixed first because itemsAdapter picks the row layout from it. A given
        // adapter keeps its own rows.
        listView.setAdapter(builder.adapter != null ? builder.adapter : itemsAdapter());
        checkSelection();
        listView.setOnItemClickListener(this::onItemClick);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** The items in rows of ChoiceAdapter: plain, with radio buttons or with check boxes. */
    private ListAdapter itemsAdapter() {
        int layout = mode == ListMode.SINGLE ? R.layout.dialog_list_item_single
                : mode == ListMode.MULTI ? R.layout.dialog_list_item_multi
                : R.layout.dialog_list_item_regular;
        // The adapter gets the dialog itself, so its rows can read the selection state from it.
        return new ChoiceAdapter(self(), layout);
    }

    /** Redraws the rows, which read the selection from the builder and the selected list. */
    private void checkSelection() {
        // Only a BaseAdapter can be told to redraw; any other adapter keeps its rows as drawn.
        if (listView != null && listView.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Prefers the builder's items. With an adapter, or an index outside the items, it uses the
     * adapter's item as a string, and null for a null item.
     */
    private CharSequence itemText(int position) {
        if (builder.items != null && position >= 0 && position < builder.items.length) return builder.items[position];
        Object o = listView.getAdapter().getItem(position);
        return o == null ? null : o.toString();
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With alwaysCallSingleChoiceCallback the callback is asked on every tap and can refuse
        // the row; otherwise the tap just moves the selection. The dialog closes on a tap only
        // with a callback, autoDismiss on, and no text on the positive or negative button, and
        // without the always flag the callback is called at that point, once. For example, with
        // only a neutral button, tapping row 2 sets selectedIndex to 2, reports row 2 and
        // dismisses.
        if (mode == ListMode.SINGLE) {
            boolean allow = true;
            if (builder.alwaysCallSingleChoiceCallback && builder.singleChoiceCallback != null) {
                allow = builder.singleChoiceCallback.onSelection(self(), view, position, itemText(position));
            }
            if (allow) {
                builder.selectedIndex = position;
            }
            checkSelection();
            if (allow && builder.singleChoiceCallback != null && builder.autoDismiss && TextUtils.isEmpty(builder.positiveText) && TextUtils.isEmpty(builder.negativeText)) {
                if (!builder.alwaysCallSingleChoiceCallback) builder.singleChoiceCallback.onSelection(self(), view, position, itemText(position));
                dismiss();
            }
        } else if (mode == ListMode.MULTI) {
            // Boxed so that remove takes the value and not the position. The toggle is applied
            // first; if the callback is asked on each tap and refuses, the same toggle runs again
            // to undo it. For example, tapping row 3 with [1] selected gives [1, 3], or back to
            // [1] when refused.
            Integer boxed = position;
            if (selectedList.contains(boxed)) selectedList.remove(boxed);
            else selectedList.add(boxed);
            if (builder.alwaysCallMultiChoiceCallback && !sendMultiChoice()) {
                if (selectedList.contains(boxed)) selectedList.remove(boxed);
                else selectedList.add(boxed);
            }
            checkSelection();
        } else {
            // A plain tap calls the item callback if there is one, and closes the dialog under
            // autoDismiss even without a callback.
            if (builder.itemsCallback != null) {
                builder.itemsCallback.onSelection(self(), view, position, itemText(position));
            }
            if (builder.autoDismiss) dismiss();
        }
    }

    /**
     * Builds the arrays from the sorted selection. For example, selection [3, 1] over items A, B,
     * C, D gives which [1, 3] and text [B, D]. It needs a multiple choice callback to be set.
     */
    private boolean sendMultiChoice() {
        Integer[] which = getSelectedIndices();
        CharSequence[] text = new CharSequence[which.length];
        for (int i = 0; i < which.length; i++) text[i] = itemText(which[i]);
        return builder.multiChoiceCallback.onSelection(self(), which, text);
    }

    private Button makeButton(Context c, CharSequence text, Sentiment which) {
        // Every button is built even without text, hidden, so setActionButton can show it later.
        // The tag tells which button a view is.
        Button b = new Button(c, null, android.R.attr.borderlessButtonStyle);
        b.setAllCaps(true);
        b.setText(text);
        b.setTag(which);
        b.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        b.setOnClickListener(v -> onButtonClick(which));
        return b;
    }

    private void updateInputState() {
        if (inputEditText == null || positiveButton == null) return;
        CharSequence text = inputEditText.getText();
        // Whitespace-only text counts as empty, but the minimum length counts every character.
        // With inputMinLength 3 and empty allowed, two spaces keep the button disabled (2 < 3) and
        // three spaces enable it.
        boolean empty = text == null || text.toString().trim().isEmpty();
        int length = text == null ? 0 : text.length();
        positiveButton.setEnabled((builder.inputAllowEmpty || !empty) && length >= builder.inputMinLength);
    }

    /** Runs the callbacks of a button in the order: old style callback, button callback, list, input, then auto dismiss. */
    protected void onButtonClick(Sentiment which) {
        MaterialDialog self = self();
        // Copied first, so the positive case can keep the dialog open without changing the
        // builder.
        boolean dismissNow = builder.autoDismiss;
        switch (which) {
            case POSITIVE:
                if (builder.callback != null) builder.callback.onPositive(self);
                if (builder.onPositive != null) builder.onPositive.onClick(self, which);
                // When the callback was not asked on each tap, the positive press delivers the
                // final choice: the index, its row view, and its text. With nothing selected the
                // index is -1 and the view and text are null.
                if (builder.singleChoiceCallback != null && listView != null && mode == ListMode.SINGLE && !builder.alwaysCallSingleChoiceCallback) {
                    int index = builder.selectedIndex;
                    // List children count from the first visible row. Index 7 with row 5 at the
                    // top gives child 2, and a row off screen gives null.
                    View v = index >= 0 ? listView.getChildAt(index - listView.getFirstVisiblePosition()) : null;
                    builder.singleChoiceCallback.onSelection(self, v, index, index >= 0 ? itemText(index) : null);
                }
                if (builder.multiChoiceCallback != null && listView != null && mode == ListMode.MULTI && !builder.alwaysCallMultiChoiceCallback) {
                    sendMultiChoice();
                }
                if (builder.inputCallback != null && inputEditText != null && !builder.alwaysCallInputCallback) {
                    builder.inputCallback.onInput(self, inputEditText.getText());
                }
                // autoDismissOnPositive false keeps the dialog open after the positive press only;
                // the other buttons follow autoDismiss.
                if (!builder.autoDismissOnPositive) dismissNow = false;
                break;
            case NEGATIVE:
                if (builder.callback != null) builder.callback.onNegative(self);
                if (builder.onNegative != null) builder.onNegative.onClick(self, which);
                break;
            default:
                if (builder.callback != null) builder.callback.onNeutral(self);
                if (builder.onNeutral != null) builder.onNeutral.onClick(self, which);
                break;
        }
        // onAny runs for every button, after the specific callbacks and before the dismissal.
        if (builder.onAny != null) builder.onAny.onClick(self, which);
        if (dismissNow) dismiss();
    }

    protected final MaterialDialog self() {
        // Every builder makes a MaterialDialog, so the cast holds for dialogs built through them.
        return (MaterialDialog) this;
    }

    // ---------------------------------------------------------------- instance members

    public final Base<?> getBuilder() {
        return builder;
    }

    /**
     * Anything other than positive or negative, null included, gives the neutral button.
     */
    public final Button getActionButton(DialogAction which) {
        if (which == Sentiment.POSITIVE) return positiveButton;
        if (which == Sentiment.NEGATIVE) return negativeButton;
        return neutralButton;
    }

    public final Button getActionButton(DialogButton which) {
        return getActionButton((DialogAction) which);
    }

    public final Button getActionButton(Sentiment which) {
        return getActionButton((DialogAction) which);
    }

    public final void setActionButton(DialogAction which, CharSequence text) {
        Button b = getActionButton(which);
        b.setText(text);
        // Empty or null text hides the button, and any other text shows it.
        b.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Unlike setActionButton, visibility here follows the flag and not the text.
     */
    public final MaterialDialog setNeutralText(CharSequence text, boolean visible) {
        neutralButton.setText(text);
        neutralButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        return self();
    }

    public final EditText getInputEditText() {
        return inputEditText;
    }

    public final View getCustomView() {
        return customView;
    }

    public final ListView getListView() {
        return listView;
    }

    public final TextView getContentView() {
        return contentView;
    }

    public final TextView getTitleView() {
        return titleView;
    }

    /**
     * The first check box, or null when the dialog has none.
     */
    public final CheckBox getPromptCheckBox() {
        return promptCheckBox;
    }

    public final boolean isPromptCheckBoxChecked() {
        return promptCheckBox != null && promptCheckBox.isChecked();
    }

    /**
     * The single choice index, -1 for none. It is kept on the builder, so every dialog built from
     * the same builder shares it.
     */
    public final int getSelectedIndex() {
        return builder.selectedIndex;
    }

    /**
     * getActionIndex, getExportScope and getSelectedPath all return the single choice index.
     */
    public final int getActionIndex() {
        return getSelectedIndex();
    }

    public final int getExportScope() {
        return getSelectedIndex();
    }

    @Override
    public void onBackPressed() {
        // A listener that returns true takes the press. Otherwise the usual handling cancels the
        // dialog when it is cancelable.
        if (builder.backPressListener != null && builder.backPressListener.onBackPressed(self())) return;
        super.onBackPressed();
    }

    public final int getSelectedPath() {
        return getSelectedIndex();
    }

    /**
     * Only redraws the rows; no callback is called.
     */
    public final void setSelectedIndex(int index) {
        builder.selectedIndex = index;
        checkSelection();
    }

    /**
     * A sorted copy: taps on 4, then 0, then 2 give [0, 2, 4].
     */
    public final Integer[] getSelectedIndices() {
        Integer[] out = selectedList.toArray(new Integer[0]);
        Arrays.sort(out);
        return out;
    }

    /**
     * Replaces the selection without asking the callback; null clears it.
     */
    public final void setSelectedIndices(Integer[] indices) {
        selectedList.clear();
        if (indices != null) selectedList.addAll(Arrays.asList(indices));
        checkSelection();
    }

    /**
     * Indices of the ticked boxes in row order. The check box column holds only check boxes, so
     * the casts hold.
     */
    private Integer[] checkedBoxes() {
        List<Integer> out = new ArrayList<>();
        if (checkBoxes != null) {
            for (int i = 0; i < checkBoxes.getChildCount(); i++) {
                if (((CheckBox) checkBoxes.getChildAt(i)).isChecked()) out.add(i);
            }
        }
        return out.toArray(new Integer[0]);
    }

    /** The texts of the ticked check boxes. */
    public final CharSequence[] getCheckBoxValue() {
        return getItems();
    }

    /**
     * Returns the prompts of the ticked check boxes, not the list items. For example, prompts A,
     * B, C with B and C ticked give [B, C].
     */
    public final CharSequence[] getItems() {
        Integer[] which = checkedBoxes();
        CharSequence[] out = new CharSequence[which.length];
        for (int i = 0; i < which.length; i++) out[i] = builder.checkBoxPrompts[which[i]];
        return out;
    }

    /** Tints a list row's radio button or check box; 0 leaves the theme's colour. */
    public final void applyWidgetColor(android.widget.CompoundButton button, int color) {
        if (color != 0) button.setButtonTintList(android.content.res.ColorStateList.valueOf(color));
    }

    public final View getView() {
        return root;
    }

    public final View getRootView() {
        return root;
    }

    public final EditText getInputView() {
        return inputEditText;
    }

    public final EditText getInputField() {
        return inputEditText;
    }

    public final EditText getInput() {
        return inputEditText;
    }

    @Override
    public void show() {
        // Clearing the flag lets a dialog shown again after closing read as alive.
        dismissed = false;
        super.show();
    }

    @Override
    public void dismiss() {
        dismissed = true;
        super.dismiss();
    }

    public final boolean isDismissed() {
        return dismissed;
    }

    /**
     * Also true once the hosting activity is finishing or destroyed, even while the dialog is
     * still on screen.
     */
    public final boolean isFinishing() {
        return dismissed || isActivityDestroyed();
    }

    public final boolean isAlive() {
        return !isFinishing();
    }

    public final MaterialDialog setPositiveText(CharSequence text) {
        setActionButton(Sentiment.POSITIVE, text);
        return self();
    }

    public final MaterialDialog setPositiveButtonText(CharSequence text) {
        setActionButton(Sentiment.POSITIVE, text);
        return self();
    }

    public final MaterialDialog setNegativeButtonText(CharSequence text) {
        return setNegativeText(text);
    }

    public final MaterialDialog setPositiveButton(CharSequence text) {
        return setPositiveText(text);
    }

    public final MaterialDialog setNegativeButton(CharSequence text) {
        return setNegativeText(text);
    }

    /** Whether the dialog was closed (dismissed or cancelled). */
    public final boolean isCancelled() {
        return dismissed;
    }

    /** The builder's callbacks, which the dialog reads at each press, so they may still be changed. */
    public final Base<?> getCallbacks() {
        return builder;
    }

    public final MaterialDialog setNegativeText(CharSequence text) {
        setActionButton(Sentiment.NEGATIVE, text);
        return self();
    }

    public final MaterialDialog setNeutralText(CharSequence text) {
        setActionButton(Sentiment.NEUTRAL, text);
        return self();
    }

    public final MaterialDialog setNeutralButtonText(CharSequence text) {
        setActionButton(Sentiment.NEUTRAL, text);
        return self();
    }

    /**
     * The action text is the neutral button's.
     */
    public final MaterialDialog setActionText(CharSequence text, boolean visible) {
        return setNeutralText(text, visible);
    }

    public final MaterialDialog setMessage(CharSequence message) {
        setContent(message);
        return self();
    }

    public final void setMax(int max) {
        setMaxProgress(max);
    }

    public final void setContent(CharSequence content) {
        // Empty text hides the content view, and any later text shows it again where build()
        // placed it.
        contentView.setText(content);
        contentView.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
    }

    public final void setContent(int res) {
        setContent(getContext().getText(res));
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title row hides for empty text even when it holds an icon, which build() would have
        // kept visible.
        super.setTitle(title);
        if (titleView != null) {
            titleView.setText(title);
            ((View) titleView.getParent()).setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The adapter is rebuilt only when the list uses the builder's own items, and its row layout
     * follows the mode fixed at build time. With a given adapter the new items are stored, but the
     * list keeps that adapter.
     */
    public final void setItems(CharSequence... items) {
        builder.items = items;
        if (listView != null && builder.adapter == null) {
            listView.setAdapter(itemsAdapter());
            checkSelection();
        }
    }

    /**
     * 0 when the dialog has no progress bar, as for the max below.
     */
    public final int getCurrentProgress() {
        return progressBar == null ? 0 : progressBar.getProgress();
    }

    public final int getMaxProgress() {
        return progressBar == null ? 0 : progressBar.getMax();
    }

    /**
     * Does nothing without a bar. Otherwise the label is rewritten as progress/max, so 40 of 100
     * shows 40/100.
     */
    public final void setProgress(int progress) {
        if (progressBar == null) return;
        progressBar.setProgress(progress);
        if (progressLabel != null) progressLabel.setText(progress + "/" + progressBar.getMax());
    }

    public final void incrementProgress(int by) {
        // Adds to the value the bar holds now.
        setProgress(getCurrentProgress() + by);
    }

    public final void setMaxProgress(int max) {
        if (progressBar == null) return;
        progressBar.setMax(max);
        // The label keeps the current progress over the new max.
        if (progressLabel != null) progressLabel.setText(progressBar.getProgress() + "/" + max);
    }

    public final void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) progressBar.setIndeterminate(indeterminate);
    }

    public final boolean isIndeterminateProgress() {
        return progressBar != null && progressBar.isIndeterminate();
    }

    // ---------------------------------------------------------------- as the host of a task

    @Override
    public final void close() {
        // Closing as a task host means dismissing the dialog.
        dismiss();
    }

    @Override
    public final Activity getActivity() {
        // An explicit owner activity wins. Otherwise the context is unwrapped step by step until
        // an Activity turns up, and null comes back when none does, as with an application
        // context.
        if (getOwnerActivity() != null) return getOwnerActivity();
        Context c = getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    @Override
    public final View getAnchorView() {
        // Both anchor getters return the content column.
        return root;
    }

    @Override
    public final View getDecorView() {
        // The window's decor view when there is a window, and the root otherwise.
        return getWindow() == null ? root : getWindow().getDecorView();
    }

    @Override
    public final View getElevatedAnchorView() {
        return root;
    }

    @Override
    public final Fragment getFragment() {
        // Always null, because a dialog host has no fragment.
        return null;
    }

    @Override
    public final boolean isActivityDestroyed() {
        Activity a = getActivity();
        // False when no activity is found, so a dialog on a plain context never reads as
        // destroyed.
        return a != null && (a.isFinishing() || a.isDestroyed());
    }

    /** While a task runs in the dialog, back and outside taps do not cancel it. */
    @Override
    public final void setDisableBackPress(boolean disable) {
        // Disabling turns cancelling off, which also stops outside taps from cancelling. Enabling
        // restores the builder's own choices, each only when the builder allows cancelling at all.
        setCancelable(!disable && builder.cancelable);
        if (!disable) setCanceledOnTouchOutside(builder.cancelable && builder.canceledOnTouchOutside);
    }

    // ---------------------------------------------------------------- builders

    public static class Builder extends Base<Builder> {
        /**
         * The three named builders differ only in the type their setters return, so a chain keeps
         * the type it began with.
         */
        public Builder(Context context) {
            super(context);
        }
    }

    public static class MaterialDialogBuilder extends Base<MaterialDialogBuilder> {
        public MaterialDialogBuilder(Context context) {
            super(context);
        }
    }

    public static class DialogBuilder extends Base<DialogBuilder> {
        public DialogBuilder(Context context) {
            super(context);
        }
    }

    /**
     * The builder under all its names. Every setter exists under each name the code calls it by,
     * and returns the builder itself.
     */
    @SuppressWarnings("unchecked")
    public abstract static class Base<B extends Base<B>> {
        protected final Context context;
        protected CharSequence title;
        protected boolean showTitle = true;
        protected CharSequence content;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected CharSequence neutralText;
        protected boolean negativeHidden;
        protected boolean neutralHidden;
        protected OnButton<? super MaterialDialog> onPositive;
        protected OnButton<? super MaterialDialog> onNegative;
        protected OnButton<? super MaterialDialog> onNeutral;
        protected OnButton<? super MaterialDialog> onAny;
        /**
         * Gets all three button presses; setCallback also adds it to the dismiss listeners.
         */
        protected MaterialDialog.Callback callback;
        protected int iconRes;
        protected android.graphics.drawable.Drawable icon;
        protected OnIcon<? super MaterialDialog> iconCallback;
        protected Object tag;
        protected boolean editable;
        protected boolean stackButtons;
        protected int textSize;
        /**
         * These four default to true: unless told otherwise, the dialog cancels on back or an
         * outside tap and closes itself after a press.
         */
        protected boolean cancelable = true;
        protected boolean canceledOnTouchOutside = true;
        protected boolean autoDismiss = true;
        protected boolean autoDismissOnPositive = true;
        protected boolean darkTheme;
        protected int backgroundColor;
        protected DialogInterface.OnCancelListener cancelListener;
        protected final List<DialogInterface.OnDismissListener> dismissListeners = new ArrayList<>();
        protected DialogInterface.OnShowListener showListener;
        protected OnBackPress<? super MaterialDialog> backPressListener;
        protected CharSequence[] items;
        protected int[] itemIds;
        protected int maxLines;
        protected boolean disabled;
        protected int widgetColor;
        protected TextDirection textDirection = TextDirection.START;
        protected ListAdapter adapter;
        protected OnItem<? super MaterialDialog> itemsCallback;
        protected OnChoice<? super MaterialDialog> singleChoiceCallback;
        protected boolean alwaysCallSingleChoiceCallback;
        protected boolean singleChoiceMode;
        /**
         * -1 means no single choice selection. onItemClick and setSelectedIndex write it after the
         * dialog is built.
         */
        protected int selectedIndex = -1;
        protected OnMultiChoice<? super MaterialDialog> multiChoiceCallback;
        protected boolean alwaysCallMultiChoiceCallback;
        protected Integer[] selectedIndices;
        protected CharSequence inputHint;
        protected CharSequence inputPrefill;
        protected boolean inputAllowEmpty = true;
        protected OnInput<? super MaterialDialog> inputCallback;
        protected boolean alwaysCallInputCallback;
        protected int inputType = -1;
        protected int inputMinLines;
        protected int inputMaxLength;
        protected int inputMinLength;
        protected boolean inputMultiline;
        protected View customView;
        protected boolean wrapInScrollView;
        /**
         * An array so that null can mean no progress bar while [0] holds the indeterminate flag.
         */
        protected boolean[] progress;
        protected int progressMax;
        protected boolean showMinMax;
        protected CharSequence[] checkBoxPrompts;
        protected Integer[] checkBoxChecked;
        protected OnMultiChoice<? super MaterialDialog> checkBoxCallback;

        protected Base(Context context) {
            this.context = context;
        }

        protected final B self() {
            return (B) this;
        }

        public final Context getContext() {
            return context;
        }

        /**
         * Resource id 0 stands for no text and gives null, so an unset id leaves a button hidden
         * or a title empty.
         */
        private CharSequence text(int res) {
            return res == 0 ? null : context.getText(res);
        }

        // title
        public B title(CharSequence title) { this.title = title; return self(); }
        public B title(int res) { return title(text(res)); }
        public B titleRes(int res) { return title(res); }
        public B setTitle(CharSequence title) { return title(title); }
        public B setTitle(int res) { return title(res); }
        public B setTitleRes(int res) { return title(res); }
        public B showTitle(boolean show) { this.showTitle = show; return self(); }
        public B icon(android.graphics.drawable.Drawable icon) { this.icon = icon; return self(); }
        public B icon(int drawableRes) { this.iconRes = drawableRes; return self(); }
        public B tag(Object tag) { this.tag = tag; return self(); }
        public final Object getTag() { return tag; }
        public B textSize(int sp) { this.textSize = sp; return self(); }
        public B setEditable(boolean editable) { this.editable = editable; return self(); }
        public final boolean isEditable() { return editable; }
        public B stackButtons(boolean stack) { this.stackButtons = stack; return self(); }

        // content
        public B content(CharSequence content) { this.content = content; return self(); }
        public B content(int res) { return content(text(res)); }
        /**
         * Formats the string resource with the arguments before storing it.
         */
        public B content(int res, Object... args) { return content(context.getString(res, args)); }
        public B contentRes(int res) { return content(res); }
        public B setContent(CharSequence content) { return content(content); }
        public B setContent(int res) { return content(res); }
        public B setContentRes(int res) { return content(res); }
        public B setContentText(CharSequence content) { return content(content); }
        public B setMessage(CharSequence content) { return content(content); }
        public B setMessage(int res) { return content(res); }
        public B message(CharSequence content) { return content(content); }
        /**
         * Joins with a newline: content A plus B gives A, a newline, then B. With no content yet
         * the result is B alone.
         */
        public B appendContent(CharSequence more) {
            this.content = TextUtils.isEmpty(content) ? more : TextUtils.concat(content, "\n", more);
            return self();
        }
        public B appendContent(int res) { return appendContent(text(res)); }

        // buttons
        public B positiveText(CharSequence text) { this.positiveText = text; return self(); }
        public B positiveText(int res) { return positiveText(text(res)); }
        public B positiveRes(int res) { return positiveText(res); }
        public B positiveTextRes(int res) { return positiveText(res); }
        public B setPositiveText(CharSequence text) { return positiveText(text); }
        public B setPositiveText(int res) { return positiveText(res); }
        public B setPositiveTextRes(int res) { return positiveText(res); }
        public B okText(CharSequence text) { return positiveText(text); }
        public B buttonText(CharSequence text) { return positiveText(text); }
        public B negativeText(CharSequence text) { this.negativeText = text; return self(); }
        public B negativeText(int res) { return negativeText(text(res)); }
        public B negativeRes(int res) { return negativeText(res); }
        public B negativeTextRes(int res) { return negativeText(res); }
        public B setNegativeText(CharSequence text) { return negativeText(text); }
        public B setNegativeText(int res) { return negativeText(res); }
        public B setNegativeTextRes(int res) { return negativeText(res); }
        public B cancelText(CharSequence text) { return negativeText(text); }
        public B cancelText(int res) { return negativeText(res); }
        public B negativeTextHidden(boolean hidden) { this.negativeHidden = hidden; return self(); }
        public B neutralText(CharSequence text) { this.neutralText = text; return self(); }
        public B neutralText(int res) { return neutralText(text(res)); }
        public B neutralRes(int res) { return neutralText(res); }
        public B setNeutralText(CharSequence text) { return neutralText(text); }
        public B setNeutralText(int res) { return neutralText(res); }
        public B setNeutralTextRes(int res) { return neutralText(res); }
        public B neutralTextRes(int res) { return neutralText(res); }
        /** The flag hides the neutral button. */
        public B setNeutralText(CharSequence text, boolean hidden) { this.neutralHidden = hidden; return neutralText(text); }
        public B neutralText(CharSequence text, boolean hidden) { return setNeutralText(text, hidden); }

        // button callbacks
        public B onPositive(OnButton<? super MaterialDialog> cb) { this.onPositive = cb; return self(); }
        public B onNegative(OnButton<? super MaterialDialog> cb) { this.onNegative = cb; return self(); }
        public B onNeutral(OnButton<? super MaterialDialog> cb) { this.onNeutral = cb; return self(); }
        public B onAny(OnButton<? super MaterialDialog> cb) { this.onAny = cb; return self(); }
        /** The neutral choice's callback (the add dialog's Cancel). */
        public B setOnChoice(OnButton<? super MaterialDialog> cb) { return onNeutral(cb); }
        public B setPositiveCallback(OnButton<? super MaterialDialog> cb) { return onPositive(cb); }
        public B setNegativeCallback(OnButton<? super MaterialDialog> cb) { return onNegative(cb); }
        public B setNeutralCallback(OnButton<? super MaterialDialog> cb) { return onNeutral(cb); }
        public B setOnPositiveListener(OnButton<? super MaterialDialog> cb) { return onPositive(cb); }
        public B setOnNegativeListener(OnButton<? super MaterialDialog> cb) { return onNegative(cb); }
        public B setOnNeutralListener(OnButton<? super MaterialDialog> cb) { return onNeutral(cb); }
        public B setNeutralClickListener(OnButton<? super MaterialDialog> cb) { return onNeutral(cb); }
        public B setPositiveClickListener(OnButton<? super MaterialDialog> cb) { return onPositive(cb); }
        public B setNegativeClickListener(OnButton<? super MaterialDialog> cb) { return onNegative(cb); }
        public B setNegativeListener(OnButton<? super MaterialDialog> cb) { return onNegative(cb); }
        /** Button presses go to the callback, and so does the dismissal. */
        public B setCallback(MaterialDialog.Callback cb) {
            this.callback = cb;
            if (cb != null && !dismissListeners.contains(cb)) dismissListeners.add(cb);
            return self();
        }
        public B callback(MaterialDialog.Callback cb) { return setCallback(cb); }

        /** An icon at the end of the title row; a tap calls the callback with the icon's view. */
        public B addIconAction(int drawableRes, OnIcon<? super MaterialDialog> cb) {
            this.iconRes = drawableRes;
            this.icon = null;
            this.iconCallback = cb;
            return self();
        }
        public B iconButton(int drawableRes, OnIcon<? super MaterialDialog> cb) { return addIconAction(drawableRes, cb); }
        public B iconAction(int drawableRes, OnIcon<? super MaterialDialog> cb) { return addIconAction(drawableRes, cb); }
        public B actionIcon(int drawableRes, OnIcon<? super MaterialDialog> cb) { return addIconAction(drawableRes, cb); }
        public B setHeaderIcon(int drawableRes, OnIcon<? super MaterialDialog> cb) { return addIconAction(drawableRes, cb); }
        public B setIconWithClick(int drawableRes, OnIcon<? super MaterialDialog> cb) { return addIconAction(drawableRes, cb); }
        public B setIconWithAction(int drawableRes, OnIcon<? super MaterialDialog> cb) { return addIconAction(drawableRes, cb); }

        // behaviour
        public B cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            this.canceledOnTouchOutside = cancelable;
            return self();
        }
        public B setCancelable(boolean cancelable) { return cancelable(cancelable); }
        public B setDismissible(boolean cancelable) { return cancelable(cancelable); }
        public B canceledOnTouchOutside(boolean b) { this.canceledOnTouchOutside = b; return self(); }
        public B cancelableOnTouchOutside(boolean b) { return canceledOnTouchOutside(b); }
        public B setCanceledOnTouchOutside(boolean b) { return canceledOnTouchOutside(b); }
        public B setCancelOnTouchOutside(boolean b) { return canceledOnTouchOutside(b); }
        public B setCancelableOnTouchOutside(boolean b) { return canceledOnTouchOutside(b); }
        public B autoDismiss(boolean b) { this.autoDismiss = b; return self(); }
        public B dismissOnClick(boolean b) { return autoDismiss(b); }
        public B autoDismissOnTouch(boolean b) { return autoDismiss(b); }
        public B setAutoDismiss(boolean b) { return autoDismiss(b); }
        public B autoDismissOnPositive(boolean b) { this.autoDismissOnPositive = b; return self(); }
        public B darkTheme(boolean dark) { this.darkTheme = dark; return self(); }
        public B backgroundColor(int color) { this.backgroundColor = color; return self(); }

        // listeners
        public B cancelListener(DialogInterface.OnCancelListener l) { this.cancelListener = l; return self(); }
        public B onCancel(DialogInterface.OnCancelListener l) { return cancelListener(l); }
        public B setOnCancelListener(DialogInterface.OnCancelListener l) { return cancelListener(l); }
        /** Given a button callback, onCancel is the Cancel (negative) button's. */
        public B onCancel(OnButton<? super MaterialDialog> cb) { return onNegative(cb); }
        /**
         * Null is ignored. Every non-null listener is kept, so one added twice runs twice.
         */
        public B dismissListener(DialogInterface.OnDismissListener l) { if (l != null) dismissListeners.add(l); return self(); }
        public B onDismiss(DialogInterface.OnDismissListener l) { return dismissListener(l); }
        public B setDismissListener(DialogInterface.OnDismissListener l) { return dismissListener(l); }
        public B setOnDismissListener(DialogInterface.OnDismissListener l) { return dismissListener(l); }
        /** A Callback given as the dismiss listener gets the button presses too. */
        public B onDismiss(MaterialDialog.Callback cb) { return setCallback(cb); }
        public B backPressListener(OnBackPress<? super MaterialDialog> l) { this.backPressListener = l; return self(); }
        public B setCancelListener(DialogInterface.OnCancelListener l) { return cancelListener(l); }
        public B onShow(DialogInterface.OnShowListener l) { this.showListener = l; return self(); }
        public B showListener(DialogInterface.OnShowListener l) { return onShow(l); }
        public B setShowListener(DialogInterface.OnShowListener l) { return onShow(l); }

        // lists
        public B items(CharSequence... items) { this.items = items; return self(); }
        /**
         * Each element's toString becomes an item, a null element stays a null row, and a null
         * collection clears the items.
         */
        public B items(Collection<?> items) {
            if (items == null) { this.items = null; return self(); }
            List<CharSequence> list = new ArrayList<>();
            for (Object o : items) list.add(o == null ? null : o.toString());
            this.items = list.toArray(new CharSequence[0]);
            return self();
        }
        public B itemIds(int... ids) { this.itemIds = ids; return self(); }
        public B items(int arrayRes) { return items(context.getResources().getTextArray(arrayRes)); }
        public B setItems(CharSequence... items) { return items(items); }
        public B multiChoiceItems(CharSequence... items) { return items(items); }
        public B setItems(Collection<?> items) { return items(items); }
        public B adapter(ListAdapter adapter, OnItem<? super MaterialDialog> cb) { this.adapter = adapter; this.itemsCallback = cb; return self(); }
        public B itemsCallback(OnItem<? super MaterialDialog> cb) { this.itemsCallback = cb; return self(); }
        public B itemsCallbackSingle(OnItem<? super MaterialDialog> cb) { return itemsCallback(cb); }
        public B itemsCallback(int selected, OnChoice<? super MaterialDialog> cb) { return itemsCallbackSingleChoice(selected, cb); }
        /**
         * Sets the starting selection; -1 starts with none.
         */
        public B itemsCallbackSingleChoice(int selected, OnChoice<? super MaterialDialog> cb) {
            this.selectedIndex = selected;
            this.singleChoiceCallback = cb;
            return self();
        }
        public B setItemsCallbackSingleChoice(int selected, OnChoice<? super MaterialDialog> cb) { return itemsCallbackSingleChoice(selected, cb); }
        public B setItemsCallback(int selected, OnChoice<? super MaterialDialog> cb) { return itemsCallbackSingleChoice(selected, cb); }
        public B singleChoice(int selected, OnChoice<? super MaterialDialog> cb) { return itemsCallbackSingleChoice(selected, cb); }
        /**
         * Radio rows without a callback; getSelectedIndex reads the choice back.
         */
        public B singleChoice() { this.singleChoiceMode = true; return self(); }
        public B itemsSingleChoice(int selected, OnChoice<? super MaterialDialog> cb) { return itemsCallbackSingleChoice(selected, cb); }
        public B alwaysCallSingleChoiceCallback() { this.alwaysCallSingleChoiceCallback = true; return self(); }
        /**
         * The array is read once, in the dialog's constructor, which skips null entries.
         */
        public B itemsCallbackMultiChoice(Integer[] selected, OnMultiChoice<? super MaterialDialog> cb) {
            this.selectedIndices = selected;
            this.multiChoiceCallback = cb;
            return self();
        }
        public B setItemsCallbackMultiChoice(Integer[] selected, OnMultiChoice<? super MaterialDialog> cb) { return itemsCallbackMultiChoice(selected, cb); }
        public B itemsCallbackMulti(Integer[] selected, OnMultiChoice<? super MaterialDialog> cb) { return itemsCallbackMultiChoice(selected, cb); }
        public B multiChoice(Integer[] selected, OnMultiChoice<? super MaterialDialog> cb) { return itemsCallbackMultiChoice(selected, cb); }
        public B setMultiChoiceItems(Integer[] selected, OnMultiChoice<? super MaterialDialog> cb) { return itemsCallbackMultiChoice(selected, cb); }
        public B alwaysCallMultiChoiceCallback() { this.alwaysCallMultiChoiceCallback = true; return self(); }

        // input
        public B input(CharSequence hint, CharSequence prefill, boolean allowEmpty, OnInput<? super MaterialDialog> cb) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputAllowEmpty = allowEmpty;
            this.inputCallback = cb;
            return self();
        }
        public B input(CharSequence hint, CharSequence prefill, OnInput<? super MaterialDialog> cb) { return input(hint, prefill, true, cb); }
        public B input(int hint, int prefill, boolean allowEmpty, OnInput<? super MaterialDialog> cb) { return input(text(hint), text(prefill), allowEmpty, cb); }
        public B inputType(int type) { this.inputType = type; return self(); }
        public B setInputType(int type) { return inputType(type); }
        public B setInput(CharSequence hint, CharSequence prefill, boolean allowEmpty, OnInput<? super MaterialDialog> cb) { return input(hint, prefill, allowEmpty, cb); }
        /** Input length from min to max; an input shorter than min can't be confirmed. */
        public B inputRange(int min, int max) {
            // The minimum is checked in updateInputState against the raw length. The maximum
            // becomes a length filter, and 0 leaves the length open.
            this.inputMinLength = min;
            this.inputMaxLength = max;
            return self();
        }
        public B setInputRange(int min, int max) { return inputRange(min, max); }
        public B multiLineInput(boolean b) { return inputMultiline(b); }
        /**
         * Sets the multi line flag. The field itself appears only with an input callback.
         */
        public B setShowInput(boolean b) { return inputMultiline(b); }
        public B allowEmptyInput(boolean b) { this.inputAllowEmpty = b; return self(); }
        public B inputAllowEmpty(boolean b) { return allowEmptyInput(b); }
        public B alwaysCallInputCallback(boolean b) { this.alwaysCallInputCallback = b; return self(); }
        public B alwaysCallInputCallback() { return alwaysCallInputCallback(true); }
        public B setAlwaysCallInput(boolean b) { return alwaysCallInputCallback(b); }
        public B inputMinLines(int n) { this.inputMinLines = n; return self(); }
        /**
         * inputMaxLines and maxLines both set maxLines, which only the input field reads.
         */
        public B inputMaxLines(int n) { this.maxLines = n; return self(); }
        public B minLines(int n) { return inputMinLines(n); }
        public B maxLines(int n) { return inputMaxLines(n); }
        public B inputMultiline(boolean b) { this.inputMultiline = b; return self(); }

        // custom view
        public B customView(View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapInScrollView = wrapInScrollView;
            return self();
        }
        public B customView(int layoutRes, boolean wrapInScrollView) {
            // Inflated without a parent, so the view has no parent to detach from when build()
            // adds it.
            return customView(android.view.LayoutInflater.from(context).inflate(layoutRes, null), wrapInScrollView);
        }
        public B setView(View view, boolean wrapInScrollView) { return customView(view, wrapInScrollView); }
        public B setView(View view) { return customView(view, false); }
        public B setCustomView(View view, boolean wrapInScrollView) { return customView(view, wrapInScrollView); }

        // progress
        public B progress(boolean indeterminate, int max) { return progress(indeterminate, max, false); }
        /**
         * Replaces any earlier progress settings. For example, progress(false, 100, true) gives a
         * bar from 0 to 100 with a 0/100 label.
         */
        public B progress(boolean indeterminate, int max, boolean showMinMax) {
            this.progress = new boolean[]{indeterminate};
            this.progressMax = max;
            this.showMinMax = showMinMax;
            return self();
        }
        public B setProgress(boolean indeterminate, int max) { return progress(indeterminate, max); }
        /**
         * Without an earlier progress call this makes a bar with max 0; after one, it changes only
         * the flag.
         */
        public B indeterminate(boolean indeterminate) {
            if (progress == null) progress = new boolean[]{indeterminate};
            else progress[0] = indeterminate;
            return self();
        }
        public B progressIndeterminate(boolean indeterminate) { return indeterminate(indeterminate); }

        // check boxes under the content; getItems() gives the ticked ones
        public B checkBoxPrompt(CharSequence prompt) { return checkBoxPrompt(prompt, false); }
        /**
         * A single box that replaces any earlier prompts, ticked at start (index 0) when checked
         * is true.
         */
        public B checkBoxPrompt(CharSequence prompt, boolean checked) {
            this.checkBoxPrompts = new CharSequence[]{prompt};
            this.checkBoxChecked = checked ? new Integer[]{0} : null;
            return self();
        }
        public B setCheckBoxPrompt(CharSequence... prompts) { this.checkBoxPrompts = prompts; return self(); }
        /** The boxes ticked at first, and a callback that may refuse each change. */
        public B setCheckBoxCallback(Integer[] checked, OnMultiChoice<? super MaterialDialog> cb) {
            this.checkBoxChecked = checked;
            this.checkBoxCallback = cb;
            return self();
        }

        public MaterialDialog build() {
            // A multiple choice callback with check boxes and no list is the check boxes' callback.
            if (items == null && adapter == null && checkBoxPrompts != null && multiChoiceCallback != null && checkBoxCallback == null) {
                // This swap changes the builder itself. For example, prompts set with
                // itemsCallbackMultiChoice([0], cb) and no items build as box 0 ticked, with cb
                // asked on each box change, and a later build from this builder has no multiple
                // choice callback.
                checkBoxCallback = multiChoiceCallback;
                checkBoxChecked = selectedIndices;
                multiChoiceCallback = null;
                selectedIndices = null;
            }
            // The dialog lays itself out in its constructor, so later changes to the builder's
            // layout settings don't show. Callbacks are still read from the builder at each event.
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog d = build();
            // Shown at once. The dialog is returned so the caller can update or dismiss it later.
            d.show();
            return d;
        }
    }
}
