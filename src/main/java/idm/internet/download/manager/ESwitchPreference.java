/*
 * A switch preference whose checked state lives in the DbUtils2 store and is mirrored by an
 * ESwitch in switch_view_layout. A tap on the row reaches onPreferenceClick and a tap on the
 * switch reaches onClick. Both update the switch and offer the event to an outside click listener;
 * unless that listener returns true, they pass the new state to notifyValueChanged, which
 * refreshes, persists and updates dependents before the change listener hears of it. A state set
 * before binding is parked in pendingChecked, a theme in pendingTheme, and onBindView applies
 * both.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.ESwitch;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.LTextView;

import app.download.DbUtils2;
import app.download.ThemeAware;

import idm.clone.internet.download.manager.pro.R;

public class ESwitchPreference extends Preference implements Preference.OnPreferenceClickListener, View.OnClickListener,
        ThemeAware {
    /**
     * Used when no state is stored; it is false unless XML or setDefaultValue supplies a Boolean.
     */
    public boolean defaultValue;
    /**
     * Row views cached by onBindView. switchView is null before the first bind, which
     * shouldDisableDependents, setSwitchChecked and isSwitchChecked check for.
     */
    public ESwitch switchView;
    public EImageView iconView;
    public ETextView titleView;
    public LTextView summaryView;
    /**
     * Outside listeners are kept here instead of in the base class, because the base
     * click-listener slot holds this object itself (see initLayout).
     */
    public OnPreferenceClickListener clickListener;
    public OnPreferenceChangeListener changeListener;
    /**
     * Checked state requested by setSwitchChecked before the switch exists. Null means no request;
     * onBindView applies the value to the switch and clears it.
     */
    public Boolean pendingChecked = null;

    public boolean themePending = false;
    public Resources.Theme pendingTheme;

    public ESwitchPreference(Context context) {
        super(context);
        initLayout();
    }

    public ESwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public ESwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
        initLayout();
    }

    public ESwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs,defStyleAttr,defStyleRes);
        initLayout();
    }

    @Override
    public boolean getPersistedBoolean(boolean defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getBoolean(getKey(), defaultReturnValue);
        }catch (Throwable t){
            return defaultReturnValue;
        }
    }

    @Override
    public float getPersistedFloat(float defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getFloat(getKey(), defaultReturnValue);
        }catch (Throwable t){
            return defaultReturnValue;
        }
    }

    @Override
    public int getPersistedInt(int defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getInt(getKey(), defaultReturnValue);
        }catch (Throwable t){
            return defaultReturnValue;
        }
    }

    @Override
    public long getPersistedLong(long defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getLong(getKey(), defaultReturnValue);
        }catch (Throwable t){
            return defaultReturnValue;
        }
    }

    @Override
    public String getPersistedString(String defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getString(getKey(), defaultReturnValue);
        }catch (Throwable t){
            return defaultReturnValue;
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        itemView = view;
        switchView = (ESwitch)view.findViewById(R.id.switchWidget);
        iconView = (EImageView)view.findViewById(android.R.id.icon);
        titleView = (ETextView)view.findViewById(android.R.id.title);
        summaryView = (LTextView)view.findViewById(android.R.id.summary);
        // Routes taps on the switch itself to onClick, separately from taps on the row.
        switchView.setOnClickListener(this);
        // a state set before binding wins over the persisted one
        if(pendingChecked != null) {
            switchView.setChecked(pendingChecked);
            pendingChecked = null;
        }else {
            switchView.setChecked(getPersistedBoolean(defaultValue));
        }
        titleView.setSingleLine(false);
        // Must run after the switch state is set, because shouldDisableDependents reads
        // switchView.isChecked().
        notifyDependencyChange(shouldDisableDependents());
        // Custom-theme colouring as in EPreference, with the switch also given both the text and
        // summary colours.
        if(DbUtils2.getThemeHelper(getContext()).isCustomTheme()) {
            Integer accentColor = DbUtils2.getThemeHelper(getContext()).getAccentColor();
            Integer baseColor = DbUtils2.getThemeHelper(getContext()).getBaseColor();
            int mode = DbUtils2.getThemeHelper(getContext()).getMode();
            int textColor = DbUtils2.getTextColor(baseColor, accentColor,mode);
            int summaryColor = DbUtils2.getSummaryColor(baseColor,accentColor, mode);
            switchView.ۦۖۢ(isEnabled(), textColor,summaryColor);
            iconView.ۦۖ۬(isEnabled(), textColor);
            titleView.setEnabled(isEnabled(), textColor);
            summaryView.setEnabled(isEnabled(), summaryColor);
        }
        if(themePending){
            themePending = false;
            applyThemeToView(pendingTheme,itemView);
        }
    }


    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // A missing attribute value falls back to false.
        defaultValue = a.getBoolean(index, false);
        return defaultValue;
    }




    @Override
    public boolean persistBoolean(boolean value) {
        try {
            return DbUtils2.getPrefs(getContext()).putBoolean(getKey(), value);
        }catch (Throwable t){
            return false;
        }
    }

    @Override
    public boolean persistFloat(float value) {
        try {
            return DbUtils2.getPrefs(getContext()).putFloat(getKey(), value);
        }catch (Throwable t){
            return false;
        }
    }

    @Override
    public boolean persistInt(int value) {
        try {
            return DbUtils2.getPrefs(getContext()).putInt(getKey(), value);
        }catch (Throwable t){
            return false;
        }
    }

    @Override
    public boolean persistLong(long value) {
        try {
            return DbUtils2.getPrefs(getContext()).putLong(getKey(), value);
        }catch (Throwable t){
            return false;
        }
    }

    @Override
    public boolean persistString(String value) {
        try {
            return DbUtils2.getPrefs(getContext()).putString(getKey(), value);
        }catch (Throwable t){
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // v is the switch registered in onBindView, so this syncs switchView with the state the
        // tap left it in. If clickListener returns true the event counts as handled: nothing is
        // persisted and changeListener is not called, yet the switch keeps its new state.
        switchView.setChecked(((ESwitch)v).isChecked());
        if(clickListener == null || !clickListener.onPreferenceClick(this)) {
            notifyValueChanged(switchView.isChecked());
            if (changeListener != null) {
                // changeListener hears the state only after it has been persisted, and its boolean
                // result is ignored.
                changeListener.onPreferenceChange(this,switchView.isChecked());
            }
        }
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A row tap flips the switch by hand (off becomes on), then follows the same listener path
        // as onClick. Returning true stops further handling of the click.
        switchView.setChecked(!switchView.isChecked());
        if(clickListener == null || !clickListener.onPreferenceClick(this)) {
            notifyValueChanged(switchView.isChecked());
            if (changeListener != null) {
                changeListener.onPreferenceChange(this,switchView.isChecked());
            }
        }
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        try {
            if (DbUtils2.getThemeHelper(getContext()).isCustomTheme()) {
                Integer accentColor = DbUtils2.getThemeHelper(getContext()).getAccentColor();
                Integer baseColor = DbUtils2.getThemeHelper(getContext()).getBaseColor();
                int mode = DbUtils2.getThemeHelper(getContext()).getMode();
                int textColor = DbUtils2.getTextColor(baseColor, accentColor,mode);
                int summaryColor = DbUtils2.getSummaryColor(baseColor,accentColor, mode);
                switchView.ۦۖۢ(enabled, textColor,summaryColor);
                iconView.ۦۖ۬(enabled, textColor);
                titleView.setEnabled(enabled, textColor);
                summaryView.setEnabled(enabled, summaryColor);
            }
        }catch (Throwable t){}
    }

    @Override
    public void setOnPreferenceChangeListener(OnPreferenceChangeListener onPreferenceChangeListener) {
        changeListener = onPreferenceChangeListener;
    }

    @Override
    public void setOnPreferenceClickListener(OnPreferenceClickListener onPreferenceClickListener) {
        clickListener = onPreferenceClickListener;
    }
    @Override
    public boolean shouldDisableDependents() {
        if(switchView == null) {
            return super.shouldDisableDependents();
        }
        return shouldDisableFor(switchView.isChecked());
    }



    public void setSwitchChecked(boolean check){
        // When bound, this updates the switch and persists through notifyValueChanged. When
        // unbound, it only records the request, and onBindView later shows it on the switch.
        if(switchView != null) {
            switchView.setChecked(check);
            notifyValueChanged(check);
        }else {
            pendingChecked = check;
        }
    }

    public final void notifyValueChanged(boolean changed){
        // Refreshes the row, stores the value, then tells dependents whether to disable, using the
        // passed value rather than reading the switch back.
        notifyChanged();
        persistBoolean(changed);
        notifyDependencyChange(shouldDisableFor(changed));
    }

    public boolean isSwitchChecked(){
        // Before binding this reads the pending state, else the store, falling back to defaultValue.
        return switchView == null ? (pendingChecked != null ? pendingChecked : getPersistedBoolean(defaultValue)):switchView.isChecked();
    }


    public boolean shouldDisableFor(boolean changed){
        // for "use_random_port" dependents are disabled while the switch is on
        if (getKey().equals("use_random_port")){
            return (changed && isEnabled());
        }
        return (!changed || !isEnabled());
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        // Null or any non-Boolean, such as the String "true", becomes false.
        this.defaultValue = defaultValue == null || !(defaultValue instanceof Boolean) ? false :(Boolean)defaultValue;
    }

    public final void initLayout(){
        setLayoutResource(R.layout.switch_view_layout);
        // Registers this object as the base click listener directly through super, since the
        // override below would only store it in clickListener.
        super.setOnPreferenceClickListener(this);

    }

    /**
     * Root of the bound row. It is null until onBindView, and applyTheme defers the theme while it
     * is null.
     */
    public View itemView;

    @Override
    public void applyTheme(Resources.Theme theme) {
        if(itemView != null){
            themePending= false;
            applyThemeToView(theme,itemView);
        }else {
            themePending = true;
            pendingTheme = theme;
        }
    }

    /**
     * Alias of setSwitchChecked, with the same deferred behaviour before binding.
     */
    public void setChecked(boolean checked) {
        setSwitchChecked(checked);
    }
}
