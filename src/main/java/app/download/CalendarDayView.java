/*
 * Draws one day cell of a month grid: a circle when the day equals ۦۗۤ, a filled rectangle when
 * the day's key is in ۦۗۡ, and then the day number in a colour chosen from the cell's state.
 */
package app.download;

import android.content.Context;
import android.graphics.Canvas;
import android.util.SparseArray;

import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;

public class CalendarDayView extends com.codetroopers.betterpickers.calendardatepicker.c {
	public CalendarDayView(final Context context) {
		super(context);
	}
	@Override
	public void ۦۖۢ(final Canvas canvas, final int year, final int month, final int day, final int x, final int y, final int startX, final int stopX, final int startY, final int stopY, final boolean isDisabled) {
		if (ۦۗۤ == day) {
			canvas.drawCircle(x, y - (ۦۘۚ / 3), ۦۘ۟, ۦۖۤ);
		}
		// CalendarUtils.toDayKey turns the date into the int key used for the lookup in the ۦۗۡ
		// SparseArray.
		final int dayKey = CalendarUtils.toDayKey(year, month, day);
		final SparseArray<MonthAdapter.CalendarDay> disabledDays = ۦۗۡ;
		// indexOfKey returns a negative value when the key is absent
		if ((disabledDays != null) && (disabledDays.indexOfKey(dayKey) >= 0)) {
			canvas.drawRect(startX, startY, stopX, stopY, ۦۖۥ);
		}
		// ۦۘ۫ is used only when ۦۗ۬ is set and the day equals ۦۗۢ; otherwise isDisabled picks ۦۗۖ
		// over ۦۘ۬.
		if (ۦۗ۬ && (ۦۗۢ == day)) {
			ۦۖۡ.setColor(ۦۘ۫);
		} else {
			ۦۖۡ.setColor(isDisabled ? ۦۗۖ : ۦۘ۬);
		}
		canvas.drawText(String.format("%d", day), x, y, ۦۖۡ);
	}
}
