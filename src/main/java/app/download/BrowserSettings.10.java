package app.download;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * settings of Browser
 */
@SuppressWarnings("SpellCheckingInspection")
public class BrowserSettings {

    public Set<Integer> blockedIds;

    // A leading '!' on an entry marks it as blocked rather than allowed.
    public final
    Set<String> allowedExtensions = new LinkedHashSet<>();
    public final
    Set<String> allowedMimeTypes = new LinkedHashSet<>();
    public boolean blockByDefault = false;
    public boolean popupsBlocked = false;
    public boolean imagesBlocked = false;

    /**
     * Site rules run first, then the global sets. A match on a "!" entry sets blocked; every other
     * false leaves it untouched. blocked must be non-null whenever a deny entry can match.
     */
    public boolean matchesPolicy(String url, boolean webSiteConfig, String name, String strMimeType, AtomicBoolean blocked) {
        boolean blockByDefault = this.blockByDefault;
        if (webSiteConfig) {
            WebsiteSettingsInfo info = DownloadUtils.getWebsiteSettingsInfo(url);
            if (info != null) {
                // With value 2, the site's extension set is checked and then its MIME set. If
                // neither matches, the global rules decide.
                if (info.ۦۖۧ() == 2) {
                    Set extensions = info.ۦۖۢ();
                    if (null != extensions && !TextUtils.isEmpty(name)) {
                        // extension after the last dot
                        int i = name.lastIndexOf('.');
                        if (i != -1) {
                            // The extension is lowercased, so "a.tar.GZ" gives "gz". A name like
                            // "file." gives an empty extension and is skipped.
                            String ext = name.substring(i + 1).toLowerCase();
                            if (ext.length() > 0) {
                                // The deny entry is tested first, so a set holding both "!pdf" and
                                // "pdf" blocks.
                                if (extensions.contains("!" + ext)) {
                                    blocked.set(true);
                                    return false;
                                }
                                if (extensions.contains(ext)) {
                                    return true;
                                }
                            }
                        }
                    }
                    Set mimetypes = info.ۦۖ۬();
                    if (!TextUtils.isEmpty(strMimeType) && null != mimetypes) {
                        // The type is lowercased before lookup, so entries must be stored in
                        // lowercase.
                        if (mimetypes.contains("!" + strMimeType.toLowerCase())) {
                            blocked.set(true);
                            return false;
                        }
                        if (mimetypes.contains(strMimeType.toLowerCase())) {
                            return true;
                        }
                    }
                } else if (info.ۦۖۧ() == 1) {
                    // This changes only the local copy, so the global blockByDefault applies again
                    // on the next call.
                    blockByDefault = false;
                } else if (info.ۦۖۧ() == 0) {
                    // Refused without setting blocked.
                    return false;
                }
            }
        }
        // A default refusal does not set blocked.
        if (blockByDefault)
            return false;

        if (!TextUtils.isEmpty(name)) {
            // extension after the last dot
            int i = name.lastIndexOf('.');
            if (i != -1) {
                String ext = name.substring(i + 1).toLowerCase();
                if (ext.length() > 0) {
                    if (allowedExtensions.contains("!" + ext)) {
                        blocked.set(true);
                        return false;
                    }
                    if (allowedExtensions.contains(ext)) {
                        return true;
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(strMimeType)) {
            if (allowedMimeTypes.contains("!" + strMimeType.toLowerCase())) {
                blocked.set(true);
                return false;
            }
            if (allowedMimeTypes.contains(strMimeType.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public boolean isPopupsBlocked() {
        return popupsBlocked;
    }


    public boolean isImagesBlocked() {
        return imagesBlocked;
    }

    public int pageCount = 0;

    public boolean pendingPageCount = false;

    public boolean clearWebStorageOnExit = false;

    public void setClearWebStorageOnExit(boolean clearWebStorageOnExit, boolean save) {
        // set the instance variable to be the given boolean
        this.clearWebStorageOnExit = clearWebStorageOnExit;

        if (save) {
            // Persisted only when save is true; otherwise only the in-memory value changes.
            DownloadUtils.getSettings(DownloadUtils.getAppContext()).putBoolean("hdssmsg", clearWebStorageOnExit);
        }
    }


    /***
     * Enum of suggestion engines
     */
    public enum SuggestionEngine {
        SUGGESTION_GOOGLE,
        SUGGESTION_DUCK,
        SUGGESTION_BAIDU,
        SUGGESTION_YAHOO,
        SUGGESTION_YAHOO_JAPAN,
        SUGGESTION_AOL,
        SUGGESTION_BRAVE,
        SUGGESTION_NONE
    }

}
