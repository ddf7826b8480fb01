/*
 * Dialog button callback that captures an activity, a dialog, a LightningView and a set of input
 * widgets when it is built. On each click it hands all of them, together with the clicked
 * MaterialDialog and its Sentiment, to the static BrowserActivity.applySettings.
 */
package app.download;

import acr.browser.lightning.activity.BrowserActivity;
import acr.browser.lightning.view.LightningView;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

public final class SettingsClickListener implements MaterialDialog.ButtonClickListener {
    public final BrowserActivity activity;
    public final Dialog dialog;
    public final LightningView lightningView;
    public final CheckBox checkBox;
    public final EditText editText;
    /**
     * A raw List with no fixed element type here; it is passed through unchanged.
     */
    public final List list;
    public final MaterialEditText materialEditText;
    public final SeekBar seekBar1;
    public final SeekBar seekBar2;
    public final SeekBar seekBar3;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final CheckBox checkBox4;
    public final CheckBox checkBox5;

    /**
     * Fields are final, so the widget references cannot be swapped after construction, but their
     * contents are read only when a button is clicked.
     */
    public SettingsClickListener(BrowserActivity activity, Dialog dialog, LightningView lightningView, CheckBox checkBox, EditText editText, List list, MaterialEditText materialEditText, SeekBar seekBar1, SeekBar seekBar2, SeekBar seekBar3, CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5) {
        this.activity = activity;
        this.dialog = dialog;
        this.lightningView = lightningView;
        this.checkBox = checkBox;
        this.editText = editText;
        this.list = list;
        this.materialEditText = materialEditText;
        this.seekBar1 = seekBar1;
        this.seekBar2 = seekBar2;
        this.seekBar3 = seekBar3;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.checkBox4 = checkBox4;
        this.checkBox5 = checkBox5;
    }

    @Override
    public final void onClick(MaterialDialog materialDialog, Sentiment sentiment) {
        // Argument order must match applySettings exactly. The three SeekBars and the five
        // trailing CheckBoxes share types, so swapping two of them would still compile but send
        // values to the wrong settings.
        BrowserActivity.applySettings(activity, dialog, lightningView, checkBox, editText, list, materialEditText,
                seekBar1, seekBar2, seekBar3, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, materialDialog, sentiment);
    }
}
