/*
 * Packages a download request as a Runnable. The constructor captures the listener, the
 * DownloadInfo, the target name and folder, and the dialog's widgets, and run() passes all 27 of
 * them, in constructor order, to the static DownloadClickListener.startDownload, so the start
 * happens whenever the Runnable is executed. Widgets are held by reference, not read at
 * construction, so startDownload sees their state at the moment run() executes, not when this
 * object was built.
 */
package app.download;

import acr.browser.lightning.view.FileNameView;

import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.internet.download.manager.DownloadClickListener;

import java.util.List;

public final class DownloadStarter implements Runnable {
    /**
     * All fields are public and final, so a starter is fixed once built; to change a widget or
     * value, construct a new instance.
     */
    public final DownloadClickListener clickListener;
    public final DownloadInfo info;
    public final FileNameView fileNameView;
    public final String fileName;
    public final TextView sizeView;
    public final String folder;
    public final MaterialBetterSpinner typeSpinner;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final CheckBox checkBox4;
    public final CheckBox checkBox5;
    public final SeekBar seekBar1;
    public final SeekBar seekBar2;
    public final MaterialEditText editText1;
    public final MaterialEditText editText2;
    public final SeekBar seekBar3;
    public final CheckBox checkBox6;
    public final MaterialEditText editText3;
    public final MaterialEditText editText4;
    public final boolean flag;
    /**
     * Raw List type: no element type is enforced at this layer, so any mismatch surfaces only
     * where the elements are used.
     */
    public final List list;
    public final MaterialDialog dialog1;
    public final MaterialDialog dialog2;
    public final CheckBox checkBox7;
    public final CheckBox mirrorBox;
    public final CheckBox checkBox8;

    /**
     * Stores every argument as given, with no validation and no copy of the list; null widgets are
     * accepted here and only matter once run() hands them on.
     */
    public DownloadStarter(
            DownloadClickListener clickListener,
            DownloadInfo info,
            FileNameView fileNameView,
            String fileName,
            TextView sizeView,
            String folder,
            MaterialBetterSpinner typeSpinner,
            CheckBox checkBox1,
            CheckBox checkBox2,
            CheckBox checkBox3,
            CheckBox checkBox4,
            CheckBox checkBox5,
            SeekBar seekBar1,
            SeekBar seekBar2,
            MaterialEditText editText1,
            MaterialEditText editText2,
            SeekBar seekBar3,
            CheckBox checkBox6,
            MaterialEditText editText3,
            MaterialEditText editText4,
            boolean flag,
            List list,
            MaterialDialog dialog1,
            MaterialDialog dialog2,
            CheckBox checkBox7,
            CheckBox mirrorBox,
            CheckBox checkBox8
    ) {
        this.clickListener = clickListener;
        this.info = info;
        this.fileNameView = fileNameView;
        this.fileName = fileName;
        this.sizeView = sizeView;
        this.folder = folder;
        this.typeSpinner = typeSpinner;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.checkBox4 = checkBox4;
        this.checkBox5 = checkBox5;
        this.seekBar1 = seekBar1;
        this.seekBar2 = seekBar2;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.seekBar3 = seekBar3;
        this.checkBox6 = checkBox6;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.flag = flag;
        this.list = list;
        this.dialog1 = dialog1;
        this.dialog2 = dialog2;
        this.checkBox7 = checkBox7;
        this.mirrorBox = mirrorBox;
        this.checkBox8 = checkBox8;
    }

    @Override
    public void run() {
        // Argument order must match startDownload's parameter list exactly; several neighbours
        // share a type (CheckBox, SeekBar, MaterialEditText), so a swap would still compile but
        // bind the wrong widget.
        DownloadClickListener.startDownload(
                clickListener,
                info,
                fileNameView,
                fileName,
                sizeView,
                folder,
                typeSpinner,
                checkBox1,
                checkBox2,
                checkBox3,
                checkBox4,
                checkBox5,
                seekBar1,
                seekBar2,
                editText1,
                editText2,
                seekBar3,
                checkBox6,
                editText3,
                editText4,
                flag,
                list,
                dialog1,
                dialog2,
                checkBox7,
                mirrorBox,
                checkBox8
        );
    }
}
