/*
 * Turns the entered link into torrent data on clickListener.info when it names a torrent. It acts
 * only when the link input is non-empty. A readable local file ending in .torrent gets a new
 * Torrent with the default save path and a resolved folder, and it gets a hash when the file
 * parses as valid. Otherwise a magnet URI gets the same setup without a hash and is saved through
 * DbUtils2.saveInfo. If info is already a torrent but has no hash, a magnet URL only replaces the
 * stored URL and saves. Any Throwable is swallowed, so onFinished runs whether or not anything
 * changed.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.net.Uri;

import com.aspsine.multithreaddownload.Torrent;
import com.obmerix.jlibtorrent.TorrentInfo;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.StorageFile;

/**
 * Fills clickListener.info from url in the background, then always runs onFinished.
 */
public class TorrentLinkTask extends DialogAsyncTask
{
	/**
	 * Either a local path or a magnet link.
	 */
	public final String url;
	public final Runnable onFinished;
    public final DownloadClickListener clickListener;
	
	public TorrentLinkTask(final DownloadClickListener clickListener, final Activity activity, final String url, final Runnable onFinished) {
		super(activity);
        this.clickListener = clickListener;
		this.url = url;
		this.onFinished = onFinished;
	}

    @Override
    public Void doInBackground() {
        try {
            // Applies only when input is present, info is not yet a torrent and torrent support
            // exists.
            if (!DbUtils2.isEmptyInput(clickListener.linkInput.getText()) && !clickListener.info.isTorrent() && DbUtils2.isTorrentSupported()) {
                final StorageFile file = new StorageFile(url);

                // A readable file that does not end in .torrent changes nothing, and no magnet
                // check is made for it.
                if (file.exists() && file.isReadable()) {
                    if (file.getName().toLowerCase().endsWith(".torrent")) {
                        clickListener.info.setUrl(url);
                        final Torrent torrent = new Torrent();
                        torrent.setSavePath(DbUtils2.getSettings(clickListener.downloader.getApplicationContext()).getSavePath());
                        clickListener.info.setFolder(DbUtils2.resolveFilePath(clickListener.downloader.getApplicationContext(), url, 8, false));
                        // The location field is updated to show the resolved folder.
                        clickListener.locationInput.setTextProgrammatically(clickListener.info.getFolder());
                        clickListener.info.setTorrent(torrent);
                        // The file bytes are parsed, and an invalid file leaves the hash unset.
                        // Unlike the magnet path, nothing is saved here.
                        final TorrentInfo info = new TorrentInfo(file.getData());

                        if (info.isValid()) {
                            torrent.setHash(info.infoHash().toString());
                        }
                    }
                } else {
                    // A path that does not exist or is unreadable is tried as a URI; the scheme
                    // comparison ignores case, so "MAGNET:" also matches.
                    final Uri uri=Uri.parse(url);

                    if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet")) {
                        clickListener.info.setUrl(url);
                        final Torrent torrent = new Torrent();
                        torrent.setSavePath(DbUtils2.getSettings(clickListener.downloader.getApplicationContext()).getSavePath());
                        clickListener.info.setFolder(DbUtils2.resolveFilePath(clickListener.downloader.getApplicationContext(), url, 8, false));
                        clickListener.locationInput.setTextProgrammatically(clickListener.info.getFolder());
                        clickListener.info.setTorrent(torrent);

                        DbUtils2.saveInfo(clickListener.info);
                    }
                }
            } else if (!DbUtils2.isEmptyInput(clickListener.linkInput.getText()) && clickListener.info.isTorrent() && DbUtils2.isEmptyString(clickListener.info.getHash())) {
                final Uri uri=Uri.parse(url);

                if(uri!=null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet")) {
                    clickListener.info.setUrl(url);

                    DbUtils2.saveInfo(clickListener.info);
                }
            }
        } catch (Throwable e) {
            
        }

        // Because nothing is rethrown, doInBackground always returns normally.
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
    	super.onPostExecute(result);

    	// Runs after the base post-execute handling.
    	onFinished.run();
	}
}
