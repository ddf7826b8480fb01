package app.download;

import com.arthenica.ffmpegkit.FFmpegKitConfig;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>FFmpegSession is used to execute FFmpeg commands.
 */
public class FFmpegSession extends AbstractSession {

    /**
     * Kept only here and never passed to the base class; getListener2 is the only way to reach it.
     */
    public final Listener2 listener2;
    /**
     * LinkedList is not thread-safe, so every access must synchronize on lock, as addStatistics
     * does.
     */
    public final List<DownloadStatistics> statistics;
    public final Object lock;

    /**
     * Creates an FFmpegSession object.
     *
     * @param arguments FFmpeg command options/arguments as string array
     */
    public FFmpegSession(final String[] arguments) {
        this(arguments, null);
    }

    /**
     * Creates an FFmpegSession object.
     *
     * @param arguments      FFmpeg command options/arguments as string array
     * @param executeCallback not used by this session
     */
    public FFmpegSession(final String[] arguments, final CompleteCallback executeCallback) {
        // executeCallback is passed along but dropped in the five-argument constructor; it never
        // reaches the base class.
        this(arguments, executeCallback, null, null);
    }

    /**
     * Creates an FFmpegSession object using the configured log redirection policy.
     *
     * @param arguments           FFmpeg command options/arguments as string array
     * @param executeCallback      not used by this session
     * @param l       listener passed to the base session
     * @param statisticsCallback statistics callback kept by this session
     */
    public FFmpegSession(final String[] arguments, final CompleteCallback executeCallback, final Listener l, final Listener2 statisticsCallback) {
        // The log redirection strategy is read once, here, so changing FFmpegKitConfig later does
        // not affect this session.
        this(arguments, executeCallback, l, statisticsCallback, FFmpegKitConfig.getLogRedirectionStrategy());
    }

    /**
     * Creates an FFmpegSession object.
     *
     * @param arguments           FFmpeg command options/arguments as string array
     * @param executeCallback      not used by this session
     * @param l       listener passed to the base session
     * @param statisticsCallback statistics callback kept by this session
     * @param logRedirectionPolicy redirection policy passed to the base session
     */
    public FFmpegSession(final String[] arguments, final CompleteCallback executeCallback, final Listener l, final Listener2 statisticsCallback, final LogPrintPolicy logRedirectionPolicy) {
        // Only the arguments, the listener and the policy go to the base session; the statistics
        // callback stays in this class.
        super(arguments, l, logRedirectionPolicy);

        this.listener2 = statisticsCallback;
        this.statistics = new LinkedList<>();
        this.lock = new Object();
    }

    /**
     * Returns the session specific statistics callback.
     *
     * @return a specific statistics callback
     */
    public Listener2 getListener2() {
        return listener2;
    }

    /**
     * Adds a new statistics entry to the session.
     *
     * @param statistics a statistics entry
     */
    public void addStatistics(final DownloadStatistics statistics) {
        // Entries may be added from another thread while the session runs, so the add is guarded
        // by lock.
        synchronized (lock) {
            this.statistics.add(statistics);
        }
    }

    @Override
    public boolean isFFmpeg() {
        // Always true for this class.
        return true;
    }

    @Override
    public String toString() {
        return "FFmpegSession{" +
                "sessionId=" + sessionId +
                ", createTime=" + createTime +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", arguments=" + FFmpegKitConfig.argumentsToString(arguments) +
                ", logs=" + getLogsAsString() +
                ", state=" + state +
                ", returnCode=" + returnCode +
                ", failStackTrace='" + failStackTrace + '\'' +
                '}';
    }
}
