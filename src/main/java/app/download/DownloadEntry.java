/*
 * Mutable record describing one download: link, target path, MIME type, size, cookie and user
 * agent, plus fields for rows of a listed folder and for what a server response reported. Most
 * members are plain getters and setters with no checks. A few getters derive a value by falling
 * back from one field to another, such as the folder from the path and the shown name from the
 * file name.
 */
package app.download;

public class DownloadEntry {
    public String name, path, mimeType, url, cookie, userAgent;
    public int index;
    public long size;
    public int state;
    /**
     * New entries start enabled; only fromUrl marks hasUrl true.
     */
    public boolean enabled = true, hasUrl = false;

    public int percent;

    public DownloadEntry() {
    }

    /**
     * Leaves hasUrl false and index, state and percent at 0 even though a url is given.
     */
    public DownloadEntry (String name, String path, String url, String mimeType, long size, String cookie, String userAgent) {
        this.name = name;
        this.path = path;
        this.url = url;
        this.mimeType = mimeType;
        this.size = size;
        this.cookie = cookie;
        this.userAgent = userAgent;
    }

    /**
     * Entry holding just a link; every other field stays at its default.
     */
    public static DownloadEntry fromUrl(final String url) {
        DownloadEntry entry = new DownloadEntry();
        entry.url = url;
        entry.hasUrl = true;
        return entry;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public boolean hasUrl() {
        return hasUrl;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getUrl() {
        return url;
    }

    public int getPercent() {
        return percent;
    }

    public String getCookie() {
        return cookie;
    }

    public String getPath() {
        return path;
    }

    public int getIndex() {
        return index;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public long getSize() {
        return size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getState() {
        return state;
    }

    // ----- a file of a listed folder (MegaFolderDialog, FileListAdapter) -----

    /** Folder header rows: selected, and the index just past the folder's last entry in the list. */
    public boolean selected, folder;
    /**
     * childCount is stored as given; nothing here checks it against the list.
     */
    public int childCount;
    public String fileName, displayPath, folderName, key, iv, referrer;

    /** A folder header row named folderName. */
    public static DownloadEntry createFolder(String folderName) {
        // name, fileName and folderName all get the folder name, so getDisplayName, getFileName
        // and getFolderName all return it.
        DownloadEntry entry = new DownloadEntry();
        entry.folder = true;
        entry.folderName = folderName;
        entry.fileName = folderName;
        entry.name = folderName;
        return entry;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    /** Same as getChildCount: the folder's rows end before this index. */
    public int getItemCount() {
        return childCount;
    }

    /** The folder the file lies in (its path's parent), as the listing gave it. */
    public String getFolderName() {
        // An explicit folderName wins; otherwise the part of path before the last slash is used,
        // e.g. "/a/b/c.zip" gives "/a/b", while "c.zip" or "/c.zip" give "" because a slash at
        // index 0 does not count.
        if (folderName != null) return folderName;
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        return slash > 0 ? path.substring(0, slash) : "";
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFileName() {
        // Falls back to name when no separate fileName was set.
        return fileName != null ? fileName : name;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The name a file row shows: its own name, else the one taken from the link. */
    public String getDisplayName() {
        // With an empty name and no fileName, this returns that same empty or null name.
        return !android.text.TextUtils.isEmpty(name) ? name : getFileName();
    }

    public String getDisplayPath() {
        return displayPath;
    }

    public void setDisplayPath(String displayPath) {
        this.displayPath = displayPath;
    }

    /**
     * Alias of getUrl.
     */
    public String getLink() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public String getIv() {
        return iv;
    }

    /**
     * key and iv are set together; this is the only setter for either.
     */
    public void setKeys(String key, String iv) {
        this.key = key;
        this.iv = iv;
    }

    /** The page the file was listed on. */
    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    /** The row icon of the file's kind (music, video, photo, torrent, other), or of a folder. */
    public int getIconRes() {
        // Folder rows always get the folder icon. Files are matched by the type code
        // DbUtils2.getFileType gives for the shown name and MIME type, where codes 3, 4, 5 and 7
        // have their own icons and any other code falls to the generic one.
        if (folder) return idm.clone.internet.download.manager.pro.R.drawable.folder_light;
        switch (DbUtils2.getFileType(getDisplayName(), mimeType)) {
            case 3:
                return idm.clone.internet.download.manager.pro.R.drawable.ic_action_music_light;
            case 4:
                return idm.clone.internet.download.manager.pro.R.drawable.ic_action_video_light;
            case 5:
                return idm.clone.internet.download.manager.pro.R.drawable.ic_action_photo_light;
            case 7:
                return idm.clone.internet.download.manager.pro.R.drawable.torrent_file_light;
            default:
                return idm.clone.internet.download.manager.pro.R.drawable.ic_action_other_light;
        }
    }

    // ----- what a link's response told (Downloader, when a page resolves to a file) -----

    public boolean resumable, multiPart;
    /**
     * Response values are kept as raw strings exactly as set; nothing here parses or validates
     * them.
     */
    public String lastModified, etag, charset, headers, contentEncoding;
    /**
     * Part records of the multithread download library's ThreadInfo type; setThreads stores the
     * given list reference itself.
     */
    public java.util.List<com.aspsine.multithreaddownload.db.ThreadInfo> threads;

    public boolean isResumable() {
        return resumable;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    public boolean isMultiPart() {
        return multiPart;
    }

    public void setMultiPart(boolean multiPart) {
        this.multiPart = multiPart;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /** The parts the file is fetched in, or null for one part. */
    public java.util.List<com.aspsine.multithreaddownload.db.ThreadInfo> getThreads() {
        return threads;
    }

    public void setThreads(java.util.List<com.aspsine.multithreaddownload.db.ThreadInfo> threads) {
        this.threads = threads;
    }
}
