/*
 * Shows a promo banner that builds itself from four child views: an icon, a title, a rating bar
 * and an install row. Once all four are found, it sets the title text and starts a Timer that
 * fires every 250 ms. Each tick is posted to a main-thread Handler, which steps the views through
 * a ten-tick show-and-hide cycle. Setup is tried both after inflation and on attach. Detaching
 * cancels the timer and clears the initialized flag, so the next attach starts a fresh cycle.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import butterknife.R;

import java.util.Timer;
import java.util.TimerTask;

public class BannerView extends RelativeLayout {
    public LinearLayout installLayout;
    public RatingBar ratingBar;
    public MyTextView titleView;
    public ImageView iconView;
    public Timer timer;
    public Handler handler;
    /**
     * Starts at -1 so the first posted step makes it 0, which hides everything. Steps 1 to 4 then
     * reveal one view each, 250 ms apart, and steps 5 to 9 change nothing. One full cycle
     * therefore lasts 2.5 s.
     */
    public long tick = -1;
    /**
     * Guards initViews so that only one timer runs per attachment. It is set only after all four
     * child views are found.
     */
    public boolean initialized = false;

    public BannerView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        // The Timer thread must not touch views, so each tick is handed to this main-looper
        // Handler.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public BannerView(final Context context, final AttributeSet attributeSet, final int n) {
        super(context, attributeSet, n);
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Covers first-time setup, once the inflated children can be found by id.
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the cycle after an earlier detach has cancelled the timer and cleared the flag.
        initViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            timer.cancel();
        }
        // Lets the next onAttachedToWindow pass the guard in initViews and schedule a new timer.
        initialized = false;
    }

    public void initViews() {
        if (initialized) return;
        try {
            // Each view is looked up only while its field is null, so a later call only retries
            // the lookups that failed.
            if (iconView == null) {
                iconView = (ImageView) findViewById(R.id.icon);
            }
            if (titleView == null) {
                titleView = (MyTextView) findViewById(R.id.title);
            }
            if (installLayout == null) {
                // The install and rating ids come from a different R class than the icon and title
                // ids.
                installLayout = (LinearLayout) findViewById(idm.clone.internet.download.manager.pro.R.id.install);
            }
            if (ratingBar == null) {
                ratingBar = (RatingBar) findViewById(idm.clone.internet.download.manager.pro.R.id.rating);
            }
            // If any view is still missing, initialized stays false and no timer starts, so the
            // next call tries again.
            if (iconView != null && titleView != null && installLayout != null && ratingBar != null) {
                titleView.setText(Html.fromHtml("1DM+: Fastest download manager (<b>$1.99</b>)"));
                initialized = true;
                // Cancels any earlier timer so that two timers never advance tick at once.
                if (timer != null) {
                    timer.cancel();
                }
                // The schedule below runs its first task at once and then repeats at a 250 ms
                // period.
                timer = new Timer();
                // reveal the banner parts one after another, then hide them all again
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Cancelling stops only later runs; this tick is still posted. While
                            // attached, initialized stays true, so initViews starts no new timer.
                            if (getVisibility() == View.GONE) {
                                timer.cancel();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // This runs only on the main thread, so tick needs no
                                    // synchronization. For example, tick 13 gives 13 % 10 == 3,
                                    // which reveals the rating bar.
                                    tick = tick + 1;
                                    if (tick % 10 == 0) {
                                        iconView.setVisibility(View.GONE);
                                        titleView.setVisibility(View.GONE);
                                        ratingBar.setVisibility(View.GONE);
                                        installLayout.setVisibility(View.GONE);
                                    } else if (tick % 10 == 1) {
                                        iconView.setVisibility(View.VISIBLE);
                                    } else if (tick % 10 == 2) {
                                        titleView.setVisibility(View.VISIBLE);
                                    } else if (tick % 10 == 3) {
                                        ratingBar.setVisibility(View.VISIBLE);
                                    } else if (tick % 10 == 4) {
                                        installLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        } catch (Exception e) {

                        }
                    }
                }, 0, 250);
            }
        } catch (Exception e) {

        }
    }
}
