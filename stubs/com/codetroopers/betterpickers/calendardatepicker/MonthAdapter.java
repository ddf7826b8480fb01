package com.codetroopers.betterpickers.calendardatepicker;

import java.util.Calendar;

/**
 * Stand-in for MonthAdapter of com.code-troopers.betterpickers: only its day type is used here.
 */
public class MonthAdapter {

    /** A day: year, month (0-based) and day of the month. */
    public static class CalendarDay {
        public int year;
        public int month;
        public int day;

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public CalendarDay(Calendar calendar) {
            this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }
}
