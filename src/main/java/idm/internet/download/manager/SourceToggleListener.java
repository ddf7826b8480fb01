/*
 * Rebuilds the target path when the compound button toggles. A checked state uses the configured
 * primary path and an unchecked state uses the secondary one. The chosen base is combined with the
 * spinner's tag, the file name and the save path from info to form the value shown in editText.
 * The same base path is also written into two StringBuilders shared with the caller.
 */
package idm.internet.download.manager;

import android.widget.CompoundButton;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.DbUtils2;

public class SourceToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final MaterialBetterSpinner spinner;
    public final DownloadInfo info;
    /**
     * This buffer and secondaryBuffer always receive the same value on each toggle, namely the
     * chosen base path.
     */
    public final StringBuilder primaryBuffer;
    public final StringBuilder secondaryBuffer;
    public final MaterialEditText editText;

    public SourceToggleListener(MainActivity activity, MaterialBetterSpinner spinner,
                                DownloadInfo info, StringBuilder primaryBuffer,
                                StringBuilder secondaryBuffer, MaterialEditText editText) {
        this.activity = activity;
        this.spinner = spinner;
        this.info = info;
        this.primaryBuffer = primaryBuffer;
        this.secondaryBuffer = secondaryBuffer;
        this.editText = editText;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The flag is reset on every toggle, before the new path is written into editText.
        MainActivity.getModifiedFlag(activity).set(false);

        String fileName;
        if (isChecked) {
            // With isChecked true, getPrimaryPath(true) supplies the base that resolvePath
            // combines with the resolved tag and info's save path.
            fileName = DbUtils2.resolvePath(
                    activity.getApplicationContext(),
                    DbUtils2.getSettings(activity.getApplicationContext()).getPrimaryPath(true),
                    DbUtils2.resolveTag(spinner.getTag(), info.getFileName()),
                    info.getSavePath());
            // setLength(0) followed by append replaces the contents in place, so any code holding
            // the same StringBuilder reference sees the new path.
            primaryBuffer.setLength(0);
            primaryBuffer.append(DbUtils2.getSettings(activity.getApplicationContext()).getPrimaryPath(true));
            secondaryBuffer.setLength(0);
            secondaryBuffer.append(DbUtils2.getSettings(activity.getApplicationContext()).getPrimaryPath(true));
        } else {
            // With isChecked false, the same steps run with getSecondaryPath(true) as the base.
            fileName = DbUtils2.resolvePath(
                    activity.getApplicationContext(),
                    DbUtils2.getSettings(activity.getApplicationContext()).getSecondaryPath(true),
                    DbUtils2.resolveTag(spinner.getTag(), info.getFileName()),
                    info.getSavePath());
            primaryBuffer.setLength(0);
            primaryBuffer.append(DbUtils2.getSettings(activity.getApplicationContext()).getSecondaryPath(true));
            secondaryBuffer.setLength(0);
            secondaryBuffer.append(DbUtils2.getSettings(activity.getApplicationContext()).getSecondaryPath(true));
        }

        // The editText receives the full resolved path, whereas the two buffers hold only the base
        // path.
        editText.setTextProgrammatically(fileName);
    }
}
