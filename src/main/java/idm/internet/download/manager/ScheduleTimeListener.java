/*
 * Time-picker listener that writes the picked time as formatted text into a TextView and keeps
 * minutes since midnight in its tag. ۦۖۨ empties the text and tags -1 to mean no time is set.
 */
package idm.internet.download.manager;

import idm.internet.download.manager.MainActivity.DownloadListFragment;
import android.widget.TextView;

import app.download.DbUtils2;

public class ScheduleTimeListener implements com.codetroopers.betterpickers.radialtimepicker.a.i_2 {
    private final DownloadListFragment fragment;
    private final TextView timeView;

    public ScheduleTimeListener(DownloadListFragment fragment, TextView timeView) {
        this.fragment = fragment;
        this.timeView = timeView;
    }

    @Override
    public void ۦۖ۫(com.codetroopers.betterpickers.radialtimepicker.a dialog, int hourOfDay, int minute) {
        // Example: 23:59 gives 23 * 60 + 59 = 1439, the largest tag a pick can produce; 0:00 gives
        // 0.
        int totalMinutes = hourOfDay * 60 + minute;
        timeView.setText(DbUtils2.formatMinutes(totalMinutes));
        timeView.setTag(totalMinutes);
    }

    @Override
    public void ۦۖۨ(com.codetroopers.betterpickers.radialtimepicker.a dialog) {
        // -1 sits below every picked value, so readers of the tag can tell "no time" apart from
        // midnight (0).
        timeView.setText("");
        timeView.setTag(-1);
    }
}
