package idm.internet.download.manager;

import android.text.Html;
import android.widget.SeekBar;
import android.widget.TextView;

import idm.clone.internet.download.manager.pro.R;

public class PartsSeekListener implements SeekBar.OnSeekBarChangeListener {
  public final MainActivity activity;
  public final TextView view;

  public PartsSeekListener(MainActivity activity, TextView view) {
    this.activity = activity;
    this.view = view;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean isTouching) {
    // Progress is zero-based but the part count starts at one, so progress 0 shows 1 part and 7
    // shows 8. The number is shown in bold.
    view.setText(Html.fromHtml(activity.getString(R.string.no_of_parts, "<b>" + (progress + 1) + "</b>")));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }

}
