/*
 * Turns a dialog button press into a single call to DownloadHelper.handleDialogClick, supplying
 * the form widgets, shared flags and message buffer captured when the listener was built. The
 * constructor only stores each argument in a matching final field. onClick passes every field back
 * out in the same order, followed by the dialog and the pressed action. No logic runs here, so all
 * behaviour on click lives in the helper.
 */
package app.download;

import acr.browser.lightning.activity.MyAppCompatActivity;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.CheckBox;
import carbon.widget.RadioButton;

import com.rengwuxian.materialedittext.MaterialEditText;

import idm.internet.download.manager.BatchDownloadTask;
import idm.internet.download.manager.DownloadHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The fields are final, so an instance stays bound to the widgets it was built with; a form built
 * from other widgets needs its own listener.
 */
public final class FormSaveListener implements ChoiceDialog.OnDialogClickListener {
    public final TextView statusView;
    public final MaterialEditText pathEdit;
    public final MyAppCompatActivity activity;
    public final MaterialEditText urlEdit;
    public final RadioButton radioButton1;
    public final RadioButton radioButton2;
    public final MaterialEditText userEdit;
    public final MaterialEditText passEdit;
    public final MaterialEditText hostEdit;
    public final MaterialEditText portEdit;
    public final MaterialEditText countEdit;
    public final MaterialEditText partEdit;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final CheckBox checkBox4;
    public final CheckBox checkBox5;
    public final CheckBox checkBox6;
    public final CheckBox checkBox7;
    public final SeekBar seekBar1;
    public final SeekBar seekBar2;
    /**
     * Only the reference is stored, so text appended to this builder by the helper or by the
     * creator is seen by both.
     */
    public final StringBuilder messageBuilder;
    public final MaterialEditText extraEdit1;
    public final MaterialEditText extraEdit2;
    /**
     * The listener and its creator hold the same object, so a flag changed during one click is
     * still changed on the next click and in the creator's code.
     */
    public final AtomicBoolean flagA;
    public final CheckBox checkBox8;
    public final CheckBox checkBox9;
    public final CheckBox hideCheck;
    public final AtomicBoolean flagB;
    public final CheckBox checkBox10;
    public final BatchDownloadTask.Callback callback;
    public final Context context;

    /**
     * Many parameters share a type, so swapping two text fields or two checkboxes here still
     * compiles but wires the wrong widget; keep this order aligned with the call in onClick.
     */
    public FormSaveListener(TextView statusView, MaterialEditText pathEdit, MyAppCompatActivity owner, MaterialEditText urlEdit, RadioButton radioButton1, RadioButton radioButton2, MaterialEditText userEdit, MaterialEditText passEdit, MaterialEditText hostEdit, MaterialEditText portEdit, MaterialEditText countEdit, MaterialEditText partEdit, CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5, CheckBox checkBox6, CheckBox checkBox7, SeekBar seekBar1, SeekBar seekBar2, StringBuilder messageBuilder, MaterialEditText extraEdit1, MaterialEditText extraEdit2, AtomicBoolean flagA, CheckBox checkBox8, CheckBox checkBox9, CheckBox hideCheck, AtomicBoolean flagB, CheckBox checkBox10, BatchDownloadTask.Callback callback, Context context) {
        this.statusView = statusView;
        this.pathEdit = pathEdit;
        this.activity = owner;
        this.urlEdit = urlEdit;
        this.radioButton1 = radioButton1;
        this.radioButton2 = radioButton2;
        this.userEdit = userEdit;
        this.passEdit = passEdit;
        this.hostEdit = hostEdit;
        this.portEdit = portEdit;
        this.countEdit = countEdit;
        this.partEdit = partEdit;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.checkBox4 = checkBox4;
        this.checkBox5 = checkBox5;
        this.checkBox6 = checkBox6;
        this.checkBox7 = checkBox7;
        this.seekBar1 = seekBar1;
        this.seekBar2 = seekBar2;
        this.messageBuilder = messageBuilder;
        this.extraEdit1 = extraEdit1;
        this.extraEdit2 = extraEdit2;
        this.flagA = flagA;
        this.checkBox8 = checkBox8;
        this.checkBox9 = checkBox9;
        this.hideCheck = hideCheck;
        this.flagB = flagB;
        this.checkBox10 = checkBox10;
        this.callback = callback;
        this.context = context;
    }

    /**
     * Runs the helper on every press, whatever the action; any choice by button is left to
     * handleDialogClick, which receives the action as its last argument.
     */
    @Override
    public final void onClick(final ChoiceDialog dialog, final DialogAction which) {
        DownloadHelper.handleDialogClick(statusView, pathEdit, activity, urlEdit, radioButton1, radioButton2, userEdit, passEdit, hostEdit, portEdit, countEdit, partEdit, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, checkBox6, checkBox7, seekBar1, seekBar2, messageBuilder, extraEdit1, extraEdit2, flagA, checkBox8, checkBox9, hideCheck, flagB, checkBox10, callback, context, dialog, which);
    }
}
