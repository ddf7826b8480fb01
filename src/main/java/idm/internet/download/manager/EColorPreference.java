/*
 * A preference row that stores a colour as a string and shows it both as summary text and as a
 * bordered oval swatch. Clicking the row opens a ColorPickerDialog configured from XML attributes,
 * and the chosen colour is stored, shown and reported to the change listener. Every persist and
 * read override goes to DbUtils2.getPrefs under getKey() instead of the framework store, and
 * returns false or the caller's default on any Throwable. The row views exist only after
 * onBindView. Until then, applyTheme parks its theme in themePending and pendingTheme, and
 * onBindView applies it.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.LTextView;

import app.download.AttrIds;
import app.download.ColorDialogListener;
import app.download.DbUtils2;
import app.download.ThemeAware;

import idm.clone.internet.download.manager.pro.R;

public class EColorPreference extends Preference implements ColorDialogListener, ThemeAware {
    /**
     * The dialog type.
     */
    public int dialogType;
    /**
     * The color shape.
     */
    public int colorShape;
    /**
     * The list of presets colors.
     */
    public int[] presets;
    /**
     * Read from attribute index 0 (default true) and passed to the dialog builder on each click.
     */
    public boolean showAlphaSlider;
    /**
     * The view used to show the color.
     */
    public View colorView;
    /**
     * Read from attribute index 1 (default true) and passed to the dialog builder.
     */
    public boolean showPresets;
    /**
     * Read from attribute index 7 (default false) and passed to the dialog builder.
     */
    public boolean allowCustomColors;
    /**
     * Flag for showing the color picker dialog.
     */
    public boolean showDialog;
    /**
     * The title resource ID.
     */
    public int dialogTitleRes;
    /**
     * Read from attribute index 8 (default true) and passed unchanged to the dialog builder.
     */
    public boolean themeFlagNotUsed;
    /**
     * The default value.
     */
    public String defaultValue;
    /**
     * The preview size; 1 selects the large preview layouts.
     */
    public int size;

    /**
     * Set when applyTheme arrives before any view is bound, and cleared by onBindView once it
     * applies pendingTheme.
     */
    public boolean themePending = false;
    public Resources.Theme pendingTheme;
    /**
     * Holds the most recently bound row view. It is null until the first onBindView call.
     */
    public View itemView;

    /**
     * This view and the next two are looked up in onBindView and stay null before the first bind.
     */
    public EImageView iconView;
    public ETextView titleView;
    public LTextView summaryView;



    public EColorPreference(Context context) {
        super(context);
        initAttributes(null);
    }

    public EColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public EColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    public EColorPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs);
    }

    /**
     * Return the fragment tag.
     */
    public String getFragmentTag() {
        // One tag per key lets onClick show the dialog and onAttachedToActivity find it again
        // after a recreation. For example, the key "accent" gives the tag "color_accent".
        return "color_" + getKey();
    }

    /**
     * Called from every constructor. It reads each index of AttrIds.colorPickerAttrs with a
     * fallback default and recycles the TypedArray once all reads are done.
     */
    public final void initAttributes(AttributeSet attrs) {
        setLayoutResource(R.layout.color_preference_layout);
        setPersistent(true);

        TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.colorPickerAttrs);
        showDialog = a.getBoolean(9, true);
        dialogType = a.getInt(5, 1);
        colorShape = a.getInt(3, 1);
        showPresets = a.getBoolean(1, true);
        showAlphaSlider = a.getBoolean(0, true);
        allowCustomColors = a.getBoolean(7, false);
        themeFlagNotUsed = a.getBoolean(8, true);
        size = a.getInt(6, 0);
        int presetsResId = a.getResourceId(2, 0);
        dialogTitleRes = a.getResourceId(4, R.string.cpv_default_title);
        // A resource id of 0 means no presets attribute was given, so the material palette is used
        // instead.
        if (presetsResId != 0) {
            presets = getContext().getResources().getIntArray(presetsResId);
        } else {
            presets = ColorPickerDialog.MATERIAL_COLORS;
        }

        // shape 1 uses the circle layouts, size 1 the large ones
        int previewDrawable;
        // For example, shape 1 with size 0 gives cpv_preference_circle, and shape 0 with size 1
        // gives cpv_preference_square_large.
        if (colorShape == 1) {
            previewDrawable = size == 1 ? R.layout.cpv_preference_circle_large : R.layout.cpv_preference_circle;
        } else {
            previewDrawable = size == 1 ? R.layout.cpv_preference_square_large : R.layout.cpv_preference_square;
        }
        setWidgetLayoutResource(previewDrawable);
        a.recycle();
    }

    @Override
    public void onAttachedToActivity() {
        super.onAttachedToActivity();
        if (showDialog) {
            // reattach listener to an already shown dialog
            ColorPickerDialog dialog = (ColorPickerDialog) ((Activity) getContext()).getFragmentManager().findFragmentByTag(getFragmentTag());
            if (dialog != null) {
                dialog.setColorPickerDialogListener(this);
            }
        }
    }

    @Override
    public void onBindView(View v) {
        super.onBindView(v);
        itemView = v;
        // The casts require the row layout to use these custom view types for icon, title and
        // summary.
        iconView=(EImageView)v.findViewById(android.R.id.icon);
        titleView=(ETextView)v.findViewById(android.R.id.title);
        summaryView = (LTextView)v.findViewById(android.R.id.summary);
        colorView = v.findViewById(R.id.colorView);
        titleView.setSingleLine(false);
        // Without custom colours, the three views keep the colours set by their layout.
        if(DbUtils2.getInstance(getContext()).hasCustomColors()) {
            Integer backgroundColor = DbUtils2.getInstance(getContext()).getCustomBackgroundColor();
            Integer textColor = DbUtils2.getInstance(getContext()).getCustomTextColor();
            int alpha = DbUtils2.getInstance(getContext()).getCustomAlpha();
            int enabledTextColor = DbUtils2.getEnabledColor(textColor, backgroundColor, alpha);
            int disabledTextColor = DbUtils2.getDisabledColor(textColor, backgroundColor, alpha);
            iconView.ۦۖ۬(isEnabled(), enabledTextColor);
            titleView.setEnabled(isEnabled(), enabledTextColor);
            summaryView.setEnabled(isEnabled(), disabledTextColor);
        }
        // The stored string, or defaultValue when nothing is stored, goes through resolveColor. So
        // an unset or unparsable value still yields a colour.
        int color = resolveColor(getPersistedString(defaultValue));
        String colorStr=DbUtils2.colorToString(color);
        summaryView.setText(colorStr);
        setPreviewColor(color);
        // if this preference has a preview ColorPanelView
        ColorPanelView cpv = (ColorPanelView) v.findViewById(R.id.cpv_preference_preview_color_panel);
        if (cpv != null) {
            cpv.setColor(color);
        }
        // The row view now exists, so a theme that arrived early is applied here.
        if(this.themePending) {
            this.themePending = false;
            applyThemeToView(this.pendingTheme, this.itemView);
        }
    }

    @Override
    public void onClick() {
        super.onClick();
        // The colour is recomputed from storage on each click, so the dialog opens on the colour
        // currently saved.
        int color = resolveColor(getPersistedString(defaultValue));
        if (showDialog) {
            ColorPickerDialog cpd = ColorPickerDialog.newBuilder().ۦۖۧ(dialogType).ۦۖۦ(dialogTitleRes).ۦۖ۠(colorShape).setPresets(presets).ۦۖ۬(showPresets).ۦۖۨ(showAlphaSlider).ۦۖۚ(allowCustomColors).ۦۖۛ(themeFlagNotUsed).ۦۖۢ(color).create();
            cpd.setColorPickerDialogListener(this);
            cpd.show(((Activity) getContext()).getFragmentManager(), getFragmentTag());
        }
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // The summary and swatch are updated through the bound views, the string is persisted, and
        // notifyChanged triggers a rebind. The change listener is called last, after the value is
        // already stored, and its boolean result is not used.
        String colorStr=DbUtils2.colorToString(color);
        summaryView.setText(colorStr);
        setPreviewColor(color);
        persistString(colorStr);
        notifyChanged();
        callChangeListener(colorStr);
    }

    @Override
    public void onDialogCancelClicked(int dialogId) {

    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        try {
            this.defaultValue = a.getString(index);
        }catch (Throwable ex) {

        }
        return defaultValue;
    }

    @Override
    public boolean persistBoolean(boolean value) {
        // The result stays false when the preference store throws.
        boolean result=false;
        try {
            result= DbUtils2.getPrefs(getContext()).putBoolean(getKey(), value);
        }catch (Throwable ex) {

        }
        return result;
    }

    @Override
    public boolean getPersistedBoolean(boolean defaultReturnValue) {
        try {
            // This read and the other typed reads below return the caller's default when the store
            // throws.
            return DbUtils2.getPrefs(getContext()).getBoolean(getKey(), defaultReturnValue);
        }catch (Throwable ex) {
            return defaultReturnValue;
        }
    }

    @Override
    public boolean persistFloat(float value) {
        try {
            return DbUtils2.getPrefs(getContext()).putFloat(getKey(), value);
        }catch (Throwable ex) {

        }
        return false;
    }

    @Override
    public float getPersistedFloat(float defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getFloat(getKey(), defaultReturnValue);
        }catch (Throwable ignore){

        }
        return defaultReturnValue;
    }

    @Override
    public boolean persistInt(int value) {
        try {
            return DbUtils2.getPrefs(getContext()).putInt(getKey(), value);
        }catch (Throwable ignore) {

        }
        return false;
    }

    @Override
    public int getPersistedInt(int defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getInt(getKey(), defaultReturnValue);
        }catch (Throwable ignore) {

        }
        return defaultReturnValue;
    }

    @Override
    public boolean persistLong(long value) {
        try {
            return DbUtils2.getPrefs(getContext()).putLong(getKey(), value);
        }catch (Throwable ignore){

        }
        return false;
    }

    @Override
    public long getPersistedLong(long defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getLong(getKey(), defaultReturnValue);
        }catch (Throwable ins) {

        }
        return defaultReturnValue;
    }

    @Override
    public boolean persistString(String value) {
        try
        {
            // Colours pass through here as strings, both from onColorSelected and from the
            // framework default handling.
            return DbUtils2.getPrefs(getContext()).putString(getKey(), value);
        }catch (Throwable ex){

        }
        return false;
    }

    @Override
    public String getPersistedString(String defaultReturnValue) {
        try {
            return DbUtils2.getPrefs(getContext()).getString(getKey(), defaultReturnValue);
        }catch (Throwable ignore) {

        }
        return defaultReturnValue;
    }

    /**
     * The parameter actually receives the persisted string. Color.parseColor accepts forms such as
     * "#FF0000", which gives 0xFFFF0000. A blank or unparsable value throws or is skipped, and
     * falls through to the per-key defaults below.
     */
    public final int resolveColor(String defaultValue) {
        try {
            if(!DbUtils2.isBlank(defaultValue)) {
                return Color.parseColor(defaultValue);
            }
        }catch (Throwable error){

        }
        // fall back to per-key defaults when the value is missing or invalid
        try {
            if(!DbUtils2.isBlank(getKey())) {
                if(getKey().equals("idm_pref_overlay_text_color")) {
                    return Color.WHITE;
                }else if(getKey().equals("idm_pref_background_color_overlay")) {
                    return getContext().getResources().getColor(R.color.overlayBackground);
                }else if(getKey().equals("idm_pref_progressbar_color_overlay")) {
                    return getContext().getResources().getColor(R.color.overlayProgressbar);
                }
            }
        }catch (Throwable ignore){

        }

        // Any other key, or a failure while resolving a resource, ends at opaque black.
        return 0xFF000000; // black
    }

    public void setPreviewColor(int color) {
        // Needs colorView from onBindView to be set.
        colorView.setBackgroundDrawable(createPreviewDrawable(color));
    }

    @Override
    public void applyTheme(Resources.Theme theme) {
        // Without a bound view, the theme is stored and onBindView applies it later.
        if(this.itemView!=null) {
            this.themePending = false;
            applyThemeToView(theme, this.itemView);
        }else {
            this.themePending = true;
            this.pendingTheme = theme;
        }
    }

    public GradientDrawable createPreviewDrawable(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        // The swatch is a 36 dp oval, converted to pixels for the current screen.
        int colorWidth=DbUtils2.dpToPx(getContext(), 36);
        d.setSize(colorWidth, colorWidth);
        d.setColor(color);
        Integer backgroundColor = DbUtils2.getInstance(getContext()).getCustomBackgroundColor();
        // A fully transparent colour shows the background through it, so when a custom background
        // exists, that background decides the border. For example, 0x00000000 over a dark custom
        // background gets a white stroke, while an opaque light colour gets a black one.
        boolean dark = Color.alpha(color) == 0 && backgroundColor != null ? DbUtils2.isDarkColor(backgroundColor, false) : DbUtils2.isDarkColor(color, false);
        if (dark) {
            // Dark colors get a white border
            d.setStroke(1, Color.WHITE);
        } else {
            // Otherwise use black
            d.setStroke(1, 0xFF000000);
        }
        return d;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The views are re-tinted for the new state only when custom colours are on. Before the
        // first bind the views are null, and the catch absorbs the failure.
        super.setEnabled(enabled);
        try {
            if(DbUtils2.getInstance(getContext()).hasCustomColors()) {
                Integer backgroundColor = DbUtils2.getInstance(getContext()).getCustomBackgroundColor();
                Integer textColor = DbUtils2.getInstance(getContext()).getCustomTextColor();
                int alpha = DbUtils2.getInstance(getContext()).getCustomAlpha();
                int enabledTextColor = DbUtils2.getEnabledColor(textColor, backgroundColor, alpha);
                int disabledTextColor = DbUtils2.getDisabledColor(textColor, backgroundColor, alpha);
                iconView.ۦۖ۬(enabled, enabledTextColor);
                titleView.setEnabled(enabled, enabledTextColor);
                summaryView.setEnabled(enabled, disabledTextColor);
            }
        }catch (Throwable ignore){}
    }


    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        try {
            // A non-String default, such as an Integer, becomes "", which makes resolveColor fall
            // back to the per-key defaults.
            this.defaultValue = defaultValue!=null && defaultValue instanceof String ? String.valueOf(defaultValue) : "";
        }catch (Throwable ex) {

        }
    }
}
