/*
 * Downloads one URL into a file as a Runnable. run probes the server, plans the byte-range parts
 * and sizes the file, then submits runPart for each part to a fixed pool. Meanwhile it polls every
 * 100 ms and reports progress about every 500 ms. Each worker resumes its part at start plus bytes
 * done and streams it with fetch into the file at that offset, retrying after growing pauses. The
 * parts arrays, changed under the list's lock, and the downloaded counter and paused flag are
 * shared by the monitor, the workers and snapshot. pause and cancel abort open connections so
 * blocked reads end, and run ends by reporting finished, paused or failed to the listener.
 */
package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One multi-part HTTP download over HttpURLConnection: a first request learns the length and
 * whether the server takes ranges, the file is split into parts (or the saved parts are taken
 * over), each part is fetched on its own thread with a Range header from where it stopped, a
 * failed part is retried, pause stops every part where it is, and an optional speed limit
 * (KB/s) is shared by the parts.
 */
public class Transfer implements Runnable {

    /** The saved parts of a download as {start, end, finished}. */
    public static List<long[]> toParts(List<ThreadInfo> threads) {
        // Copies each saved ThreadInfo's start, end and finished count into a new array, in the
        // same order; null gives an empty list.
        List<long[]> parts = new ArrayList<>();
        if (threads != null) {
            for (ThreadInfo thread : threads) {
                parts.add(new long[]{thread.getStart(), thread.getEnd(), thread.getFinished()});
            }
        }
        return parts;
    }

    public interface Listener {
        void onConnected(Transfer transfer, long length, boolean ranges);

        void onProgress(Transfer transfer, long downloaded, long length, long speed);

        void onFinished(Transfer transfer);

        void onPaused(Transfer transfer);

        void onFailed(Transfer transfer, Throwable error);
    }

    public static final int BUFFER_SIZE = 16 * 1024;
    public static final int TIMEOUT = 30000;
    /** Parts are not made smaller than this. */
    public static final long MIN_PART = 256 * 1024;

    public final String tag;
    public final String url;
    public final File target;
    public final int threads;
    public final int maxRetries;
    public final int speedLimit;
    public final Map<String, String> headers;
    public final Listener listener;
    /** Each part: start, end (inclusive, -1 when unknown), bytes done. */
    public final List<long[]> parts;
    /**
     * The sum of all parts' done counts, added to by every worker after each write and read by the
     * monitor loop.
     */
    public final AtomicLong downloaded = new AtomicLong();
    /**
     * Workers check this between reads. pause sets it and then disconnects, so a worker blocked in
     * a read fails and runPart treats that as a pause.
     */
    public final AtomicBoolean paused = new AtomicBoolean(false);
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Holds every open connection, so disconnectAll can abort them from another thread; probe and
     * fetch remove their own when done.
     */
    public final List<HttpURLConnection> connections = Collections.synchronizedList(new ArrayList<>());
    /**
     * Stays -1 while unknown: before probe, when the server sends no length, or when Content-Range
     * gives * as the total.
     */
    public volatile long length = -1;
    public volatile boolean ranges;
    public volatile Throwable error;
    public Future<?> future;
    public DownloadInfo info;
    /** The proxy the download's connections go through (Use proxy), or null for none. */
    public java.net.Proxy proxy;
    // speed limit bookkeeping
    public long windowStart = System.currentTimeMillis();
    public long windowBytes = 0;

    public Transfer(String tag, String url, File target, int threads, int maxRetries, int speedLimit,
                    Map<String, String> headers, List<long[]> savedParts, Listener listener) {
        this.tag = tag;
        this.url = url;
        this.target = target;
        this.threads = threads;
        this.maxRetries = maxRetries;
        this.speedLimit = speedLimit;
        this.headers = headers == null ? new HashMap<>() : headers;
        // The outer list is copied, but the saved long arrays are the same objects, so the workers
        // update the caller's arrays too.
        this.parts = new ArrayList<>(savedParts == null ? new ArrayList<>() : savedParts);
        this.listener = listener;
    }

    public void pause() {
        paused.set(true);
        // Disconnecting after setting the flag makes blocked reads fail, and the workers then see
        // paused and return instead of retrying.
        disconnectAll();
    }

    public void cancel() {
        cancelled.set(true);
        paused.set(true);
        disconnectAll();
    }

    public void disconnectAll() {
        synchronized (connections) {
            for (HttpURLConnection connection : connections) {
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public List<long[]> snapshot() {
        List<long[]> copy = new ArrayList<>();
        synchronized (parts) {
            for (long[] part : parts) {
                copy.add(part.clone());
            }
        }
        return copy;
    }

    public HttpURLConnection open(long from, long to) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) (proxy != null ? new URL(url).openConnection(proxy) : new URL(url).openConnection());
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "*/*");
        // Identity encoding keeps the bytes received equal to the file's bytes, so the range
        // offsets and lengths line up.
        connection.setRequestProperty("Accept-Encoding", "identity");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // A from below 0 sends no Range header. A to below 0 leaves the range open, e.g. bytes=0-
        // for the probe or bytes=500- for a part with an unknown end.
        if (from >= 0) {
            connection.setRequestProperty("Range", "bytes=" + from + "-" + (to >= 0 ? String.valueOf(to) : ""));
        }
        connections.add(connection);
        return connection;
    }

