/*
 * Keeps the file-name field in step with the hidden checkbox. Each toggle stores the hidden flag
 * on info, clears the activity's modified flag and copies sourceText into buffer. It then
 * recomputes the name from sourceText, the spinner's tag and info's save path. Checking the box
 * disables the field and hides both icons, and unchecking restores them. In both cases the
 * recomputed name is written into the field programmatically.
 */
package idm.internet.download.manager;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.DbUtils2;

/**
 * When the Hidden box flips, marks the download hidden or not, rebuilds the file name from
 * sourceText and locks or unlocks manual editing.
 */
public class MainModeToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final DownloadInfo info;
    public final StringBuilder buffer;
    public final StringBuilder sourceText;
    public final MaterialBetterSpinner spinner;
    public final MaterialEditText editText;
    public final ImageView firstIcon;
    public final ImageView secondIcon;

    public MainModeToggleListener(MainActivity activity, DownloadInfo info, StringBuilder buffer,
                              StringBuilder sourceText, MaterialBetterSpinner spinner,
                              MaterialEditText editText, ImageView firstIcon,
                              ImageView secondIcon) {
        this.activity = activity;
        this.info = info;
        this.buffer = buffer;
        this.sourceText = sourceText;
        this.spinner = spinner;
        this.editText = editText;
        this.firstIcon = firstIcon;
        this.secondIcon = secondIcon;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        String fileName;
        info.setHidden(isChecked);
        // Cleared on every toggle, before the field is rewritten below.
        MainActivity.getModifiedFlag(activity).set(false);
        // setLength(0) followed by append replaces buffer's contents with sourceText. For example,
        // buffer "old" and sourceText "new" leave buffer as "new".
        buffer.setLength(0);
        buffer.append(sourceText);
        // The spinner's tag is resolved together with info's file name, and the result is passed
        // to resolvePath.
        String place = DbUtils2.resolveTag(spinner.getTag(), info.getFileName());
        fileName = DbUtils2.resolvePath(activity.getApplicationContext(), sourceText.toString(), place, info.getSavePath());

        if (isChecked) {
            editText.setEnabled(false);
            firstIcon.setVisibility(View.GONE);
            secondIcon.setVisibility(View.GONE);
        } else {
            editText.setEnabled(true);
            firstIcon.setVisibility(View.VISIBLE);
            secondIcon.setVisibility(View.VISIBLE);
        }

        // Written after the enabled state changes, so the new name appears even when the field has
        // just been disabled.
        editText.setTextProgrammatically(fileName);
    }
}
