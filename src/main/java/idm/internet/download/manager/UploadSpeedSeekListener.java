package idm.internet.download.manager;

import android.app.Activity;
import android.text.Html;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;

/** Shows the upload speed limit a torrent's slider stands at; the top position means no limit. */
public class UploadSpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final Activity activity;
    public final TextView speedText;

    public UploadSpeedSeekListener(Activity activity, TextView speedText) {
        this.activity = activity;
        this.speedText = speedText;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String value = progress == seekBar.getMax() ? activity.getString(R.string.max) : DbUtils2.formatSpeed(activity, progress, true);
        speedText.setText(Html.fromHtml(activity.getString(R.string.upload_speed_limit, "<b>" + value + "</b>")));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
