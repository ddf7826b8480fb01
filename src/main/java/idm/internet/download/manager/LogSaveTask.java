/*
 * Collects a diagnostic log into a file on a background thread, then reports the result to the
 * user. doInBackground writes an app description, any earlier crash log from the cache folder and
 * a dump of logcat output. On success it sets logFile; on failure or empty output it sets message
 * instead. onPostExecute shows message as a toast, or, when it is empty, a dialog whose share and
 * open buttons hand the task to ShareLogClickListener and OpenLogClickListener, which read logFile
 * through getLogFile. Cancelling destroys the logcat process.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.text.TextUtils;

import app.download.AppDialog;
import app.download.AppInfo;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.StorageFile;

import idm.clone.internet.download.manager.pro.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;

public class LogSaveTask extends DialogAsyncTask {
    /**
     * Kept in a field so that onCancelled2 can stop logcat while doInBackground is still reading
     * its output.
     */
    public Process process;
    public StorageFile logFile;
    public final MainActivity mainActivity;
    /**
     * Error text for the user; left empty when the log was saved, which makes onPostExecute show
     * the dialog instead of a toast.
     */
    public String message;

    public LogSaveTask(MainActivity mainActivity, Activity context, boolean canDismissDialog, int stringId) {
        super(context, canDismissDialog, stringId);
        this.mainActivity = mainActivity;
    }

    public static StorageFile getLogFile(LogSaveTask task) {
        return task.logFile;
    }

    @Override
    public void onCancelled2() {
        super.onCancelled2();
        // process is still null if cancelling happens before exec; errors from destroy are
        // ignored.
        try {
            if (process != null) {
                process.destroy();
            }
        } catch (Throwable e) {

        }
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!TextUtils.isEmpty(message)) {
            DbUtils2.showToast(mainActivity.getApplicationContext(), message);
        } else {
            new AppDialog.MaterialDialogBuilder(mainActivity)
                    .title(R.string.log_saved)
                    .cancelable(false)
                    .content(mainActivity.getBoldString(R.string.log_saved_at_location
                            , logFile.getPath()))
                    .positiveText(R.string.action_share)
                    .negativeText(R.string.close)
                    .neutralText(R.string.action_open)
                    .onPositive(new ShareLogClickListener(this))
                    .onNeutral(new OpenLogClickListener(this))
                    .show();
        }
    }

    @Override
    public Void doInBackground() {
        OutputStream outputStream = null;
        try {
            StorageFile logDir = new StorageFile(DbUtils2.getStorageInfo(mainActivity.getApplicationContext()).getExternalDir(), "logs");
            logDir.mkdirs();

            // Fall back to the cache folder when the external logs folder can't be created
            if (!logDir.exists()) {
                logDir = new StorageFile(mainActivity.getCacheDir());
            }
            // The millisecond clock value in the name gives each save its own file.
            logFile = new StorageFile(logDir, "1DMP_log_" + System.currentTimeMillis() + ".txt");

            outputStream = logFile.openOutputStream();

            // The -d flag makes logcat dump its current buffer and exit, so the read loop below
            // ends at end of stream instead of waiting for new lines.
            process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            // Stays false unless logcat yields at least one line; the header written before the
            // dump does not count.
            boolean hasLogs = false;
            outputStream.write(new AppInfo(mainActivity.getApplicationContext()).describe().getBytes("UTF-8"));
            outputStream.write("\n-------------------------------------------\n".getBytes("UTF-8"));

            StorageFile crashFile = new StorageFile(mainActivity.getApplicationContext().getCacheDir(), "idm_crash.log");
            boolean crash = crashFile.isValid();

            // Crash section: a formatted version of the crash file comes first, then its raw bytes
            // are copied in 8 KB chunks. A failing copy is ignored so that the logcat part is
            // still written.
            if (crash) {
                outputStream.write("Old crash logs: ".getBytes("UTF-8"));
                outputStream.write(NotificationHelper.format(mainActivity.getApplicationContext(), DbUtils2.readFile(crashFile.getContentFile(false).getAbsolutePath())).toString().getBytes("UTF-8"));
                outputStream.write("\n...........................................\n".getBytes("UTF-8"));

                InputStream crashInputStream = null;

                try {
                    byte[] buffer = new byte[8 * 1024];
                    int read;

                    crashInputStream = crashFile.openInputStream2();

                    while ((read = crashInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                } catch (Throwable e) {

                }
                DbUtils2.closeQuietly(crashInputStream);
                outputStream.write("\n-------------------------------------------\n".getBytes("UTF-8"));
            }

            outputStream.write("Current logcat: ".getBytes("UTF-8"));
            outputStream.write(NotificationHelper.format(DbUtils2.getDefaultLocale(), Calendar.getInstance()).toString().getBytes("UTF-8"));
            outputStream.write("\n...........................................\n".getBytes("UTF-8"));

            String line = null;

            while ((line = bufferedReader.readLine()) != null) {
                outputStream.write(line.getBytes("UTF-8"));
                outputStream.write("\n".getBytes("UTF-8"));
                hasLogs = true;
            }
            try {
                process.destroy();
            } catch (Throwable e) {

            }
            // An invalid file after writing is reported as an I/O error. An empty logcat dump
            // instead closes and deletes the file, so no empty log is left behind.
            if (!logFile.isValid()) {
                message = mainActivity.getString(R.string.io_error);
            } else if (!hasLogs) {
                message = mainActivity.getString(R.string.no_logs_found);
                DbUtils2.closeQuietly(outputStream);
                logFile.delete();
            }
        } catch (Throwable e) {
            // If the failure came before exec, process is null; the resulting exception is ignored
            // here.
            try {
                process.destroy();
            } catch (Throwable e2) {

            }
            // Any partly written file is removed. message falls back to the generic I/O text when
            // the exception carries no message.
            if (logFile != null) {
                DbUtils2.closeQuietly(outputStream);
                logFile.delete();
            }
            message = TextUtils.isEmpty(e.getMessage()) ? mainActivity.getString(R.string.io_error) : e.getMessage();
        } finally {
            // Closes the stream on every path; the branches above may already have closed it
            // before deleting the file.
            DbUtils2.closeQuietly(outputStream);
        }
        return null;
    }
}
