package com.dortavel.ipcbutlercommon.http;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State of the downloads made by {@link HttpService#downloadFile}, keyed by target file (its
 * absolute, normalised path), and the download bandwidth limit. A file has state only while it is
 * being downloaded; pausing or cancelling a file that is not being downloaded does nothing.
 */
public final class DownloadFileContext {

    private static final Map<String, DownloadState> DOWNLOADS = new ConcurrentHashMap<>();

    /**
     * KB/s allowed to each download; 0 or less means no limit.
     */
    private static volatile int bandwidthLimit;

    private DownloadFileContext() {
    }

    /**
     * Sets the bandwidth limit of each download, in KB/s (1 KB = 1024 bytes); 0 or less removes
     * it. Running downloads follow the new value at once.
     */
    public static void setBandwidthLimit(int kbPerSecond) {
        bandwidthLimit = kbPerSecond;
    }

    /**
     * @return the share of the file received so far, 0..1 (0 while the size is not announced);
     * -1 when the file is not being downloaded
     */
    public static Double getDownloadFileProgress(File file) {
        DownloadState state = DOWNLOADS.get(key(file));
        if (state == null) {
            return -1.0D;
        }
        long total = state.total;
        if (total <= 0) {
            return 0.0D;
        }
        return Math.min(1.0D, (double) state.downloaded / total);
    }

    /**
     * @return the current download speed in KB/s, 2 decimals (0 while paused); 0 when the file is
     * not being downloaded
     */
    public static Double getDownloadFileSpeed(File file) {
        DownloadState state = DOWNLOADS.get(key(file));
        if (state == null) {
            return 0.0D;
        }
        return BigDecimal.valueOf(state.speed).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * @return true while the file is being downloaded (paused downloads included)
     */
    public static boolean isDownloading(File file) {
        return DOWNLOADS.containsKey(key(file));
    }

    /**
     * @return true when the file's running download is paused
     */
    public static boolean isDownloadFilePaused(File file) {
        DownloadState state = DOWNLOADS.get(key(file));
        return state != null && state.paused;
    }

    /**
     * Pauses (true) or resumes (false) the file's running download.
     */
    public static void setDownloadFilePaused(File file, boolean paused) {
        DownloadState state = DOWNLOADS.get(key(file));
        if (state != null) {
            state.paused = paused;
        }
    }

    /**
     * Cancels (true) the file's running download: it stops, its partial data is deleted and
     * {@link HttpService#downloadFile} answers {@value HttpService#CANCEL_SUCCESS}.
     */
    public static void setDownloadFileCanceled(File file, boolean canceled) {
        DownloadState state = DOWNLOADS.get(key(file));
        if (state != null) {
            state.canceled = canceled;
        }
    }

    static int getBandwidthLimit() {
        return bandwidthLimit;
    }

    /**
     * Registers a download of the file.
     *
     * @return its state, or null when the file is already being downloaded
     */
    static DownloadState begin(File file) {
        DownloadState state = new DownloadState();
        return DOWNLOADS.putIfAbsent(key(file), state) == null ? state : null;
    }

    static void end(File file, DownloadState state) {
        DOWNLOADS.remove(key(file), state);
    }

    private static String key(File file) {
        return file.toPath().toAbsolutePath().normalize().toString();
    }

    /**
     * The mutable state of one download.
     */
    static final class DownloadState {

        volatile long total = -1L;

        volatile long downloaded;

        /**
         * KB/s.
         */
        volatile double speed;

        volatile boolean paused;

        volatile boolean canceled;
    }
}
