/*
 * Seek bar listener that rewrites the upload speed limit label on every progress change. When the
 * thumb is at the bar's maximum, the label shows the max string; any other position shows the
 * progress value formatted as a speed.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DownloadUtils;

import idm.clone.internet.download.manager.pro.R;

public class SpeedLimitListener implements SeekBar.OnSeekBarChangeListener {
    public final Downloader downloader;
    public final TextView valueView;

    public SpeedLimitListener(Downloader downloader, TextView valueView) {
        this.downloader = downloader;
        this.valueView = valueView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: with a max of 100, progress 100 shows the max string and progress 50 shows
        // formatSpeed of 50. The text is built whether the change came from the user or from code.
        if (progress == seekBar.getMax()) {
            valueView.setText(Html.fromHtml(downloader.getString(R.string.upload_speed_limit, "<b>" + downloader.getString(R.string.max) + "</b>")));
        } else {
            valueView.setText(Html.fromHtml(downloader.getString(R.string.upload_speed_limit, "<b>" + DownloadUtils.formatSpeed(downloader, progress, true) + "</b>")));
        }
    }

    /**
     * No touch handling is needed, since the label is updated on every progress change.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
