/*
 * Keeps a text label in step with a download-speed seek bar. Each progress change rewrites the
 * label from the download_speed_limit string with the value in bold. At the bar's top position it
 * shows the max string, and at any other position a formatted speed.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;

public class DownloadSpeedListener implements SeekBar.OnSeekBarChangeListener {

    private final MainActivity mainActivity;
    private final TextView speedView;

    public DownloadSpeedListener(MainActivity mainActivity, TextView speedView) {
        this.mainActivity = mainActivity;
        this.speedView = speedView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // getMax() is read on every change, so the top step is still recognised if the bar's
        // maximum is changed later; with max 100, progress 100 shows the max text and 99 is
        // formatted.
        if (progress ==
                seekBar.getMax()) {
            // Max progress means no limit.
            speedView.setText(Html.fromHtml(mainActivity.getString(R.string.download_speed_limit,
                    "<b>" + mainActivity.getString(R.string.max) + "</b>")));
        } else {
            // The false argument to formatSpeed is the one difference from the upload listener,
            // which passes true.
            speedView.setText(Html.fromHtml(mainActivity.getString(R.string.download_speed_limit,
                    "<b>" +
                            DbUtils2.formatSpeed(mainActivity, progress, false) + "</b>")));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // no-op
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // no-op
    }
}
