/*
 * Shows a transient message bar with an optional action button, which hides itself after a delay.
 * Each show() cancels any pending hide on the main-thread handler and schedules a new one. Hiding
 * by timer, by action click or by hide() goes through one helper, which also mirrors the
 * visibility onto registered extra views. Every visibility change on this view, from any caller,
 * is reported to the VisibilityCallback.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.R;

import java.util.HashSet;
import java.util.Set;

public class SnackView extends LinearLayout {

    private TextView title, action;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Views that appear and disappear with the bar. Because this is a set, adding a view twice has
     * no effect, and addAdditionalView ignores null.
     */
    private final Set<View> additionalViews = new HashSet<>();
    private VisibilityCallback visibilityCallback;

    public interface VisibilityCallback {
        void onVisibility(SnackView view, int visibility);
    }

    public void setVisibilityCallback(VisibilityCallback visibilityCallback) {
        this.visibilityCallback = visibilityCallback;
    }

    private volatile boolean initialized = false;

    public SnackView(Context context) {
        super(context);
    }

    public SnackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SnackView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Binding after inflation means title and action exist before the first show(). show()
        // calls setup again, which returns early once it is done.
        setupSnackView();
    }

    private void setupSnackView() {
        try {
            if (initialized) {
                return;
            }

            title = (TextView) findViewById(R.id.title);
            action = (TextView) findViewById(idm.clone.internet.download.manager.pro.R.id.action);

            initialized = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void show(final CharSequence msg, final CharSequence actionTitle, final Runnable actionRunnable, int duration) {
        // Defaults to INVISIBLE, which keeps the bar's layout space; passing GONE to the other
        // overload frees that space.
        show(msg, actionTitle, actionRunnable, duration, INVISIBLE);
    }

    public void show(final CharSequence msg, final CharSequence actionTitle, final Runnable actionRunnable, int duration, int hideVisibility) {
        setupSnackView();
        title.setText(msg);
        if (!TextUtils.isEmpty(actionTitle) && actionRunnable != null) {
            action.setText(actionTitle);
            action.setOnClickListener((v) -> {
                // Clicking the action cancels the timer and hides the bar before running the
                // runnable.
                mHandler.removeCallbacksAndMessages(null);
                setVisibility(this, hideVisibility);
                actionRunnable.run();
            });
        } else {
            action.setText(null);
            action.setOnClickListener(null);
        }
        // Clearing pending messages restarts the timer, so back-to-back calls show the latest text
        // for its full duration.
        mHandler.removeCallbacksAndMessages(null);
        // Delay examples: a duration of 1500 waits 3000 ms, and a duration of 5000 waits 5000 ms.
        setVisibility(this, VISIBLE);
        // auto-hide, shown for at least 3 seconds
        mHandler.postDelayed(() -> {
            setVisibility(this, hideVisibility);
        }, Math.max(duration, 3000));
    }

    private boolean setVisibility(View view, int visibility) {
        // Acts only when this view's visibility changes. The extra views are then set to the same
        // value, and true reports that a change happened.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            for (View additionalView : additionalViews) {
                additionalView.setVisibility(visibility);
            }
            return true;
        }
        return false;
    }

    public void hide() {
        hide(INVISIBLE);
    }

    public void hide(int hideVisibility) {
        mHandler.removeCallbacksAndMessages(null);
        setVisibility(this, hideVisibility);
    }

    public void destroy() {
        // Cancels a pending hide so the posted runnable does not run after the owner is done with
        // the view.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void addAdditionalView(View view) {
        if (view != null) {
            additionalViews.add(view);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibilityCallback != null) {
            visibilityCallback.onVisibility(this, visibility);
        }
    }
}
