/*
 * Captures a thumbnail's position, its image view, a has-thumbnail flag, its tile info and an
 * index reference. On click, it forwards all of them, plus the clicked view, to
 * DownloadDialogs.onThumbnailClick. The AtomicReference is kept by reference, so anything else
 * holding it sees changes made during the click.
 */
package app.download;

import android.view.View;
import android.widget.ImageView;

import idm.internet.download.manager.DownloadDialogs;

import java.util.concurrent.atomic.AtomicReference;

public final class ThumbnailClickListener implements View.OnClickListener {

	public final AtomicReference _indexRef;
	public final Integer _position;
	public final ImageView _thumbnailImage;
	public final boolean _hasThumbnail;
	public final TileInfo _info;

	public ThumbnailClickListener(AtomicReference indexRef, Integer position, ImageView thumbnailImage, boolean hasThumbnail, TileInfo info) {
		_indexRef = indexRef;
		_position = position;
		_thumbnailImage = thumbnailImage;
		_hasThumbnail = hasThumbnail;
		_info = info;
	}

	@Override
	public final void onClick(View v) {
		DownloadDialogs.onThumbnailClick(_indexRef, _position, _thumbnailImage, _hasThumbnail, _info, v);
	}

}
