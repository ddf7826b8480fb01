/*
 * Does for uploads what the download speed listener does for downloads. Each seek bar change
 * rewrites the label from the upload_speed_limit string, with the max string in bold at the top
 * position and a speed formatted with the upload flag otherwise.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;

public class UploadSpeedListener implements SeekBar.OnSeekBarChangeListener {

    private final MainActivity mainActivity;
    private final TextView speedView;

    public UploadSpeedListener(MainActivity mainActivity, TextView speedView) {
        this.mainActivity = mainActivity;
        this.speedView = speedView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The top position is checked against getMax() on every change; with max 50, position 50
        // shows the max text and 49 is formatted.
        if (progress == seekBar.getMax()) {
            speedView.setText(Html.fromHtml(mainActivity.getString(R.string.upload_speed_limit,
                    "<b>" + mainActivity.getString(R.string.max) + "</b>")));
        } else {
            // true is passed to formatSpeed here, where the download listener passes false.
            speedView.setText(Html.fromHtml(mainActivity.getString(R.string.upload_speed_limit,
                    "<b>" + DbUtils2.formatSpeed(mainActivity, progress, true) + "</b>")));
        }
    }

    /**
     * Only progress changes update the label; the start and stop of a touch need no handling.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // no-op
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // no-op
    }
}
