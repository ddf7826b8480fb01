/*
 * Wraps the platform DatePicker in an AlertDialog, whereas the library draws its own header and
 * month list. The picked date lives only in fields and is not kept in saved state as the library
 * keeps it, so a recreated dialog opens on today.
 */
package com.codetroopers.betterpickers.calendardatepicker;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Stand-in for CalendarDatePickerDialogFragment of com.code-troopers.betterpickers, whose served
 * version lacks the reset button the code uses. A date picker dialog with OK, Cancel and an
 * optional Reset; the choice goes to the OnDateSetListener.
 */
public class CalendarDatePickerDialogFragment extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth);

        void onReset(CalendarDatePickerDialogFragment dialog);
    }

    private OnDateSetListener listener;
    private int year;
    private int month;
    private int day;
    private boolean showReset;
    private CharSequence resetText = "Reset";

    public CalendarDatePickerDialogFragment() {
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        day = now.get(Calendar.DAY_OF_MONTH);
    }

    public CalendarDatePickerDialogFragment setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
        return this;
    }

    /** The date the picker opens on; the month is 0-based. */
    public CalendarDatePickerDialogFragment setPreselectedDate(int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        return this;
    }

    public CalendarDatePickerDialogFragment setResetText(CharSequence text) {
        this.resetText = text;
        return this;
    }

    public CalendarDatePickerDialogFragment showResetButton(boolean show) {
        this.showReset = show;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DatePicker picker = new DatePicker(requireContext());
        picker.updateDate(year, month, day);
        AlertDialog.Builder b = new AlertDialog.Builder(requireContext())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    year = picker.getYear();
                    month = picker.getMonth();
                    day = picker.getDayOfMonth();
                    if (listener != null) listener.onDateSet(this, year, month, day);
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (showReset) {
            b.setNeutralButton(resetText, (d, w) -> {
                if (listener != null) listener.onReset(this);
            });
        }
        return b.create();
    }
}
