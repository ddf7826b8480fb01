/*
 * Runs the choice made in a tile settings dialog off the main thread. Action 16 removes the tile
 * record. Any other action moves a freshly saved custom icon from icons/.tmp into icons, or
 * deletes the stored icon when there is no custom path, and then writes the tile's JSON back.
 * Afterwards it updates the tile's service and stores the action, returning whether a restart is
 * needed, which onSuccess2 reports before it broadcasts a tile update and dismisses the dialog.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.content.Intent;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.IndexedText;
import app.download.MaterialDialog;
import app.download.TaskExecutor;
import app.download.TaskHost;
import app.download.TileInfo;

import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Applies the selected dialog action, label and icon to a tile, enables or disables its service and
 * stores the tile's action.
 */
public class TileRemoveTask extends BackgroundTask3<Boolean> {

    public final List val$tiles;
    public final MaterialDialog val$dialog;
    public final Activity val$activity;
    public final String val$tileId;
    public final AtomicReference val$tileInfo;
    public final Class val$serviceClass;
    public final int val$taskId;
    public final Runnable val$callback;

    public TileRemoveTask(TaskHost paramTaskHost, List paramList, MaterialDialog paramMaterialDialog, Activity paramActivity, String paramString, AtomicReference paramAtomicReference, Class paramClass, int paramInt, Runnable paramRunnable) {
        super(paramTaskHost);
        val$tiles = paramList;
        val$dialog = paramMaterialDialog;
        val$activity = paramActivity;
        val$tileId = paramString;
        val$tileInfo = paramAtomicReference;
        val$serviceClass = paramClass;
        val$taskId = paramInt;
        val$callback = paramRunnable;
    }

    @Override
    public Boolean doInBackground() {
        // The dialog's selected position indexes val$tiles, and the IndexedText stored there
        // carries the action code checked below.
        int i = ((IndexedText) val$tiles.get(val$dialog.getSelectedIndex())).index;
        try {
            if (i == 16) {
                DbUtils2.getTaskDb(val$activity).removeTile(val$tileId);
            }
            else {
                TileInfo info = (TileInfo) val$tileInfo.get();
                // With no tile info in the reference, the icon and the stored JSON are left
                // untouched.
                if (info != null) {
                    String iconDir = new File(val$activity.getFilesDir(), "icons").getAbsolutePath();
                    String tmpIconDir = new File(val$activity.getFilesDir(), "icons/.tmp").getAbsolutePath();
                    // A null custom path deletes the stored icon; otherwise the PNG that
                    // SaveIconTask wrote to icons/.tmp under the same name replaces it, but only
                    // if that file exists.
                    if (info.getCustomIconPath() == null) {
                        DbUtils2.deleteFile(new File(iconDir, info.getName() + ".png"));
                    }
                    else {
                        File file = new File(tmpIconDir, info.getName() + ".png");
                        if (file.exists()) {
                            DbUtils2.moveFile(file, new File(iconDir, info.getName() + ".png"));
                            DbUtils2.deleteFile(new File(tmpIconDir, info.getName() + ".png"));
                        }
                    }
                    DbUtils2.getTaskDb(val$activity).updateTile(val$tileId, TaskExecutor.getInstance().toJson(info));
                }
            }
        }
        catch (Throwable e) {
        }

        // This and the tile's action still run when the tile change above threw, because that
        // exception is swallowed.
        boolean isRestartRequired = DownloadHelper.updateService(val$activity, val$serviceClass, i != 16);
        DbUtils2.getInstance(val$activity).setTileAction(val$taskId, i);
        return isRestartRequired;
    }

    @Override
    public void onSuccess2(Boolean param) {
        // The callback is optional and runs before any restart message.
        if (val$callback != null) {
            val$callback.run();
        }
        if (DbUtils2.isRestartRequired(param)) {
            DbUtils2.showMessage(val$activity, val$activity.getString(R.string.device_restart_required_message));
        }
        try {
            // Sent in its own try, so a failure to broadcast still lets the dialog be dismissed.
            val$activity.sendBroadcast(new Intent("idm.internet.download.manager.plus:action_tile_update"));
        }
        catch (Throwable e2) {
        }
        val$dialog.dismiss();
    }
}
