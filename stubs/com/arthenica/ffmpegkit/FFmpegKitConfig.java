// Stand-in for ffmpeg-kit's FFmpegKitConfig (not served; the project calls it by shrunken names).
// A plain stand-in: no native FFmpeg library is loaded, it keeps the configuration the callers set.
package com.arthenica.ffmpegkit;

import app.download.Listener2;
import app.download.LogPrintPolicy;

public class FFmpegKitConfig {
    public static final String TAG = "ffmpeg-kit";

    /** The storage-access-framework callback: opens and closes SAF file ids for FFmpeg. */
    public interface c {
        int ۦۖۨ(int safId);

        int ۦۖ۫(int safId);
    }

    private static volatile c safProtocol;
    private static volatile boolean redirectionEnabled;
    private static volatile Listener2 statisticsCallback;
    private static volatile Enum<?> logLevel;
    private static volatile LogPrintPolicy logRedirectionStrategy = LogPrintPolicy.PRINT_LOGS_WHEN_NO_CALLBACKS_DEFINED;

    /** Whether a SAF protocol callback is registered. */
    public static boolean ۦۖۙ() {
        return safProtocol != null;
    }

    /** Registers the SAF protocol callback. */
    public static void ۦۖۜ(c callback) {
        safProtocol = callback;
    }

    /** The log tag. */
    public static String ۦۖۛ() {
        return TAG;
    }

    /** Enables log and statistics redirection. */
    public static void ۦۖۘ() {
        redirectionEnabled = true;
    }

    /** Enables log and statistics redirection (second entry point used by the workers). */
    public static void ۦۖ۠() {
        redirectionEnabled = true;
    }

    /** Disables log and statistics redirection. */
    public static void ۦۖۢ() {
        redirectionEnabled = false;
    }

    /** Sets the statistics callback; null clears it. */
    public static void ۦۖۡ(Listener2 callback) {
        statisticsCallback = callback;
    }

    /** Sets the FFmpeg log level. */
    public static void ۥۡ۬ۗ(Enum<?> level) {
        logLevel = level;
    }

    public static boolean isRedirectionEnabled() {
        return redirectionEnabled;
    }

    public static Listener2 getStatisticsCallback() {
        return statisticsCallback;
    }

    public static Enum<?> getLogLevel() {
        return logLevel;
    }

    public static LogPrintPolicy getLogRedirectionStrategy() {
        return logRedirectionStrategy;
    }

    public static void setLogRedirectionStrategy(LogPrintPolicy strategy) {
        logRedirectionStrategy = strategy;
    }

    /** Joins the arguments with spaces, as ffmpeg-kit does. */
    public static String argumentsToString(String[] arguments) {
        if (arguments == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0) {
                builder.append(" ");
            }
            builder.append(arguments[i]);
        }
        return builder.toString();
    }
}
