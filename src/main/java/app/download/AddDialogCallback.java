package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.List;

/**
 * What a link dialog (captured links, social media posts, a MEGA folder) reports to the screen
 * that opened it: the add-download dialog to show for a chosen link, and how it ended.
 */
public interface AddDialogCallback {

    void showAddDialog(DownloadInfo info, List<ThreadInfo> threads, String fileName, boolean showConnect);

    void onCancel();

    void onDismiss();

    void onFinish(boolean showAdd);
}
