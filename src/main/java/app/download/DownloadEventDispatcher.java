/*
 * Turns DownloadCallback events into calls on a DownloadEventListener through one shared
 * DownloadState. Most callbacks write their values into the state, set a numeric status and call
 * dispatch(), which reads that status back and picks the matching listener method; others store
 * values and call the listener directly, and the pause, data-limit and battery queries simply ask
 * the listener. Because dispatch() reports whatever the state holds at that moment, each callback
 * finishes its setters before dispatching, and values from earlier events stay visible to later
 * ones. Several paths dereference the stored DownloadInfo, so onInfoLoaded must have run first.
 */
package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.ArrayList;
import java.util.TreeMap;

public class DownloadEventDispatcher implements DownloadCallback {

    public final DownloadEventListener listener;
    /**
     * One mutable record reused for every event; nothing is reset between events.
     */
    public final DownloadState state = new DownloadState();

    public DownloadEventDispatcher(DownloadEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isDownloadPaused() {
        return listener.isDownloadPaused();
    }

    @Override
    public boolean isDataUsageExceededLimitInCurrentSession() {
        return listener.isDataUsageExceededLimitInCurrentSession();
    }

    @Override
    public boolean isLowBattery(Context context) {
        return listener.isLowBattery(context);
    }

    @Override
    public void onStarted() {
        state.setStatus(101);
        dispatch();
    }

    @Override
    public void onConnecting() {
        state.setStatus(102);
        dispatch();
    }

    @Override
    public void onPaused() {
        state.setStatus(106);
        dispatch();
    }

    @Override
    public void onCancelled() {
        state.setStatus(107);
        dispatch();
    }

    @Override
    public void onConnectCanceled() {
        // A cancelled connection reaches the listener the same way as a cancelled download,
        // through status 107.
        state.setStatus(107);
        dispatch();
    }

    @Override
    public void onComplete() {
        // Bypasses the state and dispatch(); only this callback checks the listener for null.
        if (listener != null) listener.onComplete();
    }

    @Override
    public void onFailed(DownloadException e, int errCode, int lastProgress) {
        // Records the error and code, then calls the listener directly with whatever file size the
        // state last held; lastProgress passes through unchanged.
        state.setException(e);
        state.setStatus(errCode);
        listener.onFailed(e, errCode, state.getFileSize(), lastProgress);
    }

    @Override
    public void onConnectFailed(DownloadException e, int connectionErrCode, long contentLength) {
        state.setException(e);
        state.setStatus(connectionErrCode);
        state.setFileSize(contentLength);
        // dispatch() routes the connection code: a listed status runs its own case, and any other
        // reaches listener.onFailed with last progress 0 only if DbUtils2.isErrorStatus accepts
        // it.
        dispatch();
    }

    @Override
    public void onDownloadError(DownloadException e) {
        state.setException(e);
        state.setStatus(159);
        dispatch();
    }

    @Override
    public void onConnectTorrent(String magnetUri) {
        state.setTorrentUri(magnetUri);
        state.setStatus(139);
        dispatch();
    }

    @Override
    public void onInfoLoaded(String url, long contentLength, long lastModified, boolean md, String contentType, String downloadPath, int partCount, String displayName, String contentMD5, int accepts_ranges, String referrer, int timeOffset, int contentEncoding, String ip, DownloadInfo inf) {
        state.setContentLength(contentLength);
        state.setUrl(url);
        state.setReferrer(referrer);
        state.setTimeOffset(timeOffset);
        state.setFileSize(lastModified);
        state.setContentType(contentType);
        state.setDownloadPath(downloadPath);
        state.setSuccessful(md);
        state.setStatus(103);
        state.setPartCount(partCount);
        state.setDisplayName(displayName);
        state.setContentMd5(contentMD5);
        state.setIndex(accepts_ranges);
        state.setContentEncoding(contentEncoding);
        state.setIp(ip);
        state.setDownloadInfo(inf);
        // inf must be non-null here, and dispatch case 103 reads the stored DownloadInfo again;
        // the setters return the state, so this chain writes both values in one statement.
        state.setMaxRetries(inf.getPartCount()).setRetryCount(inf.getM3u8PercentCompletion());
        dispatch();
    }

    @Override
    public void onCreateFile(long firstPartStartPosition, long firstPartEndPosition) {
        state.setStatus(131);
        state.setEndPosition(firstPartEndPosition).setFileSize(firstPartStartPosition);
        dispatch();
    }

    @Override
    public void onRetryCount(int count) {
        state.setStatus(104);
        state.setRetryCount(count);
        // Case 104 in dispatch() dereferences the stored DownloadInfo, so before onInfoLoaded has
        // stored one the event is recorded but not dispatched.
        if (state.getDownloadInfo() != null) {
            dispatch();
        }
    }

    @Override
    public void onPartResult(int index, boolean isSuccess) {
        state.setStatus(143);
        state.setIndex(index).setSuccessful(isSuccess);
        dispatch();
    }

    @Override
    public void onPartProgress(long speed, long downloaded, long lastProgress) {
        // The status is set last in the chain, after every value it will report is in place.
        state.setDownloaded(speed).setSessionDownloaded(downloaded).setSpeed(lastProgress).setStatus(105);
        dispatch();
    }

    @Override
    public void onPartPercent(int threadCount, float percent) {
        // The thread count doubles as the status: 150 to 153 report onPartPercent, 144 and 149 do
        // too unless progress is negative; a percent of 120 is stored as 100.
        state.setProgress(percent > 100 ? 100 : percent).setStatus(threadCount);
        dispatch();
    }

    @Override
    public void onProgressPercent(float percent) {
        state.setStatus(158);
        state.setProgress(percent > 100 ? 100 : percent);
        dispatch();
    }

    @Override
    public void onProgressDetail(long completedFileSize, long completedWatchedFileSize, TreeMap<Integer, Float> partsProgress, long speed, long maxCountdownTime, long countDownToPause) {
        state.setDownloaded(completedFileSize);
        state.setFileSize(completedWatchedFileSize);
        state.setPartsProgress(partsProgress);
        state.setStatus(104);
        // Unlike dispatch() case 104, this path has no null guard and calls the listener directly
        // with the countdown values themselves.
        state.getDownloadInfo().setActiveTime(maxCountdownTime);
        state.getDownloadInfo().setCountDownToPause(countDownToPause);
        listener.onProgressDetail(completedFileSize, completedWatchedFileSize, partsProgress, state.getAverageSpeed(), state.getRemainingTime(), state.getDownloadInfo().getSpeed(), maxCountdownTime, countDownToPause);
    }

    @Override
    public void onFileInfo(String displayName, String contentMD5, int accepts_ranges) {
        state.setContentType(displayName);
        state.setDownloadPath(contentMD5);
        state.setPartCount(accepts_ranges);
        listener.onFileInfo(displayName, contentMD5, accepts_ranges);
    }

    @Override
    public void onUrlChanged(String url, String ip) {
        // Records the new values and sets status 158, then informs the listener directly instead
        // of dispatching.
        state.setStatus(158);
        state.setContentType(url);
        state.setDownloadPath(ip);
        listener.onUrlChanged(url, ip);
    }

    @Override
    public void onUrlsResolved(ArrayList<String> urls, boolean domainFailed) {
        listener.onUrlsResolved(urls, domainFailed);
    }

    @Override
    public void onStateChanged(boolean mNormalUrl, boolean isMove2Mse, boolean isResuming) {
        state.getDownloadInfo().setFfmpegConcatRequired(mNormalUrl).setFfmpegConcatRequiredAudio(isMove2Mse).setFfmpegConcatRequiredVideo(isResuming);
        listener.onStateChanged(mNormalUrl, isMove2Mse, isResuming);
    }

    @Override
    public void onSpeedChanged(float speed) {
        state.setStatus(170);
        // Clamped like a percentage: a speed of 250 is stored as progress 100, while the listener
        // still receives the raw 250.
        state.setProgress(speed > 100 ? 100 : speed);
        listener.onSpeedChanged(speed);
    }

    @Override
    public void onSpeedReported(float speed) {
        state.setStatus(160);
        state.setProgress(speed > 100 ? 100 : speed);
        listener.onSpeedReported(speed);
    }

    @Override
    public void onSegmentProgress(int segIdx, long totSize, long totDl, long seSpeed) {
        // Progress -1 is the marker dispatch() checks: with segIdx 144 or 149 this reaches
        // listener.onSegmentProgress with the size, downloaded total and speed set here.
        state.setProgress(-1).setFileSize(totSize).setDownloaded(totDl).setSpeed(seSpeed).setStatus(segIdx);
        dispatch();
    }

    // Forwards the last recorded event to the listener according to the current status code.
    public final void dispatch() {
        // Holds the listener's monitor, so dispatches sharing this listener never call into it at
        // the same time.
        synchronized (listener) {
            switch (state.getStatus()) {

                case 101:
                    listener.onStarted();
                    break;
                case 102:
                    listener.onConnecting();
                    break;
                case 103:
                    listener.onInfoLoaded(state.getUrl(), state.getDownloadInfo().getAudioUri(), state.getFileSize(), state.isSuccessful(), state.getContentType(), state.getDownloadPath(), state.getPartCount(), state.getDisplayName(), state.getContentMd5(), state.getIndex(), state.getReferrer(), state.getTimeOffset(), state.getContentEncoding(), state.getDownloadInfo());
                    break;
                case 105:
                    listener.onPartProgress(state.getDownloaded(), state.getSessionDownloaded(), state.getSpeed());
                    break;
                case 106:
                    listener.onPaused();
                    break;
                case 107:
                    listener.onCancelled();
                    break;
                case 104:
                    listener.onProgressDetail(state.getDownloaded(), state.getFileSize(), state.getPartsProgress(), state.getAverageSpeed(), state.getRemainingTime(), state.getDownloadInfo().getSpeed(), state.getDownloadInfo().getFinished(), state.getDownloadInfo().getLength());
                    break;
                case 131:
                    listener.onCreateFile(state.getFileSize(), state.getEndPosition());
                    break;
                case 158:
                    listener.onProgressPercent(state.getProgress());
                    break;
                case 159:
                    listener.onDownloadError(state.getException());
                    break;
                case 139:
                    listener.onConnectTorrent(state.getTorrentUri());
                    break;
                case 150:
                case 151:
                case 153:
                case 152:
                    listener.onPartPercent(state.getStatus(), state.getProgress());
                    break;
                case 149:
                case 144:
                    // A negative progress marks a segment update rather than a percentage
                    if (state.getProgress() < 0) {
                        listener.onSegmentProgress(state.getStatus(), state.getFileSize(), state.getDownloaded(), state.getSpeed());
                    } else {
                        listener.onPartPercent(state.getStatus(), state.getProgress());
                    }
                    break;
                case 143:
                    listener.onPartResult(state.getIndex(), state.isSuccessful());
                    break;
                default:
                    // A status with no case reaches the listener only as a failure, and only when
                    // DbUtils2.isErrorStatus accepts it; any other is dropped silently.
                    if (DbUtils2.isErrorStatus(state.getStatus())) {
                        listener.onFailed(state.getException(), state.getStatus(), state.getFileSize(), 0);
                    }
                    break;
            }
        }
    }

    // The calls DownloadTask4 makes, told to the listener through the states above.

    /** The dispatcher has no batch file mover, so DownloadTask4 handles part files one by one. */
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void saveFiles(java.util.List<String> paths, boolean delete) {
        throw new UnsupportedOperationException("isReady() is false: part files are handled one by one");
    }

    @Override
    public void onStart() {
        // Same guard as onRetryCount: status 104 is dispatched only once a DownloadInfo is stored.
        state.setStatus(104);
        if (state.getDownloadInfo() != null) {
            dispatch();
        }
    }

    @Override
    public void onProgress(int part, float progress) {
        // Only updates the per-part map; the listener sees it at the next status-104 dispatch,
        // which passes getPartsProgress().
        state.getPartsProgress().put(part, progress);
    }

    @Override
    public void onProgressDetail(int part, long start, long end, long downloaded) {
        // The part index and positions are dropped; downloaded goes in as the session total and
        // the stored speed fills the other two slots before status 105 is dispatched.
        onPartProgress(state.getSpeed(), downloaded, state.getSpeed());
    }

    @Override
    public void onError(DownloadException e, int errorCode, int lastProgress) {
        // Same handling as onFailed, including its direct listener call.
        onFailed(e, errorCode, lastProgress);
    }

    @Override
    public void onComplete(long length, long startTime, long endTime) {
        // Stores the final length before the listener hears of completion; the start and end times
        // are not used.
        state.setFileSize(length);
        onComplete();
    }
}
