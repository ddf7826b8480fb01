/*
 * Keeps the record of one FFmpeg run. Construction draws a rising id from the shared counter and
 * sets the state to CREATED. startRunning moves it to RUNNING, then complete records a return code
 * as COMPLETED or fail records a stack trace as FAILED, and each of those stamps the end time. Log
 * lines can come from another thread, so adding and joining them share one lock.
 */
package app.download;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of an FFmpeg session (the part of ffmpeg-kit's AbstractSession that FFmpegSession uses):
 * an id, the times, the arguments, the collected log lines and the outcome.
 */
public abstract class AbstractSession {

    /** Called once the session completes. */
    public interface CompleteCallback {
        void apply(AbstractSession session);
    }

    /**
     * Shared by every session. getAndIncrement gives the first session id 1 and the next 2, and
     * two threads never get the same id.
     */
    public static final AtomicLong sessionIdGenerator = new AtomicLong(1);

    public final long sessionId;
    public final Listener listener;
    public final Date createTime;
    public Date startTime;
    public Date endTime;
    public final String[] arguments;
    public final List<String> logs;
    public final Object logsLock;
    public String state;
    public Integer returnCode;
    public String failStackTrace;
    public final LogPrintPolicy logRedirectionStrategy;

    public AbstractSession(final String[] arguments, final Listener listener, final LogPrintPolicy logRedirectionStrategy) {
        this.sessionId = sessionIdGenerator.getAndIncrement();
        this.listener = listener;
        this.createTime = new Date();
        this.arguments = arguments;
        this.logs = new LinkedList<>();
        this.logsLock = new Object();
        this.state = "CREATED";
        this.logRedirectionStrategy = logRedirectionStrategy;
    }

    public void addLog(String line) {
        synchronized (logsLock) {
            logs.add(line);
        }
    }

    /**
     * Lines are joined with no separator, so a line break appears only where a line carries its
     * own. Holding the lock keeps addLog from changing the list during the loop.
     */
    public String getLogsAsString() {
        StringBuilder builder = new StringBuilder();
        synchronized (logsLock) {
            for (String line : logs) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    public void startRunning() {
        state = "RUNNING";
        startTime = new Date();
    }

    public void complete(int code) {
        returnCode = code;
        state = "COMPLETED";
        endTime = new Date();
    }

    public void fail(Throwable t) {
        failStackTrace = android.util.Log.getStackTraceString(t);
        state = "FAILED";
        endTime = new Date();
    }

    public abstract boolean isFFmpeg();
}
