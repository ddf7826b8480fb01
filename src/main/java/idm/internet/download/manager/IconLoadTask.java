/*
 * Loads a tile's icon on a background thread through DownloadHelper.loadTileIcon, passing the
 * constructor's width, height and path through unchanged. On success it stores the result in the
 * shared reference and opens the tile dialog with it, or shows an error toast when no tile info
 * came back.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.MaterialDialog;
import app.download.TaskHost;
import app.download.TileInfo;

import idm.clone.internet.download.manager.pro.R;

import java.util.concurrent.atomic.AtomicReference;

public class IconLoadTask extends BackgroundTask3<TileInfo> {

    public final Activity val$activity;
    public final String val$tileName;
    public final int val$width;
    public final int val$height;
    public final String val$path;
    public final AtomicReference val$result;
    public final MaterialDialog val$dialog;

    public IconLoadTask(TaskHost paramTaskHost, Activity paramActivity, String paramString1, int paramInt1, int paramInt2, String paramString2, AtomicReference paramAtomicReference, MaterialDialog paramMaterialDialog) {
        super(paramTaskHost);
        val$activity = paramActivity;
        val$tileName = paramString1;
        val$width = paramInt1;
        val$height = paramInt2;
        val$path = paramString2;
        val$result = paramAtomicReference;
        val$dialog = paramMaterialDialog;
    }

    @Override
    public TileInfo doInBackground() {
        return DownloadHelper.loadTileIcon(val$activity, val$tileName, val$width, val$height, val$path);
    }

    @Override
    public void onSuccess2(TileInfo param) {
        // Set even when param is null, so anyone reading the reference afterwards sees a failed
        // load as null.
        val$result.set(param);
        if (val$result.get() != null) {
            // The dialog gets the same tile info that was just stored in the shared reference.
            DownloadDialogs.showTileDialog(val$activity, val$dialog, ((TileInfo) val$result.get()));
        } else {
            DbUtils2.showToast(val$activity, val$activity.getString(R.string.some_error_occurred));
        }
    }
}
