package idm.internet.download.manager;

import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DbUtils2;

/**
 * The open properties dialog of one download: its key and the text views that show values which
 * change while the download runs. MainActivity calls update with the fresh copy of the download
 * each time the list is updated, so the dialog follows the download live.
 */
public class DialogState {
    private final String downloadKey;
    private final TextView name;
    private final TextView page;
    private final TextView url;
    private final TextView path;
    private final TextView size;
    private final TextView downloaded;
    private final TextView speed;
    private final TextView speedLabel;
    private final TextView dateCompleted;
    private final TextView dateCompletedLabel;
    private final TextView dateAdded;
    private final TextView activeTime;
    private final TextView wifiOnly;
    private final TextView resumable;
    private final TextView hash;

    public DialogState(String downloadKey, TextView name, TextView page, TextView url, TextView path, TextView size,
                       TextView downloaded, TextView speed, TextView speedLabel, TextView dateCompleted,
                       TextView dateCompletedLabel, TextView dateAdded, TextView activeTime, TextView wifiOnly,
                       TextView resumable, TextView hash) {
        this.downloadKey = downloadKey;
        this.name = name;
        this.page = page;
        this.url = url;
        this.path = path;
        this.size = size;
        this.downloaded = downloaded;
        this.speed = speed;
        this.speedLabel = speedLabel;
        this.dateCompleted = dateCompleted;
        this.dateCompletedLabel = dateCompletedLabel;
        this.dateAdded = dateAdded;
        this.activeTime = activeTime;
        this.wifiOnly = wifiOnly;
        this.resumable = resumable;
        this.hash = hash;
    }

    public String getDownloadKey() {
        return downloadKey;
    }

    /** Shows the current values of info; a null info (the download is gone) leaves the views as they are. */
    public void update(MainActivity activity, DownloadInfo info) {
        if (info == null) return;
        name.setText(info.getFileName());
        url.setText(info.getUrl());
        path.setText(info.getFolder());
        size.setText(DbUtils2.formatSize(false, info.getLength()));
        downloaded.setText(DbUtils2.formatSize(false, info.getFinished()) + " (" + info.getProgress() + "%)");
        speed.setText(info.speedText("-"));
        dateAdded.setText(DbUtils2.formatDate(info.addedOnTime(), false));
        boolean done = info.isDone();
        dateCompleted.setText(done ? DbUtils2.formatDate(info.completedOnTime(), false) : "-");
        dateCompleted.setVisibility(done ? TextView.VISIBLE : TextView.GONE);
        dateCompletedLabel.setVisibility(done ? TextView.VISIBLE : TextView.GONE);
        speed.setVisibility(done ? TextView.GONE : TextView.VISIBLE);
        speedLabel.setVisibility(done ? TextView.GONE : TextView.VISIBLE);
        resumable.setText(info.resumeState().getLabel(activity));
    }
}
