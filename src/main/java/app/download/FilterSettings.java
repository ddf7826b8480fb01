/*
 * A plain mutable settings bean: public fields take their defaults from initializers, so enabled,
 * skipDuplicates and dbEnabled start true and the rest start false, zero or null. Each field has a
 * getter and a setter. Nothing validates values, so keeping minSize and maxSize in a sensible
 * order is left to callers.
 */
package app.download;

/**
 * The ad-block filter settings, stored as JSON under the "abfs" preference (see
 * BrowserSettings.setFilterSettings).
 */
public class FilterSettings {
    /**
     * Defaults apply only when an instance is created with new; values loaded from stored JSON
     * replace them.
     */
    public boolean enabled = true;
    public boolean recursive;
    public boolean skipDuplicates = true;
    public boolean hideCompleted;
    public boolean showHidden;
    public boolean notify;
    public int minSize;
    public int maxSize;
    /**
     * Strict: document (page) requests are checked against the hosts lists too.
     */
    public boolean strict;
    /**
     * Parsed rules are mirrored into the filter database.
     */
    public boolean dbEnabled = true;
    /**
     * Starts null; no default folder is chosen here.
     */
    public String filterFolder;
    /**
     * 0 turns the automatic update of the filter sources off.
     */
    public int autoUpdateDays;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public boolean isSkipDuplicates() {
        return skipDuplicates;
    }

    public void setSkipDuplicates(boolean skipDuplicates) {
        this.skipDuplicates = skipDuplicates;
    }

    public boolean isHideCompleted() {
        return hideCompleted;
    }

    public void setHideCompleted(boolean hideCompleted) {
        this.hideCompleted = hideCompleted;
    }

    public boolean isShowHidden() {
        return showHidden;
    }

    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public boolean isDbEnabled() {
        return dbEnabled;
    }

    public void setDbEnabled(boolean dbEnabled) {
        this.dbEnabled = dbEnabled;
    }

    public String getFilterFolder() {
        return filterFolder;
    }

    public void setFilterFolder(String filterFolder) {
        this.filterFolder = filterFolder;
    }

    public boolean isAutoUpdateEnabled() {
        // Only a positive count turns updates on, so a negative value reads as off just like 0.
        return autoUpdateDays > 0;
    }

    public int getAutoUpdateDays() {
        return autoUpdateDays;
    }

    /**
     * Any int is accepted, including negatives.
     */
    public void setAutoUpdateDays(int autoUpdateDays) {
        this.autoUpdateDays = autoUpdateDays;
    }
}
