/*
 * Wraps one call to MetadataUpdateCallback.update as a Runnable. Every argument (dialog, edit
 * fields, progress bar, label, buttons, views, item list) is captured in the constructor, so the
 * call can be handed to anything that runs a Runnable and take place later with the same
 * references. The task adds no logic of its own.
 */
package app.download;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.internet.download.manager.MetadataUpdateCallback;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public final class DialogUpdateTask implements Runnable {
    public final MetadataUpdateCallback callback;
    public final MaterialDialog dialog;
    public final MaterialEditText firstEdit;
    public final MaterialEditText secondEdit;
    public final DownloadInfo info;
    public final String name;
    public final MaterialProgressBar progressBar;
    public final TextView label;
    public final String text;
    public final AppCompatButton positiveButton;
    public final AppCompatButton negativeButton;
    public final View firstView;
    public final View secondView;
    /**
     * Raw List, passed to update unchanged.
     */
    public final List items;

    public DialogUpdateTask(MetadataUpdateCallback callback, MaterialDialog dialog, MaterialEditText firstEdit, MaterialEditText secondEdit, DownloadInfo info, String name, MaterialProgressBar progressBar, TextView label, String text, AppCompatButton positiveButton, AppCompatButton negativeButton, View firstView, View secondView, List items) {
        this.callback = callback;
        this.dialog = dialog;
        this.firstEdit = firstEdit;
        this.secondEdit = secondEdit;
        this.info = info;
        this.name = name;
        this.progressBar = progressBar;
        this.label = label;
        this.text = text;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.firstView = firstView;
        this.secondView = secondView;
        this.items = items;
    }

    @Override
    public final void run() {
        // Arguments go through in the constructor's order; each run repeats the update with the
        // same captured references.
        MetadataUpdateCallback.update(callback, dialog, firstEdit, secondEdit, info, name, progressBar, label, text, positiveButton, negativeButton, firstView, secondView, items);
    }
}
