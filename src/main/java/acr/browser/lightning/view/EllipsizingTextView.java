package acr.browser.lightning.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.rengwuxian.materialedittext.ETextView;

import idm.clone.internet.download.manager.pro.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EllipsizingTextView extends ETextView {
    /**
     * Matches a trailing run of . , … ; : or whitespace, which may be empty, so find() always
     * succeeds. For "Hello, world. " the match starts at 12.
     */
    private final Pattern DEFAULT_END_PUNCTUATION = Pattern.compile("[.,\u2026;:\\s]*$", Pattern.DOTALL);
    private final ConcurrentHashMap<String, EllipsizeListener> ellipsizeListeners = new ConcurrentHashMap<>();
    private CharSequence ELLIPSIS_TEXT_LESS;
    private CharSequence ELLIPSIS_TEXT_MORE;
    private Pattern endPunctuationPattern;
    private CharSequence fullText;
    private boolean isEllipsized;
    private boolean isStale;
    private boolean programmaticChange;
    /**
     * Kept in step with setLineSpacing so working layouts wrap the same way as the drawn text.
     */
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0.0f;
    private int maxLines;
    private int maxLinesInternal = Integer.MAX_VALUE;
    private boolean enableLess = false;
    private boolean ellipsizeNeeded = true;

    public EllipsizingTextView(Context context) {
        super(context);
        init(context, null);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private Layout createWorkingLayout(CharSequence workingText) {
        // Measured at the view's inner width so line counts match what is drawn.
        return new StaticLayout(workingText, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineAdditionalVerticalPadding, false);
    }

    private CharSequence getEllipsisStringLess() {
        // Built once as "…" plus the coloured word, then reused.
        if (ELLIPSIS_TEXT_LESS == null) {
            final Spannable spannable = new SpannableString(getEllipsizedTextLess());
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.ellipsistextcolor)),
                    0, getEllipsizedTextLess().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ELLIPSIS_TEXT_LESS = TextUtils.concat("…", spannable);
        }
        return ELLIPSIS_TEXT_LESS;
    }

    private CharSequence getEllipsisStringMore() {
        if (ELLIPSIS_TEXT_MORE == null) {
            final Spannable spannable = new SpannableString(getEllipsizedTextMore());
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.ellipsistextcolor)),
                    0, getEllipsizedTextMore().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ELLIPSIS_TEXT_MORE = TextUtils.concat("…", spannable);
        }
        return ELLIPSIS_TEXT_MORE;
    }

    private String getEllipsizedTextLess() {
        return getContext().getString(R.string.less).toLowerCase();
    }

    private String getEllipsizedTextMore() {
        return getContext().getString(R.string.more).toLowerCase();
    }

    private int getFullyVisibleLinesCount() {
        // An empty layout still has one line, which gives the height of a single line.
        Layout tempLayout = createWorkingLayout("");
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int lineHeight = tempLayout.getLineBottom(0);
        // Rounded down, so a partly visible last line does not count. Example: height 100 and line
        // height 40 give 2.
        return height / lineHeight;
    }

    private int getLinesCount() {
        if (this.ellipsizingLastFullyVisibleLine()) {
            int fullyVisibleLinesCount = this.getFullyVisibleLinesCount();
            return fullyVisibleLinesCount == -1 ? 1 : fullyVisibleLinesCount;
        } else {
            // A fixed maxLines wins. With no limit, the count comes from the view height.
            return this.maxLines;
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // Ellipsizing is handled by this view itself
        super.setEllipsize(null);

        // Get default maxLines attribute if it exists
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLines});
        // With no maxLines attribute this is MAX_VALUE, which puts the view in height-driven mode.
        // The value is kept as the "less" threshold even after later setMaxLines calls.
        maxLinesInternal = a.getInt(0, Integer.MAX_VALUE);
        this.setMaxLines(maxLinesInternal);
        a.recycle();

        setEndPunctuationPattern(DEFAULT_END_PUNCTUATION);
    }

    private void resetText() {
        ellipsizeNeeded = true;
        CharSequence workingText = fullText;
        boolean ellipsized = false;
        Layout layout = createWorkingLayout(workingText);
        int linesCount = getLinesCount();

        // Taken when the text fits in the allowed lines, so it is not shortened.
        if (layout.getLineCount() <= linesCount) {
            // The "less" suffix is added only when enabled and the full text runs past the
            // maxLines read at init. Otherwise no suffix is needed.
            if (enableLess && layout.getLineCount() > maxLinesInternal) {
                // Spanned text is edited in a builder to keep its spans. replaceFirst returns a
                // String and would drop them.
                if (fullText instanceof Spanned) {
                    final SpannableStringBuilder ssb = new SpannableStringBuilder(fullText);
                    final Matcher lessMatcher = endPunctuationPattern.matcher(fullText);
                    if (lessMatcher.find()) {
                        ssb.replace(lessMatcher.start(), fullText.length(), getEllipsisStringLess());
                    }
                    workingText = ssb;
                } else {
                    workingText = TextUtils.concat(endPunctuationPattern.matcher(fullText).replaceFirst(""),
                            getEllipsisStringLess());
                }
            } else {
                ellipsizeNeeded = false;
            }
        } else {
            // Setup the ellipsizedText with the correct MORE
            CharSequence subText = fullText;
            // Index just past the last character of the last allowed line.
            int lineEndIndex = layout.getLineEnd(linesCount - 1);

            // Cut back word by word until the text plus the "more" suffix fits
            do {
                subText = subText.subSequence(0, lineEndIndex);
                layout = createWorkingLayout(TextUtils.concat(subText, getEllipsisStringMore()));
                lineEndIndex = subText.toString().lastIndexOf(' ');
            } while (layout.getLineCount() > linesCount && lineEndIndex != -1);

            ellipsized = true;

            if (subText instanceof Spanned) {
                final SpannableStringBuilder ssb = new SpannableStringBuilder(subText);
                final Matcher moreMatcher = endPunctuationPattern.matcher(subText);
                if (moreMatcher.find()) {
                    ssb.replace(moreMatcher.start(), subText.length(), getEllipsisStringMore());
                }
                workingText = ssb;
            } else {
                workingText = TextUtils.concat(endPunctuationPattern.matcher(subText).replaceFirst(""),
                        getEllipsisStringMore());
            }
        }

        // setText only when the text differs. The flag keeps onTextChanged from saving the
        // shortened text as fullText, and finally clears it even if setText throws.
        if (!workingText.equals(getText())) {
            programmaticChange = true;
            try {
                setText(workingText);
            } finally {
                programmaticChange = false;
            }
        }

        // Cleared so onDraw skips recomputing until text, size, lines or padding change again.
        isStale = false;

        // Notify any listeners
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
        }

        // Listeners are called on every recompute, whether or not the state changed.
        for (final Map.Entry<String, EllipsizeListener> listener : ellipsizeListeners.entrySet()) {
            listener.getValue().ellipsizeStateChanged(this, listener.getKey(),
                    ellipsizeNeeded, ellipsized);
        }
    }

    /**
     * Registers a listener under the given key, replacing any listener already
     * registered with that key.
     */
    public void addEllipsizeListener(final String key, final EllipsizingTextView.EllipsizeListener listener) {
        // An empty key counts as missing, just like a null listener.
        if (TextUtils.isEmpty(key) || listener == null) {
            throw new NullPointerException();
        }

        ellipsizeListeners.put(key, listener);
    }

    /**
     * Offer access to the check to know if we should be ellipsizing the last
     * fully visible line or not.
     */
    public boolean ellipsizingLastFullyVisibleLine() {
        return maxLines == Integer.MAX_VALUE;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    public boolean isEllipsizeNeeded() {
        return ellipsizeNeeded;
    }

    public boolean isEnableLess() {
        return enableLess;
    }

    /**
     * On draw, the text is recalculated if a relevant property has changed.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (isStale) {
            // Done at draw time, when the width and height used by the layouts are known.
            resetText();
        }

        super.onDraw(canvas);
    }

    /**
     * When the size changes, we might need to relayout because the ellipsized
     * line may be hidden now that the view is expanded or vice versa.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The wrap width affects every mode and the height affects height-driven mode.
        isStale = true;
    }

    /**
     * Text set from outside is saved so it can be read back later in
     * resetText(); changes made by resetText() itself are ignored.
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);

        if (!programmaticChange) {
            // fullText is the only source of the untruncated text, so it is updated only for
            // outside changes.
            fullText = text;
            isStale = true;
        }
    }

    public void removeEllipsizeListener(final String key) {
        ellipsizeListeners.remove(key);
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Ellipsize settings are not respected
    }

    public void setEnableLess(boolean enableLess) {
        this.enableLess = enableLess;
    }

    public void setEndPunctuationPattern(Pattern pattern) {
        this.endPunctuationPattern = pattern;
    }

    /**
     * Sets spacing.
     */
    @Override
    public void setLineSpacing(float add, float mult) {
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    /**
     * Sets the max lines and marks the text as stale.
     */
    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        this.maxLines = maxlines;
        this.isStale = true;
    }

    /**
     * Sets the padding and, when ellipsizing the last fully visible line,
     * marks the text as stale.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        // Padding changes the usable height, which only height-driven mode depends on.
        if (this.ellipsizingLastFullyVisibleLine()) {
            this.isStale = true;
        }
    }

    // ========================================================================================
    // Inner Classes
    // ========================================================================================

    /**
     * Used for listening to ellipsize events.
     */
    public interface EllipsizeListener {
        /**
         * This method is called to notify you that the ellipsize state (not the
         * ellipsize string) has changed.
         *
         * @param ellipsizingTextView The view, that reports a change in the ellipsize state
         * @param status              Ellipsized ellipsized status
         */
        void ellipsizeStateChanged(EllipsizingTextView ellipsizingTextView, String key, boolean needed, boolean status);
    }
}
