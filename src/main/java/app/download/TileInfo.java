package app.download;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import idm.clone.internet.download.manager.pro.R;

public class TileInfo {

    @Expose
    @SerializedName("a")
    private int id;
    @Expose
    @SerializedName("b")
    private String title;
    @Expose
    @SerializedName("c")
    private String subtitle;

    public TileInfo() {
    }

    /**
     * title and subtitle stay null until set.
     */
    public TileInfo(int id, int position) {
        this.id = id;
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Bitmap bitmap;

    public int iconResId;
    public int spanCount;
    public int position;
    @Expose
    @SerializedName("d")
    public String label;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    /** The icon a tile has when the user chose none (as DownloadHelper.loadTileInfo sets it). */
    public int getDefaultIconResId() {
        return R.drawable.idm_notification_white;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * The key depends only on id, so id 7 gives "tile_7", and tiles sharing an id share a key.
     */
    public String getTileKey() {
        return "tile_" + id;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the bitmap as icon when set, otherwise the icon resource.
     */
    public Icon toIcon(Context context) {
        // Any failure building the bitmap icon falls back to the resource icon. iconResId is 0 if
        // never set.
        try {
            if (this.bitmap != null) {
                return Icon.createWithBitmap(this.bitmap);
            }
        } catch (Throwable ignore) {
        }
        return Icon.createWithResource(context, iconResId);
    }

    /** The tile's name (its settings key); its icon is icons/<name>.png in the files folder. */
    public String name;
    /** The picture the user picked for the icon, staged in icons/.tmp until the tile is saved. */
    public String customIconPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomIconPath() {
        return customIconPath;
    }

    public void setCustomIconPath(String customIconPath) {
        this.customIconPath = customIconPath;
    }
}
