/*
 * Stores the user agent picked from a list on the shared download info.
 */
package idm.internet.download.manager;

import android.view.View;
import android.widget.AdapterView;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DbUtils2;

public class ItemSelectListener implements AdapterView.OnItemClickListener {
    public final DownloadInfo info;
    public final Downloader downloader;

    public ItemSelectListener(Downloader downloader, DownloadInfo info) {
        this.downloader = downloader;
        this.info = info;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The clicked position i selects the entry at the same index of the user-agent list held
        // in the settings.
        info.setUserAgent(DbUtils2.getSettings(downloader.getApplicationContext()).getItemAt(downloader.getApplicationContext(), i));
    }
}
