/*
 * Holds one download as public fields, with chained setters and many alias getters and setters
 * that read or write the same field, such as url, folder, length or stateCode under several names.
 * State is an int code compared against the STATE_ constants, and isRunning treats any code from 1
 * to 105 as running. Parceling carries a fixed subset of fields in one order. copy() round-trips
 * through a Parcel and then runs copyFrom to fill the wider set. save() hands the object to
 * whatever consumer the static store field holds, and checkFileExists asks the download database
 * directly.
 */
package com.aspsine.multithreaddownload;

import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.FragmentActivity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Base64;

import app.download.TagLength;
import app.download.TriState;
import com.obmerix.jlibtorrent.Priority;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * One download: the row of the downloads table (DownloadDao.createTables) with the state the
 * engine and the screens keep while it runs. Setters return this so they can be chained.
 */
public class DownloadInfo implements Parcelable {
    /**
     * Database row id; copy(false) resets it to 0 so the copy does not share the original's row.
     */
    public int id;
    /**
     * Identity string: the boolean constructor and copy(false) fill it with an upper-case random
     * UUID, and isValid(), getUuid() and getTaskId() all go by it.
     */
    public String tag;
    public String url;
    public String folder;
    public String fileName;
    /**
     * Part count, 8 by default as defaultThreadCount() returns; isMultiPart() is true only above
     * 1, and setThreadNum(num, true) also records it in threadCountUser.
     */
    public int threadNum = 8;
    /**
     * Holds a STATE_ constant or another code such as 154 or 155, which isFinishedState accepts
     * when asked to count warnings.
     */
    public int stateCode;
    public String userName;
    public String password;
    public int type;
    /**
     * Stored resume answer read by resumeState(): 1 is yes, 2 is no, any other value is unknown,
     * and it is consulted only while resumeSupport is null.
     */
    public int resume;
    /**
     * Creation time in epoch milliseconds kept as text; addedOnTime() parses it and returns 0 for
     * null or non-numeric text.
     */
    public String addedOn;
    /**
     * Completion time as epoch-millisecond text; completedOnTime() prefers it over completeTime,
     * and isCompletedFlag() treats any non-empty value as completed.
     */
    public String completedOn;
    public boolean scannable = true;
    public int speedLimit;
    public boolean wifiOnly;
    public boolean proxy;
    public boolean retry;
    public String userAgent;
    public boolean useSaf;
    public String referer;
    public String contentType;
    public int maxRetries;
    /**
     * -1 stands for an unknown size; hasLength(), isEtaEnabled() and the remaining-time and size
     * texts act only on values above 0.
     */
    public long length = -1L;
    public boolean hidden;
    public int m3u8ThreadNum;
    public int orderNum;
    public boolean sequential;
    public String filePriorities;
    public String fileProgress;
    /**
     * Shared by reference with any download that copyFrom fills from this one; hasTrackers() needs
     * at least one entry.
     */
    public String[] trackers;
    public int torrentDownLimit;
    public int torrentUpLimit;
    public int seeders;
    public int leechers;
    public long torrentFinished;
    public boolean newTorrent = true;
    public String infoHash;
    public int useReferer;
    public String refererOrig;
    public boolean useDbResume;
    public boolean scheduled;
    public String cookies;
    public int threadCountUser;
    public String originalName;
    public boolean oldPartsType;
    public boolean oldM3u8Type;
    public boolean hasNoAudio;
    public boolean advanceDownloadMethod = true;
    public int linkType;
    public int specialType;
    public boolean conversionNeeded;
    public double runtime;
    public boolean useUuid4Parts = true;
    public String contentEncoding;
    public boolean moveFile;
    public long activeTime;
    public String audioUri;
    public boolean m3u8;
    public boolean m3u8Encrypted;
    public boolean splitType;
    /**
     * Number of media parts; isM3u8Parsed() needs it above 0 together with the m3u8 flag.
     */
    public int partCount;
    public int m3u8PercentCompletion;
    public String threadPercents;
    public int version;
    public boolean ffmpegConcatRequired;
    public boolean ffmpegConcatRequiredAudio;
    public boolean ffmpegConcatRequiredVideo;
    public String identifier;
    public String additionalHeaders;
    public boolean m3u8KeyReq;
    public String initialUrl;
    public boolean secureUri;
    public String additionalFields;
    /**
     * Non-null only for a torrent download: isTorrent(), isTorrentReady() and the presence int in
     * the parcel all test this reference.
     */
    public Torrent torrent;
    /**
     * Bytes downloaded so far; getDownloadedBytes(threads) falls back to it when it has no thread
     * list, and the remaining-time figure subtracts it from length.
     */
    public long finished;
    /**
     * Download rate in bytes per second: getRemainingTimeText divides the remaining bytes by it to
     * get seconds, and speedText appends /s.
     */
    public long speed;
    public long upSpeed;
    public int progress;
    public String pageUrl;
    public String pageTitle;
    public String mimeType;
    public String etag;
    public String disposition;
    public int redirectCount;
    public boolean editing;
    public boolean fetched;
    public int sourceType;
    public boolean autoStart;
    /**
     * Stop flag counted by isStopped() along with the paused and stopped codes; markStopped() sets
     * it together with STATE_PAUSED.
     */
    public boolean paused;
    public long startTime;
    public long completeTime;
    public String decryptionInfo;
    public int retryCount;
    public String altUrl;
    public int category;
    public boolean resumable;
    /**
     * When non-null this overrides the int resume field in resumeState(); setRangeSupported writes
     * it.
     */
    public TriState resumeSupport;
    public int connectTimeout;
    public int readTimeout;
    public boolean chunked;
    public boolean autoRetry;
    public boolean interrupted;
    public boolean fileWriteTime;
    public boolean notEnoughSpaceAlertShown;
    public int priority;
    public int streamCount;
    public boolean multiStream;
    public String elapsedTime;
    public boolean useDefaultFolder;
    public boolean templateEnabled;
    public String[] partsSelected;
    public boolean rangeSupported;
    public long lastFinishedBytes;
    public int queuePosition;
    public int downloadOptions;
    public String location;
    public String uuid;
    /**
     * Outer download this one belongs to, if any; getParentOrSelf() falls back to this object when
     * it is null.
     */
    public DownloadInfo parentInfo;
    public boolean captured;
    public Map<String,String> headersMap;
    public boolean privateFile;
    public long totalSize;
    public boolean passwordProtected;
    public boolean moveOnFinish;
    public boolean restartable = true;
    public boolean busy;
    public boolean waitingForWifi;
    public String taskId;
    public long bytesCounter;
    public int blockSize = 16;
    public long countDownToPause;
    public boolean rangeRetried;
    public int prevState;
    /**
     * Per-part records; getDownloadedBytes(List) sums the list it is given, not this field.
     */
    public List<ThreadInfo> threads;
    public String errorMessage;
    public String note;
    public boolean runInBackground;
    public boolean silent;
    public boolean overwrite;
    public int fileType;
    public Object notification;
    public String extraOption;
    public boolean extra;
    public boolean option1;
    public boolean verifyMedia;
    public boolean mediaOnly;
    public int timeout;
    public Object thumbnail;
    public Object subtitleFormat;
    public boolean hasLinkNote;
    public boolean experimental;
    public boolean showNotification = true;
    public boolean option2;
    public boolean option3;
    public boolean option4;
    public String referer2;
    public boolean force;
    public boolean prepared;
    public int progressSum;
    public int partsProgress;
    public int completedParts;
    public boolean torrentMode;
    public String title;
    public int errorCode;
    public boolean allowSeed;
    public boolean rangeSupported2;
    public int reason;
    public boolean stream;
    public boolean categoryLocked;
    public TreeMap<Integer,Float> threadProgress;

    /**
     * Zero is the queued code and the lower bound that isRunning() excludes; getStateCode(true)
     * also maps any running code back to it.
     */
    public static final int STATE_QUEUED = 0;
    public static final int STATE_STARTED = 101;
    /**
     * 101 and 104 both fall inside the 1 to 105 range that isRunning() reports as running.
     */
    public static final int STATE_DOWNLOADING = 104;
    /** Paused (DownloadEventDispatcher.onPaused); 107 is cancelled or removed (onCancelled). */
    public static final int STATE_PAUSED = 106;
    public static final int STATE_STOPPED = 107;
    public static final int STATE_FAILED = 108;
    /**
     * Only this code makes isFinished(), isDone() and isCompletedState() true; isFinishedState can
     * widen the set.
     */
    public static final int STATE_FINISHED = 145;
    /**
     * isPending() tests for exactly this code, and isThreadCountEditable() refuses it.
     */
    public static final int STATE_PENDING = 171;
    /**
     * 128 sits above the running range and is counted by neither isStopped() nor isIdle().
     */
    public static final int STATE_CANCELED = 128;
    /**
     * isFinishedState accepts it only when withSkipped is true, comparing against the literal 156.
     */
    public static final int STATE_SKIPPED = 156;
    public static final int STATE_PENDING_DELETE = 172;

