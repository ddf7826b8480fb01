/*
 * Supplies the rows of a MaterialDialog's item list from dialog.builder.items, inflating layoutRes
 * for each row and filling it according to dialog.mode: plain text, a radio button checked at
 * builder.selectedIndex, or a checkbox checked when dialog.selectedList holds the position. Each
 * row then gets a tag, an optional id from builder.itemIds and a pass through applyDirection,
 * which reorders the button and text children to match the builder's text direction against the
 * device layout direction. The text direction is read once in the constructor, so a later change
 * on the builder does not reach an existing adapter.
 */
package app.download;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import idm.clone.internet.download.manager.pro.R;

public class ChoiceAdapter extends BaseAdapter {

    public final MaterialDialog dialog;
    public final int layoutRes;
    public final TextDirection textDirection;

    public ChoiceAdapter(MaterialDialog dialog, int layoutRes) {
        this.dialog = dialog;
        this.layoutRes = layoutRes;
        this.textDirection = dialog.builder.textDirection;
    }

    @Override
    public int getCount() {
        // A null items array gives an empty list rather than an exception.
        return dialog.builder.items != null ? dialog.builder.items.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // Reads the builder array directly, so position must be below getCount.
        return dialog.builder.items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids tell the list that an id keeps naming one item; because ids are positions,
        // this holds only while builder.items keeps its order.
        return true;
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            // Inflated with the parent for layout params but not attached (false), because the
            // list attaches the returned view itself.
            convertView = LayoutInflater.from(dialog.getContext()).inflate(layoutRes, parent, false);
        }
        switch (dialog.mode) {
            case REGULAR: {
                TextView txtView = convertView.findViewById(R.id.inboxPrimaryText);
                if (txtView != null) {
                    // A maxLines of 0 or less keeps the inflated layout's line settings; 1 forces
                    // one line; a value such as 3 allows up to three lines, and text cut off gets
                    // an ellipsis at the end.
                    if (dialog.builder.maxLines > 0) {
                        if (dialog.builder.maxLines == 1) {
                            txtView.setSingleLine();
                        } else {
                            txtView.setSingleLine(false);
                            txtView.setMaxLines(dialog.builder.maxLines);
                        }
                        txtView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    txtView.setText(dialog.builder.items[position]);
                }

                break;
            }
            case SINGLE: {
                final RadioButton radioButton = convertView.findViewById(R.id.inboxCompoundButton);
                if (dialog.builder.maxLines > 0) {
                    if (dialog.builder.maxLines == 1) {
                        radioButton.setSingleLine();
                    } else {
                        radioButton.setSingleLine(false);
                        radioButton.setMaxLines(dialog.builder.maxLines);
                    }
                    radioButton.setEllipsize(TextUtils.TruncateAt.END);
                }
                // The builder's disabled flag greys out every button while the text is still
                // shown.
                radioButton.setEnabled(!dialog.builder.disabled);
                radioButton.setText(dialog.builder.items[position]);
                dialog.applyWidgetColor(radioButton, dialog.builder.widgetColor);
                // Only the row whose position equals selectedIndex is checked, so an index outside
                // 0 to count-1 leaves every radio button unchecked.
                boolean selected = dialog.builder.selectedIndex == position;
                radioButton.setChecked(selected);
                break;
            }
            case MULTI: {
                final CheckBox checkBox = convertView.findViewById(R.id.inboxCompoundButton);
                if (dialog.builder.maxLines > 0) {
                    if (dialog.builder.maxLines == 1) {
                        checkBox.setSingleLine();
                    } else {
                        checkBox.setSingleLine(false);
                        checkBox.setMaxLines(dialog.builder.maxLines);
                    }
                    checkBox.setEllipsize(TextUtils.TruncateAt.END);
                }
                checkBox.setEnabled(!dialog.builder.disabled);
                checkBox.setText(dialog.builder.items[position]);
                dialog.applyWidgetColor(checkBox, dialog.builder.widgetColor);
                boolean selected = dialog.selectedList.contains(position);
                checkBox.setChecked(selected);
                break;
            }
        }
        // Tag joins position and item text, e.g. position 2 with item "Video" gives "2:Video".
        convertView.setTag(position + ":" + dialog.builder.items[position]);

        // The cast here and the LinearLayout cast in applyDirection require the layout root to be
        // a LinearLayout.
        applyDirection((ViewGroup) convertView);

        if (dialog.builder.itemIds != null) {
            // If itemIds is shorter than items, the later rows get -1, the value of View.NO_ID.
            convertView.setId(position < dialog.builder.itemIds.length ?
                    dialog.builder.itemIds[position] : -1);
        }

        ViewGroup itemView = (ViewGroup) convertView;
        // In two-child rows the background of the compound button is cleared, whichever side it is
        // on; child 0 is checked first.
        if (itemView.getChildCount() == 2) {
            View buttonView = null;
            if (itemView.getChildAt(0) instanceof CompoundButton) {
                buttonView = itemView.getChildAt(0);
            } else if (itemView.getChildAt(1) instanceof CompoundButton) {
                buttonView = itemView.getChildAt(1);
            }
            if (buttonView != null)
                buttonView.setBackground(null);
        }
        return convertView;
    }

    // Moves the compound button to the side the text direction asks for, swapping the text padding.
    public final void applyDirection(ViewGroup v) {
        ((LinearLayout) v).setGravity(Gravity.CENTER_VERTICAL | textDirection.getGravity());
        // Only two-child rows (button and text) are reordered; a one-child REGULAR row only gets
        // the gravity.
        if (v.getChildCount() == 2) {
            // END on a left-to-right device turns [button, text] into [text, button]. Swapping the
            // text's left and right padding keeps the gap on the side that faces the button.
            if (textDirection == TextDirection.END && !isRtl()) {
                if (v.getChildAt(0) instanceof CompoundButton) {
                    CompoundButton buttonView = (CompoundButton) v.getChildAt(0);
                    // Both children are removed and added back so addView appends them in the new
                    // order; once the button is gone the text is child 0, which is why index 0 is
                    // read again. A recycled row that is already reordered fails the instanceof
                    // test, so the swap is not repeated.
                    v.removeView(buttonView);
                    TextView textView = (TextView) v.getChildAt(0);
                    v.removeView(textView);
                    textView.setPadding(textView.getPaddingRight(),
                            textView.getPaddingTop(), textView.getPaddingLeft(),
                            textView.getPaddingBottom());
                    v.addView(textView);
                    v.addView(buttonView);
                }
            } else if (textDirection == TextDirection.START && isRtl()) {
                // START on a right-to-left device turns [text, button] into [button, text], with
                // the same padding swap.
                if (v.getChildAt(1) instanceof CompoundButton) {
                    CompoundButton buttonView = (CompoundButton) v.getChildAt(1);
                    v.removeView(buttonView);
                    TextView textView = (TextView) v.getChildAt(0);
                    v.removeView(textView);
                    textView.setPadding(textView.getPaddingRight(),
                            textView.getPaddingTop(), textView.getPaddingLeft(),
                            textView.getPaddingBottom());
                    v.addView(buttonView);
                    v.addView(textView);
                }
            }
        }
    }


    public final boolean isRtl() {
        // The direction comes from the builder's context configuration, not from the row view.
        return dialog.getBuilder().getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
