package idm.internet.download.manager;

import android.app.Activity;

import acr.browser.lightning.view.FileNameView;

import app.download.MaterialDialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.List;

/**
 * The start prompt of the add-download dialog opened from the main screen: the download being
 * added, the dialog it came from, its file-name field and the queues (folders) it can be put in.
 * The choice and option listeners (PromptChoiceClickListener, OptionClickListener, ...) act on it.
 */
public class DownloadPrompt {

    /** The screen that opened the prompt. */
    public static class Parent {
        public final Activity outer;

        public Parent(Activity outer) {
            this.outer = outer;
        }
    }

    /** A queue the download can be added to. */
    public static class Folder {
        private final String name;

        public Folder(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public final Parent parent;
    public final MaterialDialog dialog;
    public final DownloadInfo info;
    public final List<String> folders;
    public final FileNameView nameInput;
    public int selectedFolder;

    public DownloadPrompt(Activity outer, MaterialDialog dialog, DownloadInfo info, List<String> folders, FileNameView nameInput) {
        this.parent = new Parent(outer);
        this.dialog = dialog;
        this.info = info;
        this.folders = folders;
        this.nameInput = nameInput;
    }

    /** The queue picked in the prompt; the first one when none was picked. */
    public static Folder getSelectedFolder(DownloadPrompt prompt) {
        int i = prompt.selectedFolder >= 0 && prompt.selectedFolder < prompt.folders.size() ? prompt.selectedFolder : 0;
        return new Folder(prompt.folders.get(i));
    }
}