    /**
     * Leaves tag and addedOn null, so isValid() stays false until a tag is set.
     */
    public DownloadInfo() {
    }

    /** A new download: it gets its own tag and the time it was added. */
    public DownloadInfo(boolean isNew) {
        // With false nothing is filled, the same as the no-argument constructor.
        if (isNew) {
            // Upper case, as the downloads table stores and looks up tags.
            tag = UUID.randomUUID().toString().toUpperCase();
            // Epoch milliseconds as text, the form addedOnTime() parses back.
            addedOn = String.valueOf(System.currentTimeMillis());
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes; moving one read or write shifts every later
     * field. Booleans travel as ints where 1 is true and any other int reads as false.
     */
    public DownloadInfo(Parcel in) {
        id = in.readInt();
        tag = in.readString();
        url = in.readString();
        folder = in.readString();
        fileName = in.readString();
        threadNum = in.readInt();
        stateCode = in.readInt();
        userName = in.readString();
        password = in.readString();
        type = in.readInt();
        addedOn = in.readString();
        completedOn = in.readString();
        speedLimit = in.readInt();
        wifiOnly = in.readInt() == 1;
        proxy = in.readInt() == 1;
        retry = in.readInt() == 1;
        userAgent = in.readString();
        referer = in.readString();
        contentType = in.readString();
        maxRetries = in.readInt();
        length = in.readLong();
        hidden = in.readInt() == 1;
        orderNum = in.readInt();
        cookies = in.readString();
        mimeType = in.readString();
        infoHash = in.readString();
        finished = in.readLong();
        progress = in.readInt();
        linkType = in.readInt();
        sourceType = in.readInt();
        secureUri = in.readInt() == 1;
        additionalHeaders = in.readString();
        moveFile = in.readInt() == 1;
        // The int before the torrent says whether one follows; 0 leaves torrent null and reads
        // nothing more.
        torrent = in.readInt() == 1 ? new Torrent(in) : null;
    }

    /**
     * Lets Android rebuild the object from a parcel through the Parcel constructor; newArray only
     * sizes the array.
     */
    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel source) {
            return new DownloadInfo(source);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the contract the Parcel constructor reads by; resume, scannable,
        // useSaf and the other fields not written here are not carried.
        dest.writeInt(id);
        dest.writeString(tag);
        dest.writeString(url);
        dest.writeString(folder);
        dest.writeString(fileName);
        dest.writeInt(threadNum);
        dest.writeInt(stateCode);
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeInt(type);
        dest.writeString(addedOn);
        dest.writeString(completedOn);
        dest.writeInt(speedLimit);
        dest.writeInt(wifiOnly ? 1 : 0);
        dest.writeInt(proxy ? 1 : 0);
        dest.writeInt(retry ? 1 : 0);
        dest.writeString(userAgent);
        dest.writeString(referer);
        dest.writeString(contentType);
        dest.writeInt(maxRetries);
        dest.writeLong(length);
        dest.writeInt(hidden ? 1 : 0);
        dest.writeInt(orderNum);
        dest.writeString(cookies);
        dest.writeString(mimeType);
        dest.writeString(infoHash);
        dest.writeLong(finished);
        dest.writeInt(progress);
        dest.writeInt(linkType);
        dest.writeInt(sourceType);
        dest.writeInt(secureUri ? 1 : 0);
        dest.writeString(additionalHeaders);
        dest.writeInt(moveFile ? 1 : 0);
        // Writes the presence flag first so the reader knows whether Torrent data comes next.
        dest.writeInt(torrent != null ? 1 : 0);
        if (torrent != null) torrent.writeToParcel(dest, flags);
    }

    /** A field by field copy; the copy keeps the tag only when keepTag is true. */
    public DownloadInfo copy(boolean keepTag) {
        // Takes a pooled parcel; the finally block recycles it even when copying throws.
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            // Rewinds to the start; without this the constructor would read from the end of the
            // written data.
            parcel.setDataPosition(0);
            DownloadInfo copy = new DownloadInfo(parcel);
            // Fills the many fields the parcel does not carry. It also sets torrent to this
            // object's reference, so the copy and the original share one Torrent rather than the
            // parceled one.
            copy.copyFrom(this, true);
            if (!keepTag) {
                // A fresh upper-case UUID and id 0 give the copy its own identity, replacing the
                // id and tag that copyFrom with identity had just taken from the original.
                copy.tag = UUID.randomUUID().toString().toUpperCase();
                copy.id = 0;
            }
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** Takes over the other download's settings and state; withIdentity also takes its id and tag. */
    public DownloadInfo copyFrom(DownloadInfo other, boolean withIdentity) {
        // A null source leaves this object unchanged and still returns it for chaining.
        if (other == null) return this;
        // Without identity the id and tag stay as they were, so the copied settings land on this
        // download's own row.
        if (withIdentity) {
            id = other.id;
            tag = other.tag;
        }
        // Arrays and objects such as trackers, torrent and resumeSupport are shared by reference.
        // Fields outside this list, among them speed, upSpeed, paused, threads, parentInfo and
        // headersMap, keep this object's values.
        url = other.url; folder = other.folder; fileName = other.fileName; threadNum = other.threadNum;
        stateCode = other.stateCode; userName = other.userName; password = other.password; type = other.type;
        resume = other.resume; addedOn = other.addedOn; completedOn = other.completedOn; scannable = other.scannable;
        speedLimit = other.speedLimit; wifiOnly = other.wifiOnly; proxy = other.proxy; retry = other.retry;
        userAgent = other.userAgent; useSaf = other.useSaf; referer = other.referer; contentType = other.contentType;
        maxRetries = other.maxRetries; length = other.length; hidden = other.hidden; m3u8ThreadNum = other.m3u8ThreadNum;
        orderNum = other.orderNum; sequential = other.sequential; filePriorities = other.filePriorities;
        fileProgress = other.fileProgress; trackers = other.trackers; torrentDownLimit = other.torrentDownLimit;
        torrentUpLimit = other.torrentUpLimit; seeders = other.seeders; leechers = other.leechers;
        torrentFinished = other.torrentFinished; newTorrent = other.newTorrent; infoHash = other.infoHash;
        useReferer = other.useReferer; refererOrig = other.refererOrig; useDbResume = other.useDbResume;
        scheduled = other.scheduled; cookies = other.cookies; threadCountUser = other.threadCountUser;
        originalName = other.originalName; oldPartsType = other.oldPartsType; oldM3u8Type = other.oldM3u8Type;
        hasNoAudio = other.hasNoAudio; advanceDownloadMethod = other.advanceDownloadMethod; linkType = other.linkType;
        specialType = other.specialType; conversionNeeded = other.conversionNeeded; runtime = other.runtime;
        useUuid4Parts = other.useUuid4Parts; contentEncoding = other.contentEncoding; moveFile = other.moveFile;
        activeTime = other.activeTime; audioUri = other.audioUri; m3u8 = other.m3u8; m3u8Encrypted = other.m3u8Encrypted;
        splitType = other.splitType; partCount = other.partCount; m3u8PercentCompletion = other.m3u8PercentCompletion;
        threadPercents = other.threadPercents; version = other.version; ffmpegConcatRequired = other.ffmpegConcatRequired;
        ffmpegConcatRequiredAudio = other.ffmpegConcatRequiredAudio; ffmpegConcatRequiredVideo = other.ffmpegConcatRequiredVideo;
        identifier = other.identifier; additionalHeaders = other.additionalHeaders; m3u8KeyReq = other.m3u8KeyReq;
        initialUrl = other.initialUrl; secureUri = other.secureUri; additionalFields = other.additionalFields;
        torrent = other.torrent; finished = other.finished; progress = other.progress; pageUrl = other.pageUrl;
        pageTitle = other.pageTitle; mimeType = other.mimeType; etag = other.etag; disposition = other.disposition;
        sourceType = other.sourceType; resumable = other.resumable; resumeSupport = other.resumeSupport;
        decryptionInfo = other.decryptionInfo; completeTime = other.completeTime;
        return this;
    }

    /**
     * Same as copyFrom; updateFrom below is a further alias.
     */
    public DownloadInfo mergeInfo(DownloadInfo other, boolean withIdentity) {
        return copyFrom(other, withIdentity);
    }

    public DownloadInfo updateFrom(DownloadInfo other, boolean withIdentity) {
        return copyFrom(other, withIdentity);
    }

    /** Sets the download up to be written again: not finished, and the target file is replaced when overwrite is true. */
    public DownloadInfo configure(boolean keepState, boolean overwrite) {
        // Resets to a fresh queued download with 0 bytes, 0 progress and no completion text.
        // completeTime is left untouched here; clearCompletedTime() clears it together with
        // completedOn.
        if (!keepState) {
            stateCode = STATE_QUEUED;
            finished = 0;
            progress = 0;
            completedOn = null;
        }
        // Set whatever keepState is, so the overwrite choice always applies.
        this.overwrite = overwrite;
        return this;
    }

    /**
     * Ignores task and returns this, so it only keeps a chain going.
     */
    public DownloadInfo attach(Object task) {
        return this;
    }

    public DownloadInfo setCredentials(String user, String pass) {
        this.userName = user;
        this.password = pass;
        return this;
    }

    /** The number of parts; userSet records it as the user's own choice. */
    public DownloadInfo setThreadNum(int num, boolean userSet) {
        this.threadNum = num;
        // Only a user choice updates threadCountUser; otherwise the earlier user value stays.
        if (userSet) this.threadCountUser = num;
        return this;
    }

    public DownloadInfo setThreadCount(int num, boolean userSet) {
        return setThreadNum(num, userSet);
    }

    /**
     * The int overload widens into the long field; setLength(long) below takes sizes beyond the
     * int range.
     */
    public DownloadInfo setLength(int len) {
        this.length = len;
        return this;
    }

    public DownloadInfo setDownloadedBytes(long bytes) {
        this.finished = bytes;
        return this;
    }

    public long getDownloadedBytes(List<ThreadInfo> threads) {
        // A null or empty list falls back to the stored finished count.
        if (threads == null || threads.isEmpty()) return finished;
        long sum = 0;
        // Sums each part's count and skips null entries: parts at 100 and 250 give 350 whatever
        // finished holds.
        for (ThreadInfo t : threads) {
            if (t != null) sum += t.getFinished();
        }
        return sum;
    }

    /** Marks the download started (or queued) and whether it starts by itself. */
    public DownloadInfo setAutoStart(boolean start, boolean autoStart) {
        this.autoStart = autoStart;
        // start false leaves the state code alone; only true forces STATE_QUEUED.
        if (start) this.stateCode = STATE_QUEUED;
        return this;
    }

    /** Fills in what a new download takes when it is made: its added time. The agent stays as given (blank lets the add dialog offer its picker). */
    public DownloadInfo applyDefaults(Context context) {
        // Fills addedOn only when it is empty, so an existing creation time survives repeated
        // calls; the context is not used.
        if (TextUtils.isEmpty(addedOn)) addedOn = String.valueOf(System.currentTimeMillis());
        return this;
    }

    /** Clears the finished time so the download counts as not completed. */
    public void clearCompletedTime() {
        completeTime = 0;
        completedOn = null;
    }

    public String getRemainingTimeText(Context context) {
        // Returns empty text when speed is 0, the size is unknown, or the download has reached its
        // length; the speed check also prevents dividing by zero.
        if (speed <= 0 || length <= 0 || finished >= length) return "";
        // Integer division drops fractions: 10,000,000 total and 4,000,000 done at 500,000 per
        // second gives 12 seconds, shown as 00:12.
        long seconds = (length - finished) / speed;
        return DateUtils.formatElapsedTime(seconds);
    }

    public String getSizeText(Context context) {
        // An unknown size shows only the downloaded amount; a known size adds " / " and the total.
        return Formatter.formatFileSize(context, finished) + (length > 0 ? " / " + Formatter.formatFileSize(context, length) : "");
    }

    public String getSpeedText(Context context, boolean perSecond, boolean upload) {
        // upload picks upSpeed instead of speed; perSecond only adds the /s suffix.
        return Formatter.formatFileSize(context, upload ? upSpeed : speed) + (perSecond ? "/s" : "");
    }

    public boolean isTorrent() {
        return torrent != null;
    }

    public DownloadInfo setIsTorrent(boolean isTorrent) {
        // Keeps an existing Torrent so its file list survives; only a missing one is created.
        if (isTorrent && torrent == null) torrent = new Torrent();
        if (!isTorrent) torrent = null;
        return this;
    }

    public String getDisplayName() {
        // Falls back to the link while no file name is known.
        return !TextUtils.isEmpty(fileName) ? fileName : url;
    }

    public String getFilePath() {
        // No folder gives the bare name, which may be null; a folder with no name gives the folder
        // itself.
        if (TextUtils.isEmpty(folder)) return fileName;
        // When both are present, File joins them, so /sdcard/Download and a.zip give
        // /sdcard/Download/a.zip.
        return TextUtils.isEmpty(fileName) ? folder : new File(folder, fileName).getPath();
    }

    public String getInfoPath() {
        // String concatenation turns a null path into the text null.info.
        return getFilePath() + ".info";
    }

    public String getMagnetLink() {
        // The prefix test ignores case. Any other link gets a magnet built from the infoHash field
        // itself, not from getHash().
        if (url != null && url.toLowerCase().startsWith("magnet:?")) return url;
        // A null infoHash yields the bare prefix with nothing after btih:.
        return "magnet:?xt=urn:btih:" + (infoHash == null ? "" : infoHash);
    }

    /** Basic authorization built from the user name and password, or null without them. */
    public String getAuthorization() {
        // Returns null only when both parts are empty; a single missing part becomes an empty
        // string beside the colon.
        if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(password)) return null;
        String pair = (userName == null ? "" : userName) + ":" + (password == null ? "" : password);
        // NO_WRAP keeps the base64 on one line, as a header value needs; for example, user and
        // pass encode user:pass as Basic dXNlcjpwYXNz.
        return "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The extra request headers, stored one "name: value" a line. */
    public Map<String, String> headers() {
        // A new LinkedHashMap on each call keeps the stored order, and changes to it do not reach
        // additionalHeaders.
        Map<String, String> map = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(additionalHeaders)) {
            // Splitting on a newline and trimming both sides also strips the carriage return of
            // CRLF text.
            for (String line : additionalHeaders.split("\n")) {
                int i = line.indexOf(':');
                if (i > 0) map.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
        return map;
    }

    public Map<String, String> getHeaders() {
        return headers();
    }

    /**
     * A constant -1, the same unknown-size mark that length starts with.
     */
    public long getDefaultLength() {
        return -1;
    }

    public String[] getDefaultTrackers() {
        return trackers;
    }

    public int getStatus() {
        return stateCode;
    }

    public int getStateCodeKey() {
        return stateCode;
    }

    public DownloadInfo setStatusFromState(int state) {
        this.stateCode = state;
        return this;
    }

    public long addedOnTime() {
        // Catching Throwable covers both null and non-numeric text, which return 0.
        try {
            return Long.parseLong(addedOn);
        } catch (Throwable e) {
            return 0;
        }
    }

    public String extension() {
        String name = fileName == null ? "" : fileName;
        int i = name.lastIndexOf('.');
        // The dot stays in the result: archive.tar.gz gives .gz, a name without a dot gives empty
        // text, and .profile gives .profile because index 0 counts here.
        return i >= 0 ? name.substring(i) : "";
    }

    public String speedLimitText() {
        // Reads the torrent limits and prints ∞ for 0 or less: 500 down and 0 up give "500 KB/s /
        // ∞".
        return (torrentDownLimit > 0 ? torrentDownLimit + " KB/s" : "∞") + " / " + (torrentUpLimit > 0 ? torrentUpLimit + " KB/s" : "∞");
    }

    public boolean isFinished() {
        return stateCode == STATE_FINISHED;
    }

    public boolean isDone() {
        return stateCode == STATE_FINISHED;
    }

    public boolean isFailed() {
        return stateCode == STATE_FAILED;
    }

    public boolean isStopped() {
        // True for either stop code or the paused flag, so a download with the flag set counts
        // even when its code says otherwise.
        return stateCode == STATE_PAUSED || stateCode == STATE_STOPPED || paused;
    }

    public void markStopped() {
        // Sets the code and the flag together, so isStopped() and isIdle() both see it.
        stateCode = STATE_PAUSED;
        paused = true;
    }

    public boolean isRunning() {
        // Every code from 1 to 105 counts, which takes in 101 and 104 but not 0, negative codes,
        // or 106 and above.
        return stateCode > STATE_QUEUED && stateCode < STATE_PAUSED;
    }

    public boolean isPending() {
        return stateCode == STATE_PENDING;
    }

    public boolean isQueued() {
        return stateCode == STATE_QUEUED;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(tag);
    }

    public boolean isEtaEnabled() {
        return length > 0;
    }

    public boolean isDirectLink() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://"));
    }

    public String speedText(String empty) {
        // Formats with the application context from DbUtils2; a speed of 0 or less returns the
        // caller's empty text.
        return speed > 0 ? Formatter.formatShortFileSize(app.download.DbUtils2.getAppContext(), speed) + "/s" : empty;
    }

    public Map<CharSequence, CharSequence> headersCs() {
        return new LinkedHashMap<CharSequence, CharSequence>(headers());
    }

    /** Completed (145); the flags also count completed-with-warning codes. */
    public boolean isFinishedState(boolean withWarnings, boolean withSkipped) {
        // With both flags false only 145 matches; withWarnings adds 154 and 155, and withSkipped
        // adds 156.
        return stateCode == STATE_FINISHED
                || (withWarnings && (stateCode == 154 || stateCode == 155))
                || (withSkipped && stateCode == 156);
    }

    /** Parts still to be merged into the file: the concat the media parts wait for, with its audio and video parts. */
    public boolean isFfmpegConcatRequired(boolean withAudio, boolean withVideo) {
        // The plain flag always counts; the audio and video flags count only when asked for.
        return ffmpegConcatRequired || (withAudio && ffmpegConcatRequiredAudio) || (withVideo && ffmpegConcatRequiredVideo);
    }

    public boolean isM3u8OrSplit() {
        return m3u8 || splitType;
    }

    public boolean isMultiPart() {
        return threadNum > 1;
    }

    public boolean isTorrentReady() {
        // Needs a torrent whose file list is non-null and has at least one entry.
        return torrent != null && torrent.getFiles() != null && torrent.getFiles().length > 0;
    }

    /** Whether the downloaded file is there to open. */
    public boolean fileExists(FragmentActivity activity) {
        // Checks the local path only; the activity is not used.
        String path = getFilePath();
        return path != null && new File(path).exists();
    }

    /** Whether the download can still be started (by force or by the scheduler). */
    public boolean isStartable(Context context) {
        // Any state other than STATE_FINISHED counts as startable; the context is not used.
        return !isFinished();
    }

    /** Opens the downloaded file with the app the system picks for its type. */
    public void openFile(FragmentActivity activity) {
        String path = getFilePath();
        if (path == null) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path)), TextUtils.isEmpty(contentType) ? "*/*" : contentType);
            // NEW_TASK lets the viewer start outside the caller's task, and the read grant lets it
            // open the provider URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Any failure, such as no app for the type or a path the provider does not cover, is
            // swallowed and nothing opens.
            activity.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    public int defaultThreadCount() {
        return 8;
    }

