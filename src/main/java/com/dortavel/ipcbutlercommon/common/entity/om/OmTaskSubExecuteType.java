package com.dortavel.ipcbutlercommon.common.entity.om;

/**
 * When a ONCE task runs.
 */
public enum OmTaskSubExecuteType {
    /**
     * On reception.
     */
    IMMEDIATELY,
    /**
     * At the time given by the task's cron.
     */
    TIMED
}
