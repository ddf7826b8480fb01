/*
 * A single-method callback that receives a DownloadStatistics object and can be a lambda.
 */
package app.download;

@FunctionalInterface
public interface Listener2 {
    void onStatistics(DownloadStatistics statistics);
}