    public long completedOnTime() {
        try {
            // A parsed completedOn wins; empty text, or text that does not parse, falls back to
            // completeTime.
            return TextUtils.isEmpty(completedOn) ? completeTime : Long.parseLong(completedOn);
        } catch (Throwable e) {
            return completeTime;
        }
    }

    public TriState resumeState() {
        if (resumeSupport != null) return resumeSupport;
        // With resumeSupport null, resume 1 gives YES, 2 gives NO, and 0 gives UNKNOWN.
        return resume == 1 ? TriState.YES : resume == 2 ? TriState.NO : TriState.UNKNOWN;
    }

    public DownloadInfo setHeaders(String headers, String cookies) {
        // Replaces both fields even with null; setTaskCookies instead keeps the old cookies on
        // empty input.
        this.additionalHeaders = headers;
        this.cookies = cookies;
        return this;
    }

    public DownloadInfo setConnections(int num, boolean userSet) {
        return setThreadNum(num, userSet);
    }

    public DownloadInfo toIntentInfo(boolean keepTag) {
        return copy(keepTag);
    }

    /** Writes this download to the app's database, ignoring any failure. */
    public DownloadInfo saveQuietly() {
        // Catches every Throwable from save(), including one from the store consumer, and still
        // returns this.
        try {
            save();
        } catch (Throwable ignored) {
        }
        return this;
    }

