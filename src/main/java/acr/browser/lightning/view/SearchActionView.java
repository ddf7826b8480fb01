/*
 * Implements a find bar. show() binds and tints the child views once, then connects text edits,
 * editor actions, next, previous and close to a Callback that receives the current query. Every
 * listener reads the callback field when it fires, so setCallback may be called at any time. The
 * white-toolbar tint check, however, only sees a callback set before the first show(). hide() and
 * show() clear the text and toggle visibility, then report onCollapse or onExpand.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.NonCustomColorImageView;
import com.rengwuxian.materialedittext.NonCustomColorTextView;

import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;

public class SearchActionView extends LinearLayoutCompat {
    /**
     * These fields are null until setup succeeds, so enableNextPrevious and setCounterText need
     * show() to have run first.
     */
    private MaterialEditText search;
    private NonCustomColorTextView counter;
    private NonCustomColorImageView previous, next;

    public SearchActionView(Context context) {
        super(context);
    }

    public SearchActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public interface Callback {
        void onExpand(SearchActionView view);

        void onCollapse(SearchActionView view);

        void onQueryTextChange(SearchActionView view, String newText);

        void onQueryTextSubmit(SearchActionView view, String query);

        void onNext(SearchActionView view, String query);

        void onPrevious(SearchActionView view, String query);

        boolean isToolbarBackgroundWhite();
    }

    private Callback callback;
    /**
     * Set only after a setup that completes, so a setup that throws is retried by the next show().
     */
    private volatile boolean initialized = false;

    private int disableColor = Color.GRAY;

    private void setupSearchView() {
        try {
            if (initialized) {
                return;
            }
            search = findViewById(R.id.search);
            counter = findViewById(R.id.counter);
            View separator = findViewById(R.id.separator);
            previous = findViewById(R.id.previous);
            next = findViewById(R.id.next);

            NonCustomColorImageView close = findViewById(R.id.close);

            // The Integer from DbUtils2.getIconColor wins. If it is null and the callback reports
            // a white toolbar, the light-theme icon color is used instead. If it is still null, no
            // tint is applied and disableColor stays gray.
            Integer color = DbUtils2.getInstance(getContext()).getIconColor();
            if (color == null && callback != null) {
                if (callback.isToolbarBackgroundWhite()) {
                    color = ContextCompat.getColor(getContext(), R.color.icon_light_theme);
                }
            }
            // For example, 0xFF2196F3 keeps its RGB and takes alpha 0x44, giving disableColor
            // 0x442196F3, which is about 27% opaque.
            if (color != null) {

                search.setBaseColor(color);
                counter.setTextColor(color);
                separator.setBackgroundColor(color);
                previous.setCustomColor(color);
                next.setCustomColor(color);
                close.setCustomColor(color);

                // same color with reduced alpha for disabled buttons
                disableColor = (color & 0x00FFFFFF) | 0x44000000;
            }

            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This also fires for the setText("") in show() and hide(), so the callback
                    // sees an empty query each time the bar opens or closes.
                    if (callback != null) {
                        callback.onQueryTextChange(SearchActionView.this, s.toString());
                    }
                }
            });
            // Returning true consumes every editor action, whatever the actionId, and submits the
            // current text.
            search.setOnEditorActionListener((v, actionId, event) -> {
                if (callback != null) {
                    callback.onQueryTextSubmit(SearchActionView.this, DbUtils2.asString(search.getText()));
                }
                return true;
            });
            next.setOnClickListener((v) -> {
                if (callback != null) {
                    callback.onNext(this, DbUtils2.asString(search.getText()));
                }
            });
            previous.setOnClickListener((v) -> {
                if (callback != null) {
                    callback.onPrevious(this, DbUtils2.asString(search.getText()));
                }
            });
            close.setOnClickListener((v) -> {
                hide();
            });

            initialized = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void enableNextPrevious(boolean enabled) {
        // Passes the flag and disableColor to both buttons through ۦۖ۬.
        previous.ۦۖ۬(enabled, disableColor);
        next.ۦۖ۬(enabled, disableColor);
    }

    public void setCounterText(CharSequence counterText) {
        counter.setText(counterText);
    }

    public void hide() {
        // Acts only when the bar is not already GONE, so onCollapse fires once per close. The text
        // is cleared first, so onQueryTextChange with an empty string arrives before onCollapse.
        if (getVisibility() != GONE) {
            search.setText("");
            setVisibility(GONE);
            DownloadHelper.hideKeyboard(search);
            if (callback != null) {
                callback.onCollapse(this);
            }
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void show() {
        setupSearchView();
        // Setup runs before this check, so it happens even when the bar is already visible. A
        // visible bar is left as it is, and onExpand is not repeated.
        if (getVisibility() != VISIBLE) {
            search.setText("");
            setVisibility(VISIBLE);
            search.requestFocus();
            DownloadHelper.showKeyboard(getContext());
            if (callback != null) {
                callback.onExpand(this);
            }
        }
    }

}
