package com.dortavel.ipcbutlercommon.common.enums;

/**
 * State of an operations (OM) task or of one of its script runs. Stored by name.
 */
public enum TaskStatus {
    /** received, waiting for its time */
    NORMAL,
    /** executing now */
    RUNNING,
    /** held: its status is not changed by the runs of its sub-tasks */
    PAUSE,
    /** done */
    FINISH
}
