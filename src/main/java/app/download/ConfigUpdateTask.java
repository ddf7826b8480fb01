/*
 * Packs one set of download-confirmation dialog widgets and values into a Runnable so the settings
 * update can be posted and run later. run passes every field, in constructor order, to the static
 * DownloadConfirmListener.updateConfig. The object does no work of its own.
 */
package app.download;

import acr.browser.lightning.view.FileNameView;

import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.internet.download.manager.DownloadConfirmListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConfigUpdateTask implements Runnable {

  public final DownloadConfirmListener listener;
  public final DownloadInfo      downloadInfo;
  public final FileNameView        fileNameView;
  public final String              fileName;
  public final TextView            textView;
  public final String              url;
  public final MaterialBetterSpinner spinner;
  public final CheckBox            checkBox;
  public final CheckBox            checkBox1;
  public final CheckBox            checkBox2;
  public final CheckBox            checkBox3;
  public final CheckBox            checkBox4;
  public final SeekBar             seekBar;
  public final SeekBar             seekBar1;
  public final MaterialEditText editText;
  public final MaterialEditText editText1;
  public final SeekBar             seekBar2;
  public final CheckBox            checkBox5;
  public final MaterialEditText editText2;
  public final MaterialEditText editText3;
  /**
   * flag holds the constructor's flag3 and flag1 holds flag4. Keep this mapping in mind when
   * changing either side.
   */
  public final boolean             flag;
  /**
   * Raw List, passed on to updateConfig as it came.
   */
  public final List                list;
  public final MaterialDialog dialog;
  public final MaterialDialog dialog1;
  public final CheckBox            checkBox6;
  /**
   * Holds the same AtomicBoolean object the creator passed, so a value set through it on either
   * side is seen by the other.
   */
  public final AtomicBoolean       atomicBoolean;
  public final CheckBox            checkBox7;
  public final CheckBox            checkBox8;
  public final boolean             flag1;

  /**
   * Only stores references and reads no widget here. Anything updateConfig reads from the widgets
   * reflects their state when run executes, not at construction.
   */
  public ConfigUpdateTask(final DownloadConfirmListener listener, final DownloadInfo downloadInfo, final FileNameView fileNameView, final String fileName, final TextView textView, final String url, final MaterialBetterSpinner spinner, final CheckBox checkBox, final CheckBox checkBox1, final CheckBox checkBox2, final CheckBox checkBox3, final CheckBox checkBox4, final SeekBar seekBar, final SeekBar seekBar1, final MaterialEditText editText, final MaterialEditText editText1, final SeekBar seekBar2, final CheckBox checkBox5, final MaterialEditText editText2, final MaterialEditText editText3, final boolean flag3, final List list, final MaterialDialog dialog, final MaterialDialog dialog1, final CheckBox checkBox6, final AtomicBoolean atomicBoolean, final CheckBox checkBox7, final CheckBox checkBox8, final boolean flag4) {
    this.listener = listener;
    this.downloadInfo = downloadInfo;
    this.fileNameView = fileNameView;
    this.fileName = fileName;
    this.textView = textView;
    this.url = url;
    this.spinner = spinner;
    this.checkBox = checkBox;
    this.checkBox1 = checkBox1;
    this.checkBox2 = checkBox2;
    this.checkBox3 = checkBox3;
    this.checkBox4 = checkBox4;
    this.seekBar = seekBar;
    this.seekBar1 = seekBar1;
    this.editText = editText;
    this.editText1 = editText1;
    this.seekBar2 = seekBar2;
    this.checkBox5 = checkBox5;
    this.editText2 = editText2;
    this.editText3 = editText3;
    this.flag = flag3;
    this.list = list;
    this.dialog = dialog;
    this.dialog1 = dialog1;
    this.checkBox6 = checkBox6;
    this.atomicBoolean = atomicBoolean;
    this.checkBox7 = checkBox7;
    this.checkBox8 = checkBox8;
    this.flag1 = flag4;
  }

  @Override
  public final void run() {
    // Arguments follow the constructor's parameter order. Several neighbouring arguments share a
    // type (CheckBox, SeekBar, MaterialEditText), so a swapped pair would still compile. A change
    // to updateConfig's parameters needs the same change in the fields, the constructor and this
    // call.
    DownloadConfirmListener.updateConfig(this.listener, this.downloadInfo, this.fileNameView, this.fileName, this.textView, this.url, this.spinner, this.checkBox, this.checkBox1, this.checkBox2, this.checkBox3, this.checkBox4, this.seekBar, this.seekBar1, this.editText, this.editText1, this.seekBar2, this.checkBox5, this.editText2, this.editText3, this.flag, this.list, this.dialog, this.dialog1, this.checkBox6, this.atomicBoolean, this.checkBox7, this.checkBox8, this.flag1);
  }
}
