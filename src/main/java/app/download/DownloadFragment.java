package app.download;

import androidx.fragment.app.Fragment;

import com.aspsine.multithreaddownload.DownloadInfo;

/**
 * Subclasses are handed each DownloadInfo update through updateInfo.
 */
public abstract class DownloadFragment extends Fragment {
    public abstract void updateInfo(DownloadInfo info);
}