    /**
     * Where save() writes a download: the app's download database sets this when it opens
     * (DownloadDatabase), so the model needs no link to the database code.
     */
    public static volatile java.util.function.Consumer<DownloadInfo> store;

    /** Writes this download to the app's database (once it is open). */
    public DownloadInfo save() {
        // Reads the volatile field once, so a concurrent change cannot make it null between the
        // check and the call; with no consumer set the call does nothing.
        java.util.function.Consumer<DownloadInfo> s = store;
        if (s != null) s.accept(this);
        return this;
    }

    public boolean hasTrackers() {
        return trackers != null && trackers.length > 0;
    }

    public TriState getResumable() {
        return resumeState();
    }

    public Torrent getRequest() {
        return torrent;
    }

    /** The state the download is saved under; forSave keeps a running download as queued. */
    public int getStateCode(boolean forSave) {
        // With forSave, 104 becomes 0 while 106 and 145 stay as they are; without forSave the code
        // is returned unchanged.
        return forSave && isRunning() ? STATE_QUEUED : stateCode;
    }

    public DownloadInfo setAuth(String user, String pass) {
        return setCredentials(user, pass);
    }

    public boolean isReady(boolean withWarnings, boolean withSkipped) {
        return isFinishedState(withWarnings, withSkipped);
    }

    public boolean isFinished(boolean withWarnings, boolean withSkipped) {
        return isFinishedState(withWarnings, withSkipped);
    }

    public boolean matchesState(boolean withWarnings, boolean withSkipped) {
        return isFinishedState(withWarnings, withSkipped);
    }

