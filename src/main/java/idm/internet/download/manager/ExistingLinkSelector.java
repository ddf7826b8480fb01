/*
 * Extends TorrentFileAdapter only to carry one DownloadInfo and return it from getInfo. The list,
 * selection mode, edit text and title pass unchanged to the superclass.
 */
package idm.internet.download.manager;

import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.TorrentFileAdapter;

import java.util.List;

public class ExistingLinkSelector extends TorrentFileAdapter {

  private final DownloadInfo info;

  public ExistingLinkSelector(List torrentFiles, boolean multiSelect, MaterialEditText editText, TextView title, DownloadInfo info) {
    super(torrentFiles, multiSelect, editText, title);
    this.info = info;
  }

  @Override
  public DownloadInfo getInfo() {
    return info;
  }
}
