/*
 * Draws a download progress bar on a LinearLayout's canvas, either as one filled bar or as
 * numParts equal segments that each fill by their own fraction. Callers set the part count with
 * setNumPart, then the per-part fractions with setListPercentThreadDownload, and must trigger the
 * redraw themselves, since neither of those invalidates; setProgressPercent and setProgressColor
 * redraw on their own. The colour has a current and a default value: applyProgressColor with
 * forceApply updates both, and the restore and reset methods copy the default back. With
 * respectGlobalHeight set, onDraw narrows the bar to the height stored in the settings.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.download.DbUtils2;
import app.download.ResourceIds;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProgressView extends LinearLayout {
    /**
     * Holds one fraction per part, indexed by part number; getPartPercent reads out-of-range or
     * null entries as 0.
     */
    public final List<Float> partPercents = new ArrayList<>();
    public Paint progressPaint, gapPaint;
    public int numParts;

    public int progressColor = 0, defaultProgressColor = 0, gapColorRes = R.color.transparent;

    /**
     * Fraction of the width filled in single-part mode: 0.2 on a 400px view fills 80px.
     */
    public float progressPercent = 0.2f;

    /**
     * Filled lazily by get3DpInPx so the dp conversion runs only once.
     */
    public Integer threeDpPx = null;

    public boolean respectGlobalHeight = false;

    public ProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public ProgressView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private int get3DpInPx() {
        if (threeDpPx == null) {
            threeDpPx = DbUtils2.dpToPx(3.0f);
        }

        return threeDpPx;
    }

    @Override
    public void onDraw(Canvas canvas) {
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);

        // y1 and height are the top and bottom edges of the filled area; without the global-height
        // setting they span the whole view.
        float width = getWidth(), y1 = 0, height;

        if (respectGlobalHeight) {
            final int globalHeight = DbUtils2.getSettings(getContext()).getCustomProgressHeight();

            if (globalHeight > 0) {
                if (DbUtils2.getSettings(getContext()).isProgressAtBottom()) {
                    // In bottom mode the bar ends 3dp above the view's bottom and is globalHeight
                    // tall. With a 30px view, 9px for 3dp and globalHeight 6, height is 21 and y1
                    // is 15, so the bar covers 15 to 21; if globalHeight does not fit, the full
                    // view height is used from 0.
                    height = getHeight() - get3DpInPx();

                    if (globalHeight < height) {
                        y1 = height - globalHeight;
                    } else {
                        height = getHeight();
                    }
                } else {
                    // In top mode the bar starts 3dp down and is globalHeight tall. With the same
                    // numbers globalHeightPx is 15, so the bar covers 9 to 15; a value not under
                    // the view height falls back to the full view.
                    final int globalHeightPx = globalHeight + get3DpInPx();

                    height = globalHeightPx < getHeight() ? globalHeightPx : getHeight();

                    if (globalHeightPx < getHeight()) {
                        y1 = get3DpInPx();
                    }
                }
            } else {
                height = getHeight();
            }
        } else {
            height = getHeight();
        }

        if (numParts <= 1) {
            canvas.drawRect(0, y1, width * progressPercent, height, progressPaint);
        } else {
            // Each part gets an equal slot: width 400 with 4 parts gives 100px slots, so part 2
            // starts at 200.
            final float part = width / (float) numParts;
            float partLeft;

            for (int i = 0; i < numParts; ++i) {
                // a 1px gap separates a part from an unfinished previous part
                if (i != 0 && getPartPercent(i - 1) != 1.0f) {
                    partLeft = part * (float) i;

                    // The gap line starts at 0 rather than y1, so it is taller than the fill when
                    // the bar is narrowed from the top.
                    canvas.drawRect(partLeft, 0, partLeft + 1, height, gapPaint);

                    partLeft += 1;
                } else {
                    partLeft = part * (float) i;
                }

                // A part at 0.5 in a 100px slot fills 50px; after a gap, the fill starts 1px
                // further right.
                final float partRight = partLeft + part * getPartPercent(i);

                canvas.drawRect(partLeft, y1, partRight, height, progressPaint);
            }
        }
    }

    /**
     * Rebuilds partPercents with exactly numParts entries, so setNumPart has to come first. Keys
     * missing from the map become 0, a null map gives all zeros, and nothing is redrawn here.
     */
    public void setListPercentThreadDownload(final Map<Integer, Float> percents) {
        partPercents.clear();

        try {
            if (percents == null) {
                for (int i = 0; i < numParts; ++i) {
                    partPercents.add(0.0f);
                }
            } else {
                for (int i = 0; i < numParts; ++i) {
                    partPercents.add(!percents.containsKey(i) ? Float.valueOf(0.0f) : percents.get(i));
                }
            }
        } catch (final NullPointerException e) {
            if (percents == null) {
                partPercents.clear();

                for (int i = 0; i < numParts; ++i) {
                    partPercents.add(0.0f);
                }
            }
        }
    }

    public void setNumPart(final int numParts) {
        this.numParts = numParts;
    }

    public void setProgressColor(final int progressColor) {
        this.progressColor = progressColor;

        invalidate();
        requestLayout();
    }

    public void setProgressPercent(final float progressPercent) {
        this.progressPercent = progressPercent;

        invalidate();
        requestLayout();
    }

    public void setRespectGlobalCustomProgressHeightSettings(final boolean state) {
        respectGlobalHeight = state;
    }

    /**
     * With forceApply, the colour also becomes the default that restoreProgressColor returns to.
     */
    public void applyProgressColor(final int color, final boolean forceApply) {
        if (forceApply) {
            defaultProgressColor = color;
        }

        setProgressColor(color);
    }

    public void restoreProgressColor() {
        // Only the field changes here; resetProgressColor adds the redraw.
        progressColor = defaultProgressColor;
    }

    public final void init(Context context, AttributeSet attrs) {
        try {
            // A LinearLayout skips onDraw unless this is turned off, so without it no progress
            // would be painted.
            setWillNotDraw(false);

            numParts = 1;
            progressPaint = new Paint();
            gapPaint = new Paint();
            gapPaint.setStyle(Paint.Style.FILL);
            gapPaint.setAntiAlias(true);
            // gapColorRes already holds its field value here, because field initialisers run
            // before the constructor body calls init.
            gapPaint.setColor(context.getResources().getColor(gapColorRes));

            if (attrs != null) {
                // Index 0 of the styled attributes is read as the progress colour and index 1 as
                // the percent, defaulting to 0 and 0.2.
                final TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.progressViewAttrs, 0, 0);

                try {
                    progressColor = typedArray.getInteger(0, 0);
                    defaultProgressColor = progressColor;

                    progressPercent = typedArray.getFloat(1, 0.2f);
                } finally {
                    typedArray.recycle();
                }
            }

            final Integer backgroundColor = DbUtils2.getSettings(context).getBackgroundColor();

            if (backgroundColor != null) {
                setBackgroundColor(backgroundColor);
            }
        } catch (final Throwable e) {
        }
    }

    public final float getPartPercent(int index) {
        // Guards every index, so onDraw can ask for parts the list does not hold yet and get 0.
        return index < 0 || index >= partPercents.size() || partPercents.get(index) == null ? 0.0f : partPercents.get(index);
    }

    public void refreshBackground(final Context context) {
        final Integer backgroundColor = DbUtils2.getSettings(context).getBackgroundColor();

        if (backgroundColor != null) {
            setBackgroundColor(backgroundColor);
        } else {
            // Unlike init, a missing setting here clears the background instead of keeping the
            // previous one.
            setBackgroundResource(0);
        }
    }

    /** Back to the default progress colour, redrawn. */
    public void resetProgressColor() {
        restoreProgressColor();
        invalidate();
    }

    /** Clears what an earlier bind left: the background comes from the settings again. */
    public void resetStyle(Context context) {
        refreshBackground(context);
    }

    public void setTrackColor(Integer color, boolean forceApply) {
        // A null colour leaves both the current and the default colour unchanged.
        if (color != null) applyProgressColor(color, forceApply);
    }
}
