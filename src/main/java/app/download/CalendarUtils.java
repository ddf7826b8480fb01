package app.download;

/** Keys of calendar days. */
public final class CalendarUtils {
    private CalendarUtils() {
    }

    /** One int per day: year * 10000 + month * 100 + day, month 0-based. */
    public static int toDayKey(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }
}
