/*
 * Fills the file name field from the shared DownloadInfo when the short-name check box is clicked,
 * choosing between two names it already holds.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.view.View;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;

public class FileNameToggleListener implements View.OnClickListener {
    public final DownloadInfo info;
    public final Downloader downloader;
    public final FileNameView fileNameInput;
    public final CheckBox shortNameCheckBox;

    /**
     * Stores references only; the check box's state is read at click time, so no update is needed
     * when the box changes.
     */
    public FileNameToggleListener(Downloader downloader, CheckBox shortNameCheckBox, FileNameView fileNameInput, DownloadInfo info) {
        this.downloader = downloader;
        this.shortNameCheckBox = shortNameCheckBox;
        this.fileNameInput = fileNameInput;
        this.info = info;
    }

    @Override
    public void onClick(View view) {
        // When checked, info.getReferer() is used; when unchecked, info.getOriginalName(). Each click overwrites
        // whatever was typed.
        fileNameInput.setFileName(shortNameCheckBox.isChecked() ? info.getReferer() : info.getOriginalName());
    }
}
