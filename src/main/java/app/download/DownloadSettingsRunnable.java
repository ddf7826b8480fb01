/*
 * Captures sixteen values at construction and, when run, passes them unchanged to the static
 * DownloadConnectListener.applyDownloadSettings. This lets that call be handed to anything that
 * accepts a Runnable and executed later. Every field is final and is set only by the constructor,
 * so the call sees exactly the values given at creation.
 */
package app.download;

import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.DownloadConnectListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DownloadSettingsRunnable implements Runnable {
    public final DownloadConnectListener listener;
    public final List list;
    public final int i;
    public final String str2;
    public final int i2;
    public final int i3;
    public final AtomicBoolean atomicBoolean;
    public final MaterialDialog dialog;
    public final DownloadInfo downloadInfo;
    public final String str;
    public final CheckBox checkBox;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final CheckBox checkBox4;
    public final CheckBox checkBox5;
    public final SeekBar seekBar;

    public DownloadSettingsRunnable(DownloadConnectListener downloadConnectListener, List list, DownloadInfo downloadInfo, String str, CheckBox checkBox, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5, SeekBar seekBar, int i, String str2, int i2, int i3, AtomicBoolean atomicBoolean, MaterialDialog settingsDialog) {
        this.listener = downloadConnectListener;
        this.list = list;
        this.downloadInfo = downloadInfo;
        this.str = str;
        this.checkBox = checkBox;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.checkBox4 = checkBox4;
        this.checkBox5 = checkBox5;
        this.seekBar = seekBar;
        this.i = i;
        this.str2 = str2;
        this.i2 = i2;
        this.i3 = i3;
        this.atomicBoolean = atomicBoolean;
        this.dialog = settingsDialog;
    }

    @Override
    public final void run() {
        // Arguments follow the constructor's parameter order, which differs from the field
        // declaration order. Keep both lists aligned: adjacent values of the same type, such as
        // the five CheckBoxes or the int values, would still compile if swapped.
        DownloadConnectListener.applyDownloadSettings(this.listener, this.list, this.downloadInfo, this.str, this.checkBox, this.checkBox2, this.checkBox3, this.checkBox4, this.checkBox5, this.seekBar, this.i, this.str2, this.i2, this.i3, this.atomicBoolean, this.dialog);
    }
}
