package com.codetroopers.betterpickers.radialtimepicker;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Stand-in for RadialTimePickerDialogFragment of com.code-troopers.betterpickers (its shrunken name
 * and obfuscated members are what the code calls). A time picker dialog with Done, Cancel and an
 * optional Reset button; the choice goes to the listener.
 */
public class a extends DialogFragment {

    /** What the dialog reports: a time set, or a reset. */
    public interface i_2 {
        void ۦۖ۫(a dialog, int hourOfDay, int minute);

        void ۦۖۨ(a dialog);
    }

    private i_2 listener;
    private int hour;
    private int minute;
    private boolean showReset;
    private CharSequence resetText = "Reset";
    private CharSequence doneText;
    private CharSequence cancelText;
    private boolean clockMode;

    /** Shows the Reset button. */
    public a ۦۗ۠(boolean show) {
        showReset = show;
        return this;
    }

    public a ۦۗ۟(CharSequence text) {
        resetText = text;
        return this;
    }

    public a ۦۗۜ(CharSequence text) {
        doneText = text;
        return this;
    }

    public a ۦۗۦ(CharSequence text) {
        cancelText = text;
        return this;
    }

    public a ۦۗۚ(i_2 listener) {
        this.listener = listener;
        return this;
    }

    /** The time the picker opens on. */
    public a ۦۗۗ(int hourOfDay, int minute) {
        this.hour = hourOfDay;
        this.minute = minute;
        return this;
    }

    /** The clock face instead of the spinners, for large screens. */
    public a ۦۗۘ() {
        clockMode = true;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final TimePicker picker = new TimePicker(requireContext());
        picker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(requireContext()));
        picker.setHour(hour);
        picker.setMinute(minute);
        AlertDialog.Builder b = new AlertDialog.Builder(requireContext())
                .setView(picker)
                .setPositiveButton(doneText != null ? doneText : getString(android.R.string.ok), (d, w) -> {
                    hour = picker.getHour();
                    minute = picker.getMinute();
                    if (listener != null) listener.ۦۖ۫(this, hour, minute);
                })
                .setNegativeButton(cancelText != null ? cancelText : getString(android.R.string.cancel), null);
        if (showReset) {
            b.setNeutralButton(resetText, (d, w) -> {
                if (listener != null) listener.ۦۖۨ(this);
            });
        }
        return b.create();
    }

    public boolean isClockMode() {
        return clockMode;
    }
}
