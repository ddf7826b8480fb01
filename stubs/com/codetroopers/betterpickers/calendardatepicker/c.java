package com.codetroopers.betterpickers.calendardatepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;

import java.util.Calendar;

/**
 * Stand-in for the month view of com.code-troopers.betterpickers (its shrunken name "c" and the
 * obfuscated fields are what the code uses). Lays a month out in seven columns and has each day
 * drawn by the subclass.
 */
public abstract class c extends View {

    /** The selected day of the month, or -1. */
    protected int ۦۗۤ = -1;
    /** The day number text size. */
    protected int ۦۘۚ;
    /** The radius of the circle behind the selected day. */
    protected int ۦۘ۟;
    protected Paint ۦۖۤ = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Days that can't be picked, by CalendarUtils.toDayKey. */
    protected SparseArray<MonthAdapter.CalendarDay> ۦۗۡ;
    protected Paint ۦۖۥ = new Paint();
    protected boolean ۦۗ۬;
    protected int ۦۗۢ = -1;
    protected Paint ۦۖۡ = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int ۦۘ۫ = 0xFF2196F3;
    protected int ۦۗۖ = 0xFFBDBDBD;
    protected int ۦۘ۬ = 0xDE000000;

    protected int year;
    protected int month;

    public c(Context context) {
        super(context);
        ۦۘۚ = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        ۦۘ۟ = ۦۘۚ;
        ۦۖۡ.setTextSize(ۦۘۚ);
        ۦۖۡ.setTextAlign(Paint.Align.CENTER);
        ۦۖۤ.setColor(0x402196F3);
        ۦۖۥ.setColor(0x10000000);
        Calendar now = Calendar.getInstance();
        setMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH), -1);
    }

    /** Shows the month (0-based) of the year, with the day selected (or -1). */
    public void setMonth(int year, int month, int selectedDay) {
        this.year = year;
        this.month = month;
        this.ۦۗۤ = selectedDay;
        Calendar now = Calendar.getInstance();
        ۦۗ۬ = now.get(Calendar.YEAR) == year && now.get(Calendar.MONTH) == month;
        ۦۗۢ = ۦۗ۬ ? now.get(Calendar.DAY_OF_MONTH) : -1;
        invalidate();
    }

    public void setDisabledDays(SparseArray<MonthAdapter.CalendarDay> days) {
        ۦۗۡ = days;
        invalidate();
    }

    protected abstract void ۦۖۢ(Canvas canvas, int year, int month, int day, int x, int y, int startX, int stopX, int startY, int stopY, boolean isDisabled);

    @Override
    protected void onDraw(Canvas canvas) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, 1);
        int offset = cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek();
        if (offset < 0) offset += 7;
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int rows = (offset + days + 6) / 7;
        int cellW = getWidth() / 7;
        int cellH = rows == 0 ? 0 : getHeight() / rows;
        for (int day = 1; day <= days; day++) {
            int index = offset + day - 1;
            int col = index % 7;
            int row = index / 7;
            int startX = col * cellW;
            int startY = row * cellH;
            int x = startX + cellW / 2;
            int y = startY + (cellH + ۦۘۚ) / 2;
            boolean isDisabled = ۦۗۡ != null && ۦۗۡ.indexOfKey(year * 10000 + month * 100 + day) >= 0;
            ۦۖۢ(canvas, year, month, day, x, y, startX, startX + cellW, startY, startY + cellH, isDisabled);
        }
    }
}
