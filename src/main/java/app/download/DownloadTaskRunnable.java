/*
 * Captures every argument needed to show a choice dialog and replays them in run, so the dialog is
 * shown only when whatever receives this Runnable executes it.
 */
package app.download;

import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.DownloadConnectionListener;

import java.util.List;

public final class DownloadTaskRunnable implements Runnable {
    public final CheckBox checkBox3;
    public final CheckBox checkBox4;
    public final CheckBox checkBox5;
    public final DownloadConnectionListener listener;
    public final List dList;
    public final DownloadInfo info;
    public final String host;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final SeekBar seekBar;
    public final int dw;
    public final String fn;
    public final int sw;
    public final int lso;
    public final ChoiceDialog dialog;

    /**
     * Each value is stored as given, with no null checks and no copy of dList, so run sees the
     * state those objects have at run time, not at construction.
     */
    public DownloadTaskRunnable(DownloadConnectionListener listenerP, final List dListP, final DownloadInfo infoP, final String hostP, final CheckBox checkBo1, final CheckBox checkBo2, final CheckBox checkBo3, final CheckBox checkBo4, final CheckBox checkBo5, final SeekBar seekBa, final int dwP, final String fnP, final int swP, final int lsoP, final ChoiceDialog dialogP) {
        listener = listenerP;
        dList = dListP;
        info = infoP;
        host = hostP;
        checkBox1 = checkBo1;
        checkBox2 = checkBo2;
        checkBox3 = checkBo3;
        checkBox4 = checkBo4;
        checkBox5 = checkBo5;
        seekBar = seekBa;
        dw = dwP;
        fn = fnP;
        sw = swP;
        lso = lsoP;
        dialog = dialogP;
    }

    @Override
    public final void run() {
        // Arguments are forwarded in constructor order, so checkBox1 and checkBox2 go before
        // checkBox3 to checkBox5 even though those three are declared first.
        DownloadConnectionListener.showChoiceDialog(listener, dList, info, host, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, seekBar, dw, fn, sw, lso, dialog);
    }
}
