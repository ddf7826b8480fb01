/*
 * Shows the number of download parts chosen on a seek bar.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.widget.SeekBar;
import android.widget.TextView;

import idm.clone.internet.download.manager.pro.R;

public class PartsSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView parts;
    public final android.app.Activity downloader;

    public PartsSeekListener(android.app.Activity downloader, TextView parts) {
        this.downloader = downloader;
        this.parts = parts;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Progress is zero-based, so the label shows progress plus one in bold. For example,
        // progress 0 shows 1 part and progress 7 shows 8.
        CharSequence text = Html.fromHtml(downloader.getString(R.string.no_of_parts, "<b>" + (i + 1) + "</b>"));
        parts.setText(text);
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
