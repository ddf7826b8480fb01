/*
 * Declares the contract for a download job that runs as a Runnable and can be paused or canceled.
 * It also declares a callback interface through which a job reports connection outcomes, file
 * creation, responses and unfetched resources, and a three-value sniff mode enum. The listener is
 * not only notified: it also answers two boolean queries, about low battery for a given Context
 * and about data usage in the current session.
 */
package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Define an interface that any task should implement. */
public interface DownloadJob extends Runnable {

    /**
     * Query counterparts of cancel() and pause(), so callers can read the state without changing
     * it.
     */
    boolean isCanceled();

    boolean isPaused();

    void cancel();

    void pause();

    interface DownloadListener2 {
        void onConnectCanceled();

        void onConnectPaused();

        /**
         * Carries a retry count and a time delta along with the exception.
         */
        void onConnectFailed(DownloadException e, int retryCount, long deltaTime);

        void onConnectTorrent(String torrentUrl);

        void onConnecting();

        /**
         * Arguments are purely positional and many share a type (several String, int and boolean
         * values in a row), so swapping two of them still compiles; implementers and callers must
         * keep this order aligned.
         */
        void onConnected(String url, String eTag, String contentType, long total, long resumeLength,
                         boolean supportsRanges, String suggestedName, int blockSize, String mimeType,
                         String originalUrl, ArrayList<ThreadInfo> threadList, boolean isM3u8Url, String isM3u8FileUri2, int serverQualityId, String baseUrl, int serverVideoWidth, int serverVideoHeight, String streamKey, boolean hasSegments,
                         double totalDuration,
                         boolean isLive,
                         boolean isDash,
                         boolean isAudioOnly,
                         int minSegmentDuration,
                         String userAgent, String latestUserAgent, boolean useReferer, String referer, String origin);
        void onPotentialM3u8AesKey(int segmentIndex, String keyUri, String ivHex, String presumedKeyBase64, String keyForm);

        void onM3u8Connected(List<DownloadTask3> tasks, long durationMilliseconds, int numSegs,
                             String useKeyValue, int useKeyFlag, int InverseFactor);

        void onCreateFile(long fileLength, long blocks);

        void onResponse(String range, int kindFile, int cachedFileSize, int fileName2, String fileName3, String rejectedType, String cachedFile, String fileType, String encoding, String cachedExtension, long cachedFileFuzzyDuration, boolean ableToSkipToPosition, String streamHasheveryThousandBytes
                , String streamHasheveryHundredBytes
        , List<DownloadTask3> tasks
        , String oldFileHash
        , boolean isQidOnMainResponse, String locationUrl
        , int fromIsM3u8FileUri2
        , int fromServerQualityId
        , int fromServerVideoWidth
        , String streamKey
        , boolean JsonStreamHasOnSameThreadAsJsonResponse
        , String fromEncryptionKey
        , String extractedFullMergedM3u8);

        /**
         * Gives a numeric reason together with the set of URLs that were not attempted.
         */
        void onResourcesNotFetched(
                int reasonCode, Set<String> unattemptedUrls, boolean isM3u8FileUri2);
        boolean isLowBattery(Context context);

        boolean isDataUsageExceededLimitInCurrentSession();
    }

    /**
     * Three modes; NONE is the only one whose name suggests no sniffing.
     */
    enum SniffMode {
        NONE,
        BROWSER,
        GRABBER
    }
}
