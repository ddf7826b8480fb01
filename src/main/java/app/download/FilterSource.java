/*
 * A mutable record for one filter list: public fields plus many synonymous accessors, where
 * several getter and chaining setter names map onto the same field. For example, setLocalPath and
 * setCachePath both write localPath, and setFilterCount and setRuleCount both write
 * totalFilterCount, so a change made through one name is seen through all the others. Setters
 * return this so calls can be chained. The few derived getters fall back from the stored path to
 * the display path, and from the URL to the local path.
 */
package app.download;


/**
 * One ad-block filter list: where it comes from (web, local file or manual rules), where its copy is kept, and its state. A row of adblocker_filter_source_details.
 */
public class FilterSource {
    public String uuid;
    public int order;
    /**
     * A new source starts enabled. builtIn and locked have only getters here, so they can be set
     * only through their public fields.
     */
    public boolean enabled = true;
    public String name;
    public int sourceType;
    public String sourceUrl;
    public long sourceSize;
    public long sourceLastModified;
    public String localPath;
    public long localSize;
    public long localLastUpdated;
    public int totalFilterCount;
    public String lastStatusText;
    public String displayPath;
    /**
     * Written by both setContent and setContentKey.
     */
    public String content;
    public boolean binding;
    public boolean fileExists;
    /**
     * setCachePath writes localPath, not this field.
     */
    public String cachePath;
    public boolean builtIn;
    public boolean locked;
    public long version;
    public boolean updated;

    /**
     * Sets only uuid and order; every other field keeps its Java default, except enabled, which
     * starts true.
     */
    public FilterSource(String uuid, int order) {
        this.uuid = uuid;
        this.order = order;
    }

    /** The local copy's path, or (withDefault) the displayed one when none is stored. */
    public String getLocalPath(boolean withDefault) {
        // With withDefault true, a null or empty localPath falls back to displayPath. With
        // withDefault false, localPath is returned even when it is null or empty.
        return withDefault && (localPath == null || localPath.isEmpty()) ? displayPath : localPath;
    }

    public String getPath(boolean withDefault) {
        return getLocalPath(withDefault);
    }

    /** The source's address: its url, or (local) the path of its copy when it has no url. */
    public String getUrl(boolean local) {
        // With local true, the local path is returned even when a URL exists. Otherwise a null or
        // empty sourceUrl falls back to getLocalPath(true), which is localPath or, failing that,
        // displayPath.
        return local || sourceUrl == null || sourceUrl.isEmpty() ? getLocalPath(true) : sourceUrl;
    }

    public String getContent(boolean trimmed) {
        // A null content stays null whether or not trimming is asked for.
        return trimmed && content != null ? content.trim() : content;
    }

    public boolean hasCache() {
        // Only the update timestamp is consulted, not fileExists or localPath, so a source whose
        // timestamp was never set counts as having no cache.
        return localLastUpdated > 0;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public FilterSource setContentKey(String key) {
        this.content = key;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public String getId() {
        return uuid;
    }

    /**
     * getUuid, getId and getKey all return the same uuid field.
     */
    public String getKey() {
        return uuid;
    }

    public FilterSource setUuid(String value) {
        this.uuid = value;
        return this;
    }

    public int getOrder() {
        return order;
    }

    public int getOrderId() {
        return order;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public FilterSource setEnabled(boolean value) {
        this.enabled = value;
        return this;
    }

    public String getName() {
        return name;
    }

    public FilterSource setName(String value) {
        this.name = value;
        return this;
    }

    public int getSourceType() {
        return sourceType;
    }

    /**
     * Alias of getSourceType; setType and setSourceType write the same field.
     */
    public int getType() {
        return sourceType;
    }

    public FilterSource setSourceType(int value) {
        this.sourceType = value;
        return this;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getUrl() {
        return sourceUrl;
    }

    public FilterSource setSourceUrl(String value) {
        this.sourceUrl = value;
        return this;
    }

    public FilterSource setUrl(String value) {
        this.sourceUrl = value;
        return this;
    }

    public long getSourceSize() {
        return sourceSize;
    }

    public long getSize() {
        return sourceSize;
    }

    public FilterSource setSourceSize(long value) {
        this.sourceSize = value;
        return this;
    }

    public FilterSource setLength(long value) {
        this.sourceSize = value;
        return this;
    }

    public long getSourceLastModified() {
        return sourceLastModified;
    }

    public long getLastModified() {
        return sourceLastModified;
    }

    public FilterSource setSourceLastModified(long value) {
        this.sourceLastModified = value;
        return this;
    }

    public FilterSource setModified(long value) {
        this.sourceLastModified = value;
        return this;
    }

    public FilterSource setLocalPath(String value) {
        this.localPath = value;
        return this;
    }

    public FilterSource setCachePath(String value) {
        // This writes the localPath field, the same as setLocalPath.
        this.localPath = value;
        return this;
    }

    public long getLocalSize() {
        return localSize;
    }

    public long getCacheSize() {
        return localSize;
    }

    public FilterSource setLocalSize(long value) {
        this.localSize = value;
        return this;
    }

    /**
     * Alias of setLocalSize; both write localSize.
     */
    public FilterSource setCacheSize(long value) {
        this.localSize = value;
        return this;
    }

    public long getLocalLastUpdated() {
        return localLastUpdated;
    }

    public long getLastUpdated() {
        return localLastUpdated;
    }

    public FilterSource setLocalLastUpdated(long value) {
        this.localLastUpdated = value;
        return this;
    }

    /**
     * Alias of setLocalLastUpdated; a positive value here makes hasCache return true.
     */
    public FilterSource setLastUpdated(long value) {
        this.localLastUpdated = value;
        return this;
    }

    public int getTotalFilterCount() {
        return totalFilterCount;
    }

    public int getFilterCount() {
        return totalFilterCount;
    }

    public FilterSource setTotalFilterCount(int value) {
        this.totalFilterCount = value;
        return this;
    }

    public FilterSource setFilterCount(int value) {
        this.totalFilterCount = value;
        return this;
    }

    /**
     * A third name for writing totalFilterCount.
     */
    public FilterSource setRuleCount(int value) {
        this.totalFilterCount = value;
        return this;
    }

    public String getLastStatusText() {
        return lastStatusText;
    }

    public String getLastStatus() {
        return lastStatusText;
    }

    public FilterSource setLastStatusText(String value) {
        this.lastStatusText = value;
        return this;
    }

    public FilterSource setStatus(String value) {
        this.lastStatusText = value;
        return this;
    }

    public FilterSource setDisplayPath(String value) {
        this.displayPath = value;
        return this;
    }

    public String getContent() {
        return content;
    }

    public FilterSource setContent(String value) {
        this.content = value;
        return this;
    }

    public FilterSource setBinding(boolean value) {
        this.binding = value;
        return this;
    }

    public FilterSource setFileExists(boolean value) {
        this.fileExists = value;
        return this;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    public boolean isLocked() {
        return locked;
    }

    public FilterSource setVersion(long value) {
        this.version = value;
        return this;
    }

    public FilterSource setUpdated(boolean value) {
        this.updated = value;
        return this;
    }

    public FilterSource setType(int value) {
        this.sourceType = value;
        return this;
    }

    public Integer getIndex() {
        // Boxes order, so the result is never null.
        return order;
    }

    public FilterSource getItem() {
        return this;
    }

    public FilterSource setSortId(int value) {
        // Overwrites order, the value read by getOrder, getOrderId and getIndex.
        this.order = value;
        return this;
    }
}
