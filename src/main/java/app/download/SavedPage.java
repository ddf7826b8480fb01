/*
 * Holds one saved page's row as public mutable fields with getters and chainable setters. Several
 * accessor pairs read or write the same field: getPath and getFilePath, getIconPath and
 * getThumbnailPath, getUuid and getKey, and setPath and setFilePath. The thumbnail is not loaded
 * with the row; loadThumbnail decodes it from the icon file when asked.
 */
package app.download;

import java.io.File;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A web page saved for reading offline: its file, address, title and icon. A row of saved_pages.
 */
public class SavedPage {
    public String uuid;
    public int id;
    public long saved;
    public String title;
    public String url;
    public String path;
    public String iconPath;
    public String fileName;
    public String iconFile;
    /**
     * Stays null until loadThumbnail decodes it; the constructor never sets it.
     */
    public Bitmap thumbnail;

    /**
     * url comes before title here, the reverse of the field order; fileName and iconFile start
     * null.
     */
    public SavedPage(String uuid, int id, long saved, String url, String title, String path, String iconPath) {
        this.uuid = uuid;
        this.id = id;
        this.saved = saved;
        this.title = title;
        this.url = url;
        this.path = path;
        this.iconPath = iconPath;
    }

    public String getDisplayName() {
        // Falls back to the url when the title is null or empty, so title "" shows the address.
        return title != null && !title.isEmpty() ? title : url;
    }

    public String getFileName() {
        // An explicit fileName wins; otherwise it is the last part of path, so "/x/y/page.mht"
        // gives "page.mht". It is null when both are null.
        return fileName != null ? fileName : path == null ? null : new File(path).getName();
    }

    /** Reads the page's icon into thumbnail. */
    public void loadThumbnail() {
        // Decodes only while thumbnail is still null and the icon file exists. If decoding returns
        // null, a later call tries again.
        if (thumbnail == null && iconPath != null && new File(iconPath).exists()) {
            thumbnail = BitmapFactory.decodeFile(iconPath);
        }
    }

    public String getUuid() {
        return uuid;
    }

    public String getKey() {
        return uuid;
    }

    public SavedPage setUuid(String value) {
        this.uuid = value;
        return this;
    }

    public int getId() {
        return id;
    }

    public long getSaved() {
        return saved;
    }

    public String getTitle() {
        return title;
    }

    public SavedPage setTitle(String value) {
        this.title = value;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getFilePath() {
        return path;
    }

    public String getStoredName() {
        return getFileName();
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getThumbnailPath() {
        return iconPath;
    }

    public String getIconFile() {
        return iconFile;
    }

    public SavedPage setIconFile(String value) {
        this.iconFile = value;
        return this;
    }

    public SavedPage setFileName(String value) {
        this.fileName = value;
        return this;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * Changing path also changes what getFileName returns while fileName is unset.
     */
    public SavedPage setFilePath(String value) {
        this.path = value;
        return this;
    }

    public SavedPage setPath(String value) {
        this.path = value;
        return this;
    }
}
