/*
 * A dialog of preset swatches, a hex field and an optional alpha slider that reports the chosen
 * colour to a ColorDialogListener under the dialog's id. The library's custom type shows a
 * saturation, hue and alpha picker view, but here the custom type offers only the hex field.
 */
package com.jaredrummler.android.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.download.ColorDialogListener;

/**
 * Stand-in for ColorPickerDialog of com.jaredrummler:colorpicker, whose builder the code calls by
 * names the served version lacks. A dialog with the preset swatches, a hex field for a custom
 * colour and, when asked for, an alpha slider; the choice goes to a ColorDialogListener by the
 * dialog's id.
 */
public class ColorPickerDialog extends DialogFragment {

    public static final int TYPE_CUSTOM = 0;
    public static final int TYPE_PRESETS = 1;

    public static final int[] MATERIAL_COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4,
            0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFFC107,
            0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF607D8B, 0xFF9E9E9E, 0xFF000000, 0xFFFFFFFF};

    private ColorDialogListener listener;
    private int dialogId;
    private int color;
    private int[] presets = MATERIAL_COLORS;
    private int dialogType = TYPE_PRESETS;
    private int titleRes;
    private boolean showAlphaSlider;
    private boolean allowCustom = true;
    private ColorPanelView preview;
    private EditText hex;
    private boolean selected;

    public static Builder newBuilder() {
        return new Builder();
    }

    public void setColorPickerDialogListener(ColorDialogListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getActivity().getResources().getDisplayMetrics());
    }

    private void choose(int value, boolean fromHex) {
        color = showAlphaSlider ? value : (value | 0xFF000000);
        preview.setColor(color);
        if (!fromHex) hex.setText(String.format("%08X", color));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (listener == null && getActivity() instanceof ColorDialogListener) listener = (ColorDialogListener) getActivity();
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(8), dp(16), 0);
        preview = new ColorPanelView(getActivity());
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
        if (dialogType == TYPE_PRESETS) {
            GridLayout grid = new GridLayout(getActivity());
            grid.setColumnCount(5);
            for (final int preset : presets) {
                ColorPanelView swatch = new ColorPanelView(getActivity());
                swatch.setColor(preset);
                swatch.setOnClickListener(v -> choose(preset, false));
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = dp(48);
                lp.height = dp(48);
                lp.setMargins(dp(4), dp(4), dp(4), dp(4));
                grid.addView(swatch, lp);
            }
            root.addView(grid);
        }
        hex = new EditText(getActivity());
        hex.setSingleLine();
        hex.setEnabled(allowCustom || dialogType == TYPE_CUSTOM);
        root.addView(hex);
        if (showAlphaSlider) {
            SeekBar alpha = new SeekBar(getActivity());
            alpha.setMax(255);
            alpha.setProgress(Color.alpha(color));
            alpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) choose((progress << 24) | (color & 0x00FFFFFF), false);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            root.addView(alpha);
        }
        hex.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String text = s.toString().trim();
                    if (text.startsWith("#")) text = text.substring(1);
                    if (text.length() == 6 || text.length() == 8) {
                        long v = Long.parseLong(text, 16);
                        if (text.length() == 6) v |= 0xFF000000L;
                        color = showAlphaSlider ? (int) v : ((int) v | 0xFF000000);
                        preview.setColor(color);
                    }
                } catch (NumberFormatException ignored) {
                    // not a colour yet; the last one stays
                }
            }
        });
        choose(color, false);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setView(root)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    selected = true;
                    if (listener != null) listener.onColorSelected(dialogId, color);
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> {
                    if (listener != null) listener.onDialogCancelClicked(dialogId);
                });
        if (titleRes != 0) b.setTitle(titleRes);
        return b.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) listener.onDialogDismissed(dialogId);
    }

    public boolean isColorSelected() {
        return selected;
    }

    /** Builds the dialog; the obfuscated names are those its callers use. */
    public static final class Builder {
        private int dialogId;
        private int color = Color.BLACK;
        private int[] presets = MATERIAL_COLORS;
        private int dialogType = TYPE_PRESETS;
        private int titleRes;
        /**
         * Kept but never passed to the dialog, so swatches are always square here, whereas the
         * library draws them as circles when the circle shape is chosen.
         */
        private int shape;
        private boolean showPresets = true;
        private boolean showAlphaSlider;
        private boolean allowCustom = true;
        private boolean allowPresets = true;

        public Builder setDialogId(int id) { dialogId = id; return this; }
        public Builder setColor(int c) { color = c; return this; }
        public Builder ۦۖۢ(int c) { return setColor(c); }
        public Builder setPresets(int[] p) { presets = p; return this; }
        public Builder setShowAlphaSlider(boolean b) { showAlphaSlider = b; return this; }
        public Builder ۦۖۨ(boolean b) { return setShowAlphaSlider(b); }
        /** The dialog type: 0 custom colour, 1 presets. */
        public Builder ۦۖۧ(int type) { dialogType = type; return this; }
        public Builder ۦۖۦ(int res) { titleRes = res; return this; }
        /** The swatch shape: 0 square, 1 circle. */
        public Builder ۦۖ۠(int s) { shape = s; return this; }
        public Builder ۦۖ۬(boolean b) { showPresets = b; return this; }
        public Builder ۦۖۚ(boolean b) { allowCustom = b; return this; }
        public Builder ۦۖۛ(boolean b) { allowPresets = b; return this; }

        /**
         * Copies the settings into fields rather than into the fragment's arguments as the library
         * does, so a dialog that the system recreates comes back with id 0, colour 0 and the
         * default presets.
         */
        public ColorPickerDialog create() {
            ColorPickerDialog d = new ColorPickerDialog();
            d.dialogId = dialogId;
            d.color = color;
            d.presets = showPresets && allowPresets ? presets : new int[0];
            d.dialogType = dialogType;
            d.titleRes = titleRes;
            d.showAlphaSlider = showAlphaSlider;
            d.allowCustom = allowCustom;
            return d;
        }

        /** Shows the dialog over the activity, reporting to it when it is a ColorDialogListener. */
        public void show(Activity activity) {
            ColorPickerDialog d = create();
            if (activity instanceof ColorDialogListener) d.setColorPickerDialogListener((ColorDialogListener) activity);
            d.show(activity.getFragmentManager(), "color-picker-dialog");
        }
    }
}
