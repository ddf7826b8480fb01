/*
 * A settings-screen row that edits one whole number with a seek bar or a typed entry, clamped to
 * the range min..max. The constructors read the limits and display options from XML, or use fixed
 * defaults when there are none. onBindView loads the stored number, wires the bar and the edit
 * button, and shows the value through refreshValueText. A finished drag or a saved dialog entry
 * goes through updateValue, is written with persistInt, and is then announced with notifyChanged
 * and callChangeListener. Every persisted read and write goes to the DbUtils2.getPrefs store under
 * the preference key.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.ESeekBar;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.LTextView;

import app.download.ResourceIds;
import app.download.Sentiment;
import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.ThemeAware;

import idm.clone.internet.download.manager.pro.R;

public class SeekPreference extends Preference implements SeekBar.OnSeekBarChangeListener, ThemeAware {

    /**
     * Lower bound enforced by clamping in onBindView and updateValue; the bar itself starts at 0,
     * so progress below min is pulled back up.
     */
    public int min;
    public int max;
    /**
     * When above 1, the shown and typed number is value times multiplier, while value itself is
     * what gets stored.
     */
    public int multiplier;
    public boolean showPercent = false;
    /**
     * When false, the label and dialog show value + 1, so a stored 0 reads as 1.
     */
    public boolean startsAtZero = false;
    public boolean kbPerSecond = false;
    public String unit;
    public boolean rateFlag = false;
    /**
     * Text shown in place of the number when value is at or below min; null unless given in XML.
     */
    public String customValue;

    /**
     * Non-null once onBindView has run; applyTheme uses this to choose between theming now and
     * deferring.
     */
    public View boundView;
    public int value;

    public LTextView summaryView;
    public ETextView valueView;
    public ETextView titleView;
    public ESeekBar seekBar;
    public EImageView setValueButton;
    /**
     * Theme stored by applyTheme while no view is bound, applied at the end of the next
     * onBindView.
     */
    public Resources.Theme pendingTheme;
    public boolean themePending = false;

    public SeekPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(attrs);
    }

    public SeekPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    public SeekPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public SeekPreference(Context context) {
        super(context);
        initialize(null);
    }

    public static void onInputChanged(AppDialog dialog, CharSequence input) {
    }

    /**
     * Each persisted getter reads the DbUtils2 store by key and returns the caller's default if
     * that store throws.
     */
    @Override
    public boolean getPersistedBoolean(boolean defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getBoolean(getKey(), defaultReturnValue);
        } catch (Throwable e) {
            return defaultReturnValue;
        }
    }

    @Override
    public float getPersistedFloat(float defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getFloat(getKey(), defaultReturnValue);
        } catch (Throwable e) {
            return defaultReturnValue;
        }
    }

    @Override
    public int getPersistedInt(int defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getInt(getKey(), defaultReturnValue);
        } catch (Throwable e) {
            return defaultReturnValue;
        }
    }

    @Override
    public long getPersistedLong(long defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getLong(getKey(), defaultReturnValue);
        } catch (Throwable e) {
            return defaultReturnValue;
        }
    }

    @Override
    public String getPersistedString(String defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getString(getKey(), defaultReturnValue);
        } catch (Throwable e) {
            return defaultReturnValue;
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        boundView = view;

        value = getPersistedInt(value);
        if (value < min)
            value = min;
        if (value > max)
            value = max;

        valueView = view.findViewById(R.id.seekbar_value);
        seekBar = view.findViewById(R.id.seekbar);
        setValueButton = view.findViewById(R.id.set_value);

        // Only the upper limit goes to the bar; the lower limit is enforced by updateValue
        // instead.
        seekBar.setMax(max);
        seekBar.setOnSeekBarChangeListener(this);
        // The listener is attached before this call, but onProgressChanged ignores changes not
        // made by the user, so it does not re-enter updateValue.
        seekBar.setProgress(value);
        refreshValueText();

        titleView = (ETextView) view.findViewById(android.R.id.title);
        summaryView = (LTextView) view.findViewById(android.R.id.summary);

        titleView.setSingleLine(false);

        // With custom colours on, the title, summary, value text and button are given computed
        // disabled colours, the same way setEnabled does.
        if (DbUtils2.getThemePrefs(getContext()).isCustomColors()) {
            final Integer baseColor = DbUtils2.getThemePrefs(getContext()).getBaseColor();
            final Integer accentColor = DbUtils2.getThemePrefs(getContext()).getAccentColor();
            int disabledAlpha = DbUtils2.getThemePrefs(getContext()).getDisabledAlpha();
            final int titleColor = DbUtils2.titleColor(accentColor, baseColor, disabledAlpha);
            final int summaryColor = DbUtils2.summaryColor(accentColor, baseColor, disabledAlpha);
            titleView.setEnabled(isEnabled(), titleColor);
            summaryView.setEnabled(isEnabled(), summaryColor);
            valueView.setEnabled(isEnabled(), summaryColor);
            setValueButton.setEnabled(isEnabled(), titleColor);
        }

        setValueButton.setOnClickListener(v -> showValueDialog(v));
        // Applied last, after every child view has been looked up, so the theme reaches the final
        // views.
        if (themePending) {
            themePending = false;
            applyThemeToView(pendingTheme, boundView);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser)
            updateValue(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        persistInt(value);
        notifyChanged();
        callChangeListener(value);
    }

    /**
     * Each persist method writes to the DbUtils2 store and reports false instead of throwing if
     * the write fails.
     */
    @Override
    public boolean persistBoolean(boolean newValue) {
        try {
            return DbUtils2.getPrefs(getContext()).putBoolean(getKey(), newValue);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean persistFloat(float newValue) {
        try {
            return DbUtils2.getPrefs(getContext()).putFloat(getKey(), newValue);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean persistInt(int newValue) {
        try {
            return DbUtils2.getPrefs(getContext()).putInt(getKey(), newValue);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean persistLong(long newValue) {
        try {
            return DbUtils2.getPrefs(getContext()).putLong(getKey(), newValue);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean persistString(String newValue) {
        try {
            return DbUtils2.getPrefs(getContext()).putString(getKey(), newValue);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        try {
            if (DbUtils2.getThemePrefs(getContext()).isCustomColors()) {
                final Integer baseColor = DbUtils2.getThemePrefs(getContext()).getBaseColor();
                final Integer accentColor = DbUtils2.getThemePrefs(getContext()).getAccentColor();
                int disabledAlpha = DbUtils2.getThemePrefs(getContext()).getDisabledAlpha();
                final int titleColor = DbUtils2.titleColor(accentColor, baseColor, disabledAlpha);
                final int summaryColor = DbUtils2.summaryColor(accentColor, baseColor, disabledAlpha);
                titleView.setEnabled(enabled, titleColor);
                summaryView.setEnabled(enabled, summaryColor);
                valueView.setEnabled(enabled, summaryColor);
                setValueButton.setEnabled(enabled, titleColor);
            }
        } catch (Throwable e) {
        }
    }

    public void setMax(int max) {
        this.max = max;
    }

    /**
     * The first matching case wins: rate formatting, then customValue at or below min, then the
     * multiplied number, then the plain number, offset by one unless startsAtZero. For example,
     * multiplier 5, value 3 and unit MB gives "15 MB". With no multiplier, value 0 and
     * startsAtZero false gives "1".
     */
    public final void refreshValueText() {
        final TextView textView;
        final String text;
        if (kbPerSecond) {
            textView = valueView;
            text = DbUtils2.formatRate(getContext(), value, rateFlag);
        } else if (!TextUtils.isEmpty(customValue) && value <= min) {
            textView = valueView;
            text = customValue;
        } else if (multiplier > 1) {
            if (!DbUtils2.isNullOrEmpty(unit)) {
                textView = valueView;
                text = String.valueOf(multiplier * value) + " " + unit + getPercentText();
            } else {
                textView = valueView;
                text = String.valueOf(multiplier * value) + getPercentText();
            }
        } else {
            if (!DbUtils2.isNullOrEmpty(unit)) {
                textView = valueView;
                text = String.valueOf(startsAtZero ? value : value + 1) + " " + unit + getPercentText();
            } else {
                textView = valueView;
                text = String.valueOf(startsAtZero ? value : value + 1) + getPercentText();
            }
        }
        textView.setText(text);
    }

    public void readAttributes(AttributeSet attrs) {
        // Values used by the code-only constructor; customValue stays null, so the custom-text
        // case never applies.
        if (attrs == null) {
            value = 1; //default value
            min = 0;
            max = 100;
            multiplier = 1;
            showPercent = false;
            startsAtZero = false;
            unit = "";
            kbPerSecond = false;
            rateFlag = false;
        } else { //when inflated from Android
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ResourceIds.seekBarAttrs);
            try {
                min = typedArray.getInt(2, 0); //2 = min
                max = typedArray.getInt(1, 100); //1 = max
                multiplier = typedArray.getInt(7, 1); //7 = multiplier
                showPercent = typedArray.getBoolean(4, false); //4 = showPercent
                startsAtZero = typedArray.getBoolean(3, false); //3 = startsAtZero
                unit = typedArray.getString(6); //6 = unit
                kbPerSecond = typedArray.getBoolean(5, false); //5 = kBPerSecond
                rateFlag = typedArray.getBoolean(8, false); //8 = rateFlag
                customValue = typedArray.getString(0);
                // defaultValue is read from the android namespace and falls back to 1 when it is
                // absent.
                value = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 1);
            } finally {
                typedArray.recycle();
            }
        }
    }

    /**
     * Clamps first, then refreshes the label only on a real change. The boolean lets callers skip
     * persisting and notifying when nothing changed, for example when a dialog entry clamps to the
     * current value.
     */
    public boolean updateValue(int newValue) {
        if (newValue < min) newValue = min;
        if (newValue > max) newValue = max;

        if (this.value != newValue) {
            this.value = newValue;
            refreshValueText();
            return true;
        }
        return false;
    }

    /**
     * The ratio uses the stored value, not the multiplied one; value 25 of max 100 gives 25 before
     * DbUtils2.formatDecimal is called with 1. Empty when max is 0 or below, which avoids dividing
     * by zero.
     */
    public final String getPercentText() {
        if (showPercent && max > 0) {
            return " (" + DbUtils2.formatDecimal(((double) value / max * 100d), 1) + "%)";
        } else return "";
    }

    /**
     * Called by every constructor; the layout must supply the seekbar, seekbar_value and set_value
     * ids that onBindView looks up.
     */
    public final void initialize(AttributeSet attrs) {
        setLayoutResource(R.layout.seekbar_view_layout);
        readAttributes(attrs);
    }

    /**
     * Defers the theme when the row has no bound view yet, so it is applied by onBindView.
     */
    @Override
    public void applyTheme(Resources.Theme theme) {
        if (boundView != null) {
            themePending = false;
            applyThemeToView(theme, boundView);
        } else {
            // applied once the view is bound
            themePending = true;
            pendingTheme = theme;
        }
    }

    private void showValueDialog(final View view) {
        // Without an Activity the dialog cannot be shown, so the user gets an error toast instead.
        Activity activity = EPreference.getActivity(getContext());
        if (activity == null) {
            DbUtils2.showToast(DbUtils2.getAppContext(), view.getContext().getString(R.string.some_error_occurred_try_again));
            return;
        }

        // The prefilled text uses the same scaling as the label, for example value 4 without
        // startsAtZero gives "5". It is null, leaving the field empty, when both value and min are
        // 0, or both are -1 in the offset case.
        String mDefaultValue;
        if (kbPerSecond) mDefaultValue = String.valueOf(DbUtils2.toRate(value, rateFlag));
        else if (multiplier > 1) {
            mDefaultValue = (value == 0 && min == 0) ? null : String.valueOf(multiplier * value);
        } else if (startsAtZero) {
            mDefaultValue = (value == 0 && min == 0) ? null : String.valueOf(value);
        } else {
            mDefaultValue = (value == -1 && min == -1) ? null : String.valueOf(value + 1);
        }

        new AppDialog.Builder(activity).title(kbPerSecond ?
                TextUtils.concat(getTitle(), " (KB/s)") : TextUtils.isEmpty(unit) ? getTitle() : TextUtils.concat(getTitle(), " ", "(" + unit + ")")).
                input(null, mDefaultValue, true, (dialog, input) -> SeekPreference.onInputChanged(dialog, input)).
                inputRange(0, 10).
                inputType(InputType.TYPE_CLASS_NUMBER).
                negativeText(R.string.action_cancel).
                positiveText(R.string.action_save).
                onPositive((dialog, which) -> applyDialogValue(view, dialog, which)).
                show();
    }

    private void applyDialogValue(View view, AppDialog dialog, Sentiment which) {
        try {
            // Empty or bad text is handled by DbUtils2.parseValue with min passed in; the result
            // is capped at Integer.MAX_VALUE before narrowing to int.
            int actualValue = (int) Math.min(DbUtils2.parseValue(dialog.getInputView().getText(), min), Integer.MAX_VALUE);
            if (kbPerSecond) {
                actualValue = DbUtils2.fromRate(actualValue, rateFlag);
            } else if (multiplier > 1) {
                actualValue = (actualValue / multiplier);
            } else if (!startsAtZero && actualValue <= max) {
                actualValue = actualValue - 1;
            }
            // The bar is moved and the value stored only on a real change; setProgress here is not
            // from the user, so it does not loop back into updateValue.
            if (updateValue(actualValue)) {
                seekBar.setProgress(value);
                persistInt(value);
                notifyChanged();
                callChangeListener(value);
            }
        } catch (Throwable e) {
            // Any parse or conversion failure is shown as a toast with the exception message, and
            // the value is left unchanged.
            DbUtils2.showToast(view.getContext(), e.getMessage());
        }
    }
}
