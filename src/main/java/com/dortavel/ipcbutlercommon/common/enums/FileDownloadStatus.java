package com.dortavel.ipcbutlercommon.common.enums;

/**
 * Download state of an installable software package.
 */
public enum FileDownloadStatus {
    /** not downloaded yet */
    PENDING,
    /** transfer in progress */
    DOWNLOADING,
    /** transfer held by the user */
    PAUSED,
    /** file is complete on disk */
    COMPLETED
}
