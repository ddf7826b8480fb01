package app;

import android.app.Activity;

import app.download.DialogAsyncTask;

/**
 * The tasks that follow a choice in the add-download dialogs name their base this way: a
 * DialogAsyncTask, showing its progress dialog over the activity while it runs.
 */
public abstract class BackgroundTask extends DialogAsyncTask {

    public BackgroundTask(Activity activity) {
        super(activity);
    }
}
