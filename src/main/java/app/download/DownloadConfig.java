package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;

/**
 * What a download task is started with: the download and the engine settings.
 */
public class DownloadConfig {
    public final DownloadInfo info;
    public final Settings settings;

    public DownloadConfig(DownloadInfo info) {
        this(info, new Settings());
    }

    public DownloadConfig(DownloadInfo info, Settings settings) {
        this.info = info;
        this.settings = settings;
    }

    public DownloadInfo getInfo() {
        return info;
    }

    public Settings getSettings() {
        return settings;
    }

    /** When the server cannot resume a part, whether the download may restart from zero (on Wi-Fi). */
    public boolean resumeEnabled = true;

    public boolean isResumeEnabled() {
        return resumeEnabled;
    }

    /** Engine settings: the read buffer of each part. */
    public static class Settings {
        public int bufferSize = 16 * 1024;

        public int getBufferSize() {
            return bufferSize;
        }

        public Settings setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        /** Parts per download; 0 takes the default (10). */
        public int maxSize = 0;
        /** Files of 32 MiB or more get twice the parts. */
        public boolean useBigBlocks = false;

        public int getMaxSize() {
            return maxSize;
        }

        public boolean isUseBigBlocks() {
            return useBigBlocks;
        }
    }
}