    /** Learns the length and range support with a ranged request for the whole file. */
    public void probe() throws IOException {
        HttpURLConnection connection = open(0, -1);
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                ranges = true;
                String contentRange = connection.getHeaderField("Content-Range");
                if (contentRange != null && contentRange.contains("/")) {
                    // The total follows the last slash: bytes 0-4999/5000 gives 5000, while a
                    // total of * leaves the length unknown.
                    String total = contentRange.substring(contentRange.lastIndexOf('/') + 1).trim();
                    length = "*".equals(total) ? -1 : Long.parseLong(total);
                } else {
                    length = connection.getContentLengthLong();
                }
            } else if (code == HttpURLConnection.HTTP_OK) {
                // A plain 200 means the Range header went unused; ranges is then set only if the
                // server sends Accept-Ranges: bytes.
                ranges = "bytes".equalsIgnoreCase(connection.getHeaderField("Accept-Ranges"));
                length = connection.getContentLengthLong();
            } else {
                throw new IOException("HTTP " + code);
            }
        } finally {
            connection.disconnect();
            connections.remove(connection);
        }
    }

    /** Splits the file into parts unless saved parts for the same length can be taken over. */
    public void plan() {
        synchronized (parts) {
            long planned = 0;
            for (long[] part : parts) {
                planned = Math.max(planned, part[1] + 1);
            }
            // Saved parts are kept only with range support, a known length equal to their planned
            // size, and an existing target file. Anything else starts over with no bytes done.
            boolean reuse = ranges && length > 0 && !parts.isEmpty() && planned == length && target.exists();
            if (!reuse) {
                parts.clear();
                if (!ranges || length <= 0) {
                    parts.add(new long[]{0, length > 0 ? length - 1 : -1, 0});
                } else {
                    // The count is capped by threads and by how many MIN_PART pieces fit. For
                    // example, 1,000,000 bytes with 8 threads gives min(8, 3) = 3 parts of 333,333
                    // bytes, with the last running to byte 999,999. A file under 256 KB gets 1
                    // part.
                    int count = (int) Math.max(1, Math.min(threads, length / MIN_PART));
                    long size = length / count;
                    for (int i = 0; i < count; i++) {
                        long start = i * size;
                        long end = i == count - 1 ? length - 1 : start + size - 1;
                        parts.add(new long[]{start, end, 0});
                    }
                }
            }
            // A part count raised since the parts were saved (Change settings) splits the largest
            // unfinished remainders; a lowered one runs fewer parts at a time (see run()).
            while (reuse && parts.size() < threads) {
                long[] largest = parts.get(0);
                for (long[] part : parts) {
                    if (part[1] - part[0] + 1 - part[2] > largest[1] - largest[0] + 1 - largest[2]) largest = part;
                }
                long left = largest[1] - largest[0] + 1 - largest[2];
                if (left < 2 * MIN_PART) break;
                // The split falls half-way through what is left. A part [0, 999999] with 200,000
                // done leaves 800,000 and splits at 600,000, becoming [0, 599999] plus a new
                // [600000, 999999] with nothing done.
                long split = largest[0] + largest[2] + left / 2;
                parts.add(new long[]{split, largest[1], 0});
                largest[1] = split - 1;
            }
            long done = 0;
            for (long[] part : parts) {
                done += part[2];
            }
            downloaded.set(done);
        }
    }

    @Override
    public void run() {
        try {
            probe();
            plan();
            File folder = target.getParentFile();
            if (folder != null && !folder.exists()) {
                folder.mkdirs();
            }
            // The file is sized only when nothing is done yet, so resumed data is not cut away; an
            // unknown length leaves it empty.
            if (downloaded.get() == 0) {
                try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
                    file.setLength(length > 0 ? length : 0);
                }
            }
            listener.onConnected(this, length, ranges);
            List<Future<?>> workers = new ArrayList<>();
            // With fewer threads than parts, the extra parts wait in the queue until a worker
            // frees up; this is how a lowered part count runs.
            ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(threads, parts.size())));
            try {
                for (int i = 0; i < parts.size(); i++) {
                    final int index = i;
                    workers.add(pool.submit(() -> runPart(index)));
                }
                long lastReport = 0;
                long lastBytes = downloaded.get();
                long lastTime = System.currentTimeMillis();
                while (true) {
                    boolean allDone = true;
                    for (Future<?> worker : workers) {
                        if (!worker.isDone()) {
                            allDone = false;
                            break;
                        }
                    }
                    long now = System.currentTimeMillis();
                    if (allDone || now - lastReport >= 500) {
                        long bytes = downloaded.get();
                        // Speed is bytes since the last report per second: 1,048,576 bytes in 500
                        // ms gives 2,097,152.
                        long speed = now > lastTime ? (bytes - lastBytes) * 1000 / (now - lastTime) : 0;
                        lastBytes = bytes;
                        lastTime = now;
                        lastReport = now;
                        listener.onProgress(this, bytes, length, speed);
                    }
                    if (allDone) {
                        break;
                    }
                    Thread.sleep(100);
                }
            } finally {
                pool.shutdownNow();
            }
            // The checks run in order: pause first, then a part's stored error, then a short count
            // against a known length. Only if none applies is the download finished, and an
            // unknown length becomes the bytes received.
            if (paused.get()) {
                listener.onPaused(this);
            } else if (error != null) {
                listener.onFailed(this, error);
            } else if (length > 0 && downloaded.get() < length) {
                listener.onFailed(this, new IOException("Incomplete download: " + downloaded.get() + " of " + length));
            } else {
                if (length <= 0) {
                    length = downloaded.get();
                }
                listener.onFinished(this);
            }
        } catch (Throwable t) {
            // Failures outside the workers, such as from probe, plan, file setup, the listener or
            // the monitor's sleep, are reported as onPaused when paused and onFailed otherwise.
            if (paused.get()) {
                listener.onPaused(this);
            } else {
                listener.onFailed(this, t);
            }
        }
    }

    /** Fetches one part from where it stopped, retrying up to maxRetries times. */
    public void runPart(int index) {
        long[] part;
        synchronized (parts) {
            part = parts.get(index);
        }
        int attempts = 0;
        while (!paused.get()) {
            long start;
            long end;
            synchronized (parts) {
                start = part[0] + part[2];
                end = part[1];
            }
            if (end >= 0 && start > end) {
                return;
            }
            try {
                fetch(part, start, end);
                return;
            } catch (Throwable t) {
                if (paused.get()) {
                    return;
                }
                attempts++;
                // attempts counts failures, so a maxRetries of 3 allows 4 fetches in all.
                if (attempts > maxRetries) {
                    error = t;
                    return;
                }
                if (!ranges) {
                    // Without ranges the body can only be fetched again from its start.
                    synchronized (parts) {
                        downloaded.addAndGet(-part[2]);
                        part[2] = 0;
                    }
                }
                try {
                    // Pauses grow by 500 ms per failure (500, 1000, 1500 ms and so on) but never
                    // exceed 5 s.
                    Thread.sleep(Math.min(5000, 500L * attempts));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void fetch(long[] part, long start, long end) throws IOException {
        // Without range support no Range header is sent, and the whole body is read from the
        // start.
        HttpURLConnection connection = open(ranges ? start : -1, ranges ? end : -1);
        try {
            int code = connection.getResponseCode();
            // A ranged request answered with 200 would carry the file from byte 0, so writing it
            // at start would misplace the data; it counts as a failure instead.
            if (ranges && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("Range not served: HTTP " + code);
            }
            if (!ranges && code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream();
                 RandomAccessFile file = new RandomAccessFile(target, "rw")) {
                file.seek(start);
                byte[] buffer = new byte[BUFFER_SIZE];
                long position = start;
                int read;
                while (!paused.get() && (read = in.read(buffer)) != -1) {
                    // Bytes past the part's end belong to the next part and are dropped. At
                    // position 990 with end 999, a 16,384-byte read is cut to 10.
                    if (end >= 0 && position + read > end + 1) {
                        read = (int) (end + 1 - position);
                    }
                    file.write(buffer, 0, read);
                    position += read;
                    synchronized (parts) {
                        part[2] += read;
                    }
                    downloaded.addAndGet(read);
                    throttle(read);
                    if (end >= 0 && position > end) {
                        break;
                    }
                }
            }
            // A stream that ended before the part's end while not paused counts as a failure, so
            // runPart retries from the new position.
            if (!paused.get() && end >= 0 && part[0] + part[2] <= end) {
                throw new IOException("Connection closed early");
            }
        } finally {
            connection.disconnect();
            connections.remove(connection);
        }
    }

    /** Sleeps as needed so all parts together stay under speedLimit KB/s. */
    public void throttle(int bytes) {
        if (speedLimit <= 0) {
            return;
        }
        long sleep;
        synchronized (this) {
            windowBytes += bytes;
            long elapsed = System.currentTimeMillis() - windowStart;
            // allowedTime is how long the window's bytes should take at the limit. 204,800 bytes
            // at 100 KB/s is 2000 ms, so with 1500 ms elapsed the sleep is 500 ms.
            long allowedTime = windowBytes * 1000L / (speedLimit * 1024L);
            sleep = allowedTime - elapsed;
            if (elapsed > 1000) {
                windowStart = System.currentTimeMillis();
                windowBytes = 0;
            }
        }
        if (sleep > 0) {
            try {
                // Each sleep is capped at a second, and an interrupt is restored on the thread
                // rather than swallowed.
                Thread.sleep(Math.min(sleep, 1000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
