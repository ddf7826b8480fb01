/*
 * Plain holder of the link grabber's filter settings, with no logic of its own. Each size and time
 * bound is a number paired with a unit string, and nothing here converts units or checks that a
 * minimum stays below its maximum.
 */
package app.download;

/** The link grabber's filter: size and running-time bounds with their units, and the sort order. */
public class GrabberFilter {
    private double minSize;
    private double maxSize;
    /**
     * Size units start as "MB" and time units as "SEC"; the setters store any string, null
     * included.
     */
    private String minSizeUnit = "MB";
    private String maxSizeUnit = "MB";
    private double minTime;
    private double maxTime;
    private String minTimeUnit = "SEC";
    private String maxTimeUnit = "SEC";
    /**
     * Starts at 0, as do the four numeric bounds, until a setter changes it.
     */
    private int sortId;

    public double getMinSize() { return minSize; }
    public void setMinSize(double minSize) { this.minSize = minSize; }
    public double getMaxSize() { return maxSize; }
    public void setMaxSize(double maxSize) { this.maxSize = maxSize; }
    public String getMinSizeUnit() { return minSizeUnit; }
    public void setMinSizeUnit(String unit) { this.minSizeUnit = unit; }
    public String getMaxSizeUnit() { return maxSizeUnit; }
    public void setMaxSizeUnit(String unit) { this.maxSizeUnit = unit; }
    public double getMinTime() { return minTime; }
    public void setMinTime(double minTime) { this.minTime = minTime; }
    public double getMaxTime() { return maxTime; }
    public void setMaxTime(double maxTime) { this.maxTime = maxTime; }
    public String getMinTimeUnit() { return minTimeUnit; }
    public void setMinTimeUnit(String unit) { this.minTimeUnit = unit; }
    public String getMaxTimeUnit() { return maxTimeUnit; }
    public void setMaxTimeUnit(String unit) { this.maxTimeUnit = unit; }
    public int getSortId() { return sortId; }
    public void setSortId(int sortId) { this.sortId = sortId; }
}
