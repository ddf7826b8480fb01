/*
 * Shows the speed limit chosen on a seek bar as a bold, formatted label.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;

public class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView speedLimit;
    public final Downloader downloader;

    public SpeedSeekListener(Downloader downloader, TextView speedLimit) {
        this.speedLimit = speedLimit;
        this.downloader = downloader;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // The top position of the bar shows the max label instead of a number. For example, with a
        // maximum of 100, position 100 shows max and position 40 shows formatSpeed of 40.
        if (i == seekBar.getMax()) {
            speedLimit.setText(Html.fromHtml(downloader.getString(R.string.download_speed_limit, "<b>" + downloader.getString(R.string.max) + "</b>")));
        } else {
            // Every position below the maximum is passed to formatSpeed as a raw speed value.
            speedLimit.setText(Html.fromHtml(downloader.getString(R.string.download_speed_limit, "<b>" + DbUtils2.formatSpeed(downloader, i, false) + "</b>")));
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
