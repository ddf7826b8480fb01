package com.weiwangcn.betterspinner.library.material;

import android.content.Context;
import android.util.AttributeSet;
import android.content.res.ColorStateList;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Stand-in for MaterialBetterSpinner of com.weiwangcn.betterspinner:library-material, which is not served here (or is called by names its served version lacks).
 * Only the members the code calls, with their real behaviour.
 */
public class MaterialBetterSpinner extends androidx.appcompat.widget.AppCompatAutoCompleteTextView {

    public MaterialBetterSpinner(Context context) {
        super(context);
    }

    public MaterialBetterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialBetterSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** What the spinner reports to; TorrentFileAdapter is one. */
    public interface a {
        /** True when the list must not open now (the callback tells the user why). */
        boolean ۦۖ۫(android.view.View view);
    }

    private int selectedIndex = -1;
    private a callback;
    private AdapterView.OnItemClickListener userListener;

    {
        setKeyListener(null);
        setCursorVisible(false);
        setThreshold(0);
        // A tap lists every item, not only those that start with the shown text.
        setOnClickListener(v -> {
            if (callback == null || !callback.ۦۖ۫(v)) {
                performFiltering("", 0);
                showDropDown();
            }
        });
        super.setOnItemClickListener((parent, view, position, id) -> {
            selectedIndex = position;
            if (userListener != null) userListener.onItemClick(parent, view, position, id);
        });
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        userListener = listener;
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && getWindowToken() != null && (callback == null || !callback.ۦۖ۫(this))) showDropDown();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /** Selects the item and shows its text. */
    public void setSelectedIndexAndText(int index) {
        selectedIndex = index;
        ListAdapter adapter = getAdapter();
        if (adapter != null && index >= 0 && index < adapter.getCount()) {
            Object item = adapter.getItem(index);
            setText(item == null ? null : item.toString(), false);
        }
    }

    /** Shows the text without filtering the list. */
    public void setSelectedText(String text) {
        setText(text, false);
    }

    public void setBaseColor(Integer color) {
        if (color == null) return;
        setTextColor(color);
        setHintTextColor((color & 0x00FFFFFF) | 0x44000000);
    }

    public void setMetTextColor(ColorStateList colors) {
        setTextColor(colors);
    }

    public void setCallback(a callback) {
        this.callback = callback;
    }

    public a getCallback() {
        return callback;
    }

    @Override
    public android.os.Parcelable onSaveInstanceState() {
        android.os.Bundle state = new android.os.Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putInt("selectedIndex", selectedIndex);
        return state;
    }

    @Override
    public void onRestoreInstanceState(android.os.Parcelable state) {
        if (state instanceof android.os.Bundle) {
            android.os.Bundle bundle = (android.os.Bundle) state;
            selectedIndex = bundle.getInt("selectedIndex", -1);
            super.onRestoreInstanceState(bundle.getParcelable("super"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }
}
