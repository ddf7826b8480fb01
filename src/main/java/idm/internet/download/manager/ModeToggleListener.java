/*
 * Switches the generated file name between the default and the alternate template. The changed
 * flag is cleared so the new name counts as unedited. The chosen raw template is copied into both
 * saved builders, which TemplateToggleListener later rebuilds from.
 */
package idm.internet.download.manager;

import android.widget.CompoundButton;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.DbUtils2;

public class ModeToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final DownloadInfo info;
    public final StringBuilder savedAlternateTemplate;
    public final StringBuilder savedDefaultTemplate;
    public final Downloader downloader;
    public final MaterialBetterSpinner s;
    public final MaterialEditText e;

    public ModeToggleListener(Downloader downloader, MaterialBetterSpinner s, DownloadInfo info, StringBuilder savedAlternateTemplate, StringBuilder savedDefaultTemplate, MaterialEditText e) {
        this.downloader = downloader;
        this.s = s;
        this.info = info;
        this.savedAlternateTemplate = savedAlternateTemplate;
        this.savedDefaultTemplate = savedDefaultTemplate;
        this.e = e;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Downloader.getChangedFlag(downloader).set(false);
        String res = null;
        if (isChecked) {
            // Checked selects the default template. The spinner tag is resolved against the file
            // type, and the hidden flag feeds the build.
            res = DbUtils2.buildTemplate(downloader.getApplicationContext(), DbUtils2.getSettings(downloader.getApplicationContext()).getDefaultTemplate(true), DbUtils2.resolveTag(s.getTag(), info.getType()), info.isHidden());
            // Both builders receive the same raw template, replacing their old contents through
            // setLength(0).
            savedAlternateTemplate.setLength(0);
            savedAlternateTemplate.append(DbUtils2.getSettings(downloader.getApplicationContext()).getDefaultTemplate(true));
            savedDefaultTemplate.setLength(0);
            savedDefaultTemplate.append(DbUtils2.getSettings(downloader.getApplicationContext()).getDefaultTemplate(true));
        } else {
            // Unchecked selects the alternate template, with the same tag and hidden inputs.
            res = DbUtils2.buildTemplate(downloader.getApplicationContext(), DbUtils2.getSettings(downloader.getApplicationContext()).getAlternateTemplate(true), DbUtils2.resolveTag(s.getTag(), info.getType()), info.isHidden());
            savedAlternateTemplate.setLength(0);
            savedAlternateTemplate.append(DbUtils2.getSettings(downloader.getApplicationContext()).getAlternateTemplate(true));
            savedDefaultTemplate.setLength(0);
            savedDefaultTemplate.append(DbUtils2.getSettings(downloader.getApplicationContext()).getAlternateTemplate(true));
        }
        // The field is written only after both builders are updated.
        e.setTextProgrammatically(res);
    }
}
