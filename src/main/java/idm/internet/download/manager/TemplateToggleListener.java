/*
 * Applies the hidden-file toggle to the file name. It rebuilds the name from the saved default
 * template and locks or unlocks the name field. It shares the saved builders with
 * ModeToggleListener.
 */
package idm.internet.download.manager;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.DbUtils2;

public class TemplateToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final Downloader downloader;
    public final DownloadInfo info;
    public final StringBuilder savedAlternateTemplate;
    public final StringBuilder savedDefaultTemplate;
    public final MaterialBetterSpinner s;
    public final MaterialEditText e;
    public final ImageView fileNameContainer;
    public final ImageView fileNameContainer2;

    public TemplateToggleListener(Downloader downloader, DownloadInfo info, StringBuilder savedAlternateTemplate, StringBuilder savedDefaultTemplate, MaterialBetterSpinner s, MaterialEditText e, ImageView fileNameContainer, ImageView fileNameContainer2) {
        this.downloader = downloader;
        this.info = info;
        this.savedAlternateTemplate = savedAlternateTemplate;
        this.savedDefaultTemplate = savedDefaultTemplate;
        this.s = s;
        this.e = e;
        this.fileNameContainer = fileNameContainer;
        this.fileNameContainer2 = fileNameContainer2;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Stored first, because buildTemplate reads the new value through info.isHidden().
        info.setHidden(isChecked);
        Downloader.getChangedFlag(downloader).set(false);
        // The alternate builder becomes a copy of the default one.
        savedAlternateTemplate.setLength(0);
        savedAlternateTemplate.append(savedDefaultTemplate);
        String res = DbUtils2.buildTemplate(downloader.getApplicationContext(), savedDefaultTemplate.toString(), DbUtils2.resolveTag(s.getTag(), info.getType()), info.isHidden());
        // 0 equals View.VISIBLE, so unchecked shows both icons and checked hides them with GONE.
        int v = 0;
        if (isChecked) {
            // A hidden name is generated only, so editing is disabled.
            e.setEnabled(false);
            v = View.GONE;
        } else {
            e.setEnabled(true);
        }
        int visibility = v;
        fileNameContainer.setVisibility(visibility);
        fileNameContainer2.setVisibility(visibility);
        // Written last so the field shows the name built for the new hidden state.
        e.setTextProgrammatically(res);
    }
}
