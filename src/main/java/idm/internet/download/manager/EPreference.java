/*
 * A Preference whose values are read and written through the store returned by DbUtils2.getPrefs
 * rather than the framework's own persistence, and whose row uses preference_layout. onBindView
 * caches the icon, title and summary views. When the theme helper reports a custom theme, it
 * colours them from the base colour, accent colour and mode, and setEnabled repeats that colouring
 * whenever the enabled state changes. A theme from applyTheme goes straight to the bound row, or
 * waits in themePending and pendingTheme until the next onBindView.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.LTextView;

import app.download.DbUtils2;
import app.download.ThemeAware;

import idm.clone.internet.download.manager.pro.R;

public class EPreference extends Preference implements ThemeAware {
    /**
     * Views of the bound row, set in onBindView. All are null until the first bind, which is why
     * setEnabled wraps its colouring in a catch-all and applyTheme tests itemView.
     */
    public EImageView iconView;
    public ETextView titleView;
    public LTextView summaryView;
    public View itemView;
    /**
     * Set by applyTheme when no row is bound yet. onBindView clears it after applying
     * pendingTheme, so a deferred theme is applied once.
     */
    public boolean themePending = false;
    public Resources.Theme pendingTheme;

    /**
     * All four constructors end with initLayout, so whichever one the framework picks, the row
     * inflates preference_layout.
     */
    public EPreference(Context context) {
        super(context);
        initLayout();
    }

    public EPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public EPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
        initLayout();
    }

    public EPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs,defStyleAttr,defStyleRes);
        initLayout();
    }

    @Override
    public boolean getPersistedBoolean(boolean defaultReturnValue) {
        try {
        return DbUtils2.getPrefs(getContext()).getBoolean(getKey(),defaultReturnValue);
        }catch (Throwable t){
            return defaultReturnValue;
        }
    }

    @Override
    public float getPersistedFloat(float defaultReturnValue) {
        try {
        return DbUtils2.getPrefs(getContext()).getFloat(getKey(),defaultReturnValue);
        }catch (Throwable t){
            return defaultReturnValue;
        }
    }

    @Override
    public int getPersistedInt(int defaultReturnValue) {
        try {
        return DbUtils2.getPrefs(getContext()).getInt(getKey(),defaultReturnValue);
        }catch (Throwable t){
            return defaultReturnValue;
        }
    }

    @Override
    public long getPersistedLong(long defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getLong(getKey(),defaultReturnValue);
        }catch (Throwable t){
            return defaultReturnValue;
        }
    }

    @Override
    public String getPersistedString(String defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getString(getKey(),defaultReturnValue);
        }catch (Throwable t){
            return defaultReturnValue;
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        itemView = view;
        // The casts require preference_layout to supply EImageView, ETextView and LTextView under
        // these framework ids; any other view type there throws ClassCastException from bind.
        iconView = (EImageView)view.findViewById(android.R.id.icon);
        titleView = (ETextView)view.findViewById(android.R.id.title);
        summaryView = (LTextView)view.findViewById(android.R.id.summary);

        // Lets long titles wrap over several lines instead of being cut to one.
        titleView.setSingleLine(false);
        // Colouring happens only for a custom theme. Text and summary colours are both derived
        // from the same base, accent and mode, and the current isEnabled() is passed along with
        // them to each view.
        if(DbUtils2.getThemeHelper(getContext()).isCustomTheme()) {
            Integer accentColor = DbUtils2.getThemeHelper(getContext()).getAccentColor();
            Integer baseColor = DbUtils2.getThemeHelper(getContext()).getBaseColor();
            int mode = DbUtils2.getThemeHelper(getContext()).getMode();
            int textColor = DbUtils2.getTextColor(baseColor, accentColor,mode);
            int summaryColor = DbUtils2.getSummaryColor(baseColor,accentColor, mode);
            iconView.ۦۖ۬(isEnabled(), textColor);
            titleView.setEnabled(isEnabled(), textColor);
            summaryView.setEnabled(isEnabled(), summaryColor);
        }
        // apply a theme that arrived before the view was bound
        if(themePending){
            themePending = false;
            applyThemeToView(pendingTheme,itemView);
        }
    }

    /**
     * Resolves the Activity behind a context via DbUtils2.scanForActivity; ERingtonePreference
     * passes the result to its picker dialog as the host.
     */
    public static Activity getActivity(Context context){
        return DbUtils2.scanForActivity(context);
    }

    @Override
    public boolean persistBoolean(boolean value) {
        try {
            return DbUtils2.getPrefs(getContext()).putBoolean(getKey(),value);
        }catch (Throwable t){
            return false;
        }
    }

    @Override
    public boolean persistFloat(float value) {
        try {
            return DbUtils2.getPrefs(getContext()).putFloat(getKey(),value);
        }catch (Throwable t){
            return false;
        }
    }

    @Override
    public boolean persistInt(int value) {
        try {
            return DbUtils2.getPrefs(getContext()).putInt(getKey(),value);
        }catch (Throwable t){
            return false;
        }
    }

    @Override
    public boolean persistLong(long value) {
        try {
            return DbUtils2.getPrefs(getContext()).putLong(getKey(),value);
        }catch (Throwable t){
            return false;
        }
    }

    @Override
    public boolean persistString(String value) {
        try {
            return DbUtils2.getPrefs(getContext()).putString(getKey(),value);
        }catch (Throwable t){
            return false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        try {
            if(DbUtils2.getThemeHelper(getContext()).isCustomTheme()) {
                Integer accentColor = DbUtils2.getThemeHelper(getContext()).getAccentColor();
                Integer baseColor = DbUtils2.getThemeHelper(getContext()).getBaseColor();
                int mode = DbUtils2.getThemeHelper(getContext()).getMode();
                int textColor = DbUtils2.getTextColor(baseColor, accentColor, mode);
                int summaryColor = DbUtils2.getSummaryColor(baseColor,accentColor, mode);
                iconView.ۦۖ۬(enabled, textColor);
                titleView.setEnabled(enabled, textColor);
                summaryView.setEnabled(enabled, summaryColor);
            }
        }catch (Throwable t){}
    }

    /**
     * Declared final, so the constructors always run this version.
     */
    public final void initLayout(){
        setLayoutResource(R.layout.preference_layout);
    }

    @Override
    public void applyTheme(Resources.Theme theme) {
        // not bound yet: keep the theme until onBindView
        if(itemView != null){
            // Clearing the flag here keeps onBindView from later reapplying an older pendingTheme
            // over this one.
            themePending=false;
            applyThemeToView(theme,itemView);
        }else {
            themePending = true;
            pendingTheme = theme;
        }
    }
}
