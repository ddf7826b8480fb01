/*
 * Carries one named sample series: its name and path, start and end time, a count, fixed min and
 * max, a values array and integer-keyed counts. Only endTime, count and values can be reassigned.
 */
package app.download;

import java.util.TreeMap;

public class Sample {
    public final String name;
    public final String path;
    public final long startTime;
    public long endTime;
    public int count;
    public final int min;
    public final int max;
    public int[] values;
    /**
     * TreeMap iterates its integer keys in ascending order.
     */
    public final TreeMap<Integer, Integer> counts;

    public Sample(String name, String path, long startTime, long endTime, int count, int min, int max, int[] values, TreeMap<Integer, Integer> counts) {
        this.name = name;
        this.path = path;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
        this.min = min;
        this.max = max;
        this.values = values;
        this.counts = counts;
    }
    
}
