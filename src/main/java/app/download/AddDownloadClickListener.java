/*
 * Gathers a set of dialog widgets, a StringBuilder, two AtomicBoolean flags and a
 * BatchDownloadTask.Callback, and forwards them all to one handler when a PromptDialog button is
 * pressed. The constructor stores each argument in a final field. onClick passes these values
 * unchanged to DownloadHelper.onAddDownloadConfirmed, followed by the dialog and the pressed
 * button's sentiment. The class keeps no logic of its own. It only holds, until the click, the
 * values it was given at construction time.
 */
package app.download;

import acr.browser.lightning.activity.MyAppCompatActivity;

import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.CheckBox;
import carbon.widget.RadioButton;

import com.rengwuxian.materialedittext.MaterialEditText;

import idm.internet.download.manager.BatchDownloadTask;
import idm.internet.download.manager.DownloadHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementing PromptDialog.EqualityResolver lets an instance be registered as a PromptDialog
 * button handler, the same way ConfirmDialogFragment registers its anonymous resolvers.
 */
public final class AddDownloadClickListener implements PromptDialog.EqualityResolver {
    public final MyAppCompatActivity activity;
    public final CheckBox checkBox;
    public final MaterialEditText editText;
    public final MaterialEditText editText1;
    public final MaterialEditText editText2;
    public final MaterialEditText editText3;
    public final MaterialEditText editText4;
    public final MaterialEditText editText5;
    public final MaterialEditText editText6;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final CheckBox checkBox4;
    public final CheckBox checkBox5;
    public final CheckBox checkBox6;
    public final CheckBox checkBox7;
    public final RadioButton radioButton;
    public final RadioButton radioButton1;
    public final MaterialEditText editText7;
    public final MaterialEditText editText8;
    public final CheckBox checkBox8;
    public final StringBuilder stringBuilder;
    public final TextView textView;
    /**
     * Holds the constructor parameter named callback, an AtomicBoolean. It does not hold the
     * parameter named callback2, which is a BatchDownloadTask.Callback.
     */
    public final AtomicBoolean callback2;
    public final CheckBox checkBox10;
    public final SeekBar seekBar;
    public final SeekBar seekBar1;
    public final CheckBox checkBox11;

    /**
     * Field names differ from parameter names in four places: callback goes to callback2,
     * checkBox9 to checkBox11, callback1 to callback3, and callback2 to callback4. Check this
     * mapping before adding or reordering parameters.
     */
    public AddDownloadClickListener(TextView textView, MaterialEditText editText, MyAppCompatActivity activity, MaterialEditText editText1, RadioButton radioButton, RadioButton radioButton1, MaterialEditText editText2, MaterialEditText editText3, MaterialEditText editText4, MaterialEditText editText5, MaterialEditText editText6, MaterialEditText editText7, CheckBox checkBox, CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5, CheckBox checkBox6, SeekBar seekBar, SeekBar seekBar1, StringBuilder stringBuilder, MaterialEditText editText8, MaterialEditText editText9, AtomicBoolean callback, CheckBox checkBox7, CheckBox checkBox8, CheckBox checkBox9, AtomicBoolean callback1, CheckBox checkBox10, BatchDownloadTask.Callback callback2) {
        this.textView = textView;
        this.editText = editText;
        this.activity = activity;
        this.editText1 = editText1;
        this.radioButton = radioButton;
        this.radioButton1 = radioButton1;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.editText6 = editText6;
        this.editText7 = editText7;
        this.checkBox = checkBox;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.checkBox4 = checkBox4;
        this.checkBox5 = checkBox5;
        this.checkBox6 = checkBox6;
        this.seekBar = seekBar;
        this.seekBar1 = seekBar1;
        this.stringBuilder = stringBuilder;
        this.editText8 = editText8;
        this.editText9 = editText9;
        this.callback2 = callback;
        this.checkBox7 = checkBox7;
        this.checkBox8 = checkBox8;
        this.checkBox11 = checkBox9;
        this.callback3 = callback1;
        this.checkBox10 = checkBox10;
        this.callback4 = callback2;
    }

    /**
     * These fields are declared after the constructor, which Java allows. As final fields they
     * must still be assigned in the constructor above.
     */
    public final MaterialEditText editText9;
    public final AtomicBoolean callback3;
    public final BatchDownloadTask.Callback callback4;

    @Override
    public final void onClick(PromptDialog materialDialog, Sentiment ignored) {
        // Arguments follow the constructor's parameter order, not field declaration order. They
        // must match DownloadHelper.onAddDownloadConfirmed position by position, because many
        // adjacent parameters share a type and a swap would still compile. The sentiment named
        // ignored is forwarded, not dropped.
        DownloadHelper.onAddDownloadConfirmed(textView, editText, activity, editText1, radioButton, radioButton1, editText2, editText3, editText4, editText5, editText6, editText7, checkBox, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, checkBox6, seekBar, seekBar1, stringBuilder, editText8, editText9, callback2, checkBox7, checkBox8, checkBox11, callback3, checkBox10, callback4, materialDialog, ignored);
    }
}
