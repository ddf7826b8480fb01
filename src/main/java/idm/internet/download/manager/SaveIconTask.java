/*
 * Takes the image the user picked, given as the intent's data URI, scales it to a 24 dp square and
 * writes it as PNG into icons/.tmp under the app's files directory, named after the tile. The
 * bitmap is then put into the shared reference, and onSuccess2 shows either that bitmap or, if the
 * reference is empty, a resource icon in the image view. tempFile is a field so onCancelled can
 * delete a half-written file.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ImageView;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.StorageFile;
import app.download.TaskHost;
import app.download.TileInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

public class SaveIconTask extends BackgroundTask3<Void> {

    public final Activity val$activity;
    /**
     * Null until doInBackground names the file; onCancelled checks for that.
     */
    public StorageFile tempFile = null;
    public final TileInfo val$tile;
    public final Intent val$intent;
    public final AtomicReference val$result;
    public final Integer val$colorFilter;
    public final ImageView val$imageView;
    public final boolean val$useIconRes;

    public SaveIconTask(TaskHost paramTaskHost, Activity paramActivity, TileInfo paramTileInfo, Intent paramIntent, AtomicReference paramAtomicReference, Integer paramInteger, ImageView paramImageView, boolean paramBoolean) {
        super(paramTaskHost);
        val$activity = paramActivity;
        val$tile = paramTileInfo;
        val$intent = paramIntent;
        val$result = paramAtomicReference;
        val$colorFilter = paramInteger;
        val$imageView = paramImageView;
        val$useIconRes = paramBoolean;
    }

    @Override
    public Void doInBackground() throws IOException {
        OutputStream outputStream = null;
        try {
            StorageFile tmpDir = new StorageFile(val$activity.getFilesDir(), "icons/.tmp");
            // The temporary directory is created on each run before the file inside it is opened.
            tmpDir.mkdirs();
            tempFile = new StorageFile(tmpDir, val$tile.getName() + ".png");
            int iconSize = (int) DbUtils2.dpToPx(24.0F);
            Bitmap bitmap = DbUtils2.scaleBitmap(MediaStore.Images.Media.getBitmap(val$activity.getContentResolver(), val$intent.getData()), iconSize, iconSize);
            outputStream = tempFile.openOutputStream();
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            // Set only after the file is written, so a failure above leaves the reference
            // unchanged.
            val$result.set(bitmap);
        }
        catch (Throwable e) {
            // on failure the partially written icon is removed before rethrowing
            try {
                DbUtils2.closeQuietly(outputStream);
                DbUtils2.deleteQuietly(tempFile.toFile());
                throw e;
            }
            finally {
                DbUtils2.closeQuietly(outputStream);
            }
        }
        DbUtils2.closeQuietly(outputStream);
        return null;
    }

    @Override
    public void onCancelled(Void param, Throwable ex) {
        // Deletes the temporary file only if doInBackground got far enough to name it.
        if (tempFile != null) {
            DbUtils2.deleteQuietly(tempFile.toFile());
        }
    }

    @Override
    public void onSuccess2(Void param) {
        if (val$result.get() != null) {
            // When a colour filter was given, a loaded bitmap has the tint cleared while the
            // fallback resource is tinted with it.
            if (val$colorFilter != null) {
                val$imageView.clearColorFilter();
            }
            val$imageView.setImageBitmap(((Bitmap) val$result.get()));
        } else {
            if (val$colorFilter != null) {
                val$imageView.setColorFilter(val$colorFilter);
            }
            // useIconRes picks the tile's own icon resource instead of its default one.
            val$imageView.setImageResource(val$useIconRes ? val$tile.getIconResId() : val$tile.getDefaultIconResId());
        }
    }
}