    /** Whether an existing download of the same link stands for the same file (same folder, name and length). */
    /**
     * Whether the file this download would write is there already: a file of its name in its
     * folder, or a stored download (another tag) writing the same name in the same folder. out
     * (when given) gets that file's name, folder and length, and for a stored download its tag and
     * state (tag stays null for a file on disk only).
     */
    public boolean checkFileExists(TagLength out, long size) {
        // Both name and folder must be present; otherwise it returns false without querying the
        // database or the disk.
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(folder)) return false;
        java.io.File file = new java.io.File(folder, fileName);
        // The database lookup runs before the disk check, so it happens even when the file is on
        // disk.
        TagLength stored = app.download.DownloadDatabase.getInstance(app.download.DbUtils2.getAppContext())
                .findByName(folder, fileName, tag);
        // Returns false only when neither a stored download nor a file on disk was found.
        if (stored == null && !file.exists()) return false;
        if (out != null) {
            out.fileName = fileName;
            out.folder = folder;
            // A stored download's recorded length takes precedence over the size on disk.
            out.length = stored != null ? stored.length : file.length();
            if (stored != null) {
                out.tag = stored.tag;
                out.state = stored.state;
            }
        }
        return true;
    }

    public boolean checkExists(TagLength existing, long size) {
        return checkFileExists(existing, size);
    }

    public boolean isSameFile(TagLength existing, long size) {
        return checkFileExists(existing, size);
    }

    /** Sets the silent flag and whether to notify when done. */
    public DownloadInfo setSilent(boolean silent, boolean notify) {
        this.silent = silent;
        // notify drives showNotification apart from silent, so silent true with notify true is
        // allowed.
        this.showNotification = notify;
        return this;
    }

    /** Marks the download started (or not) and scheduled (or not). */
    public DownloadInfo setState(boolean start, boolean scheduled) {
        if (start) this.stateCode = STATE_QUEUED;
        // The scheduled flag is written on every call, while the code is forced to queued only
        // when start is true.
        this.scheduled = scheduled;
        return this;
    }

    /** The priority chosen for one file of the torrent, or def when none is set. */
    public Priority getFilePriority(String path, Priority def) {
        // With no torrent or no path it returns def without a lookup.
        if (torrent == null || path == null) return def;
        TorrentFile file = torrent.getFile(path);
        // A file that is found but has no priority set also yields def.
        return file != null && file.getPriority() != null ? file.getPriority() : def;
    }

    public DownloadInfo setContext(Context context) {
        return applyDefaults(context);
    }

    public DownloadInfo setCreatedTime(long time) {
        this.addedOn = String.valueOf(time);
        return this;
    }

    public DownloadInfo setDateAdded(long time) {
        return setCreatedTime(time);
    }

    /** The file name with its extension replaced by ext (".ts"). */
    public String withExtension(String ext) {
        // A null name becomes empty text, so the result is just ext.
        String name = fileName == null ? "" : fileName;
        int dot = name.lastIndexOf('.');
        // Only a dot after position 0 counts: video.mp4 with .ts gives video.ts, while .mp4 keeps
        // its whole name and gives .mp4.ts.
        return (dot > 0 ? name.substring(0, dot) : name) + ext;
    }

    /** The link the server redirected to; the first link is kept as the initial one. */
    public DownloadInfo setRedirectedUrl(String redirected) {
        // Only the first call stores initialUrl: after A to B and then B to C, initialUrl is A and
        // url is C.
        if (TextUtils.isEmpty(initialUrl)) initialUrl = url;
        url = redirected;
        return this;
    }

    /** Media downloads (playlist or split) start with their own part count. */
    public boolean isAlternateMode(boolean forStart) {
        // forStart is not consulted; the answer is the m3u8 or split flag.
        return m3u8 || splitType;
    }

    /** The proxy setting applied to the download: it uses the proxy when one is set (added by main-screen: MainActivity/FileListAdapter pass the settings' proxy). */
    public DownloadInfo setProxy(app.download.ProxyInfo proxySetting, boolean userSet) {
        // A null setting or a disabled one turns the proxy off; userSet is not consulted.
        this.proxy = proxySetting != null && proxySetting.isEnabled();
        return this;
    }

    /** The download options as text (kept with the additional fields). */
    public DownloadInfo setAdditionalFields(String options, boolean userSet) {
        this.additionalFields = options;
        return this;
    }

    /** Whether the download shows its notification (and one when it completes). */
    public DownloadInfo setVisibleNotification(boolean visible, boolean whenDone) {
        this.silent = !visible;
        this.autoStart = whenDone;
        return this;
    }

    /** The name typed in the dialog; an empty one keeps the file name. */
    public DownloadInfo setCustomName(String name) {
        // Null or empty text leaves fileName as it was.
        if (!TextUtils.isEmpty(name)) this.fileName = name;
        return this;
    }

    /** The cookies the capture found for this file; none keeps the download's own. */
    public DownloadInfo setTaskCookies(String cookies) {
        // Null or empty cookies keep the current ones.
        if (!TextUtils.isEmpty(cookies)) this.cookies = cookies;
        return this;
    }

    public int getId() {
        return id;
    }

    public int getDownloadId() {
        return id;
    }

    public DownloadInfo setId(int value) {
        this.id = value;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public DownloadInfo setTag(String value) {
        this.tag = value;
        return this;
    }

    /**
     * getUri, getLink and getSourceUrl return this same url field.
     */
    public String getUrl() {
        return url;
    }

    public String getUri() {
        return url;
    }

    public String getLink() {
        return url;
    }

    public String getSourceUrl() {
        return url;
    }

    /**
     * setUri and setLink write this same field; setRedirectedUrl also records the first link.
     */
    public DownloadInfo setUrl(String value) {
        this.url = value;
        return this;
    }

    public DownloadInfo setUri(String value) {
        this.url = value;
        return this;
    }

    public String getAltUrl() {
        return altUrl;
    }

    public DownloadInfo setAltUrl(String value) {
        this.altUrl = value;
        return this;
    }

    public String getAudioUrl() {
        return audioUri;
    }

    public String getAudioUri() {
        return audioUri;
    }

    public DownloadInfo setAudioUri(String value) {
        this.audioUri = value;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public String getName() {
        return fileName;
    }

    public String getTitle() {
        return fileName;
    }

    public DownloadInfo setFileName(String value) {
        this.fileName = value;
        return this;
    }

    public DownloadInfo setName(String value) {
        this.fileName = value;
        return this;
    }

    public String getSavePath() {
        return folder;
    }

    /**
     * getSavePath, getSaveDir, getPath, getSubfolder and getDir all read folder as well.
     */
    public String getFolder() {
        return folder;
    }

    public String getSaveDir() {
        return folder;
    }

    public String getPath() {
        return folder;
    }

    /**
     * location is its own field, separate from folder.
     */
    public String getLocation() {
        return location;
    }

    public DownloadInfo setLocation(String value) {
        this.location = value;
        return this;
    }

    public DownloadInfo setFolder(String value) {
        this.folder = value;
        return this;
    }

    public DownloadInfo setPath(String value) {
        this.folder = value;
        return this;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public DownloadInfo setUserAgent(String value) {
        this.userAgent = value;
        return this;
    }

    public String getReferrer() {
        return referer;
    }

    public String getReferer() {
        return referer;
    }

    public DownloadInfo setReferrer(String value) {
        this.referer = value;
        return this;
    }

    public DownloadInfo setReferer(String value) {
        this.referer = value;
        return this;
    }

    public String getCookie() {
        return cookies;
    }

    public String getCookies() {
        return cookies;
    }

    public DownloadInfo setCookie(String value) {
        this.cookies = value;
        return this;
    }

    public DownloadInfo setCookies(String value) {
        this.cookies = value;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getMimeType() {
        return mimeType;
    }

    public DownloadInfo setMimeType(String value) {
        this.mimeType = value;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public DownloadInfo setContentType(String value) {
        this.contentType = value;
        return this;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public DownloadInfo setPageUrl(String value) {
        this.pageUrl = value;
        return this;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public String getDescription() {
        return pageTitle;
    }

    public String getDecryptionInfo() {
        return decryptionInfo;
    }

    public DownloadInfo setDecryptionInfo(String value) {
        this.decryptionInfo = value;
        return this;
    }

    public int getCategory() {
        return category;
    }

    public int getLinkType() {
        return linkType;
    }

    public DownloadInfo setLinkType(int value) {
        this.linkType = value;
        return this;
    }

    public int getSourceType() {
        return sourceType;
    }

    public DownloadInfo setSourceType(int value) {
        this.sourceType = value;
        return this;
    }

    public int getRedirectCount() {
        return redirectCount;
    }

    public DownloadInfo setRedirectCount(int value) {
        this.redirectCount = value;
        return this;
    }

    public int getStateCode() {
        return stateCode;
    }

    public DownloadInfo setStateCode(int value) {
        this.stateCode = value;
        return this;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public DownloadInfo setSpeedLimit(int value) {
        this.speedLimit = value;
        return this;
    }

    /**
     * Reads torrentDownLimit, the value speedLimitText() shows; speedLimit is read by
     * getSpeedLimit().
     */
    public int getDownloadLimit() {
        return torrentDownLimit;
    }

    public int getUploadLimit() {
        return torrentUpLimit;
    }

    public DownloadInfo setTorrentUpLimit(int value) {
        this.torrentUpLimit = value;
        return this;
    }

    public int getRetries() {
        return maxRetries;
    }

    public DownloadInfo setMaxRetries(int value) {
        this.maxRetries = value;
        return this;
    }

    public int getQueuePosition() {
        return queuePosition;
    }

    public int getDownloadOptions() {
        return downloadOptions;
    }

    /**
     * getSize, getFileSize, getContentLength, getTotalBytes and getTotalLength return the same
     * field; totalSize is separate.
     */
    public long getLength() {
        return length;
    }

    public long getSize() {
        return length;
    }

    public long getFileSize() {
        return length;
    }

    public long getContentLength() {
        return length;
    }

    public long getTotalBytes() {
        return length;
    }

    /**
     * Takes the full long range; setSize, setContentLength and setFileSize write the same field.
     */
    public DownloadInfo setLength(long value) {
        this.length = value;
        return this;
    }

    public DownloadInfo setSize(long value) {
        this.length = value;
        return this;
    }

    public DownloadInfo setContentLength(long value) {
        this.length = value;
        return this;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public DownloadInfo setTotalSize(long value) {
        this.totalSize = value;
        return this;
    }

    public long getSpeed() {
        return speed;
    }

    public DownloadInfo setDownloadSpeed(long value) {
        this.speed = value;
        return this;
    }

    public DownloadInfo setSpeed(long value) {
        this.speed = value;
        return this;
    }

    public long getUpSpeed() {
        return upSpeed;
    }

    public DownloadInfo setUpSpeed(long value) {
        this.upSpeed = value;
        return this;
    }

    public long getStartTime() {
        return startTime;
    }

    public DownloadInfo setStartTime(long value) {
        this.startTime = value;
        return this;
    }

    public long getCompleteTime() {
        return completeTime;
    }

    public DownloadInfo setCompleteTime(long value) {
        this.completeTime = value;
        return this;
    }

    public long getLastFinishedBytes() {
        return lastFinishedBytes;
    }

    /**
     * Writes lastFinishedBytes, which getLastFinishedBytes reads, and not the finished count.
     */
    public DownloadInfo setFinishedBytes(long value) {
        this.lastFinishedBytes = value;
        return this;
    }

    public long getDuration() {
        return activeTime;
    }

    /** The info hash; a stored torrent download keeps it on its torrent (the info_hash column). */
    public String getHash() {
        // The field wins when set. Only a null field with a torrent present reads the torrent's
        // hash; with neither it returns null.
        return infoHash != null || torrent == null ? infoHash : torrent.getInfoHash();
    }

    public String getInfoHash() {
        return getHash();
    }

    /**
     * Returns the tag, as getTaskId does; the taskId field is not what either returns.
     */
    public String getUuid() {
        return tag;
    }

    public String getTaskId() {
        return tag;
    }

    public Torrent getTorrent() {
        return torrent;
    }

    public DownloadInfo setTorrent(Torrent value) {
        this.torrent = value;
        return this;
    }

    public Torrent getTorrentInfo() {
        return torrent;
    }

    public Torrent getTorrentData() {
        return torrent;
    }

    public String getSubfolder() {
        return folder;
    }

    public String getThumbnail() {
        return audioUri;
    }

    public String getSessionId() {
        return identifier;
    }

    public long getStartPosition() {
        return finished;
    }

    public DownloadInfo getParentInfo() {
        return parentInfo;
    }

    public boolean isAdvanceDownload() {
        return advanceDownloadMethod;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isDetailsFetched() {
        return fetched;
    }

    public DownloadInfo setFetched(boolean value) {
        this.fetched = value;
        return this;
    }

    public DownloadInfo setFetchedInfo(boolean value) {
        this.fetched = value;
        return this;
    }

    public DownloadInfo setEditing(boolean value) {
        this.editing = value;
        return this;
    }

    /** The download dialog's "do not move file" box: the same flag setMoveFile sets from it and the move_file column keeps. */
    public boolean isDisableFileMove() {
        return moveFile;
    }

    public DownloadInfo setDisableFileMove(boolean value) {
        this.moveFile = value;
        return this;
    }

    public boolean isEncrypted() {
        return m3u8Encrypted;
    }

    public boolean isDecryptionEnabled() {
        return m3u8KeyReq;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isPrivate() {
        return hidden;
    }

    public boolean isPrivateMode() {
        return hidden;
    }

    public DownloadInfo setHidden(boolean value) {
        this.hidden = value;
        return this;
    }

    /**
     * privateFile is a separate flag from hidden, which isHidden, isPrivate and isPrivateMode
     * read.
     */
    public boolean isHiddenFile() {
        return privateFile;
    }

    public DownloadInfo setHiddenFile(boolean value) {
        this.privateFile = value;
        return this;
    }

    /** Whether the download moves to the Move files folder when it finishes: its "do not move file" box was left unticked. */
    public boolean isMoveOnFinish() {
        return !moveFile;
    }

    public boolean isProxy() {
        return proxy;
    }

    public boolean isUseProxy() {
        return proxy;
    }

    /**
     * setUseProxy writes the same flag; setProxy(ProxyInfo, boolean) derives it from a setting.
     */
    public DownloadInfo setProxy(boolean value) {
        this.proxy = value;
        return this;
    }

    public boolean isRetry() {
        return retry;
    }

    public DownloadInfo setRetry(boolean value) {
        this.retry = value;
        return this;
    }

    public boolean isRestartable() {
        return restartable;
    }

    public boolean isResumable() {
        return resumable;
    }

    public DownloadInfo setResumable(boolean value) {
        this.resumable = value;
        return this;
    }

    /**
     * Writes the same field as setResumable and setResumeEnabled; the resume tri-state is not
     * touched.
     */
    public DownloadInfo setResumeSupported(boolean value) {
        this.resumable = value;
        return this;
    }

    public boolean isSecureUri() {
        return secureUri;
    }

    public DownloadInfo setSecureUri(boolean value) {
        this.secureUri = value;
        return this;
    }

    public boolean isSegmented() {
        return splitType;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public DownloadInfo setWifiOnly(boolean value) {
        this.wifiOnly = value;
        return this;
    }

    public boolean isWaitingForWifi() {
        return waitingForWifi;
    }

    /**
     * Only the flag changes; markStopped() also sets the state code.
     */
    public DownloadInfo setPaused(boolean value) {
        this.paused = value;
        return this;
    }

    public boolean isVideoWithoutAudio() {
        return hasNoAudio;
    }

    public boolean needsDecryption() {
        return m3u8KeyReq;
    }

    public DownloadInfo setScheduled(boolean value) {
        this.scheduled = value;
        return this;
    }

    public DownloadInfo setType(int value) {
        this.type = value;
        return this;
    }

    public int getType() {
        return type;
    }

    public DownloadInfo setAddedOn(String value) {
        this.addedOn = value;
        return this;
    }

    public DownloadInfo setCompletedOn(String value) {
        this.completedOn = value;
        return this;
    }

    public String getAddedOn() {
        return addedOn;
    }

    public String getCompletedOn() {
        return completedOn;
    }

    public DownloadInfo setM3u8ThreadNum(int value) {
        this.m3u8ThreadNum = value;
        return this;
    }

    public DownloadInfo setOrderNum(int value) {
        this.orderNum = value;
        return this;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public DownloadInfo setUseDbResume(boolean value) {
        this.useDbResume = value;
        return this;
    }

    public DownloadInfo setThreadCountUser(int value) {
        this.threadCountUser = value;
        return this;
    }

    public int getThreadCountUser() {
        return threadCountUser;
    }

    public DownloadInfo setOriginalName(String value) {
        this.originalName = value;
        return this;
    }

    public DownloadInfo setOldPartsType(boolean value) {
        this.oldPartsType = value;
        return this;
    }

    public DownloadInfo setOldM3u8Type(boolean value) {
        this.oldM3u8Type = value;
        return this;
    }

    public DownloadInfo setHasNoAudio(boolean value) {
        this.hasNoAudio = value;
        return this;
    }

    public DownloadInfo setAdvanceDownloadMethod(boolean value) {
        this.advanceDownloadMethod = value;
        return this;
    }

    public DownloadInfo setSpecialType(int value) {
        this.specialType = value;
        return this;
    }

    public DownloadInfo setUseUuid4Parts(boolean value) {
        this.useUuid4Parts = value;
        return this;
    }

    public DownloadInfo setConversionNeeded(boolean value) {
        this.conversionNeeded = value;
        return this;
    }

    public DownloadInfo setRuntime(double value) {
        this.runtime = value;
        return this;
    }

    public DownloadInfo setRefererOrig(String value) {
        this.refererOrig = value;
        return this;
    }

    public DownloadInfo setContentEncoding(String value) {
        this.contentEncoding = value;
        return this;
    }

    /** The server's Last-Modified and charset of the file, as a probe found them. */
    public String lastModified, charset;

    public DownloadInfo setLastModified(String value) {
        this.lastModified = value;
        return this;
    }

    public DownloadInfo setEtag(String value) {
        this.etag = value;
        return this;
    }

    public DownloadInfo setCharset(String value) {
        this.charset = value;
        return this;
    }

    public DownloadInfo setActiveTime(long value) {
        this.activeTime = value;
        return this;
    }

    public DownloadInfo setIsM3u8(boolean value) {
        this.m3u8 = value;
        return this;
    }

    /**
     * setIsM3u8 writes the same flag.
     */
    public DownloadInfo setM3u8(boolean value) {
        this.m3u8 = value;
        return this;
    }

    public DownloadInfo setM3u8Encrypted(boolean value) {
        this.m3u8Encrypted = value;
        return this;
    }

    public boolean isM3u8Encrypted() {
        return m3u8Encrypted;
    }

    public DownloadInfo setSplitType(boolean value) {
        this.splitType = value;
        return this;
    }

    public boolean isSplitType() {
        return splitType;
    }

    public DownloadInfo setPartCount(int value) {
        this.partCount = value;
        return this;
    }

    public DownloadInfo setM3u8PercentCompletion(int value) {
        this.m3u8PercentCompletion = value;
        return this;
    }

    public DownloadInfo setVersion(int value) {
        this.version = value;
        return this;
    }

    public DownloadInfo setFfmpegConcatRequired(boolean value) {
        this.ffmpegConcatRequired = value;
        return this;
    }

    public DownloadInfo setFfmpegConcatRequiredAudio(boolean value) {
        this.ffmpegConcatRequiredAudio = value;
        return this;
    }

    public DownloadInfo setFfmpegConcatRequiredVideo(boolean value) {
        this.ffmpegConcatRequiredVideo = value;
        return this;
    }

    public DownloadInfo setIdentifier(String value) {
        this.identifier = value;
        return this;
    }

    public DownloadInfo setAdditionalHeaders(String value) {
        this.additionalHeaders = value;
        return this;
    }

    public DownloadInfo setM3u8KeyReq(boolean value) {
        this.m3u8KeyReq = value;
        return this;
    }

    public DownloadInfo setInitialUrl(String value) {
        this.initialUrl = value;
        return this;
    }

    public DownloadInfo setAdditionalFields(String value) {
        this.additionalFields = value;
        return this;
    }

    public DownloadInfo setMoveFile(boolean value) {
        this.moveFile = value;
        return this;
    }

    /**
     * Stores the raw code; setResume(boolean) stores 1 or 2.
     */
    public DownloadInfo setResume(int value) {
        this.resume = value;
        return this;
    }

    /** Whether the server resumes (1 yes, 2 no, as resumeState() reads it). */
    public DownloadInfo setResume(boolean value) {
        this.resume = value ? 1 : 2;
        return this;
    }

    public DownloadInfo setUseReferer(int value) {
        this.useReferer = value;
        return this;
    }

    public int getThreadNum() {
        return threadNum;
    }

    public int getThreadCount() {
        return threadNum;
    }

    /**
     * A non-null value here takes precedence over resume in resumeState().
     */
    public DownloadInfo setResumeSupport(TriState value) {
        this.resumeSupport = value;
        return this;
    }

    public TriState getResumeSupport() {
        return resumeSupport;
    }

    public long getDownloadedBytes() {
        return finished;
    }

    public DownloadInfo setFinished(long value) {
        this.finished = value;
        return this;
    }

    public long getFinished() {
        return finished;
    }

    public boolean isM3u8KeyReq() {
        return m3u8KeyReq;
    }

    public String getAdditionalHeaders() {
        return additionalHeaders;
    }

    public String getOriginalName() {
        return originalName;
    }

    public int getM3u8ThreadNum() {
        return m3u8ThreadNum;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getInitialUrl() {
        return initialUrl;
    }

    public String getRefererOrig() {
        return refererOrig;
    }

    public int getProgress() {
        return progress;
    }

    public String[] getTrackers() {
        return trackers;
    }

    public int getSpecialType() {
        return specialType;
    }

    public double getRuntime() {
        return runtime;
    }

    public int getVersion() {
        return version;
    }

    public int getTorrentUpLimit() {
        return torrentUpLimit;
    }

    public int getUseReferer() {
        return useReferer;
    }

    public int getM3u8PercentCompletion() {
        return m3u8PercentCompletion;
    }

    public int getPartCount() {
        return partCount;
    }

    public boolean isConversionNeeded() {
        return conversionNeeded;
    }

    public boolean isAdvanceDownloadMethod() {
        return advanceDownloadMethod;
    }

    public boolean isFetched() {
        return fetched;
    }

    public boolean isEditing() {
        return editing;
    }

    public boolean isMoveFile() {
        return moveFile;
    }

    public boolean isM3u8() {
        return m3u8;
    }

    public boolean isOldPartsType() {
        return oldPartsType;
    }

    public boolean isFfmpegConcatRequiredVideo() {
        return ffmpegConcatRequiredVideo;
    }

    public boolean isFfmpegConcatRequired() {
        return ffmpegConcatRequired;
    }

    public boolean isFfmpegConcatRequiredAudio() {
        return ffmpegConcatRequiredAudio;
    }

    public boolean useUuid4Parts() {
        return useUuid4Parts;
    }

    public boolean hasNoAudio() {
        return hasNoAudio;
    }

    public boolean isRangeSupported() {
        return rangeSupported;
    }

    public DownloadInfo setBytesCounter(long value) {
        this.bytesCounter = value;
        return this;
    }

    public DownloadInfo setTrackers(String[] value) {
        this.trackers = value;
        return this;
    }

    /** The server's resume answer, kept in the resume tri-state (resumeState()). */
    public DownloadInfo setRangeSupported(boolean value) {
        // Sets rangeSupported and resumeSupport together; setAcceptRanges below sets only
        // rangeSupported.
        this.rangeSupported = value;
        this.resumeSupport = value ? TriState.YES : TriState.NO;
        return this;
    }

    /**
     * Unlike setThreadNum(num, userSet), leaves threadCountUser untouched.
     */
    public DownloadInfo setThreadNum(int value) {
        this.threadNum = value;
        return this;
    }

    public DownloadInfo setTimeout(int value) {
        this.timeout = value;
        return this;
    }

    /** The chain's last step: fills what the context gives (see applyDefaults). */
    public DownloadInfo start(Context context) {
        return applyDefaults(context);
    }

    /** The retry flag, as setRetry(boolean) (the speed limit is setSpeedLimit): a count above 0 turns it on. */
    public DownloadInfo setRetry(int value) {
        // 3 gives true; 0 or -1 gives false.
        this.retry = value > 0;
        return this;
    }

    /** The browser's user agent: taken when the link gave none of its own. */
    public DownloadInfo setDefaultUserAgent(String value) {
        // A null or empty userAgent takes value; any existing agent is kept.
        if (TextUtils.isEmpty(userAgent)) this.userAgent = value;
        return this;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public boolean useDbResume() {
        return useDbResume;
    }

    public boolean isOldM3u8Type() {
        return oldM3u8Type;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public String getAdditionalFields() {
        return additionalFields;
    }

    public DownloadInfo setNewTorrent(boolean value) {
        this.newTorrent = value;
        return this;
    }

    public DownloadInfo setDir(String value) {
        this.folder = value;
        return this;
    }

    public DownloadInfo setDirectory(String value) {
        this.folder = value;
        return this;
    }

    public String getDir() {
        return folder;
    }

    public DownloadInfo setRefererOriginal(String value) {
        this.refererOrig = value;
        return this;
    }

    public DownloadInfo setAcceptRanges(boolean value) {
        // Leaves resumeSupport as it is, unlike setRangeSupported.
        this.rangeSupported = value;
        return this;
    }

    public DownloadInfo setThreadCount(int value) {
        // Writes only threadCountUser; threadNum, which getThreadCount reads, keeps its value,
        // unlike setThreadCount(num, userSet).
        this.threadCountUser = value;
        return this;
    }

    public DownloadInfo setError(int value) {
        this.errorCode = value;
        return this;
    }

    public DownloadInfo setDownLimit(int value) {
        // Writes speedLimit, while setDownloadLimit writes torrentDownLimit.
        this.speedLimit = value;
        return this;
    }

    public DownloadInfo setUpLimit(int value) {
        this.torrentUpLimit = value;
        return this;
    }

    public DownloadInfo setDownloadInfoVersion(int value) {
        this.version = value;
        return this;
    }

    public DownloadInfo setTorrentFinished(long value) {
        this.finished = value;
        return this;
    }

    public DownloadInfo setAllowSeed(boolean value) {
        this.allowSeed = value;
        return this;
    }

    public DownloadInfo setReason(int value) {
        this.reason = value;
        return this;
    }

    public DownloadInfo setStream(boolean value) {
        this.stream = value;
        return this;
    }

    public DownloadInfo setThreadProgress(TreeMap<Integer,Float> value) {
        this.threadProgress = value;
        return this;
    }

    public boolean isCategoryLocked() {
        return categoryLocked;
    }

    public int getDefaultThreadCount() {
        return defaultThreadCount();
    }

    public String getSuffix() {
        return extension();
    }

    public TreeMap<Integer,Float> getThreadProgress() {
        return threadProgress;
    }

    public int getResume() {
        return resume;
    }

    public String getSpeedText() {
        return speedText("");
    }

    public boolean isPrivateFile() {
        return privateFile;
    }

    /** Whether the part count can be changed: not finished, running, merging, a torrent or waiting to decrypt. */
    public boolean isThreadCountEditable() {
        // A queued, non-torrent download with no merge pending is editable; code 104, 145 or 171,
        // or any concat flag, makes it not editable.
        return !isDone() && !isRunning() && !isFfmpegConcatRequired(true, true) && !isTorrent() && !isPending();
    }

    public DownloadInfo setId(Integer value) {
        // Unboxes the value, so a null Integer throws NullPointerException.
        this.id = value;
        return this;
    }

    public DownloadInfo setThreads(List<ThreadInfo> value) {
        this.threads = value;
        return this;
    }

    public DownloadInfo setResumeMode(int value) {
        this.resume = value;
        return this;
    }

    public DownloadInfo setPrevState(int value) {
        this.prevState = value;
        return this;
    }

    public DownloadInfo setAdvanceDownload(boolean value) {
        this.advanceDownloadMethod = value;
        return this;
    }

    public DownloadInfo setAdvanced(boolean value) {
        this.advanceDownloadMethod = value;
        return this;
    }

    public String getThreadPercents() {
        return threadPercents;
    }

    public DownloadInfo setHash(String value) {
        // Keeps the field and any existing torrent's hash in step; without a torrent only the
        // field changes.
        this.infoHash = value;
        if (torrent != null) {
            torrent.setInfoHash(value);
        }
        return this;
    }

    public DownloadInfo setSaveDir(String value) {
        this.folder = value;
        return this;
    }

    public DownloadInfo setSavePath(String value) {
        this.folder = value;
        return this;
    }

    public DownloadInfo setErrorMessage(String value) {
        this.errorMessage = value;
        return this;
    }

    public DownloadInfo setNote(String value) {
        this.note = value;
        return this;
    }

    public DownloadInfo setRunInBackground(boolean value) {
        this.runInBackground = value;
        return this;
    }

    /**
     * The one-argument form leaves showNotification alone, unlike setSilent(silent, notify).
     */
    public DownloadInfo setSilent(boolean value) {
        this.silent = value;
        return this;
    }

    public DownloadInfo setOverwrite(boolean value) {
        this.overwrite = value;
        return this;
    }

    public DownloadInfo setFileType(int value) {
        this.fileType = value;
        return this;
    }

    public int getFileType() {
        return fileType;
    }

    public DownloadInfo setNotification(Object value) {
        this.notification = value;
        return this;
    }

    public DownloadInfo setExtraOption(String value) {
        this.extraOption = value;
        return this;
    }

    public DownloadInfo setExtra(boolean value) {
        this.extra = value;
        return this;
    }

    public DownloadInfo setOption1(boolean value) {
        this.option1 = value;
        return this;
    }

    public DownloadInfo setUseProxy(boolean value) {
        this.proxy = value;
        return this;
    }

    public DownloadInfo setUseragent(String value) {
        this.userAgent = value;
        return this;
    }

    public DownloadInfo setTitle(String value) {
        this.title = value;
        return this;
    }

    public DownloadInfo setTorrentEnabled(boolean value) {
        this.torrentMode = value;
        return this;
    }

    public DownloadInfo setTorrentMode(boolean value) {
        this.torrentMode = value;
        return this;
    }

    public DownloadInfo setPrepared(boolean value) {
        this.prepared = value;
        return this;
    }

    public DownloadInfo setProgressSum(int value) {
        this.progressSum = value;
        return this;
    }

    public DownloadInfo setPartsProgress(int value) {
        this.partsProgress = value;
        return this;
    }

    public DownloadInfo setCompletedParts(int value) {
        this.completedParts = value;
        return this;
    }

    public DownloadInfo setDownloadedLength(long value) {
        this.finished = value;
        return this;
    }

    public DownloadInfo setResumeEnabled(boolean value) {
        this.resumable = value;
        return this;
    }

    public DownloadInfo setState(int value) {
        // Writes the raw code with no checks; setState(start, scheduled) is the two-flag form.
        this.stateCode = value;
        return this;
    }

    public DownloadInfo setPriority(int value) {
        this.priority = value;
        return this;
    }

    public int getState() {
        return stateCode;
    }

    public int getDownloadType() {
        return type;
    }

    public TriState getResumeState() {
        return resumeState();
    }

    public long getTotalLength() {
        return length;
    }

    public boolean hasLength() {
        return length > 0;
    }

    public boolean isLengthKnown() {
        return length > 0;
    }

    public boolean isLengthNeedsRead() {
        return length <= 0;
    }

    public boolean isCanceled() {
        return stateCode == STATE_CANCELED;
    }

    public boolean isErrored() {
        return stateCode == STATE_FAILED;
    }

    public boolean isIdle() {
        // True for the queued, paused or stopped codes; unlike isStopped(), the paused flag alone
        // does not count.
        return stateCode == STATE_QUEUED || stateCode == STATE_PAUSED || stateCode == STATE_STOPPED;
    }

    public boolean isCompletedFlag() {
        // Any non-empty completion text counts, whatever the state code.
        return completedOn != null && !completedOn.isEmpty();
    }

    public boolean isCompletedState() {
        return stateCode == STATE_FINISHED;
    }

    public boolean isDirect() {
        // True only with no m3u8 flag, no split flag and no torrent.
        return !m3u8 && !splitType && !isTorrent();
    }

    public boolean isM3u8Parsed() {
        // An m3u8 download with 0 parts gives false.
        return m3u8 && partCount > 0;
    }

    public boolean isNeedSplit() {
        return splitType;
    }

    public boolean isPendingDelete() {
        return stateCode == STATE_PENDING_DELETE;
    }

    public boolean isSkipped() {
        return stateCode == STATE_SKIPPED;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Unlike setAutoStart(start, autoStart), this form never touches the state code.
     */
    public DownloadInfo setAutoStart(boolean value) {
        this.autoStart = value;
        return this;
    }

    public DownloadInfo setOption2(boolean value) {
        this.option2 = value;
        return this;
    }

    public DownloadInfo setOption3(boolean value) {
        this.option3 = value;
        return this;
    }

    public DownloadInfo setOption4(boolean value) {
        this.option4 = value;
        return this;
    }

    public DownloadInfo setReferer1(String value) {
        this.referer = value;
        return this;
    }

    public DownloadInfo setReferer2(String value) {
        this.referer2 = value;
        return this;
    }

    public DownloadInfo setUploadSpeedLimit(int value) {
        this.torrentUpLimit = value;
        return this;
    }

    public DownloadInfo setAdvancedDownload(boolean value) {
        this.advanceDownloadMethod = value;
        return this;
    }

    public DownloadInfo setDownloadFolder(String value) {
        this.folder = value;
        return this;
    }

    public DownloadInfo setSequential(boolean value) {
        this.sequential = value;
        return this;
    }

    public DownloadInfo setForce(boolean value) {
        this.force = value;
        return this;
    }

    public DownloadInfo setCategory(int value) {
        this.category = value;
        return this;
    }

    public DownloadInfo setM3u8DecryptionKeyRequired(boolean value) {
        this.m3u8KeyReq = value;
        return this;
    }

    public DownloadInfo setEncryptedStream(boolean value) {
        this.m3u8Encrypted = value;
        return this;
    }

    public DownloadInfo setHasSplitAudioVideo(boolean value) {
        // Sets splitType, which isDirect, isM3u8OrSplit and isAlternateMode read.
        this.splitType = value;
        return this;
    }

    /**
     * The raw text that headers() parses as one "name: value" per line; setAdditionalHeaders and
     * setRequestHeaders write the same field.
     */
    public DownloadInfo setHeaders(String value) {
        this.additionalHeaders = value;
        return this;
    }

    public long getRate() {
        return speed;
    }

    public long getCreatedTime() {
        return addedOnTime();
    }

    public long getBytesCounter() {
        return bytesCounter;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public boolean isRangeRetried() {
        return rangeRetried;
    }

    public DownloadInfo setCountDownToPause(long value) {
        this.countDownToPause = value;
        return this;
    }

    public DownloadInfo getParentOrSelf() {
        // Returns the outer download when set and otherwise this object, so the result is never
        // null.
        return parentInfo != null ? parentInfo : this;
    }

    public DownloadInfo setProgress(int value) {
        this.progress = value;
        return this;
    }

    public int getCategoryId() {
        return category;
    }

    public DownloadInfo setFilePath(String value) {
        // Writes folder, not a full path; getFilePath() joins it with fileName.
        this.folder = value;
        return this;
    }

    public DownloadInfo setSecure(boolean value) {
        this.secureUri = value;
        return this;
    }

    public int getAlternateValue() {
        // Returns m3u8ThreadNum, while getDefaultValue below returns threadNum.
        return m3u8ThreadNum;
    }

    public int getDefaultValue() {
        return threadNum;
    }

    public DownloadInfo setAudioUrl(String value) {
        this.audioUri = value;
        return this;
    }

    public DownloadInfo setDownloadLimit(int value) {
        // Writes torrentDownLimit, the value that getDownloadLimit and speedLimitText read.
        this.torrentDownLimit = value;
        return this;
    }

    public DownloadInfo setUploadLimit(int value) {
        this.torrentUpLimit = value;
        return this;
    }

    public int getRowId() {
        return id;
    }

    public DownloadInfo setFileSize(long value) {
        this.length = value;
        return this;
    }

    public DownloadInfo setLink(String value) {
        this.url = value;
        return this;
    }

    public DownloadInfo setShowNotification(boolean value) {
        this.showNotification = value;
        return this;
    }

    public DownloadInfo setVerifyMedia(boolean value) {
        this.verifyMedia = value;
        return this;
    }

    public DownloadInfo setMediaOnly(boolean value) {
        this.mediaOnly = value;
        return this;
    }

    public DownloadInfo setSecureUrl(boolean value) {
        this.secureUri = value;
        return this;
    }

    public DownloadInfo setRequestHeaders(String value) {
        this.additionalHeaders = value;
        return this;
    }

    public DownloadInfo setNoAudio(boolean value) {
        this.hasNoAudio = value;
        return this;
    }

    public DownloadInfo setRetryCount(int value) {
        this.retryCount = value;
        return this;
    }

    public DownloadInfo setConverted(boolean value) {
        // Writes conversionNeeded, the same flag as setConversionNeeded.
        this.conversionNeeded = value;
        return this;
    }

    public DownloadInfo setFromCapture(boolean value) {
        this.captured = value;
        return this;
    }

    public DownloadInfo setDownloadType(int value) {
        // Same field as setType; getDownloadType reads it.
        this.type = value;
        return this;
    }

    public DownloadInfo setThumbnail(Object value) {
        this.thumbnail = value;
        return this;
    }

    public DownloadInfo setSubtitleFormat(Object value) {
        this.subtitleFormat = value;
        return this;
    }

    public DownloadInfo setHasLinkNote(boolean value) {
        this.hasLinkNote = value;
        return this;
    }

    public DownloadInfo setExperimental(boolean value) {
        this.experimental = value;
        return this;
    }
}
