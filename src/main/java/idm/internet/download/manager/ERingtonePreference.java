/*
 * A ringtone preference built on EPreference's storage and theming. A click opens a
 * RingtonePickerDialog titled with this preference's title and seeded with the stored value,
 * falling back to defaultValue. The dialog's callback then stores the chosen value and shows the
 * summary it returns.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

public class ERingtonePreference extends EPreference {

    /**
     * Default taken from XML through onGetDefaultValue or from setDefaultValue; it stays null when
     * the supplied default is not a String.
     */
    public String defaultValue;

    public ERingtonePreference(Context context) {
        super(context);
        initClickListener(context);
    }

    public ERingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClickListener(context);
    }

    public ERingtonePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClickListener(context);
    }

    public ERingtonePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initClickListener(context);
    }


    private boolean showRingtonePicker(final Context context,Preference pref){
        // The context captured at construction is resolved to its Activity to host the dialog.
        // Returning true marks the click as handled.
        new RingtonePickerDialog(getActivity(context),getTitle(),getPersistedString(defaultValue),
                ERingtonePreference.this::onRingtoneSelected)
                .show();
        return true;
    }

    private void onRingtoneSelected(String value,String summary){
        // Persists first, then shows the summary text supplied by the dialog rather than the raw
        // stored value.
        persistString(value);
        setSummary(summary);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        defaultValue = a.getString(index);
        return defaultValue;
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        // For example, setDefaultValue(5) passes 5 to the base class but leaves this field null.
        this.defaultValue = defaultValue instanceof String ? defaultValue.toString():null;
    }

    public final void initClickListener(Context context){
        setOnPreferenceClickListener(preference -> {
            return showRingtonePicker(context,preference);
        });
    }
}
